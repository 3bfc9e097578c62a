package com.cyvobex.download.configapi;

public class url_fast_list {
    public String m_type;//类型, "网页视频" for a web video stream
    public String m_name;
    public String m_url;
}
