// Stand-in for the app's own server (AppContext.mAppConfig webBridge, subtitleUrl and dlna_help), not
// reachable here: a small HTTP server on 127.0.0.1. It reads a bridge request the way JsInterface_browser
// .clientRequest writes it (?k= check; Base64 of DESede/CBC keyed by the Asia/Shanghai date) and
// answers each request type from its input; subtitle search lists the held files named like the title;
// /help is a plain cast help page.
package appserver;

import com.cyvolio.downloadlib.XLTaskHelper;
import com.cyvolio.downloadlib.parameter.TorrentFileInfo;
import com.cyvolio.downloadlib.parameter.TorrentInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AppServer {
    /** Kept favourites (bcls_addColUrl): url to title. */
    public final Map<String, String> favourites = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Recorded reports (ad reports, play error codes): the request type, a space, its msg JSON. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final File subtitles;
    private final String base;

    /** A refused request: its text goes back in "msg". */
    private static final class Refused extends Exception { Refused(String msg) { super(msg); } }

    private AppServer(File subtitles) throws IOException {
        this.subtitles = subtitles;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/bridge", this::bridge);
        server.createContext("/subtitle", this::searchSubtitles);
        server.createContext("/subtitles/", this::subtitleFile);
        server.createContext("/help", AppServer::help);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts a server that holds the subtitle files of the given folder. */
    public static AppServer start(File subtitles) throws IOException { return new AppServer(subtitles); }

    public String webBridge() { return base + "/bridge"; }

    /** The caller appends the URL-encoded title, then "&cid=..&gcid=..". */
    public String subtitleUrl() { return base + "/subtitle?name="; }

    /** The cast help page (AppConfig.dlna_help). */
    public String dlnaHelp() { return base + "/help"; }

    public void stop() { server.stop(0); }

    private void bridge(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request;
        try {
            if (!md5(body + (body.length() % 2 == 1 ? "decrypt" : "encrypt")).equals(query(ex, "k"))) throw new IOException("?k= does not match");
            String stamp = ex.getRequestHeaders().getFirst("protect-timestamp");
            long seconds = stamp != null ? Long.parseLong(stamp) : System.currentTimeMillis() / 1000;
            byte[] plain = cipher(Cipher.DECRYPT_MODE, seconds).doFinal(Base64.getDecoder().decode(body));
            request = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            send(ex, obj("msg", "请求无法识别").toString());
            return;
        }
        try {
            send(ex, answer(request.get("type").getAsString(), request.get("msg")));
        } catch (Refused e) {
            send(ex, obj("msg", e.getMessage()).toString());
        }
    }

    private String answer(String type, JsonElement m) throws Refused {
        switch (type) {
            case "bcls_getUrlInfo":
                return obj("data", info(text(m, "url"))).toString();
            case "bcls_apkUrlsInfo":
                JsonArray found = new JsonArray();
                for (JsonElement url : m.getAsJsonObject().getAsJsonArray("url")) {
                    try {
                        JsonObject i = info(url.getAsString());
                        i.addProperty("count", i.remove("files").getAsJsonArray().size());
                        found.add(i);
                    } catch (Refused unreadable) {
                        // a link that tells nothing is left out
                    }
                }
                return obj("data", found).toString();
            case "bcls_addColUrl":
                String title = text(m, "title"), url = text(m, "url");
                if (title.isEmpty() || url.isEmpty()) throw new Refused("收藏的标题或链接为空");
                if (favourites.putIfAbsent(url, title) != null) throw new Refused("已经收藏过了");
                return obj("data", obj("title", title, "url", url), "state", "bcls_addColUrl_parse").toString();
            case "bcls_requestAdUrl":
                if (text(m, "url").isEmpty()) throw new Refused("反馈的链接为空");
                // recorded like the player's reports
            case "bcls_sendUrlCode":
            case "bcls_sendUrlCodeQq":
                reports.add(type + " " + m);
                return obj("state", type + "_parse").toString();
            case "bcls_getE4aUrlInfo":
                return encode(e4aInfo(m));
            default:
                throw new Refused(type.toLowerCase(Locale.ROOT).contains("login") ? "这里不提供登录" : "不支持的请求：" + type);
        }
    }

    /** {"url","title","size","files":[{"title","size"}]}, from the link or a request to it. */
    private JsonObject info(String url) throws Refused {
        String lower = url.toLowerCase(Locale.ROOT), title;
        JsonArray files = new JsonArray();
        long size = 0;
        if (lower.startsWith("magnet:?")) {
            Map<String, String> q = params(url.substring(8));
            title = q.containsKey("dn") ? q.get("dn") : btih(url) + ".torrent";
            files.add(obj("title", title, "size", size = number(q.get("xl"))));
        } else if (lower.startsWith("ed2k://|file|")) {
            String[] p = url.split("\\|");
            title = decode(p[2]);
            files.add(obj("title", title, "size", size = number(p[3])));
        } else if (lower.startsWith("http://") || lower.startsWith("https://")) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                if (c.getResponseCode() >= 400) throw new Refused("链接无法访问（" + c.getResponseCode() + "）");
                title = decode(c.getURL().getPath().replaceFirst(".*/", ""));
                if (title.toLowerCase(Locale.ROOT).endsWith(".torrent") || String.valueOf(c.getContentType()).contains("bittorrent")) {
                    File tmp = File.createTempFile("appserver", ".torrent");
                    Files.copy(c.getInputStream(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    TorrentInfo t = XLTaskHelper.getInstance().getTorrentInfo(tmp.getPath());
                    tmp.delete();
                    if (t.mFileCount == 0) throw new Refused("种子文件无效");
                    title = t.mIsMultiFiles ? t.mMultiFileBaseFolder : t.mSubFileInfo[0].mFileName;
                    for (TorrentFileInfo f : t.mSubFileInfo) {
                        files.add(obj("title", f.mFileName, "size", f.mFileSize));
                        size += f.mFileSize;
                    }
                } else {
                    files.add(obj("title", title.isEmpty() ? url : title, "size", size = Math.max(0, c.getContentLengthLong())));
                }
                c.disconnect();
            } catch (IOException e) {
                throw new Refused("链接无法访问");
            }
        } else {
            throw new Refused("无法识别的链接");
        }
        return obj("url", url, "title", title.isEmpty() ? url : title, "size", size, "files", files);
    }

    /** For the player's preview recovery: {sha1, fileSize, fileIndex}. */
    private String e4aInfo(JsonElement m) throws Refused {
        String url = text(m, "url"), sha1;
        long size = number(text(m, "size"));
        if (url.toLowerCase(Locale.ROOT).startsWith("magnet:?")) {
            sha1 = btih(url);
            if (size <= 0) size = number(params(url.substring(8)).get("xl"));
        } else if (url.toLowerCase(Locale.ROOT).startsWith("ed2k://|file|")) {
            String[] p = url.split("\\|");
            sha1 = p.length > 4 ? p[4] : "";
            if (!sha1.matches("[0-9A-Fa-f]{40}")) throw new Refused("此ed2k链接没有sha1，无法换取");
            if (size <= 0) size = number(p[3]);
        } else {
            throw new Refused("无法识别的链接");
        }
        return obj("sha1", sha1.toUpperCase(Locale.ROOT), "fileSize", Math.max(size, 0),
                "fileIndex", Math.max(number(text(m, "index")), 0)).toString();
    }

    private void searchSubtitles(HttpExchange ex) throws IOException {
        String title = query(ex, "name").toLowerCase(Locale.ROOT).replaceFirst("\\.(?=[a-z0-9]*[a-z])[a-z0-9]{2,4}$", "");
        List<String> words = new ArrayList<>(Arrays.asList(title.split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        String[] names = subtitles.list();
        JsonArray list = new JsonArray();
        if (names != null && !words.isEmpty()) {
            Arrays.sort(names);
            for (String name : names) {
                if (words.stream().allMatch(name.toLowerCase(Locale.ROOT)::contains)) list.add(obj("name", name, "url", base + "/subtitles/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")));
            }
        }
        send(ex, list.toString());
    }

    private void subtitleFile(HttpExchange ex) throws IOException {
        File f = new File(subtitles, ex.getRequestURI().getPath().substring("/subtitles/".length()));
        boolean held = f.isFile() && subtitles.equals(f.getParentFile());
        ex.sendResponseHeaders(held ? 200 : 404, held ? f.length() : -1);
        try (OutputStream o = ex.getResponseBody()) {
            if (held) Files.copy(f.toPath(), o);
        }
    }

    private static void help(HttpExchange ex) throws IOException {
        send(ex, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>投屏帮助</title></head><body>"
                + "<h3>投屏帮助</h3><p>手机和电视连接同一个 Wi-Fi，打开电视的投屏接收，在播放器里点投屏，再选择电视。</p>"
                + "<p>找不到电视时，输入电视上显示的投屏码，或扫描它的投屏二维码。</p></body></html>");
    }

    /** The reply side of clientRequest's scheme, which ClientHelper.decodeIng undoes. */
    private static String encode(String json) throws Refused {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, System.currentTimeMillis() / 1000).doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new Refused("加密失败");
        }
    }

    private static Cipher cipher(int mode, long seconds) throws Exception {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        c.setTimeInMillis(seconds * 1000);
        int week = c.get(Calendar.DAY_OF_WEEK) == 1 ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;
        String key = md5(String.valueOf((c.get(Calendar.YEAR) + c.get(Calendar.MONTH) + 1 + c.get(Calendar.DAY_OF_MONTH)) * week));
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.substring(0, 24).getBytes(StandardCharsets.ISO_8859_1), "DESede"),
                new IvParameterSpec(key.substring(24, 32).getBytes(StandardCharsets.ISO_8859_1)));
        return cipher;
    }

    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    /** The magnet's BitTorrent info hash, 40 hex digits. */
    private static String btih(String magnet) throws Refused {
        String h = String.valueOf(params(magnet.substring(8)).get("xt")).replaceFirst("(?i)^urn:btih:", "");
        if (!h.matches("[0-9A-Fa-f]{40}")) throw new Refused("磁力链接无效");
        return h;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.putIfAbsent(pair.substring(0, eq), decode(pair.substring(eq + 1).replace("+", " ")));
        }
        return map;
    }

    private static String query(HttpExchange ex, String name) {
        return String.valueOf(params(ex.getRequestURI().getRawQuery()).getOrDefault(name, ""));
    }

    /** Percent-escapes only: a "+" stays (form values turn it into a space first). */
    private static String decode(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); } catch (Exception e) { return s; }
    }

    private static String text(JsonElement m, String key) {
        JsonElement v = m != null && m.isJsonObject() ? m.getAsJsonObject().get(key) : null;
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static long number(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    /** A JSON object of key, value pairs (strings, numbers or JSON). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static void send(HttpExchange ex, String json) throws IOException {
        send(ex, "application/json", json);
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(bytes);
        }
    }
}
