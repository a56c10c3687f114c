/*
 * Tests PatchService against a fresh PatchServer started before each test and closed after it,
 * with the client installed under a temporary folder. Each test loads the manifest, filters it,
 * then moves between findOutdated, update and recordManifest, checking files on disk, server
 * request counts and what the listener was told. The cases cover full against quick checks,
 * protected files, language sets, cancelling a download and the wording of error messages.
 */
package com.minovel.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchServiceTest {
    private static final PatchService.CheckMode FULL = PatchService.CheckMode.FULL;
    private static final PatchService.CheckMode QUICK = PatchService.CheckMode.QUICK;

    @TempDir
    Path temp;
    private PatchServer server;
    private Path install;
    private PatchService service;
    /**
     * Each progress call stores its done and total counts; the first test reads the last pair.
     */
    private final List<long[]> progress = new ArrayList<>();
    private final PatchListener listener = new PatchListener() {
        @Override
        public void status(String message) {
        }

        @Override
        public void progress(long done, long total, String file) {
            progress.add(new long[] {done, total});
        }
    };

    @BeforeEach
    void start() throws IOException {
        server = new PatchServer();
        install = temp.resolve("client");
        // installDir is appended after the server's default config lines.
        service = new PatchService(server.config(temp.resolve("launcher"), "installDir=" + install));
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void fullCheckReadsTheFilesWhileQuickCheckTrustsTheRecord() throws Exception {
        List<PatchFile> common = service.filterCommon(service.loadManifest());
        // With nothing installed, a full check must report every common file, in manifest order.
        assertEquals(common, service.findOutdated(common, FULL, listener));
        progress.clear();
        service.update(common, listener);
        long packed = common.stream().mapToLong(PatchFile::compressedSize).sum();
        long[] last = progress.get(progress.size() - 1);
        // After the update both counts must equal the sum of packed sizes, so progress is counted
        // in compressed bytes.
        assertEquals(packed, last[0]);
        assertEquals(packed, last[1]);
        assertEquals(server.content("Maps\\data.bin"), Files.readString(install.resolve("Maps/data.bin")));
        assertEquals(List.of(), service.findOutdated(common, FULL, listener));
        assertFalse(service.hasRecordedManifest());
        service.recordManifest(common);
        assertTrue(service.hasRecordedManifest());

        Files.writeString(install.resolve("Maps/data.bin"), "damaged");
        Files.delete(install.resolve("Sounds/data.bin"));
        // The quick check reports only the missing file; the changed Maps content goes unreported,
        // as the quick check trusts the record rather than reading the file.
        assertEquals(List.of("Sounds\\data.bin"), paths(service.findOutdated(common, QUICK, listener)));
        List<PatchFile> damaged = service.findOutdated(common, FULL, listener);
        // A full check reads the files and finds both, in manifest order.
        assertEquals(List.of("Maps\\data.bin", "Sounds\\data.bin"), paths(damaged));
        service.update(damaged, listener);
        assertEquals(server.content("Maps\\data.bin"), Files.readString(install.resolve("Maps/data.bin")));

        // A new version on the server differs from the record, which QUICK compares against.
        server.put("Textures\\data.bin", "new textures");
        List<PatchFile> newer = service.filterCommon(service.loadManifest());
        assertEquals(List.of("Textures\\data.bin"), paths(service.findOutdated(newer, QUICK, listener)));
    }

    @Test
    void protectedFileIsKeptWhenPresentAndFetchedWhenMissing() throws Exception {
        List<PatchFile> common = service.filterCommon(service.loadManifest());
        service.update(common, listener);
        service.recordManifest(common);
        Path options = install.resolve("system/option.ini");
        Files.writeString(options, "player's own settings");
        server.put("system\\option.ini", "[Options] v2");
        List<PatchFile> newer = service.filterCommon(service.loadManifest());
        // A protected file that is present is reported by neither check, though the server now
        // holds other content.
        assertEquals(List.of(), service.findOutdated(newer, FULL, listener));
        assertEquals(List.of(), service.findOutdated(newer, QUICK, listener));
        Files.delete(options);
        // Once the file is deleted, even the quick check asks for it again.
        assertEquals(List.of("system\\option.ini"), paths(service.findOutdated(newer, QUICK, listener)));
    }

    @Test
    void languageSetsAreFilteredAndRecordedBesideTheCommonSet() throws Exception {
        List<PatchFile> manifest = service.loadManifest();
        List<PatchFile> common = service.filterCommon(manifest);
        List<PatchFile> english = service.filterLanguageOnly(manifest, "EN");
        assertEquals(List.of("system-en\\l2.exe", "system-en\\text.dat"), paths(english));
        List<PatchFile> forEnglish = service.filterForLanguage(manifest, "EN");
        // The set for a language is the common files followed by that language's files.
        assertEquals(paths(Stream.concat(common.stream(), english.stream()).toList()), paths(forEnglish));

        service.update(forEnglish, listener);
        service.recordManifest(common);
        // Two separate records, one per set, must together satisfy a quick check of the combined
        // set.
        service.recordManifest(english);
        assertEquals(List.of(), service.findOutdated(forEnglish, QUICK, listener));

        service.validateFullClientManifest(common);
        List<PatchFile> noMaps = common.stream().filter(file -> !file.path().startsWith("Maps")).toList();
        IOException missing = assertThrows(IOException.class, () -> service.validateFullClientManifest(noMaps));
        // The message must name the missing maps folder in lower case.
        assertTrue(missing.getMessage().contains("maps"), missing.getMessage());
    }

    @Test
    void cancelKeepsFinishedFilesAndLeavesNoPartialFile() throws Exception {
        List<PatchFile> common = service.filterCommon(service.loadManifest());
        PatchListener cancelling = new PatchListener() {
            @Override
            public void status(String message) {
            }

            @Override
            public void progress(long done, long total, String file) {
                // Past half of the second file, whose first block is already unpacked.
                if (done > common.get(0).compressedSize() + common.get(1).compressedSize() / 2) {
                    service.cancel();
                }
            }
        };
        // Example: with packed sizes 100 and 400 for the first two files, cancel is called once
        // done passes 300, midway through Maps, which the next asserts expect to be second after
        // Animations.
        assertThrows(CancellationException.class, () -> service.update(common, cancelling));
        assertTrue(Files.isRegularFile(install.resolve("Animations/data.bin")));
        // The interrupted Maps file must leave neither a finished file nor a .part file behind.
        assertFalse(Files.exists(install.resolve("Maps/data.bin")));
        try (Stream<Path> files = Files.walk(install)) {
            assertTrue(files.noneMatch(path -> path.toString().endsWith(".part")));
        }

        service.resetCancel();
        service.update(service.findOutdated(common, FULL, listener), listener);
        assertEquals(List.of(), service.findOutdated(common, FULL, listener));
        // The finished Animations file is not fetched again, so it was requested once in total.
        assertEquals(1, server.requests.get("Animations/data.bin.bz2"));
    }

    @Test
    void failuresEndInMessagesAPlayerCanRead() throws Exception {
        PatchService unconfigured = new PatchService(PatchServer.loadConfig(temp.resolve("blank"), "patchBaseUrl="));
        // An empty patchBaseUrl must be named in the message.
        assertMessage(assertThrows(IOException.class, unconfigured::loadManifest), "patchBaseUrl");

        PatchService wrongFolder = new PatchService(server.config(temp.resolve("wrong"), "patchBaseUrl=" + server.url() + "none"));
        // The base URL plus none points at a folder the server does not have, so the manifest
        // request gets 404.
        assertMessage(assertThrows(IOException.class, wrongFolder::loadManifest), "HTTP 404");

        String hash = PatchServer.sha256(new byte[0]);
        server.extra.put("manifest.txt", ("file\tMaps\\a.unr\t10\t" + hash.toUpperCase() + "\tt\n\nfile\tMaps\\b.unr\tten\t" + hash + "\tt\n").getBytes());
        assertMessage(assertThrows(IOException.class, service::loadManifest), "line 3");

        PatchFile gone = new PatchFile("file", "Maps\\gone.unr", 10, hash, "t");
        // The server has no such file, so the update fails and the message must name its path.
        assertMessage(assertThrows(IOException.class, () -> service.update(List.of(gone), listener)), "Maps\\gone.unr");

        // Nothing was installed in this test, so starting the game fails and the message must name
        // the executable.
        assertMessage(assertThrows(IOException.class, () -> service.startGame(List.of("system-en/l2.exe"))), "system-en/l2.exe");
    }

    private static void assertMessage(Exception error, String part) {
        // The full message is passed as the failure text, so a failed check shows what was
        // actually said.
        assertTrue(error.getMessage().contains(part), error.getMessage());
    }

    private static List<String> paths(List<PatchFile> files) {
        return files.stream().map(PatchFile::path).toList();
    }
}
