/*
 * Checks and repairs a game install against a tab-separated file list from the download server.
 * loadManifest fetches and parses the list, the filter methods split it by the config's common and
 * language rules, findOutdated picks the entries whose local file is missing or differs, and
 * update downloads those as bzip2 data and swaps each one into place. recordManifest then merges
 * the entries into a local record, which a later QUICK check compares against instead of hashing.
 * One cancelled flag, read together with the thread's interrupt status, stops checks, hashing and
 * downloads at their next chunk until resetCancel clears it.
 */
package com.minovel.launcher;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Downloads, checks and repairs the game client in one install folder. The manifest and the
 * local record share one format: a line per file with the five PatchFile fields, tab-separated.
 */
final class PatchService {
    /**
     * Requested by appending it to patchBaseUrl in send, so the base must end with a slash, which
     * LauncherConfigTest shows it does after loading.
     */
    private static final String MANIFEST = "manifest.txt";
    /**
     * Kept under LauncherApp.INSTALL_STATE_DIR in the install folder and written in the manifest's
     * own format, so parse reads both.
     */
    private static final String RECORD = "installed-files.txt";
    /**
     * 64 KiB, used both as the download buffer under the bzip2 reader and as the read chunk when
     * hashing.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private final LauncherConfig config;
    private final Path installDir;
    /**
     * Volatile because cancel() may come from a thread other than the one looping. Once set it
     * stays set, so every later check throws until resetCancel is called.
     */
    private volatile boolean cancelled;

    /**
     * QUICK compares manifest entries with the local record and never reads file contents; FULL
     * hashes each file with SHA-256.
     */
    enum CheckMode { QUICK, FULL }

    PatchService(LauncherConfig config) {
        this.config = config;
        // The folder is fixed here; LauncherApp builds a new service whenever it changes.
        this.installDir = config.installDir;
    }

    /**
     * Only status 200 is accepted, and a blank patchBaseUrl fails before any request is sent.
     */
    List<PatchFile> loadManifest() throws IOException, InterruptedException {
        if (config.patchBaseUrl.isBlank()) {
            throw new IOException("No download server is configured (patchBaseUrl).");
        }
        HttpResponse<String> response = send(MANIFEST, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IOException("The download server did not send the game file list (HTTP "
                + response.statusCode() + ").");
        }
        // A single malformed line makes parse reject the whole list.
        return parse(response.body());
    }

    /**
     * The three filters keep the list's order and differ only in the config rule. Per
     * LauncherConfigTest, the common set leaves out configured language folders, the language-only
     * set keeps just the chosen language's folder, and the for-language set keeps common files and
     * drops other languages' folders.
     */
    List<PatchFile> filterCommon(List<PatchFile> files) {
        return filter(files, file -> config.shouldPatchCommonFile(file.path()));
    }

    List<PatchFile> filterLanguageOnly(List<PatchFile> files, String language) {
        return filter(files, file -> config.shouldPatchLanguageFile(file.path(), language));
    }

    List<PatchFile> filterForLanguage(List<PatchFile> files, String language) {
        return filter(files, file -> config.shouldPatchForLanguage(file.path(), language));
    }

    void validateFullClientManifest(List<PatchFile> commonFiles) throws IOException {
        // Each required folder needs at least one file under it. The slash added to the prefix
        // means a required folder maps is not met by a path normalized to mapsextra/a.bin. An
        // empty requiredCommonFolders passes.
        for (String folder : config.requiredCommonFolders) {
            boolean present = commonFiles.stream()
                .anyMatch(file -> LauncherConfig.normalizePatchPath(file.path()).startsWith(folder + "/"));
            if (!present) {
                throw new IOException("The game file list is incomplete: the " + folder + " folder is missing.");
            }
        }
    }

    /**
     * A protected file that exists is always kept, because it holds the player's own copy.
     */
    List<PatchFile> findOutdated(List<PatchFile> files, CheckMode mode, PatchListener listener) throws IOException {
        // The record is read once per check; FULL never consults it, so no record file is read.
        Map<String, PatchFile> recorded = mode == CheckMode.QUICK ? readRecord() : Map.of();
        List<PatchFile> outdated = new ArrayList<>();
        for (int index = 0; index < files.size(); index++) {
            // Throws CancellationException, which is unchecked, so a cancel ends the check without
            // returning a partial list.
            checkCancelled();
            PatchFile file = files.get(index);
            if (isOutdated(file, mode, recorded)) {
                outdated.add(file);
            }
            // Progress here counts files checked, not bytes, and includes the current one: the
            // third of ten reports 3 of 10.
            listener.progress(index + 1, files.size(), file.path());
        }
        return outdated;
    }

    private boolean isOutdated(PatchFile file, CheckMode mode, Map<String, PatchFile> recorded) throws IOException {
        Path target = target(file);
        // A missing file is outdated even when protected, so a protected file is installed once
        // and afterwards left alone.
        if (!Files.isRegularFile(target)) {
            return true;
        }
        if (config.isProtectedFile(file.path())) {
            return false;
        }
        // QUICK flags a file when the record has no entry for its path or that entry is not equal
        // to the manifest's, so a damaged file whose entry still matches passes. FULL compares
        // lower-case hex, since sha256 emits lower case and parse lower-cases the manifest hash.
        return mode == CheckMode.QUICK
            ? !file.equals(recorded.get(file.path()))
            : !sha256(target).equals(file.hash());
    }

    /**
     * Each file is unpacked beside its target and moved over it only when complete, so files
     * finished before a cancel or failure stay and the next run resumes from there.
     */
    void update(List<PatchFile> files, PatchListener listener) throws IOException, InterruptedException {
        // Progress is measured in compressed bytes read off the network against the sum of the
        // manifest's compressed sizes. done is a one-element array so the anonymous stream below
        // can add to it across all files.
        long total = files.stream().mapToLong(PatchFile::compressedSize).sum();
        long[] done = {0L};
        for (PatchFile file : files) {
            checkCancelled();
            // One GET per file. Any non-200 reply stops the whole update, but files already moved
            // into place stay.
            HttpResponse<InputStream> response = send(file.remotePath(), HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                // The body is closed before throwing so the unread response does not hold on to
                // the connection.
                try (InputStream ignored = response.body()) {
                    throw new IOException("Cannot download " + file.path() + " (HTTP " + response.statusCode() + ").");
                }
            }
            Path target = target(file);
            Files.createDirectories(target.getParent());
            // For example, Maps/data.bin is written as Maps/data.bin.part until it is complete.
            Path temp = target.resolveSibling(target.getFileName() + ".part");
            // BufferedInputStream fills itself through this three-argument read, so each network
            // chunk is counted, reported and checked for a cancel before it reaches the
            // decompressor.
            InputStream counting = new FilterInputStream(response.body()) {
                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    checkCancelled();
                    int read = super.read(buffer, offset, length);
                    if (read > 0) {
                        done[0] += read;
                        listener.progress(done[0], total, file.path());
                    }
                    return read;
                }
            };
            // The buffer keeps the bzip2 reader's single-byte reads off the network stream.
            try (InputStream body = counting;
                 InputStream in = new BZip2CompressorInputStream(new BufferedInputStream(body, BUFFER_SIZE));
                 OutputStream out = Files.newOutputStream(temp)) {
                in.transferTo(out);
            } catch (IOException | RuntimeException ex) {
                // A failed or cancelled transfer leaves no .part file, so the next run starts that
                // file afresh.
                Files.deleteIfExists(temp);
                // An interrupted read surfaces as an IOException; report it as the cancel it is.
                checkCancelled();
                // When no cancel is pending, the original exception propagates unchanged.
                throw ex;
            }
            // Runs only after the try block has closed both streams, so the move sees the complete
            // file.
            LauncherUpdateService.moveReplace(temp, target);
        }
    }

    void cancel() {
        // The worker sees this at its next file, chunk or hash buffer, not at once.
        cancelled = true;
    }

    void resetCancel() {
        // Must run before the service is reused after a cancel, because nothing else clears the
        // flag.
        cancelled = false;
    }

    /**
     * Merges the entries into the record by path, so the common and language sets, recorded by
     * separate calls, both survive.
     */
    void recordManifest(List<PatchFile> files) throws IOException {
        // Existing entries keep their place in the map, an entry with the same path is replaced,
        // and new paths are added at the end.
        Map<String, PatchFile> record = readRecord();
        for (PatchFile file : files) {
            record.put(file.path(), file);
        }
        StringBuilder text = new StringBuilder();
        for (PatchFile file : record.values()) {
            // The same five tab-separated fields that parse expects, one line each.
            text.append(String.join("\t", file.type(), file.path(), Long.toString(file.compressedSize()),
                file.hash(), file.timestamp())).append('\n');
        }
        Path recordFile = recordFile();
        Files.createDirectories(recordFile.getParent());
        // The text goes to a .tmp sibling first, so a failure while writing it leaves the existing
        // record file as it was.
        Path temp = recordFile.resolveSibling(RECORD + ".tmp");
        Files.writeString(temp, text, StandardCharsets.UTF_8);
        LauncherUpdateService.moveReplace(temp, recordFile);
    }

    boolean hasRecordedManifest() {
        // Only existence is checked; a damaged record still counts here and makes readRecord throw
        // later.
        return Files.isRegularFile(recordFile());
    }

    Process startGame(List<String> candidates) throws IOException {
        // Candidates are tried in list order and the first regular file wins; an empty list goes
        // straight to the exception.
        for (String candidate : candidates) {
            Path executable = installDir.resolve(candidate).normalize();
            if (Files.isRegularFile(executable)) {
                // The launcher never reads the game's output, so it goes to the launcher's own
                // console instead of a pipe that could fill up.
                return new ProcessBuilder(executable.toString()).directory(executable.getParent().toFile())
                    .inheritIO().start();
            }
        }
        throw new IOException("The game executable " + String.join(" or ", candidates)
            + " was not found in " + installDir + ".");
    }

    private <T> HttpResponse<T> send(String relativePath, HttpResponse.BodyHandler<T> handler)
            throws IOException, InterruptedException {
        // The URL is a plain concatenation of the base and the relative path, and the 30 seconds
        // are the JDK client's request timeout.
        HttpRequest request = HttpRequest.newBuilder(URI.create(config.patchBaseUrl + relativePath))
            .timeout(Duration.ofSeconds(30))
            .GET()
            .build();
        try {
            // InterruptedException is not caught, so an interrupt during the request propagates as
            // it is.
            return LauncherUpdateService.CLIENT.send(request, handler);
        } catch (IOException ex) {
            // Connection failures often carry no message, and LauncherApp shows this one.
            throw new IOException("Cannot reach the download server at " + config.patchBaseUrl + ".", ex);
        }
    }

    private static List<PatchFile> filter(List<PatchFile> files, Predicate<PatchFile> keep) {
        // toList returns an unmodifiable list.
        return files.stream().filter(keep).toList();
    }

    /**
     * Blank lines are skipped. The hash is lower-cased, so it compares without regard to case.
     */
    private static List<PatchFile> parse(String text) throws IOException {
        List<PatchFile> files = new ArrayList<>();
        // Accepts both LF and CRLF endings. split drops trailing empty strings, so a final newline
        // adds no line.
        String[] lines = text.split("\r?\n");
        for (int index = 0; index < lines.length; index++) {
            if (lines[index].isBlank()) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so a line that ends in a tab with an empty
            // timestamp still has five fields and passes.
            String[] fields = lines[index].split("\t", -1);
            // The size allows at most 18 digits, so parseLong cannot overflow a long. Type and
            // timestamp may be blank, but the path may not. The reported line number starts at 1
            // and counts blank lines too.
            boolean valid = fields.length == 5 && !fields[1].isBlank()
                && fields[2].trim().matches("\\d{1,18}")
                && fields[3].trim().matches("[0-9a-fA-F]{64}");
            if (!valid) {
                throw new IOException("The game file list is damaged at line " + (index + 1) + ".");
            }
            files.add(new PatchFile(fields[0].trim(), fields[1].trim(), Long.parseLong(fields[2].trim()),
                fields[3].trim().toLowerCase(Locale.ROOT), fields[4].trim()));
        }
        return files;
    }

    private Map<String, PatchFile> readRecord() throws IOException {
        Map<String, PatchFile> record = new LinkedHashMap<>();
        if (hasRecordedManifest()) {
            // A missing record gives an empty map and a damaged one throws. Where paths repeat,
            // the later line wins.
            for (PatchFile file : parse(Files.readString(recordFile(), StandardCharsets.UTF_8))) {
                record.put(file.path(), file);
            }
        }
        return record;
    }

    private Path recordFile() {
        return installDir.resolve(LauncherApp.INSTALL_STATE_DIR).resolve(RECORD);
    }

    private Path target(PatchFile file) {
        // Manifest paths use backslashes, so Maps\data.bin becomes Maps/data.bin under the install
        // folder on any platform.
        return installDir.resolve(file.path().replace('\\', '/')).normalize();
    }

    /**
     * Checked between files and chunks, together with the interrupt that worker.cancel(true) sets.
     */
    private void checkCancelled() {
        // isInterrupted leaves the interrupt flag set, so later blocking calls on the thread still
        // see it.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Download paused.");
        }
    }

    private String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked after each 64 KiB read, so a FULL check of a large file can be cancelled
                // midway.
                checkCancelled();
                digest.update(buffer, 0, read);
            }
        }
        // HexFormat.of() gives 64 lower-case hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }
}
