/*
 * A RecyclerView keypad of twelve keys from KEYS, passed to LTRGridLayoutManager with 3.
 * KeyAdapter binds each key's click to press, which edits mPin. changed then updates the attached
 * IndicatorDots and calls onPinChange. press afterwards fires onComplete when the PIN is full, or
 * onEmpty when a delete empties it. The listener and dots are optional and may be set after
 * construction; until set, presses only change mPin.
 */
package com.cyvobex.pinlockview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A keypad of the digits 0-9 and a delete key. Each key press updates the entered digits, the
 * attached dots and the listener; the listener's onComplete fires when pinLength digits are in.
 */
public class PinLockView extends RecyclerView {
	/**
	 * Negative sentinels cannot collide with the digits 0-9 stored in KEYS.
	 */
	private static final int DELETE = -1;
	private static final int BLANK = -2;
	/**
	 * Taken three per row, this reads 1 2 3 / 4 5 6 / 7 8 9 / blank 0 delete.
	 */
	private static final int[] KEYS = {1, 2, 3, 4, 5, 6, 7, 8, 9, BLANK, 0, DELETE};

	private final int mPinLength;
	private final int mTextColor;
	private final float mTextSize;
	private final int mButtonSize;
	/**
	 * Digits entered so far. press never lets its length pass mPinLength.
	 */
	private String mPin = "";
	private IndicatorDots mIndicatorDots;
	private PinLockListener mPinLockListener;

	public PinLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinLockView);
		mPinLength = a.getInt(R.styleable.PinLockView_pinLength, 4);
		mTextColor = a.getColor(R.styleable.PinLockView_keypadTextColor, ContextCompat.getColor(context, R.color.white));
		mTextSize = a.getDimension(R.styleable.PinLockView_keypadTextSize, getResources().getDimension(R.dimen.default_text_size));
		mButtonSize = a.getDimensionPixelSize(R.styleable.PinLockView_keypadButtonSize, getResources().getDimensionPixelSize(R.dimen.default_button_size));
		a.recycle();
		setLayoutManager(new LTRGridLayoutManager(context, 3));
		setAdapter(new KeyAdapter());
	}

	public void setPinLockListener(PinLockListener pinLockListener) {
		mPinLockListener = pinLockListener;
	}

	public void attachIndicatorDots(IndicatorDots indicatorDots) {
		mIndicatorDots = indicatorDots;
	}

	public void resetPinLockView() {
		mPin = "";
		// Reset notifies the dots and onPinChange with length 0, but never onEmpty, which only
		// press fires.
		changed();
	}

	private void press(int key) {
		if (key == DELETE) {
			// Delete on an empty PIN changes nothing and notifies no one.
			if (mPin.isEmpty()) return;
			mPin = mPin.substring(0, mPin.length() - 1);
		} else if (mPin.length() < mPinLength) {
			mPin = mPin + key;
		} else {
			// A digit pressed when the PIN is already full is ignored, with no callback.
			return;
		}
		changed();
		if (mPinLockListener == null) return;
		// With length 4, the fourth digit fires onPinChange and then onComplete. Deleting down to
		// zero fires onPinChange and then onEmpty.
		if (mPin.length() == mPinLength) {
			mPinLockListener.onComplete(mPin);
		} else if (mPin.isEmpty()) {
			mPinLockListener.onEmpty();
		}
	}

	private void changed() {
		if (mIndicatorDots != null) mIndicatorDots.updateDot(mPin.length());
		if (mPinLockListener != null) mPinLockListener.onPinChange(mPin.length(), mPin);
	}

	private class KeyAdapter extends Adapter<ViewHolder> {
		@Override
		public int getItemViewType(int position) {
			// Only the delete key gets view type 1. BLANK uses the number layout and is hidden at
			// bind time.
			return KEYS[position] == DELETE ? 1 : 0;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			int layout = viewType == 1 ? R.layout.layout_delete_item : R.layout.layout_number_item;
			View item = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
			View key = item.findViewById(viewType == 1 ? R.id.buttonImage : R.id.button);
			// The size is set on the key inside the item, not on the item root.
			key.getLayoutParams().width = mButtonSize;
			key.getLayoutParams().height = mButtonSize;
			return new ViewHolder(item) {
			};
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			int key = KEYS[position];
			if (key == DELETE) {
				holder.itemView.findViewById(R.id.buttonImage).setOnClickListener(v -> press(DELETE));
				return;
			}
			Button button = holder.itemView.findViewById(R.id.button);
			// INVISIBLE rather than GONE keeps BLANK's grid cell, so 0 stays in the middle column.
			// Its "-2" text is set but never shown.
			button.setVisibility(key == BLANK ? View.INVISIBLE : View.VISIBLE);
			button.setText(String.valueOf(key));
			button.setTextColor(mTextColor);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			// The lambda captures this position's key, and rebinding a recycled holder replaces
			// the listener.
			button.setOnClickListener(v -> press(key));
		}

		@Override
		public int getItemCount() {
			return KEYS.length;
		}
	}
}
