// Stand-in for the cast SDK's browse callback; the SDK talks to TVs, which are devices and not served here.
package com.hpplay.sdk.source.browse.api;

import java.util.List;

public interface IBrowseListener {
    void onBrowse(int resultCode, List<LelinkServiceInfo> list);
}
