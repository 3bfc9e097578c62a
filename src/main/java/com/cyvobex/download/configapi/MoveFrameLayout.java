package com.cyvobex.download.configapi;

import android.content.res.Resources;

public class MoveFrameLayout {
    /**
     * Converts dp to pixels with the system display density.
     */
    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
