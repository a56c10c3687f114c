/*
 * Finds the home background image: assets/bg_home.png under the working directory if it exists,
 * else a fixed absolute path.
 */
package com.minovel.launcher;

import java.nio.file.Path;

final class PathUtil {
    private PathUtil() {
    }

    static Path backgroundPath() {
        Path local = Path.of(System.getProperty("user.dir")).toAbsolutePath()
            .resolve("assets/bg_home.png");
        return local.toFile().exists()
            ? local
            : Path.of("C:/Users/example-user/Desktop/Updater/NEWSPAGE/img/bg_home.png");
    }
}
