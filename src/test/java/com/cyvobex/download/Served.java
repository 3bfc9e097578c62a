/*
 * Serves byte arrays from an in-memory map over HTTP on a loopback port the system picks, builds
 * bencoded torrent files and their info hashes, and polls a condition while advancing the
 * Robolectric main looper. Tests put bodies into files keyed by path, then hand url(path) to the
 * app. The handler looks each path up with any leading /slow removed, so one entry serves both a
 * fast URL and a throttled one. close() frees requests held at /hang before it stops the server.
 */
package com.cyvobex.download;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Test input for the download jobs: files served on 127.0.0.1 (paths under /slow/ come in 4 KB
 * steps of 20 ms; /hang answers only at close), a .torrent maker, and a wait that runs the main
 * looper while real threads work.
 */
final class Served implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Counted down only by close(); until then every /hang request blocks before its lookup.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    Served() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/hang")) {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
            // "/slow/big.bin" is looked up as "/big.bin"; other paths, /hang included, are looked
            // up unchanged.
            byte[] body = files.get(path.replaceFirst("^/slow", ""));
            if (body == null) {
                // A length of -1 sends the headers with no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // Bodies go out in flushed 4096-byte chunks. A 2,000,000-byte file under /slow/
                // takes 489 chunks, so about 9.8 s of sleeps.
                for (int i = 0; i < body.length; i += 4096) {
                    out.write(body, i, Math.min(4096, body.length - i));
                    out.flush();
                    if (path.startsWith("/slow/")) Thread.sleep(20);
                }
            } catch (InterruptedException | IOException ignored) {
            }
        });
        // A cached pool gives each exchange its own thread, so a held /hang or a slow body does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Releasing first lets held handlers go on before stop(0) shuts the server at once.
        release.countDown();
        server.stop(0);
    }

    /** A .torrent: one file when folder is null, else the paths ("a/b.mp4") under folder. */
    static byte[] torrent(String folder, String[] paths, long[] sizes) {
        // One file puts length and name at the top level; several put a files list of length and
        // path entries, with each path split on "/". Example: torrent(null, {"e1.mp4"}, {1000})
        // gives d4:infod6:lengthi1000e4:name6:e1.mp412:piece lengthi16384e6:pieces0:ee.
        StringBuilder info = new StringBuilder("d");
        if (folder == null) {
            info.append("6:lengthi").append(sizes[0]).append("e4:name").append(str(paths[0]));
        } else {
            info.append("5:filesl");
            for (int i = 0; i < paths.length; i++) {
                info.append("d6:lengthi").append(sizes[i]).append("e4:pathl");
                for (String part : paths[i].split("/")) info.append(str(part));
                info.append("ee");
            }
            info.append("e4:name").append(str(folder));
        }
        info.append("12:piece lengthi16384e6:pieces0:e");
        return ("d4:info" + info + "e").getBytes(StandardCharsets.US_ASCII);
    }

    /** SHA-1 of the info dictionary, upper-case hex. */
    static String infoHash(byte[] torrent) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // The info dictionary starts after the 7 bytes of "d4:info" and ends before the outer
        // closing "e", hence offset 7 and length minus 8.
        md.update(torrent, 7, torrent.length - 8);
        return hex(md.digest());
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff stops negative bytes from sign-extending, so each byte prints as
        // exactly two hex digits.
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    private static String str(String s) {
        return s.length() + ":" + s;
    }

    /** Runs the main looper in 100 ms steps (up to 20 s of it) until the condition holds. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Checks at most 200 times. Each miss sleeps 20 ms of real time for background threads,
        // then runs 100 ms of looper time, so the looper advances up to 20 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The condition is checked once more, so a change made during the last step still counts.
        return condition.getAsBoolean();
    }
}
