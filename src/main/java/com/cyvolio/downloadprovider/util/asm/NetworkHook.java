/*
 * Provides a static method that opens a URL's connection by calling URL.openConnection directly.
 */
package com.cyvolio.downloadprovider.util.asm;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class NetworkHook {
    /**
     * A null URL throws NullPointerException, and IOException propagates unchanged.
     */
    public static URLConnection openConnection(URL u) throws IOException {
        return u.openConnection();
    }
}
