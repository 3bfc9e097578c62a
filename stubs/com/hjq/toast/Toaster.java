// Stand-in for the toast library Toaster, which is not served here. It shows real
// android.widget.Toasts with the style's view, always on the main looper.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.toast.style.BlackToastStyle;
import com.hjq.toast.style.CustomToastStyle;
import com.hjq.toast.style.IToastStyle;

/**
 * Global toast entry. setView and setGravity change the default style and its position; a toast
 * with its own style is centred.
 */
public final class Toaster {

    private static Application application;
    private static IToastStyle defaultStyle = new BlackToastStyle();
    private static int gravity = Gravity.CENTER;
    private static int xOffset;
    private static int yOffset;

    private Toaster() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static void setView(int layoutId) {
        defaultStyle = new CustomToastStyle(layoutId);
    }

    public static void setGravity(int g, int x, int y) {
        gravity = g;
        xOffset = x;
        yOffset = y;
    }

    public static void show(CharSequence text) {
        ToastParams params = new ToastParams();
        params.text = text;
        show(params);
    }

    public static void show(ToastParams params) {
        IToastStyle style = params.style != null ? params.style : defaultStyle;
        int g = params.style != null ? Gravity.CENTER : gravity;
        int x = params.style != null ? 0 : xOffset;
        int y = params.style != null ? 0 : yOffset;
        Runnable task = () -> {
            Toast toast = Toast.makeText(application, params.text, Toast.LENGTH_SHORT);
            View view = style.createView(application);
            TextView message = view.findViewById(android.R.id.message);
            message.setText(params.text);
            toast.setView(view);
            toast.setGravity(g, x, y);
            toast.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }
}
