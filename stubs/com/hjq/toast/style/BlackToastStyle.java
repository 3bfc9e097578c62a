// Stand-in for the default dark style of the toast library, which is not served here.
package com.hjq.toast.style;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

/**
 * A dark rounded TextView with white text.
 */
public class BlackToastStyle implements IToastStyle {

    @Override
    public View createView(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(10 * density);
        TextView textView = new TextView(context);
        textView.setId(android.R.id.message);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        textView.setBackground(background);
        int h = (int) (24 * density);
        int v = (int) (12 * density);
        textView.setPadding(h, v, h, v);
        return textView;
    }
}
