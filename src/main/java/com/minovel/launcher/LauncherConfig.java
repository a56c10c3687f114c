/*
 * Reads launcher settings from a properties file into normalized, read-only values, then answers
 * which game executable to start and which patch paths apply. load picks the file and the payload
 * directory, and the constructor parses each key with a default, so a missing file still gives a
 * usable config. Patch paths are compared after normalizePatchPath lower-cases them and turns
 * backslashes into slashes, so matches ignore case and separator style. Top-level "system-..."
 * folders hold per-language files: only the folder of the chosen language's executable applies,
 * and every other folder counts as common. installDir is the only field that can change after
 * construction.
 */
package com.minovel.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class LauncherConfig {
    final String patchBaseUrl;
    final String gameExecutable;
    /**
     * Upper-case language code mapped to an executable path; empty when the key is missing.
     */
    final Map<String, String> languageExecutables;
    /**
     * Holds lower-case, forward-slash paths, so lookups through isProtectedFile ignore case.
     */
    final Set<String> protectedFiles;
    /**
     * Keeps only the first path segment of each entry, lower-cased, in the listed order.
     */
    final Set<String> requiredCommonFolders;
    final String defaultLanguage;
    /**
     * Not final because setInstallDir may replace it; it is always absolute and normalized.
     */
    Path installDir;
    final String discordUrl;
    final String tiktokUrl;
    final String youtubeUrl;
    final String websiteUrl;
    final String newsUrl;
    final String windowTitle;
    final String launcherVersion;

    private LauncherConfig(Properties props, Path launcherDir, Path payloadDir) {
        // Adds a trailing slash so file names can be appended directly: a base ending in "patch"
        // becomes "patch/".
        patchBaseUrl = normalizeBaseUrl(props.getProperty("patchBaseUrl", ""));
        gameExecutable = props.getProperty("gameExecutable", "system/L2Minovel.exe");
        languageExecutables = parseLanguageExecutables(props.getProperty("languageExecutables", ""));
        protectedFiles = parseProtectedFiles(props.getProperty("protectedFiles", ""));
        requiredCommonFolders = parseRequiredFolders(props.getProperty(
            "requiredCommonFolders",
            "Animations,Maps,Sounds,StaticMeshes,SysTextures,Textures"));
        defaultLanguage = props.getProperty("defaultLanguage", "EN").trim();
        // Path.resolve puts a relative value such as "client" under the payload directory, while
        // an absolute value replaces it.
        installDir = payloadDir.resolve(props.getProperty("installDir", ".")).normalize().toAbsolutePath();
        discordUrl = props.getProperty("discordUrl", "");
        tiktokUrl = props.getProperty("tiktokUrl", "");
        youtubeUrl = props.getProperty("youtubeUrl", "");
        websiteUrl = props.getProperty("websiteUrl", "");
        newsUrl = props.getProperty("newsUrl", "");
        windowTitle = props.getProperty("windowTitle", "L2Minovel Launcher");
        // Falls back to "1.0.0" unless the value has two to four dot-separated numbers.
        launcherVersion = normalizeVersion(props.getProperty("launcherVersion", "1.0.0"));
    }

    static LauncherConfig load() throws IOException {
        // The working directory is the launcher directory; the environment variable, when set and
        // not blank, moves the payload directory elsewhere.
        Path launcherDir = Path.of(System.getProperty("user.dir")).toAbsolutePath();
        String payload = System.getenv("L2E_LAUNCHER_CLIENT_DIR");
        Path payloadDir = payload != null && !payload.isBlank()
            ? Path.of(payload).toAbsolutePath()
            : launcherDir;
        Properties props = new Properties();
        Path external = launcherDir.resolve("config.properties");
        // A config.properties in the launcher directory wins outright, and the classpath copy is
        // then not read at all.
        if (Files.exists(external)) {
            try (InputStream in = Files.newInputStream(external)) {
                props.load(in);
            }
            return new LauncherConfig(props, launcherDir, payloadDir);
        }
        // The resource stream is null when it is absent; try-with-resources accepts that, and the
        // check skips loading, so every key takes its default.
        try (InputStream in = LauncherConfig.class.getClassLoader().getResourceAsStream("config.properties")) {
            if (in != null) {
                props.load(in);
            }
        }
        return new LauncherConfig(props, launcherDir, payloadDir);
    }

    /**
     * The code is trimmed and upper-cased, so " ru" finds an "RU" entry; a null code, an unknown
     * code or a blank value gives gameExecutable.
     */
    String gameExecutableFor(String languageCode) {
        if (languageCode != null) {
            String configured = languageExecutables.get(languageCode.trim().toUpperCase());
            if (configured != null && !configured.isBlank()) {
                return configured;
            }
        }
        return gameExecutable;
    }

    void setInstallDir(Path clientDir) {
        if (clientDir == null) {
            throw new IllegalArgumentException("Install directory is required.");
        }
        installDir = clientDir.normalize().toAbsolutePath();
    }

    /**
     * The configured executable comes first; addCandidate drops blanks and exact duplicates, and
     * the returned list is read-only.
     */
    List<String> gameExecutableCandidatesFor(String languageCode) {
        ArrayList<String> candidates = new ArrayList<>();
        String configured = gameExecutableFor(languageCode);
        addCandidate(candidates, configured);
        // A configured l2.exe also accepts L2Minovel.exe in the same folder.
        if (normalizePatchPath(configured).endsWith("/l2.exe")) {
            // The suffix is cut by length, not by matching text, so the folder keeps its own
            // casing: "System/L2.EXE" gives "System/L2Minovel.exe".
            addCandidate(candidates,
                configured.substring(0, configured.length() - "l2.exe".length()) + "L2Minovel.exe");
        }
        return Collections.unmodifiableList(candidates);
    }

    /**
     * Takes the lower-cased first folder of the language's executable: "System-RU/l2.exe" gives
     * "system-ru". A path with no slash, or a leading slash, gives "", which no "system-" folder
     * can equal.
     */
    String systemFolderFor(String languageCode) {
        String executable = normalizePatchPath(gameExecutableFor(languageCode));
        int slash = executable.indexOf('/');
        return slash <= 0 ? "" : executable.substring(0, slash);
    }

    /**
     * With RU mapped to "system-ru/l2.exe", "system-ru/a.dat.bz2" passes for RU but
     * "system-de/a.dat.bz2" does not. With the default "system/L2Minovel.exe" the system folder is
     * "system", so every "system-" folder is skipped.
     */
    boolean shouldPatchForLanguage(String remotePath, String languageCode) {
        String folder = firstFolder(normalizePatchPath(remotePath));
        if (!folder.startsWith("system-")) {
            return true;
        }
        return folder.equals(systemFolderFor(languageCode));
    }

    /**
     * True for every path whose top folder does not begin with "system-", whatever the language.
     */
    boolean shouldPatchCommonFile(String remotePath) {
        String folder = firstFolder(normalizePatchPath(remotePath));
        return !folder.startsWith("system-");
    }

    /**
     * Unlike shouldPatchForLanguage, common folders and a null or blank code return false here, so
     * this method and shouldPatchCommonFile split a file list into two disjoint sets.
     */
    boolean shouldPatchLanguageFile(String remotePath, String languageCode) {
        if (languageCode == null || languageCode.isBlank()) {
            return false;
        }
        String folder = firstFolder(normalizePatchPath(remotePath));
        return folder.startsWith("system-") && folder.equals(systemFolderFor(languageCode));
    }

    /**
     * Both sides are normalized, so "System\Option.ini" in the config matches "system/option.ini";
     * the path is compared whole, with any extension it carries.
     */
    boolean isProtectedFile(String remotePath) {
        return protectedFiles.contains(normalizePatchPath(remotePath));
    }

    private static Map<String, String> parseLanguageExecutables(String value) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (value == null || value.isBlank()) {
            return Collections.emptyMap();
        }
        // Entries split on commas or semicolons, then on the first colon:
        // "EN:system-en/l2.exe;RU:system-ru/l2.exe" gives two mappings. A later duplicate code
        // overwrites the earlier one.
        for (String part : value.split("[,;]")) {
            int idx = part.indexOf(':');
            // Skips entries with no colon (idx -1), nothing before it, or the colon as the last
            // character; a value that trims to empty is dropped below.
            if (idx <= 0 || idx == part.length() - 1) {
                continue;
            }
            String code = part.substring(0, idx).trim().toUpperCase();
            String executable = part.substring(idx + 1).trim();
            if (!code.isEmpty() && !executable.isEmpty()) {
                result.put(code, executable);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private static Set<String> parseProtectedFiles(String value) {
        HashSet<String> result = new HashSet<>();
        if (value == null || value.isBlank()) {
            return Collections.emptySet();
        }
        // Gaps such as the one in "a,,b" normalize to "" and are dropped.
        for (String part : value.split("[,;]")) {
            String normalized = normalizePatchPath(part);
            if (!normalized.isEmpty()) {
                result.add(normalized);
            }
        }
        return Collections.unmodifiableSet(result);
    }

    private static Set<String> parseRequiredFolders(String value) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (value == null || value.isBlank()) {
            return Collections.emptySet();
        }
        for (String part : value.split("[,;]")) {
            // "Maps/Sub" becomes "maps"; "\Maps" has its slash at index 0, becomes "" and is
            // dropped.
            String normalized = part.trim().replace('\\', '/').toLowerCase();
            int slash = normalized.indexOf('/');
            if (slash >= 0) {
                normalized = normalized.substring(0, slash);
            }
            if (!normalized.isEmpty()) {
                result.add(normalized);
            }
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Null gives "", so callers may pass null; a leading slash is kept.
     */
    static String normalizePatchPath(String path) {
        return path == null ? "" : path.trim().replace('\\', '/').toLowerCase();
    }

    /**
     * With no slash, or a slash at index 0, the whole string is returned: "readme.txt" stays
     * "readme.txt".
     */
    private static String firstFolder(String normalizedPath) {
        int slash = normalizedPath.indexOf('/');
        return slash <= 0 ? normalizedPath : normalizedPath.substring(0, slash);
    }

    /**
     * Duplicates are checked by exact text, so "System/l2.exe" and "system/l2.exe" would both
     * stay.
     */
    private static void addCandidate(ArrayList<String> candidates, String value) {
        if (value != null && !value.isBlank() && !candidates.contains(value)) {
            candidates.add(value);
        }
    }

    private static String normalizeBaseUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty() || value.endsWith("/")) {
            return value;
        }
        return value + "/";
    }

    private static String normalizeVersion(String raw) {
        String value = raw == null ? "" : raw.trim();
        return value.matches("\\d+(?:\\.\\d+){1,3}") ? value : "1.0.0";
    }
}
