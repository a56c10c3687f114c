/*
 * Keeps the user's launcher choices, the install directory and the language code, in a properties
 * file under the local application data folder or the home folder. load reads the file once and
 * leaves values null when it is missing or unreadable. Each setter updates its field and rewrites
 * the whole file at once, through a temporary file and a move, so an interrupted write leaves the
 * previous file intact.
 */
package com.minovel.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;

final class LauncherSettings {
    /**
     * Property keys; save omits a key whose value is null, and load treats a blank value as
     * absent.
     */
    private static final String INSTALL_DIR = "installDir";
    private static final String LANGUAGE = "language";

    private final Path settingsFile;
    private Path installDir;
    private String language;

    private LauncherSettings(Path settingsFile) {
        this.settingsFile = settingsFile;
    }

    static LauncherSettings load() {
        LauncherSettings settings = new LauncherSettings(settingsPath());
        if (!Files.exists(settings.settingsFile)) {
            return settings;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(settings.settingsFile)) {
            props.load(in);
            String rawInstallDir = props.getProperty(INSTALL_DIR, "").trim();
            if (!rawInstallDir.isEmpty()) {
                // A path that cannot be parsed throws and is caught below, which also leaves the
                // language unread.
                settings.installDir = Path.of(rawInstallDir).normalize().toAbsolutePath();
            }
            String rawLanguage = props.getProperty(LANGUAGE, "").trim();
            if (!rawLanguage.isEmpty()) {
                // Upper-cased with the root locale, the same way setLanguage does it.
                settings.language = rawLanguage.toUpperCase(Locale.ROOT);
            }
        } catch (Exception ignored) {
            // Broken local settings must not prevent the launcher from opening.
        }
        return settings;
    }

    Path installDir() {
        return installDir;
    }

    String language() {
        return language;
    }

    void setInstallDir(Path clientDir) throws IOException {
        // Null clears the directory, and save then writes the file without the key.
        installDir = clientDir == null ? null : clientDir.normalize().toAbsolutePath();
        save();
    }

    void setLanguage(String languageCode) throws IOException {
        // Null or blank clears the language.
        language = languageCode == null || languageCode.isBlank()
            ? null
            : languageCode.trim().toUpperCase(Locale.ROOT);
        save();
    }

    private void save() throws IOException {
        Files.createDirectories(settingsFile.getParent());
        Properties props = new Properties();
        if (installDir != null) {
            props.setProperty(INSTALL_DIR, installDir.toString());
        }
        if (language != null) {
            props.setProperty(LANGUAGE, language);
        }
        // The temporary file, "settings.properties.tmp", sits beside the target, so the move stays
        // in one directory.
        Path tmp = settingsFile.resolveSibling(settingsFile.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp)) {
            props.store(out, "L2Minovel Launcher settings");
        }
        try {
            // Replaces atomically where the file system supports it, otherwise with a plain
            // replace.
            Files.move(tmp, settingsFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(tmp, settingsFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path settingsPath() {
        // Uses LOCALAPPDATA when set, else a hidden folder in the user's home directory.
        String local = System.getenv("LOCALAPPDATA");
        Path dir = local == null || local.isBlank()
            ? Path.of(System.getProperty("user.home"), ".l2einhovant-launcher")
            : Path.of(local, "L2EinhovantLauncher");
        return dir.resolve("settings.properties");
    }
}
