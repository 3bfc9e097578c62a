/*
 * Pairs a title string with the show_v_tip flag, both set at construction.
 */
package com.cyvobex.download.configapi;

public class vTipInfo {
    public String mTitle;
    public boolean show_v_tip;
    public vTipInfo(String title, boolean show){
        mTitle = title;
        show_v_tip = show;
    }
}
