// Stand-in for the layout-based style of the toast library, which is not served here.
package com.hjq.toast.style;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A toast view inflated from a layout.
 */
public class CustomToastStyle implements IToastStyle {

    private final int layoutId;

    public CustomToastStyle(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public View createView(Context context) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}
