/*
 * Draws a row of dots, one per PIN digit, and fills the leading ones to show how many digits were
 * entered. The constructor reads pin length, dot size, spacing and the two backgrounds from the
 * PinLockView attributes, adds one plain View per digit, and paints them all empty. PinLockView
 * then calls updateDot with the current digit count.
 */
package com.cyvobex.pinlockview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of pinLength dots; the first ones show filled as digits are entered.
 */
public class IndicatorDots extends LinearLayout {
	/**
	 * Resource ids rather than drawables; every update sets them again on each child.
	 */
	private final int mEmptyDrawable;
	private final int mFilledDrawable;

	public IndicatorDots(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinLockView);
		int pinLength = a.getInt(R.styleable.PinLockView_pinLength, 4);
		int diameter = a.getDimensionPixelSize(R.styleable.PinLockView_dotDiameter, getResources().getDimensionPixelSize(R.dimen.default_dot_diameter));
		int spacing = a.getDimensionPixelSize(R.styleable.PinLockView_dotSpacing, getResources().getDimensionPixelSize(R.dimen.default_dot_spacing));
		mEmptyDrawable = a.getResourceId(R.styleable.PinLockView_dotEmptyBackground, R.drawable.dot_empty);
		mFilledDrawable = a.getResourceId(R.styleable.PinLockView_dotFilledBackground, R.drawable.dot_filled);
		a.recycle();
		for (int i = 0; i < pinLength; i++) {
			View dot = new View(context);
			LayoutParams params = new LayoutParams(diameter, diameter);
			// Half the spacing on each side puts adjacent dots a full spacing apart (spacing 16
			// gives 8 + 8), with half at the row's ends.
			params.setMargins(spacing / 2, 0, spacing / 2, 0);
			addView(dot, params);
		}
		updateDot(0);
	}

	public void updateDot(int length) {
		for (int i = 0; i < getChildCount(); i++) {
			// With 4 dots and length 2, dots 0 and 1 are filled. A length of 4 or more fills all,
			// and 0 or less fills none.
			getChildAt(i).setBackgroundResource(i < length ? mFilledDrawable : mEmptyDrawable);
		}
	}
}
