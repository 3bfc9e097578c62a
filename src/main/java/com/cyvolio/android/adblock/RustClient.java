/*
 * Wraps a native filter engine loaded from the "native-filters" library and keeps one native
 * handle in clientId. The static initializer sets loadSdk only if that library loads. adb_create
 * and adb_createFromRaw build a handle only when loadSdk is set, and they release any earlier
 * handle first. The query and edit wrappers are synchronized on the instance and fall back to an
 * empty array, false or null while clientId is 0, so a handle must be created first. adb_release
 * and close free the handle and put clientId back to 0.
 */
package com.cyvolio.android.adblock;

public class RustClient implements AutoCloseable {
    /**
     * Frees the native handle at most once, because resetting clientId to 0 turns repeat calls and
     * later queries into no-ops instead of passing a freed handle back to native code.
     */
    public synchronized void adb_release() {
        if (clientId != 0) {
            release(clientId);
            clientId = 0;
        }
    }

    public synchronized void adb_remove(String filter) {
        // With no engine the filter text is silently dropped, the same as in adb_add.
        if (clientId == 0) return;

        remove(clientId, filter);
    }

    public synchronized String[] adb_getElementHidingSelectors(String url, boolean generichide) {
        // Returns a new empty array rather than null, so callers can loop over the result without
        // a null check.
        if (clientId == 0) return new String[0];
        return getElementHidingSelectors(clientId, url, generichide);
    }

    /**
     * @param url
     * @param type 类型，default value is empty string or null
     * @param sourceOrigin 源host
     * @return CC 继续, filter 阻止
     */
    public synchronized String adb_getBlockedFilter(String url, String type, String sourceOrigin, boolean isThirdPartyRequest) {
        // A null return here means no engine has been created yet.
        if (clientId == 0) return null;
        return getBlockedFilter(clientId, url, type, sourceOrigin, isThirdPartyRequest);
    }

    /**
     * This public one-argument method and the private two-argument native share a name, so Java
     * picks the native by its parameter list and no recursion occurs.
     */
    public synchronized String getInjectedScript(String domain) {
        if (clientId == 0) return null;
        return getInjectedScript(clientId, domain);
    }

    public synchronized String[] adb_getElementHidingSelectorsWithIdsClasses(String url, String ids, String classes) {
        if (clientId == 0) return new String[0];
        return getElementHidingSelectorsWithIdsClasses(clientId, url, ids, classes);
    }


    /**
     * Each private native takes the engine handle as its first argument, and the public wrappers
     * always pass the current clientId.
     */
    private static native void add(long clientId, String rule);

    /**
     * @param toParse 初始化过滤规则
     * @return client id
     */
    private static native long create(String toParse);
    private static native void release(long clientId);
    private static native void remove(long clientId, String toParse);
    private static native String getCosmeticResources(long clientId, String url);

    /**
     * @param clientId
     * @param domain
     * @param ids
     * @param classes 页面上的ids 和 classes
     * @return css selector
     * */
    private static native String[] getElementHidingSelectorsWithIdsClasses(long clientId, String domain,
                                                                   String ids, String classes);
    private static native String[] getElementHidingSelectors(long clientId, String url, boolean genericHide);

    private static native String getBlockedFilter(long clientId, String url, String type, String sourceOrigin, boolean isThirdPartyRequest);
    private static native String getInjectedScript(long clientId, String domain);
    private static native String[] getElementHidingEmulationSelectors(long clientId, String url);

    /**
     * These public natives work on handles the caller passes in, not on clientId, so no
     * zero-handle guard applies to them.
     */
    public static native String getSpecificResources(long resourcesHandle);
    public static native long getSpecificResourcesRow(long resourcesHandle, String filter);
    public static native void releaseSpecificResourcesRow(long rowHandle);
    public static native long mergeSpecificResources(long resources1, long resources2);

    public long clientId = 0;

    /**
     * @param raw 二进制的规则数据
     */
    private static native long createFromRaw(byte[] raw);

    /**
     * @param url
     * @return 如果是 @@xxx format 返回true,否则false
     */
    private static native boolean isAllowed(long clientId, String url, String type, String sourceOrigin);

    /**
     * @param url
     * @return 如果是 @@xxx format 返回false,否则true
     */
    private static native boolean isBlocked(long clientId, String url, String type, String sourceOrigin, boolean isThirdPartyRequest);

    private native static int useResourcesFromRaw(long clientId, byte[] resources);

    public static boolean loadSdk;

    /**
     * Returns whether an engine exists after the call. If the library failed to load, no native
     * call is made and the method returns false when no handle was set. An existing handle is
     * released before it is replaced, so the old engine is not left behind.
     */
    public synchronized boolean adb_create(String toParse) {
        if (loadSdk) {
            // adb_release is also synchronized on this object, and the lock is reentrant, so this
            // nested call does not block.
            if (clientId != 0)
                adb_release();
            clientId = create(toParse);
        }
        return clientId!=0;
    }

    public synchronized void adb_add(String filter) {
        if (clientId == 0) return;
        add(clientId, filter);
    }

    /**
     * Follows the same steps as adb_create but builds the engine from binary rule data.
     */
    public synchronized boolean adb_createFromRaw(byte[] rawDat) {
        if (loadSdk) {
            if (clientId != 0)
                adb_release();
            clientId = createFromRaw(rawDat);
        }
        return clientId!=0;
    }

    public synchronized boolean adb_isAllowed(String filter, String type, String sourceHost) {
        // With no engine, both this method and adb_isBlocked return false, so a URL then reads as
        // neither allowed nor blocked.
        if (clientId == 0) return false;
        return isAllowed(clientId,filter, type, sourceHost);
    }

    public synchronized boolean adb_isBlocked(String filter, String type, String sourceHost, boolean isThirdPartyRequest) {
        if (clientId == 0) return false;
        return isBlocked(clientId,filter, type, sourceHost, isThirdPartyRequest);
    }

    static {
        // Catching Throwable stops a link failure from breaking class initialization. The class
        // stays usable, and every wrapper returns its empty default.
        try {
            System.loadLibrary("native-filters");
            loadSdk = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Lets try-with-resources free the native handle, by the same path as adb_release.
     */
    @Override
    public void close()  {
        adb_release();
    }

    public boolean isInit() {
        return clientId != 0;
    }
}
