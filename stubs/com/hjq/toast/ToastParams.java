// Stand-in for the toast parameters of the toast library, which is not served here.
package com.hjq.toast;

import com.hjq.toast.style.IToastStyle;

/**
 * What one toast shows: its text and, optionally, its own style.
 */
public class ToastParams {

    public CharSequence text;

    public IToastStyle style;
}
