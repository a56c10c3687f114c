/*
 * Checks that the launcher's updater is staged as Updater.exe.new beside the wrapper only when the
 * download matches the release's hash, with no .part file left on failure. It also checks that an
 * update manifest built without the maker's key is turned down.
 */
package com.minovel.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Surefire names the wrapper in L2E_LAUNCHER_WRAPPER_PATH. The release is built here, since no
 * manifest can be signed without the maker's key.
 */
class LauncherUpdateServiceTest {
    /**
     * Discards the status and progress that these calls report.
     */
    private static final PatchListener SILENT = new PatchListener() {
        @Override
        public void status(String message) {
        }

        @Override
        public void progress(long done, long total, String file) {
        }
    };

    @Test
    void stagesOnlyAMatchingUpdaterAndRejectsAWrongSignature(@TempDir Path temp) throws Exception {
        // Path.of throws if the variable is unset, so the test needs Surefire to provide it.
        Path wrapper = Path.of(System.getenv("L2E_LAUNCHER_WRAPPER_PATH"));
        Files.createDirectories(wrapper.getParent());
        Files.writeString(wrapper, "old updater");
        Path staged = wrapper.resolveSibling("Updater.exe.new");
        // Removes a staged file left by an earlier run, so the checks below start clean.
        Files.deleteIfExists(staged);
        try (PatchServer server = new PatchServer()) {
            byte[] updater = "new updater".getBytes(StandardCharsets.UTF_8);
            String sha = PatchServer.sha256(updater);
            server.extra.put("Updater.exe", updater);
            LauncherConfig config = server.config(temp, "launcherVersion=1.0.0");

            LauncherUpdateService.Release wrong = new LauncherUpdateService.Release("9.9.9", "0".repeat(64));
            // The release named wrong must make staging throw, leaving neither the staged file nor
            // its .part file behind.
            assertThrows(IOException.class, () -> LauncherUpdateService.downloadAndStage(config, wrong, SILENT));
            assertFalse(Files.exists(staged));
            assertFalse(Files.exists(wrapper.resolveSibling("Updater.exe.new.part")));

            LauncherUpdateService.downloadAndStage(config, new LauncherUpdateService.Release("9.9.9", sha), SILENT);
            assertEquals("new updater", Files.readString(staged));

            // Without the maker's key this manifest cannot carry a valid signature, so no update
            // is offered, and the manifest is still fetched exactly once.
            server.extra.put("updater-update.properties", ("version=9.9.9\nurl=Updater.exe\nsha256=" + sha
                + "\nsignature=" + Base64.getEncoder().encodeToString(new byte[64]) + "\n").getBytes(StandardCharsets.UTF_8));
            assertNull(LauncherUpdateService.findAvailableUpdate(config));
            assertEquals(1, server.requests.get("updater-update.properties"));
        }
    }
}
