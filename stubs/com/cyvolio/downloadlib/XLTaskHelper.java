// Stand-in for the download engine's task API (a native library that is not served here). It does
// real work in plain Java: http(s)/ftp and HLS downloads and local copies on background threads,
// .torrent parsing, and fetching a magnet's .torrent from its xs=/as= source. It has no DHT, peers
// or ed2k network, so BT data, ed2k and CID tasks are created and end failed with ERR_NO_SOURCE.
// Its local proxy serves files over HTTP for the player and for TVs.
package com.cyvolio.downloadlib;

import android.content.Context;
import android.net.Uri;

import com.android.providers.downloads.XlTaskNotifier;
import com.cyvolio.downloadlib.parameter.TorrentFileInfo;
import com.cyvolio.downloadlib.parameter.TorrentInfo;
import com.cyvolio.downloadlib.parameter.XLTaskInfo;
import com.cyvolio.downloadlib.parameter.XLTaskInfoEx;
import com.cyvolio.downloadprovider.util.asm.NetworkHook;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps every task in a concurrent map under ids counted up from 1, and runs each task that has a
 * job on its own daemon thread through start, which moves it from pending to running under the
 * task's lock before the job runs. A task leaves pending or running only through end, which sets
 * the final status once and reports it to the notifier of the context given to init, as created
 * events are reported by newTask; before init no events are sent. open and copy check the status
 * under that same lock before each write, which is how pauseTask halts a running copy, and copy
 * also samples the speed about once a second and sleeps to hold the rate limit. done hashes the
 * finished file and marks success only while the task is still running. getTorrentInfo reads
 * .torrent files with the nested Bencode reader, whose recorded byte span of the top-level info
 * dictionary gives the SHA-1 info hash that createMagnetTask compares with the magnet's.
 */
public class XLTaskHelper {
    // Error codes of this stand-in. None is in 111151-111156, which the player reads as "preview
    // refused".
    private static final int ERR_NO_TASK = 9104;    // unknown task id
    private static final int ERR_IO = 9301;         // network, server or file error
    private static final int ERR_NO_SOURCE = 9302;  // no source this engine can reach
    private static final int ERR_HASH = 9303;       // fetched .torrent does not match the magnet

    private static final int PENDING = 0, RUNNING = 1, DONE = 2, FAILED = 3, STOPPED = 4;
    private static final XLTaskHelper INSTANCE = new XLTaskHelper();

    private final Map<Long, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private volatile Context context;
    private HttpServer proxy;

    private static final class Task {
        final long id;
        volatile int status = PENDING;
        volatile int error;
        volatile long size, total, speed, maxSpeed;
        volatile long sampleAt, sampleSize, rateAt, rateSize;
        volatile String cid = "", gcid = "";
        volatile Thread thread;

        Task(long id) {
            this.id = id;
        }
    }

    private interface Job {
        void run(Task t) throws Exception;
    }

    /** A task failure with its own error code. */
    private static final class TaskError extends IOException {
        final int code;

        TaskError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static XLTaskHelper getInstance() {
        return INSTANCE;
    }

    /** Keeps the context for task events. 9000 means ready. */
    public int init(Context context) {
        this.context = context;
        return XLDownloadManager.OK;
    }

    public XLTaskInfo getTaskInfo(long id) {
        XLTaskInfo info = new XLTaskInfo();
        Task t = tasks.get(id);
        if (t == null) {
            info.mTaskStatus = FAILED;
            info.mErrorCode = ERR_NO_TASK;
            return info;
        }
        info.mTaskStatus = t.status;
        info.mErrorCode = t.error;
        // A sample older than two seconds means nothing arrived lately.
        boolean fresh = t.status == RUNNING && System.currentTimeMillis() - t.sampleAt <= 2000;
        info.mDownloadSpeed = fresh ? t.speed : 0;
        info.mOriginSpeed = info.mDownloadSpeed;
        info.mDownloadSize = t.size;
        info.mFileSize = t.total;
        info.mCid = t.cid;
        info.mGcid = t.gcid;
        return info;
    }

    public XLTaskInfoEx getTaskInfoEx(long id) {
        return new XLTaskInfoEx();
    }

    /** maxSpeedKByte <= 0 removes the limit. */
    public int setTaskMaxSpeed(long id, long maxSpeedKByte) {
        Task t = tasks.get(id);
        if (t == null) {
            return ERR_NO_TASK;
        }
        synchronized (t) {
            t.maxSpeed = maxSpeedKByte > 0 ? maxSpeedKByte * 1024 : 0;
            t.rateAt = System.currentTimeMillis();
            t.rateSize = 0;
        }
        return XLDownloadManager.OK;
    }

    /** Stops the task; once this returns its file gets no more writes. Ended tasks stay as they are. */
    public void pauseTask(long id) {
        Task t = tasks.get(id);
        if (t != null && end(t, STOPPED, 0) && t.thread != null) {
            t.thread.interrupt();
        }
    }

    /**
     * The engine's local proxy: an address on 127.0.0.1 that streams the file. Its server starts on first
     * use and listens on all of this machine's addresses, so the address with 127.0.0.1 swapped for the
     * device's LAN address answers too.
     */
    public synchronized String getProxyLocalUrl(String localPath) {
        try {
            if (proxy == null) {
                proxy = HttpServer.create(new InetSocketAddress(0), 0);
                proxy.createContext("/", XLTaskHelper::serve);
                proxy.setExecutor(Executors.newCachedThreadPool());
                proxy.start();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "http://127.0.0.1:" + proxy.getAddress().getPort() + Uri.fromFile(new File(localPath).getAbsoluteFile()).getEncodedPath();
    }

    /** Answers with the file at the request's path, or with the byte range that it asks for. */
    private static void serve(HttpExchange ex) throws IOException {
        File f = new File(ex.getRequestURI().getPath());
        if (!f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long length = f.length(), from = 0, to = length - 1;
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        boolean partial = range.matches();
        if (partial) {
            from = Long.parseLong(range.group(1));
            if (!range.group(2).isEmpty()) to = Math.min(to, Long.parseLong(range.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        int code = partial && count <= 0 ? 416 : partial ? 206 : 200;
        String type = URLConnection.guessContentTypeFromName(f.getName());
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean body = code < 300 && count > 0 && !"HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, body ? count : -1);
        try (OutputStream out = ex.getResponseBody()) {
            if (!body) return;
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                in.seek(from);
                byte[] buf = new byte[65536];
                for (int n; count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0; count -= n) {
                    out.write(buf, 0, n);
                }
            }
        }
    }

    public long createTask(String url, String path, String name, String refUrl, int finfo) {
        URL u;
        try {
            u = new URL(XLDownloadManager.getInstance().parserThunderUrl(url));
        } catch (MalformedURLException e) {
            return -1;
        }
        File file = new File(path, name);
        return start(newTask(0), t -> {
            URLConnection c = connect(u, refUrl);
            t.total = Math.max(0, c.getContentLengthLong());
            try (InputStream in = c.getInputStream(); OutputStream out = open(t, file)) {
                copy(t, in, out);
            }
            done(t, file);
        });
    }

    public long createFtnTask(String url, String path, String name, String refUrl) {
        return createTask(url, path, name, refUrl, 0);
    }

    /** Fetches the playlist (a master playlist's first variant) and joins its segments in order. */
    public long downloadHls(String url, String path, String name, String refUrl, int finfo) {
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            return -1;
        }
        File file = new File(path, name);
        return start(newTask(0), t -> {
            List<URL> segments = playlist(u, refUrl, 0);
            try (OutputStream out = open(t, file)) {
                for (URL s : segments) {
                    try (InputStream in = connect(s, refUrl).getInputStream()) {
                        copy(t, in, out);
                    }
                }
            }
            done(t, file);
        });
    }

    /** A local path or file:// URL copied into the folder, or taken as done when already there. */
    public long createLocalTask(String url, String path, String name, String refUrl, int finfo) {
        File src = new File(url.startsWith("file://") ? Uri.parse(url).getPath() : url);
        if (!src.isFile()) {
            return -1;
        }
        File file = new File(path, name);
        return start(newTask(src.length()), t -> {
            if (!src.getCanonicalFile().equals(file.getCanonicalFile())) {
                try (InputStream in = new FileInputStream(src); OutputStream out = open(t, file)) {
                    copy(t, in, out);
                }
            }
            done(t, file);
        });
    }

    /**
     * Saves the magnet's .torrent as savePath/torrentFileName. Only an http(s) xs= or as= source
     * can be reached; the fetched file must have the magnet's info hash.
     */
    public long createMagnetTask(String magnet, String savePath, String torrentFileName) {
        int q = magnet.indexOf('?');
        if (!magnet.startsWith("magnet:") || q < 0) {
            return -1;
        }
        String hash = null;
        String source = null;
        for (String kv : magnet.substring(q + 1).split("&")) {
            int e = kv.indexOf('=');
            if (e < 0) {
                continue;
            }
            String key = kv.substring(0, e).replaceFirst("\\..*", "");
            String value = URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8);
            if (key.equals("xt") && value.regionMatches(true, 0, "urn:btih:", 0, 9)) {
                hash = hexHash(value.substring(9));
            } else if ((key.equals("xs") || key.equals("as")) && source == null
                    && (value.startsWith("http://") || value.startsWith("https://"))) {
                source = value;
            }
        }
        if (hash == null) {
            return -1;
        }
        Task task = newTask(0);
        if (source == null) {
            end(task, FAILED, ERR_NO_SOURCE);
            return task.id;
        }
        String btih = hash;
        URL u;
        try {
            u = new URL(source);
        } catch (MalformedURLException e) {
            end(task, FAILED, ERR_NO_SOURCE);
            return task.id;
        }
        File file = new File(savePath, torrentFileName);
        return start(task, t -> {
            URLConnection c = connect(u, null);
            t.total = Math.max(0, c.getContentLengthLong());
            try (InputStream in = c.getInputStream(); OutputStream out = open(t, file)) {
                copy(t, in, out);
            }
            if (!getTorrentInfo(file.getPath()).mInfoHash.equals(btih)) {
                file.delete();
                throw new TaskError(ERR_HASH, "info hash differs from the magnet");
            }
            done(t, file);
        });
    }

    /** BT data needs peers, which this engine has none of: the task ends failed. */
    public long createTorrentTask(String torrentPath, String path, int[] fileIndexes) {
        TorrentInfo info = getTorrentInfo(torrentPath);
        if (info.mFileCount == 0) {
            return -1;
        }
        long total = 0;
        for (int index : fileIndexes) {
            if (index >= 0 && index < info.mFileCount) {
                total += info.mSubFileInfo[index].mFileSize;
            }
        }
        return failedTask(total);
    }

    public long addEd2kCidTask(String url, String cid, String gcid, long size, String path, String name) {
        return failedTask(size);
    }

    public long addTorrentCidTask(String cidOrMagnet, String gcid, long size, String path, String name,
                                  String torrentPath, int fileIndex) {
        return failedTask(size);
    }

    /** Never null; an unreadable or invalid file gives the empty TorrentInfo. Needs no init. */
    public TorrentInfo getTorrentInfo(String path) {
        TorrentInfo result = new TorrentInfo();
        try {
            Bencode b = new Bencode(Files.readAllBytes(new File(path).toPath()));
            Map<?, ?> info = (Map<?, ?>) ((Map<?, ?>) b.read()).get("info");
            String name = text(info, "name");
            List<?> files = (List<?>) info.get("files");
            TorrentFileInfo[] subs;
            if (files == null) {
                subs = new TorrentFileInfo[]{fileInfo(0, name, (Long) info.get("length"))};
            } else {
                subs = new TorrentFileInfo[files.size()];
                for (int i = 0; i < subs.length; i++) {
                    Map<?, ?> f = (Map<?, ?>) files.get(i);
                    List<?> parts = (List<?>) (f.containsKey("path.utf-8") ? f.get("path.utf-8") : f.get("path"));
                    String last = new String((byte[]) parts.get(parts.size() - 1), StandardCharsets.UTF_8);
                    subs[i] = fileInfo(i, last, (Long) f.get("length"));
                }
            }
            result.mInfoHash = hex(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(b.data, b.infoStart, b.infoEnd)));
            result.mIsMultiFiles = files != null;
            result.mMultiFileBaseFolder = files != null ? name : "";
            result.mFileCount = subs.length;
            result.mSubFileInfo = subs;
        } catch (Exception e) {
            return new TorrentInfo();
        }
        return result;
    }

    private long failedTask(long total) {
        Task t = newTask(total);
        end(t, FAILED, ERR_NO_SOURCE);
        return t.id;
    }

    private Task newTask(long total) {
        Task t = new Task(nextId.getAndIncrement());
        t.total = total;
        tasks.put(t.id, t);
        notifyEvent(t.id, XlTaskNotifier.NOTIFY_EVENT_TASK_CREATED);
        return t;
    }

    private long start(Task t, Job job) {
        Thread thread = new Thread(() -> {
            synchronized (t) {
                if (t.status != PENDING) {
                    return;
                }
                t.status = RUNNING;
                t.sampleAt = t.rateAt = System.currentTimeMillis();
            }
            try {
                job.run(t);
            } catch (Exception e) {
                end(t, FAILED, e instanceof TaskError ? ((TaskError) e).code : ERR_IO);
            }
        }, "download-task-" + t.id);
        thread.setDaemon(true);
        t.thread = thread;
        thread.start();
        return t.id;
    }

    /** Moves a pending or running task to its end state, once. Returns whether it did. */
    private boolean end(Task t, int status, int error) {
        synchronized (t) {
            if (t.status != PENDING && t.status != RUNNING) {
                return false;
            }
            t.status = status;
            t.error = error;
            t.speed = 0;
        }
        notifyEvent(t.id, status == DONE ? XlTaskNotifier.NOTIFY_EVENT_TASK_SUCCESS
                : status == FAILED ? XlTaskNotifier.NOTIFY_EVENT_TASK_FAILED : XlTaskNotifier.NOTIFY_EVENT_TASK_STOPED);
        return true;
    }

    /**
     * The engine's content ids are its own; this stand-in sets both cid and gcid to the SHA-1 of
     * the finished file (upper-case hex).
     */
    private void done(Task t, File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
        }
        String sha1 = hex(md.digest());
        synchronized (t) {
            if (t.status != RUNNING) {
                return;
            }
            t.cid = sha1;
            t.gcid = sha1;
            t.size = t.total = file.length();
        }
        end(t, DONE, 0);
    }

    private void notifyEvent(long id, int event) {
        Context c = context;
        if (c != null) {
            XlTaskNotifier.getInstanceFor(c).notifyTaskStatusChanged(id, event);
        }
    }

    /** Opens a connection, following up to five redirects (also between http and https). */
    private static URLConnection connect(URL u, String refUrl) throws IOException {
        for (int i = 0; ; i++) {
            URLConnection c = NetworkHook.openConnection(u);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (c instanceof HttpURLConnection) {
                HttpURLConnection h = (HttpURLConnection) c;
                if (refUrl != null && !refUrl.isEmpty()) {
                    h.setRequestProperty("Referer", refUrl);
                }
                int code = h.getResponseCode();
                String location = h.getHeaderField("Location");
                if (code / 100 == 3 && location != null && i < 5) {
                    h.disconnect();
                    u = new URL(u, location);
                    continue;
                }
                if (code >= 400) {
                    h.disconnect();
                    throw new TaskError(ERR_IO, "HTTP " + code + " for " + u);
                }
            }
            return c;
        }
    }

    private static List<URL> playlist(URL u, String refUrl, int depth) throws IOException {
        URLConnection c = connect(u, refUrl);
        String text;
        try (InputStream in = c.getInputStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        URL base = c.getURL();
        List<URL> uris = new ArrayList<>();
        boolean master = false;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                master = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                uris.add(new URL(base, line));
            }
        }
        if (master && !uris.isEmpty() && depth == 0) {
            return playlist(uris.get(0), refUrl, 1);
        }
        if (uris.isEmpty()) {
            throw new TaskError(ERR_IO, "no segments in " + u);
        }
        return uris;
    }

    private static OutputStream open(Task t, File file) throws IOException {
        synchronized (t) {
            if (t.status != RUNNING) {
                throw new InterruptedIOException("stopped");
            }
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            return new FileOutputStream(file);
        }
    }

    /** Copies under the task lock, so a stop ends the writes; keeps the speed sample and the limit. */
    private static void copy(Task t, InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16384];
        while (true) {
            long limit = t.maxSpeed;
            int n = in.read(buf, 0, limit > 0 ? (int) Math.max(1, Math.min(buf.length, limit / 8)) : buf.length);
            if (n < 0) {
                return;
            }
            long wait;
            synchronized (t) {
                if (t.status != RUNNING) {
                    throw new InterruptedIOException("stopped");
                }
                out.write(buf, 0, n);
                t.size += n;
                t.rateSize += n;
                long now = System.currentTimeMillis();
                if (now - t.sampleAt >= 1000) {
                    t.speed = (t.size - t.sampleSize) * 1000 / (now - t.sampleAt);
                    t.sampleAt = now;
                    t.sampleSize = t.size;
                }
                wait = t.maxSpeed > 0 ? t.rateSize * 1000 / t.maxSpeed - (now - t.rateAt) : 0;
            }
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("stopped");
                }
            }
        }
    }

    /** A btih value as 40 upper-case hex digits: hex as is, base32 (32 chars) converted. */
    private static String hexHash(String v) {
        if (v.matches("[0-9a-fA-F]{40}")) {
            return v.toUpperCase(Locale.ROOT);
        }
        if (!v.matches("[A-Za-z2-7]{32}")) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        long acc = 0;
        int bits = 0;
        for (char ch : v.toUpperCase(Locale.ROOT).toCharArray()) {
            acc = (acc << 5) | (ch >= 'A' ? ch - 'A' : ch - '2' + 26);
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                sb.append(String.format("%02X", (acc >> bits) & 0xff));
            }
        }
        return sb.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }

    private static TorrentFileInfo fileInfo(int index, String name, Long size) {
        TorrentFileInfo f = new TorrentFileInfo();
        f.mFileIndex = index;
        f.mFileName = name;
        f.mFileSize = size;
        return f;
    }

    private static String text(Map<?, ?> m, String key) {
        Object v = m.containsKey(key + ".utf-8") ? m.get(key + ".utf-8") : m.get(key);
        return new String((byte[]) v, StandardCharsets.UTF_8);
    }

    /** Bencode reader; remembers where the top-level "info" value lies, for the info hash. */
    private static final class Bencode {
        final byte[] data;
        int pos, depth, infoStart = -1, infoEnd = -1;

        Bencode(byte[] data) {
            this.data = data;
        }

        Object read() throws IOException {
            byte c = data[pos];
            if (c == 'i') {
                int e = find('e');
                long v = Long.parseLong(new String(data, pos + 1, e - pos - 1, StandardCharsets.US_ASCII));
                pos = e + 1;
                return v;
            }
            if (c == 'l') {
                pos++;
                List<Object> list = new ArrayList<>();
                while (data[pos] != 'e') {
                    list.add(read());
                }
                pos++;
                return list;
            }
            if (c == 'd') {
                pos++;
                depth++;
                Map<String, Object> map = new HashMap<>();
                while (data[pos] != 'e') {
                    String key = new String((byte[]) read(), StandardCharsets.UTF_8);
                    int start = pos;
                    map.put(key, read());
                    if (depth == 1 && key.equals("info")) {
                        infoStart = start;
                        infoEnd = pos;
                    }
                }
                depth--;
                pos++;
                return map;
            }
            int colon = find(':');
            int len = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
            if (len < 0 || colon + 1 + len > data.length) {
                throw new IOException("bad string length");
            }
            pos = colon + 1 + len;
            return Arrays.copyOfRange(data, colon + 1, pos);
        }

        private int find(char ch) throws IOException {
            for (int i = pos; i < data.length; i++) {
                if (data[i] == ch) {
                    return i;
                }
            }
            throw new IOException("truncated bencode");
        }
    }
}
