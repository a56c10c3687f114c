/*
 * Checks from the command line that a signed updater manifest file passes parseSignedRelease and
 * carries the expected version and SHA-256. Any mismatch throws IllegalStateException, so the run
 * ends in an error instead of the success line.
 */
package com.minovel.launcher;

import java.nio.file.Files;
import java.nio.file.Path;

public final class LauncherUpdateServiceSmokeTest {
    private LauncherUpdateServiceSmokeTest() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            throw new IllegalArgumentException("Usage: LauncherUpdateServiceSmokeTest <manifest> <version> <sha256>");
        }
        LauncherUpdateService.Release release = LauncherUpdateService.parseSignedRelease(Files.readAllBytes(Path.of(args[0])));
        require(release != null, "Signed updater manifest was rejected.");
        require(args[1].equals(release.version()), "Unexpected updater version.");
        // The hash is compared ignoring case; the version must match exactly.
        require(args[2].equalsIgnoreCase(release.sha256()), "Unexpected updater SHA-256.");
        System.out.println("Updater-release signature smoke test passed: v" + release.version());
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
