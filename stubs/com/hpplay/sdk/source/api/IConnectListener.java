// Stand-in for the cast SDK's connect callback; the SDK talks to TVs, which are devices and not served here.
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

public interface IConnectListener {
    void onConnect(LelinkServiceInfo info, int errorCode);

    void onDisconnect(LelinkServiceInfo info, int extra, int errorCode);
}
