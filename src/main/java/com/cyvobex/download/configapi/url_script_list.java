/*
 * Pairs a string key with a map of string lists; the constructor stores both references unchanged.
 */
package com.cyvobex.download.configapi;

import java.util.List;
import java.util.Map;

public class url_script_list {
    public Map<String, List<String>> m_meta;//meta信息
    public String m_key;
    public url_script_list(String strKey,Map<String, List<String>> meta){
        m_key = strKey;
        m_meta = meta;
    }
}
