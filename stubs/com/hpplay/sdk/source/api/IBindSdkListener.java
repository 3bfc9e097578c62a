// Stand-in for the cast SDK's bind callback; the SDK talks to TVs, which are devices and not served here.
package com.hpplay.sdk.source.api;

public interface IBindSdkListener {
    void onBindCallback(boolean isBindSuccess);
}
