/*
 * Receives patch status messages and per-file byte progress.
 */
package com.minovel.launcher;

interface PatchListener {
    void status(String message);

    void progress(long done, long total, String file);
}
