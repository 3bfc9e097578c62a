/*
 * Exposes settings through getters only; no code in this class assigns the fields, so each keeps
 * its Java default unless it is set from outside.
 */
package com.cyvobex.download.croach;

public class webConfig {
    private boolean onlyWifi;
    /**
     * The only field with an explicit default, so it reads true when never set, while every other
     * boolean reads false.
     */
    private boolean playerOpenByW = true;

    private boolean systemMedia;
    private boolean clipboard;
    private int maxThread;
    private boolean downEndBell;
    private boolean whitePower;
    private boolean downStatusBar;
    public boolean getOnlyWifi(){
        return onlyWifi;
    }
    public boolean getPlayerOpenByW(){
        return playerOpenByW;
    }
    public boolean getSystemMedia(){
        return systemMedia;
    }
    public boolean getClipboard(){
        return clipboard;
    }
    /**
     * Reads 0 when never set, so callers using it as a thread limit can receive zero.
     */
    public int getMaxThread(){
        return maxThread;
    }
    public boolean getDownEndBell(){
        return downEndBell;
    }
    public boolean getWhitePower(){
        return whitePower;
    }
    public boolean getDownStatusBar(){
        return downStatusBar;
    }
}
