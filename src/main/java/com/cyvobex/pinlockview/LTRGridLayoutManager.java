/*
 * A GridLayoutManager that always lays out left to right, even in a right-to-left layout
 * direction. This keeps the grid order fixed under RTL locales. The constructors only pass their
 * arguments to the parent.
 */
package com.cyvobex.pinlockview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class LTRGridLayoutManager extends GridLayoutManager {

	public LTRGridLayoutManager(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public LTRGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
		super(context, spanCount, orientation, reverseLayout);
	}

	public LTRGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	protected boolean isLayoutRTL() {
		return false; // let's force LTR
	}
}
