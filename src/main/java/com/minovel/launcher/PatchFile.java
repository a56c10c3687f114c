/*
 * One patch entry; remotePath gives its forward-slash path with ".bz2" appended.
 */
package com.minovel.launcher;

record PatchFile(String type, String path, long compressedSize, String hash, String timestamp) {
    String remotePath() {
        return path.replace('\\', '/') + ".bz2";
    }
}
