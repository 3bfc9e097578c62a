/*
 * Bundles a title, a boxed size that may be null and an integer count, all set only by the
 * constructor.
 */
package com.cyvobex.download.configapi;

public class urls_Info_item {
    public urls_Info_item(String title, Long size,int i){
        m_title = title;
        m_size = size;
        m_count = i;
    }
    public String m_title;
    public Long m_size;
    public int m_count;
}
