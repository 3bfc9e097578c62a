// Stand-in for the cast SDK's play request; the SDK talks to TVs, which are devices and not served here.
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

public class LelinkPlayerInfo {
    int type;
    String url;
    int startPosition;
    LelinkServiceInfo serviceInfo;

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Start position in seconds. */
    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public void setLelinkServiceInfo(LelinkServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }
}
