/*
 * Callbacks for PIN entry: when it is complete, when it is cleared, and on each change.
 */
package com.cyvobex.pinlockview;

public interface PinLockListener {
	void onComplete(String pin);

	void onEmpty();

	void onPinChange(int pinLength, String intermediatePin);
}
