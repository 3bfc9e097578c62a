/*
 * Holds one download task's URL, relative path, file name and optional hash as public mutable
 * fields, filled in by the constructor or by the setters.
 */
package com.cyvolio.downloadlib.parameter;

public class AdaptiveTaskParam
{
    public AdaptiveTaskParam()
    {
    }

    public AdaptiveTaskParam(String strUrl, String strFilePath, String strFileName, String strFileHash)
    {
        this.mUrl = strUrl;
        this.mFilePath = strFilePath;
        this.mFileName = strFileName;
        this.mFileHash = strFileHash;
    }

    public void setUrl(String strUrl)
    {
        this.mUrl = strUrl;
    }

    public void setFilePath(String strFilePath)
    {
        this.mFilePath = strFilePath;
    }

    public void setFileName(String strFileName)
    {
        this.mFileName = strFileName;
    }

    public void setFileHash(String strFileHash)
    {
        this.mFileHash = strFileHash;
    }

    /**
     * Only the URL, path and name must be non-null, and the hash is not checked. An empty string
     * passes, so for example ("", "", "") returns true.
     */
    public boolean checkMemberVar()
    {
        return this.mUrl != null && this.mFilePath != null && this.mFileName != null;
    }

    // Url地址
    public String mUrl = null;

    // 下载的相对路径（相对于配置文件路径mCfgFilePath的相对路径）
    public String mFilePath = null;

    // 下载的文件名称
    public String mFileName = null;

    // 文件哈希（可选，没有可输入空字符串）
    public String mFileHash = null;
}
