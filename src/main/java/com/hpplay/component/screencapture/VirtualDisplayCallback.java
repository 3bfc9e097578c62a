/*
 * Mirrors the paused and resumed state of a virtual display into ScreenController.mLockScreen. It
 * holds the controller only through a weak reference, so a collected controller makes the pause
 * and resume events no-ops. When the display stops, it nulls the display's internal callback
 * field, reached by reflection through mToken and mDelegate. This only works on the display passed
 * in through setVirtualDisplay.
 */
package com.hpplay.component.screencapture;

import android.hardware.display.VirtualDisplay;

import com.hpplay.component.common.utils.CLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * VirtualDisplay callback that tracks the controller's lock screen state
 */
public class VirtualDisplayCallback extends VirtualDisplay.Callback {
    private static final String TAG = "VirtualDisplayCallback";
    public boolean isStarEncoder = false;
    /**
     * Weak, so this callback, which the framework may keep, does not keep the controller alive.
     */
    private WeakReference<ScreenController> mReference;
    /**
     * Set through setVirtualDisplay and cleared in onStopped; clearVdCallback needs it set first.
     */
    private VirtualDisplay mVirtualDisplay;

    public VirtualDisplayCallback(ScreenController screenCast) {
        mReference = new WeakReference<>(screenCast);
    }

    /**
     * Clears the framework's reference to this callback (mToken.mDelegate.mCallback) via reflection
     */
    private void clearVdCallback(Object mVirtualDisplay) {
        // Any missing field, access failure or null display (which gives a NullPointerException)
        // is caught and logged, so onStopped always finishes.
        try {
            Field mToken = mVirtualDisplay.getClass().getDeclaredField("mToken");
            Object mTokenInstance = null;
            if (mToken != null) {
                mToken.setAccessible(true);
                mTokenInstance = mToken.get(mVirtualDisplay);
            }
            if (mTokenInstance != null) {
                Field mDelegate = mTokenInstance.getClass().getDeclaredField("mDelegate");
                mDelegate.setAccessible(true);
                Object mDelegateInstance = mDelegate.get(mTokenInstance);
                if (mDelegateInstance != null) {
                    Field mCallback = mDelegateInstance.getClass().getDeclaredField("mCallback");
                    mCallback.setAccessible(true);
                    mCallback.set(mDelegateInstance, null);
                    CLog.i(TAG, "clear the VirtualDisplay success ");
                }
            }
        } catch (Exception exception) {
            CLog.w(TAG, exception);
        }
    }

    @Override
    public void onStopped() {
        CLog.i(TAG, "VirtualDisplayCallback onStop");
        clearVdCallback(mVirtualDisplay);
        // Dropped after clearing, so a second onStopped passes null and the failure is only
        // logged.
        mVirtualDisplay = null;
    }

    @Override
    public void onPaused() {
        if (mReference == null) {
            CLog.i(TAG, "onPaused mReference is null");
            return;
        }
        ScreenController mScreenCast = mReference.get();
        if (mScreenCast == null) {
            CLog.i(TAG, "onPaused screenCast is null");
            return;
        }
        CLog.i(TAG, "VirtualDisplayCallback onPaused");
        // A paused display is treated as a locked screen.
        mScreenCast.mLockScreen = true;
    }

    @Override
    public void onResumed() {
        if (mReference == null) {
            CLog.i(TAG, "onResumed mReference is null");
            return;
        }
        ScreenController mScreenCast = mReference.get();
        if (mScreenCast == null) {
            CLog.i(TAG, "onResumed screenCast is null");
            return;
        }
        CLog.i(TAG, "onResumed  ");
        // Resuming clears the lock flag that onPaused set.
        if (mScreenCast.mLockScreen) {
            mScreenCast.mLockScreen = false;
        }
    }

    public void setVirtualDisplay(VirtualDisplay virtualDisplay) {
        mVirtualDisplay = virtualDisplay;
    }
}
