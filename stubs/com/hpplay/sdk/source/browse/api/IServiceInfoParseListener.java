// Stand-in for the cast SDK's QR/pin code result callback; the SDK talks to TVs, which are devices
// and not served here.
package com.hpplay.sdk.source.browse.api;

public interface IServiceInfoParseListener {
    /** resultCode 1: the code named a device, given as info. */
    void onParseResult(int resultCode, LelinkServiceInfo info);
}
