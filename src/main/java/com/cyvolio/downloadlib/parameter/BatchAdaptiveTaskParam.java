/*
 * Groups an array of AdaptiveTaskParam tasks with settings they share: config-file path and name,
 * cookie, referrer, user and password, create mode, sequence id, concurrency limit and a domain
 * list. All fields are public and mutable. The constructor and setters store the references they
 * are given, so arrays passed in stay shared with the caller. checkMemberVar is the only readiness
 * check, and it tests only for nulls.
 */
package com.cyvolio.downloadlib.parameter;

public class BatchAdaptiveTaskParam
{
    public BatchAdaptiveTaskParam()
    {
    }

    /**
     * Stores the arguments in the order given, with no validation. For example, a negative
     * iMaxConcurrent or an out-of-range iCreateMode is kept as passed.
     */
    public BatchAdaptiveTaskParam(String strCfgFilePath, String strCfgFileName, String strCookie, String strRefUrl,
                                  String strUser, String strPass, int iCreateMode, int iSeqId, int iMaxConcurrent,
                                  AdaptiveTaskParam[] TaskList, String[] DomainList)
    {
        this.mCfgFilePath = strCfgFilePath;
        this.mCfgFileName = strCfgFileName;
        this.mCookie = strCookie;
        this.mRefUrl = strRefUrl;
        this.mUser = strUser;
        this.mPass = strPass;
        this.mCreateMode = iCreateMode;
        this.mSeqId = iSeqId;
        this.mMaxConcurrent = iMaxConcurrent;
        this.mTaskList = TaskList;
        this.mDomainList = DomainList;
    }

    public void setCfgFilePath(String strCfgFilePath)
    {
        this.mCfgFilePath = strCfgFilePath;
    }

    public void setCfgFileName(String strCfgFileName)
    {
        this.mCfgFileName = strCfgFileName;
    }

    public void setCookie(String strCookie)
    {
        this.mCookie = strCookie;
    }

    public void setRefUrl(String strRefUrl)
    {
        this.mRefUrl = strRefUrl;
    }

    public void setUser(String strUser)
    {
        this.mUser = strUser;
    }

    public void setPass(String strPass)
    {
        this.mPass = strPass;
    }

    public void setCreateMode(int iCreateMode)
    {
        this.mCreateMode = iCreateMode;
    }

    public void setSeqId(int iSeqId)
    {
        this.mSeqId = iSeqId;
    }

    public void setMaxConcurrent(int iMaxConcurrent)
    {
        this.mMaxConcurrent = iMaxConcurrent;
    }

    public void setTaskList(AdaptiveTaskParam[] TaskList)
    {
        this.mTaskList = TaskList;
    }

    public void setDomainList(String[] DomainList)
    {
        this.mDomainList = DomainList;
    }

    /**
     * Needs the six strings and mTaskList to be non-null. mDomainList and the int fields are not
     * checked, and the tasks' own checkMemberVar is not called, so an empty task array, or one
     * holding null entries, still passes.
     */
    public boolean checkMemberVar()
    {
        return this.mCfgFilePath != null && this.mCfgFileName != null && this.mCookie != null &&
               this.mRefUrl != null && this.mUser != null && this.mPass != null &&
               this.mTaskList != null;
    }

    // 需要下载的文件所在配置文件的地址，可以使用相对路径和绝对路径。如果是相对路径，则相对路径的根目录为xlitdlibmgr.so所在目录
    public String mCfgFilePath = null;

    // 下载出错时重试的配置文件名称
    public String mCfgFileName = null;

    // Cookie
    public String mCookie = null;

    // 下载的用户名
    public String mUser = null;

    // 下载的密码
    public String mPass = null;

    // Referer地址
    public String mRefUrl = null;

    // 序列号（区分不同的调用，好处是在不同的实例回调函数中区分同一个批量添加任务的不同实例）
    public int mSeqId = 0;

    // 创建方式（0:保持原目录 1:追加 2：删除已有）
    public int mCreateMode;

    // 同时下载的最大任务个数
    public int mMaxConcurrent;

    // 任务列表
    public AdaptiveTaskParam[] mTaskList = null;

    // 域名列表
    public String[] mDomainList = null;

}
