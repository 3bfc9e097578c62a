package com.cyvobex.download.configapi;

public class url_Info_item {
    /**
     * The size is a boxed Long; the list adapter unboxes it, so it must not be null there.
     */
    public url_Info_item(String title, Long size){
        m_title = title;
        m_size = size;
    }
    public String m_title;
    public Long m_size;
}
