// Stand-in for the cast SDK's session info handed to player callbacks; the SDK talks to TVs, which
// are devices and not served here. The callers read nothing from it.
package com.hpplay.sdk.source.bean;

public class CastBean {
}
