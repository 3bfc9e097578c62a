// Stand-in for the download engine's version holder; the native engine is not served here.
package com.cyvolio.downloadlib.parameter;

public class GetDownloadLibVersion {
    public String mVersion;
}
