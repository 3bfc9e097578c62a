// Stand-in for the download engine's file-name holder; the native engine is not served here.
package com.cyvolio.downloadlib.parameter;

public class GetFileName {
    private String mFileName = "";

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }
}
