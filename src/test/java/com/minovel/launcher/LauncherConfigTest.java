/*
 * Pins how LauncherConfig reads its entries: which malformed values are dropped or replaced, how
 * paths and language codes are compared, and whether an external config replaces the bundled one
 * whole.
 */
package com.minovel.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherConfigTest {
    @TempDir
    Path temp;

    @Test
    void entriesParseAsDocumented() throws Exception {
        LauncherConfig config = PatchServer.loadConfig(temp, """
            patchBaseUrl=http://127.0.0.1:1/patch
            languageExecutables=en:System-EN/L2.EXE; bad ;:x;DE:;PL:system-pl/l2.exe,pl:system-pl2/l2.exe
            protectedFiles=System\\\\Option.INI, ;
            requiredCommonFolders=Maps\\\\Sub,maps,Textures
            installDir=game
            launcherVersion=v1.2
            """);
        // A trailing slash is added to the base URL.
        assertEquals("http://127.0.0.1:1/patch/", config.patchBaseUrl);
        // Entries without both a code and a path are dropped, codes are upper-cased, and of the
        // two PL entries the later one is kept.
        assertEquals(Map.of("EN", "System-EN/L2.EXE", "PL", "system-pl2/l2.exe"), config.languageExecutables);
        // The configured executable comes first, then L2Minovel.exe in the same folder; the code
        // is trimmed and matched without regard to case.
        assertEquals(List.of("System-EN/L2.EXE", "System-EN/L2Minovel.exe"), config.gameExecutableCandidatesFor(" en "));
        // A code with no usable entry falls back to system/L2Minovel.exe.
        assertEquals(List.of("system/L2Minovel.exe"), config.gameExecutableCandidatesFor("DE"));
        assertTrue(config.isProtectedFile(" system/option.ini"));
        // Folder names are lower-cased, and the nested one is dropped.
        assertEquals(List.of("maps", "textures"), List.copyOf(config.requiredCommonFolders));
        assertEquals(temp.resolve("game"), config.installDir);
        // The launcherVersion from the file is not taken; the value stays 1.0.0.
        assertEquals("1.0.0", config.launcherVersion);
    }

    @Test
    void onlyTheChosenLanguageFolderIsLanguageSpecific() throws Exception {
        LauncherConfig config = PatchServer.loadConfig(temp, "languageExecutables=EN:system-en/l2.exe;PL:System-PL/l2.exe");
        assertTrue(config.shouldPatchCommonFile("system\\l2.ini"));
        assertFalse(config.shouldPatchCommonFile("SYSTEM-EN\\text.dat"));
        // A leading slash keeps a language folder's file in the common set.
        assertTrue(config.shouldPatchCommonFile("/system-en/text.dat"));
        assertTrue(config.shouldPatchLanguageFile("system-pl\\text.dat", "pl"));
        assertFalse(config.shouldPatchLanguageFile("system-pl\\text.dat", "EN"));
        // A blank language selects no language files.
        assertFalse(config.shouldPatchLanguageFile("system-en\\text.dat", " "));
        assertTrue(config.shouldPatchForLanguage("Maps\\m.unr", "EN"));
        assertFalse(config.shouldPatchForLanguage("system-pl\\text.dat", "EN"));
    }

    @Test
    void anExternalConfigReplacesTheBundledOneWhole() throws Exception {
        // An external file without languageExecutables gives an empty map, not the bundled
        // entries.
        assertEquals(Map.of(), PatchServer.loadConfig(temp, "patchBaseUrl=http://127.0.0.1:1/").languageExecutables);
        String old = System.getProperty("user.dir");
        // user.dir points at a folder with no config, so load falls back to the bundled one;
        // finally restores the property.
        System.setProperty("user.dir", temp.resolve("empty").toString());
        try {
            LauncherConfig bundled = LauncherConfig.load();
            assertEquals("http://localhost:8080/", bundled.patchBaseUrl);
            assertEquals(List.of("EN", "PL", "PT", "RU"), List.copyOf(bundled.languageExecutables.keySet()));
        } finally {
            System.setProperty("user.dir", old);
        }
    }
}
