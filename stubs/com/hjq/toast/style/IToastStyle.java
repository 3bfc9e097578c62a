// Stand-in for the style hook of the toast library, which is not served here.
package com.hjq.toast.style;

import android.content.Context;
import android.view.View;

/**
 * Builds a toast's view; the view holds a TextView with the id android.R.id.message.
 */
public interface IToastStyle {

    View createView(Context context);
}
