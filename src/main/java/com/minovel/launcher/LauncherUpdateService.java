/*
 * Checks for and downloads a newer copy of the wrapper executable whose path an environment
 * variable gives. findAvailableUpdate fetches a small manifest from the patch base URL. It accepts
 * the manifest only when the Ed25519 signature verifies against the embedded public key and the
 * version is higher than the configured one; otherwise it returns null. downloadAndStage streams
 * the file to a ".part" file while hashing it, checks the SHA-256 against the signed value, and
 * only then moves it to "<wrapper>.new".
 */
package com.minovel.launcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.CancellationException;

final class LauncherUpdateService {
    static final int APPLY_UPDATE_EXIT_CODE = 42;

    private static final String UPDATE_MANIFEST = "updater-update.properties";
    private static final String UPDATE_FILE_NAME = "Updater.exe";
    private static final String PUBLIC_KEY_BASE64 =
        "MCowBQYDK2VwAyEA5B2Xv2g6EW3DL4O4tezLSecj7UUnp31F0XYoC6LM+r4=";
    private static final int MAX_MANIFEST_BYTES = 16 * 1024;
    private static final int BUFFER_SIZE = 1024 * 1024;
    /**
     * Shared client with a five-second connect timeout; redirects are followed, except from HTTPS
     * to HTTP.
     */
    static final HttpClient CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    private LauncherUpdateService() {
    }

    static Release findAvailableUpdate(LauncherConfig config) {
        // With no wrapper path or no base URL there is nothing to update, so no request is made.
        if (wrapperPath() == null || config.patchBaseUrl.isBlank()) {
            return null;
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(config.patchBaseUrl + UPDATE_MANIFEST))
                .timeout(Duration.ofSeconds(8))
                .GET()
                .build();
            HttpResponse<byte[]> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Bodies over 16 KiB are rejected after download, since ofByteArray has already read
            // them whole.
            if (response.statusCode() != 200 || response.body().length > MAX_MANIFEST_BYTES) {
                return null;
            }
            Release release = parseSignedRelease(response.body());
            // Only strictly newer releases count: "1.2.0" against "1.2" compares equal and is
            // ignored.
            return release != null && compareVersions(release.version(), config.launcherVersion) > 0
                ? release
                : null;
        } catch (Exception ignored) {
            // Network, parse and signature errors all mean no update, so this check never throws.
            return null;
        }
    }

    static void downloadAndStage(LauncherConfig config, Release release, PatchListener listener) throws Exception {
        Path wrapper = wrapperPath();
        if (wrapper == null) {
            throw new IOException("The updater was not started through Updater.exe.");
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(config.patchBaseUrl + UPDATE_FILE_NAME))
            .timeout(Duration.ofMinutes(5))
            .GET()
            .build();
        HttpResponse<InputStream> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            // The body is closed before throwing, which releases the connection.
            try (InputStream ignored = response.body()) {
                throw new IOException("Cannot download the new updater (HTTP " + response.statusCode() + ").");
            }
        }

        // total is -1 when the server sends no Content-Length; it goes to the listener unchanged.
        long total = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        // For a wrapper named "Updater.exe" the target is "Updater.exe.new", written first as
        // "Updater.exe.new.part".
        Path target = wrapper.resolveSibling(wrapper.getFileName() + ".new");
        Path temp = target.resolveSibling(target.getFileName() + ".part");
        long done = 0L;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = response.body();
             OutputStream out = Files.newOutputStream(temp)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Cancellation is checked once per read, so it takes effect between chunks of up
                // to 1 MiB.
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                out.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                done += read;
                listener.progress(done, total, UPDATE_FILE_NAME);
            }
        } catch (Exception ex) {
            // Any failure, cancellation included, removes the partial file before rethrowing.
            Files.deleteIfExists(temp);
            throw ex;
        }

        String actual = HexFormat.of().formatHex(digest.digest());
        // The hash covers the bytes actually written, so a tampered or truncated file is deleted
        // before it replaces anything.
        if (!actual.equalsIgnoreCase(release.sha256())) {
            Files.deleteIfExists(temp);
            throw new IOException("The new updater did not pass its security check.");
        }
        moveReplace(temp, target);
        // One last progress call after the move.
        listener.progress(done, total, UPDATE_FILE_NAME);
    }

    /**
     * Returns null when any check fails; malformed properties or base64 throw instead.
     */
    static Release parseSignedRelease(byte[] data) throws Exception {
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(data));
        String version = props.getProperty("version", "").trim();
        String fileName = props.getProperty("url", "").trim();
        // Lower-cased so that the hex check and the later comparison also accept upper-case
        // manifests.
        String sha = props.getProperty("sha256", "").trim().toLowerCase();
        String signatureBase64 = props.getProperty("signature", "").trim();
        // "url" must be exactly "Updater.exe"; the download always uses that fixed name, so this
        // field cannot point elsewhere.
        if (!isVersion(version)
            || !UPDATE_FILE_NAME.equals(fileName)
            || !sha.matches("[0-9a-f]{64}")
            || signatureBase64.isEmpty()) {
            return null;
        }

        // The signature covers these three values joined by newlines in UTF-8, e.g.
        // "2.1.0\nUpdater.exe\n" plus the 64-character hash, so changing any one fails
        // verification.
        String signedLines = version + "\n" + fileName + "\n" + sha;
        PublicKey publicKey = KeyFactory.getInstance("Ed25519")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY_BASE64)));
        Signature signature = Signature.getInstance("Ed25519");
        signature.initVerify(publicKey);
        signature.update(signedLines.getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.getDecoder().decode(signatureBase64))
            ? new Release(version, sha)
            : null;
    }

    private static Path wrapperPath() {
        String raw = System.getenv("L2E_LAUNCHER_WRAPPER_PATH");
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // An unparsable path and a path that is not a regular file both give null.
            Path path = Path.of(raw).toAbsolutePath().normalize();
            return Files.isRegularFile(path) ? path : null;
        } catch (Exception ex) {
            return null;
        }
    }

    private static boolean isVersion(String value) {
        return value.matches("\\d+(?:\\.\\d+){1,3}");
    }

    /**
     * Compares numerically, part by part, with missing parts as 0: "1.10" beats "1.9", and "1.2"
     * equals "1.2.0". An invalid version compares equal, so it never counts as newer.
     */
    private static int compareVersions(String left, String right) {
        if (!isVersion(left) || !isVersion(right)) {
            return 0;
        }
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        int length = Math.max(a.length, b.length);
        for (int index = 0; index < length; index++) {
            long ai = index < a.length ? Long.parseLong(a[index]) : 0L;
            long bi = index < b.length ? Long.parseLong(b[index]) : 0L;
            if (ai != bi) {
                return Long.compare(ai, bi);
            }
        }
        return 0;
    }

    /**
     * Tries an atomic replace and falls back to a plain replace when the file system lacks one.
     */
    static void moveReplace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * sha256 is always lower case, as parseSignedRelease lowers it.
     */
    record Release(String version, String sha256) {
    }
}
