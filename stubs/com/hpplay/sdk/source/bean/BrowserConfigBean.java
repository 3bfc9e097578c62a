// Stand-in for the cast SDK's browse settings; the SDK talks to TVs, which are devices and not served here.
package com.hpplay.sdk.source.bean;

public class BrowserConfigBean {
    public boolean useLelink;
    public boolean useDlna;
    public boolean useBLE;
}
