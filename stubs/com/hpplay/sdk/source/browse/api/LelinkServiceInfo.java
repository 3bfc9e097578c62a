// Stand-in for the cast SDK's device entry; the SDK talks to TVs, which are devices and not served here.
package com.hpplay.sdk.source.browse.api;

import java.util.Objects;

public class LelinkServiceInfo {
    private final String name;
    private final String ip;

    public LelinkServiceInfo(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LelinkServiceInfo)) {
            return false;
        }
        LelinkServiceInfo other = (LelinkServiceInfo) o;
        return Objects.equals(name, other.name) && Objects.equals(ip, other.ip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, ip);
    }
}
