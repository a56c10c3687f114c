/*
 * Runs a local HTTP patch server for the tests on a free port of 127.0.0.1. Each put stores a
 * client file's text and its bzip2 copy under a backslash path. A request for that path, with
 * forward slashes and a .bz2 suffix, gets the packed bytes, and manifest.txt gets one
 * tab-separated line per stored file, in insertion order, built fresh on each request. Byte arrays
 * in extra take precedence over both. A test may name a stallPath so that its download halts
 * midway until close, and can read how often each path was requested.
 */
package com.minovel.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Patch server on 127.0.0.1 for the tests. It packs the client files it holds with bzip2 and
 * serves them beside a manifest built from them; paths in extra are served as they are.
 */
final class PatchServer implements AutoCloseable {
    /**
     * Checked before the stored files, so an entry here replaces even manifest.txt; its bytes are
     * sent as they are, not packed.
     */
    final Map<String, byte[]> extra = new ConcurrentHashMap<>();
    /**
     * Counted for every request before the lookup, so paths answered with 404 are counted too.
     */
    final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /**
     * Opened by the handler once it has sent the first half of stallPath, so a test can wait until
     * that download is midway.
     */
    final CountDownLatch stalled = new CountDownLatch(1);
    /**
     * While this is still closed, every request for stallPath sends only half; close opens it.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Null matches no request path, so nothing stalls until a test sets it.
     */
    volatile String stallPath;
    /**
     * Insertion order is the manifest order; putting an existing path again replaces its content
     * but keeps its place.
     */
    private final Map<String, String> files = new LinkedHashMap<>();
    private final Map<String, byte[]> packed = new LinkedHashMap<>();
    private final HttpServer server;

    PatchServer() throws IOException {
        // These six entries are made before Maps\\data.bin is replaced below, so Maps keeps second
        // place in the manifest.
        for (String folder : new String[] {"Animations", "Maps", "Sounds", "StaticMeshes", "SysTextures", "Textures"}) {
            put(folder + "\\data.bin", folder + " data ".repeat(500));
        }
        // Letters in random order pack poorly: this file spans three bzip2 blocks and many chunks.
        put("Maps\\data.bin", new Random(1).ints(250_000, 'a', 'z' + 1)
            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString());
        put("system\\l2.ini", "[Engine]");
        put("system\\option.ini", "[Options]");
        for (String code : new String[] {"en", "pl"}) {
            // Each language set gets a shell script as l2.exe and a text file; both sets sit in
            // the manifest beside the common files.
            put("system-" + code + "\\l2.exe", "#!/bin/sh\npwd -P > started.txt\nsleep 2\n");
            put("system-" + code + "\\text.dat", code + " text");
        }
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool lets a stalled handler wait without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    synchronized void put(String path, String content) throws IOException {
        files.put(path, content);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Block size 1 gives the smallest bzip2 blocks, 100,000 bytes each.
        try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bytes, 1)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        packed.put(path, bytes.toByteArray());
    }

    synchronized String content(String path) {
        return files.get(path);
    }

    LauncherConfig config(Path launcherDir, String... lines) throws IOException {
        // The given lines come after the defaults, so a test can repeat a key such as patchBaseUrl
        // after them.
        return loadConfig(launcherDir, "patchBaseUrl=" + url() + "\n"
            + "languageExecutables=EN:system-en/l2.exe;PL:system-pl/l2.exe\n"
            + "protectedFiles=system/option.ini\n" + String.join("\n", lines));
    }

    /**
     * LauncherConfig reads config.properties from the folder that user.dir names.
     */
    static LauncherConfig loadConfig(Path launcherDir, String text) throws IOException {
        Files.createDirectories(launcherDir);
        Files.writeString(launcherDir.resolve("config.properties"), text);
        // user.dir is put back in finally, even when loading throws.
        String old = System.getProperty("user.dir");
        System.setProperty("user.dir", launcherDir.toString());
        try {
            return LauncherConfig.load();
        } finally {
            System.setProperty("user.dir", old);
        }
    }

    static String sha256(byte[] data) throws Exception {
        // Lower-case hex of the SHA-256 digest, 64 characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Override
    public void close() {
        // Opening release first lets a stalled handler send its second half and finish instead of
        // waiting out its 20 seconds; stop(0) then ends the server at once.
        release.countDown();
        server.stop(0);
    }

    private synchronized byte[] body(String path) throws Exception {
        if (extra.containsKey(path)) {
            return extra.get(path);
        }
        StringBuilder manifest = new StringBuilder();
        for (Map.Entry<String, String> file : files.entrySet()) {
            // A request matches when its path equals the stored key with backslashes turned to
            // slashes plus .bz2, e.g. Maps/data.bin.bz2 for Maps\\data.bin; a match returns before
            // the manifest is finished.
            if (path.equals(file.getKey().replace('\\', '/') + ".bz2")) {
                return packed.get(file.getKey());
            }
            // Each line holds type, path, packed length, SHA-256 of the unpacked text and a fixed
            // timestamp, separated by tabs.
            manifest.append(String.join("\t", "file", file.getKey(), Long.toString(packed.get(file.getKey()).length),
                sha256(file.getValue().getBytes(StandardCharsets.UTF_8)), "2026-01-01T00:00:00Z")).append('\n');
        }
        // Null makes the handler answer 404.
        return path.equals("manifest.txt") ? manifest.toString().getBytes(StandardCharsets.UTF_8) : null;
    }

    /**
     * The first request for stallPath sends half of the file and waits for release.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Drops the leading slash, so /manifest.txt becomes manifest.txt.
            String path = exchange.getRequestURI().getPath().substring(1);
            requests.merge(path, 1, Integer::sum);
            byte[] body = body(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // Length 0 makes the server send the body in chunks, so its size is not given in the
            // headers.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Example: with a 10,000-byte body and release still closed, 5,000 bytes go out first.
            int half = path.equals(stallPath) && release.getCount() > 0 ? body.length / 2 : body.length;
            out.write(body, 0, half);
            out.flush();
            if (half < body.length) {
                stalled.countDown();
                // The result of the wait is ignored: after 20 seconds the rest is sent anyway.
                release.await(20, TimeUnit.SECONDS);
                out.write(body, half, body.length - half);
            }
        } catch (IOException ex) {
            // The client went away, as a cancelled download does.
        } catch (Exception ex) {
            // Wraps the checked exceptions of body and await, since the handler may only throw
            // IOException.
            throw new IOException(ex);
        }
    }
}
