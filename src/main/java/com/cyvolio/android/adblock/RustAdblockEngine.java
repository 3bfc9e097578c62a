package com.cyvolio.android.adblock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Filter-list engine used by the browser. It forwards to a native RustClient when the native
 * library is loaded; otherwise it parses and matches the common rule forms in Java.
 */
public class RustAdblockEngine {

    public static class BlockInfo {
        public boolean isBlock;
        // Exact text of the matching block rule, null when not blocked.
        public String filter;
    }

    private static final String SEPARATOR = "(?:[^\\w\\-.%]|$)";
    private static final String HOST_START = "^[a-z][a-z0-9+.-]*://(?:[^/?#]*\\.)?";

    private RustClient client;

    // Java matcher state, guarded by this.
    private final List<NetworkRule> blockRules = new ArrayList<>();
    private final List<NetworkRule> exceptionRules = new ArrayList<>();
    private final List<String> genericSelectors = new ArrayList<>();
    // Generic selectors by their leading ".class" or "#id".
    private final Map<String, List<String>> classIdSelectors = new HashMap<>();
    private final Map<String, List<String>> siteSelectors = new HashMap<>();

    private static class NetworkRule {
        final String text;
        final Pattern pattern;

        NetworkRule(String text, Pattern pattern) {
            this.text = text;
            this.pattern = pattern;
        }
    }

    public RustAdblockEngine() {
        if (RustClient.loadSdk) {
            RustClient c = new RustClient();
            if (c.adb_create("")) {
                client = c;
            }
        }
    }

    /**
     * Ready as soon as it is constructed, so callers may push rules and query right away.
     */
    public boolean isInit() {
        return client == null || client.isInit();
    }

    /**
     * Adds a block of filter-list text (one rule per line).
     */
    public synchronized void add(String rules) {
        if (rules == null) {
            return;
        }
        for (String raw : rules.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("!") || line.startsWith("[")) {
                continue;
            }
            if (client != null) {
                client.adb_add(line);
            } else {
                parseRule(line);
            }
        }
    }

    public BlockInfo isBlocked(String url, String sourceUrl) {
        BlockInfo info = new BlockInfo();
        if (client != null) {
            boolean thirdParty = sourceUrl != null && !host(url).equals(host(sourceUrl));
            if (client.adb_isBlocked(url, "", sourceUrl, thirdParty)) {
                info.isBlock = true;
                info.filter = client.adb_getBlockedFilter(url, "", sourceUrl, thirdParty);
            }
            return info;
        }
        synchronized (this) {
            NetworkRule hit = firstMatch(blockRules, url);
            if (hit != null && firstMatch(exceptionRules, url) == null) {
                info.isBlock = true;
                info.filter = hit.text;
            }
        }
        return info;
    }

    /**
     * Generic selectors plus the ones for the url's host and its parent domains.
     */
    public List<String> getElementHidingSelectors(String url) {
        if (client != null) {
            return new ArrayList<>(Arrays.asList(client.adb_getElementHidingSelectors(url, false)));
        }
        synchronized (this) {
            List<String> out = new ArrayList<>(genericSelectors);
            // The host itself, then each parent domain.
            String d = host(url);
            while (!d.isEmpty()) {
                addAll(siteSelectors, d, out);
                int dot = d.indexOf('.');
                d = dot < 0 ? "" : d.substring(dot + 1);
            }
            return out;
        }
    }

    /**
     * Generic selectors keyed by a class or id present on the page. The page sends the names as
     * a list in one string; commas, whitespace, brackets and quotes all separate names.
     */
    public List<String> getElementHidingSelectorsWithIdsClasses(String ids, String classes, String url) {
        if (client != null) {
            return new ArrayList<>(Arrays.asList(client.adb_getElementHidingSelectorsWithIdsClasses(url, ids, classes)));
        }
        List<String> out = new ArrayList<>();
        synchronized (this) {
            collect("#", ids, out);
            collect(".", classes, out);
        }
        return out;
    }

    private void collect(String prefix, String names, List<String> out) {
        if (names == null) {
            return;
        }
        for (String name : names.split("[\\s,\\[\\]\"']+")) {
            addAll(classIdSelectors, prefix + name, out);
        }
    }

    private static void put(Map<String, List<String>> index, String key, String selector) {
        List<String> list = index.get(key);
        if (list == null) {
            list = new ArrayList<>();
            index.put(key, list);
        }
        list.add(selector);
    }

    private static void addAll(Map<String, List<String>> index, String key, List<String> out) {
        List<String> found = index.get(key);
        if (found != null) {
            out.addAll(found);
        }
    }

    private static NetworkRule firstMatch(List<NetworkRule> rules, String url) {
        for (NetworkRule r : rules) {
            if (r.pattern.matcher(url).find()) {
                return r;
            }
        }
        return null;
    }

    private void parseRule(String line) {
        int hide = line.indexOf("##");
        if (hide >= 0) {
            String selector = line.substring(hide + 2).trim();
            if (selector.isEmpty() || selector.startsWith("+js(")) {
                return;
            }
            if (hide == 0) {
                genericSelectors.add(selector);
                indexSelector(selector);
            } else {
                for (String d : line.substring(0, hide).split(",")) {
                    d = d.trim().toLowerCase();
                    // "~domain" exclusions are not supported.
                    if (!d.isEmpty() && !d.startsWith("~")) {
                        put(siteSelectors, d, selector);
                    }
                }
            }
            return;
        }
        // Other cosmetic forms (#@#, #?#, #$#) are not supported.
        if (line.contains("#@#") || line.contains("#?#") || line.contains("#$#")) {
            return;
        }
        boolean exception = line.startsWith("@@");
        String body = exception ? line.substring(2) : line;
        int opts = body.lastIndexOf('$');
        if (opts >= 0) {
            // Options are ignored, except that domain-limited rules are skipped.
            if (body.substring(opts).contains("domain=")) {
                return;
            }
            body = body.substring(0, opts);
        }
        Pattern pattern = toPattern(body);
        if (pattern == null) {
            return;
        }
        (exception ? exceptionRules : blockRules).add(new NetworkRule(line, pattern));
    }

    // Files a generic selector under its leading class or id name.
    private void indexSelector(String selector) {
        char first = selector.charAt(0);
        if (first != '.' && first != '#') {
            return;
        }
        int end = 1;
        while (end < selector.length()) {
            char c = selector.charAt(end);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-') {
                break;
            }
            end++;
        }
        if (end > 1) {
            put(classIdSelectors, selector.substring(0, end), selector);
        }
    }

    // Converts the part of a rule before its options to a regex; null for an empty pattern.
    private static Pattern toPattern(String body) {
        StringBuilder re = new StringBuilder();
        if (body.startsWith("||")) {
            re.append(HOST_START);
            body = body.substring(2);
        } else if (body.startsWith("|")) {
            re.append('^');
            body = body.substring(1);
        }
        boolean endAnchor = body.endsWith("|");
        if (endAnchor) {
            body = body.substring(0, body.length() - 1);
        }
        if (body.replace("*", "").isEmpty()) {
            return null;
        }
        for (char c : body.toCharArray()) {
            if (c == '*') {
                re.append(".*");
            } else if (c == '^') {
                re.append(SEPARATOR);
            } else if (Character.isLetterOrDigit(c)) {
                re.append(c);
            } else {
                re.append('\\').append(c);
            }
        }
        if (endAnchor) {
            re.append('$');
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
    }

    // Lower-case host of a url (or of a bare host), without user info and port.
    private static String host(String url) {
        if (url == null) {
            return "";
        }
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String host = url.substring(start, end);
        host = host.substring(host.lastIndexOf('@') + 1);
        int port = host.lastIndexOf(':');
        if (port >= 0) {
            host = host.substring(0, port);
        }
        return host.toLowerCase();
    }
}
