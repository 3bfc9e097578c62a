/*
 * Mutable holder of one string, mDLInfo, which starts empty rather than null.
 */
package com.cyvolio.downloadlib.parameter;

public class XLDownloadInfo
{
    public String mDLInfo = "";
}
