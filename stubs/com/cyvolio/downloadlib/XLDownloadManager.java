// Stand-in for the download engine's Java API (a native library that is not served here). It does
// the engine's link utilities in plain Java: thunder:// unwrapping, file names from URLs, the
// version string and GUID registration.
package com.cyvolio.downloadlib;

import com.cyvobex.download.fastapi.nativeTool;
import com.cyvolio.downloadlib.parameter.GetDownloadLibVersion;
import com.cyvolio.downloadlib.parameter.GetFileName;

import java.net.URLDecoder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

public class XLDownloadManager {
    static final int OK = 9000;
    static final String VERSION = "1.0.0-standin";
    private static final int ERR_NO_NAME = 9112;
    private static final XLDownloadManager INSTANCE = new XLDownloadManager();

    public static XLDownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * thunder://BASE64 wraps "AA" + url + "ZZ". The text is read as UTF-8, or as GBK when it is
     * not valid UTF-8. Anything else, or an undecodable link, comes back unchanged.
     */
    public String parserThunderUrl(String url) {
        if (url == null || !url.regionMatches(true, 0, "thunder://", 0, 10)) {
            return url;
        }
        try {
            byte[] raw = Base64.getDecoder().decode(url.substring(10).trim());
            String s;
            try {
                s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(raw)).toString();
            } catch (CharacterCodingException e) {
                s = new String(raw, Charset.forName("GBK"));
            }
            if (s.startsWith("AA")) {
                s = s.substring(2);
            }
            if (s.endsWith("ZZ")) {
                s = s.substring(0, s.length() - 2);
            }
            return s;
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    public int getDownloadLibVersion(GetDownloadLibVersion out) {
        out.mVersion = VERSION;
        return OK;
    }

    /**
     * The last segment of the URL's path, percent-decoded; "" when the URL has no path name.
     */
    public int getFileNameFromUrl(String url, GetFileName out) {
        String u = parserThunderUrl(url);
        String name = "";
        int scheme = u.indexOf("://");
        if (scheme > 0) {
            String rest = u.substring(scheme + 3).split("[?#]", 2)[0];
            int slash = rest.indexOf('/');
            if (slash >= 0) {
                name = rest.substring(rest.lastIndexOf('/') + 1);
                try {
                    name = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
                } catch (Exception e) {
                    // Not valid percent-encoding: keep the raw segment.
                }
            }
        }
        out.setFileName(name);
        return name.isEmpty() ? ERR_NO_NAME : OK;
    }

    /**
     * Makes a GUID (32 upper-case hex digits) and hands it to the app the way the engine's
     * callback did: token <= 0 for the device, otherwise the task with that id.
     */
    public int startRegisterGuid(long token) {
        String guid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        nativeTool.setGuid(guid, token);
        return OK;
    }
}
