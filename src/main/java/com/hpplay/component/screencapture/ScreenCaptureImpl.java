/*
 * Implements the IScreenCapture interface by forwarding almost every setting and query to a
 * ScreenController. Once that controller is gone, the forwarders do nothing and return false, 0 or
 * null. Capture starts in one of two ways. With external video, the controller starts directly
 * with no MediaProjection. Otherwise startCapture starts and binds ScreenCaptureService, and when
 * the binding connects, the inner connection gives the service the notification data collected in
 * init and the caller's Intent. isBind is set only by the connection callback, and it gates
 * stopCapture and resetCapture. stopCapture drops the controller, so init must run again before
 * capture can restart.
 */
package com.hpplay.component.screencapture;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import com.hpplay.component.common.ParamsMap;
import com.hpplay.component.common.screencupture.IScreenCapture;
import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;

public class ScreenCaptureImpl extends IScreenCapture {
    private static String TAG = "ScreenCaptureImpl";
    private ScreenController mController;
    private Context mContext;
    private ScreenCaptureService mCastService;
    /**
     * True only between onServiceConnected and a disconnect, an unbind in resetCapture, or
     * stopCapture; stopCapture refuses to act while it is false.
     */
    private boolean isBind;
    private IScreenCaptureCallbackListener mCallbackListener;
    /**
     * Notification object, channel and pid are collected in init and handed to the service when
     * the binding connects; stopCapture resets them.
     */
    private Object mNotification;
    private Object mChannel;
    private int mPid;
    /**
     * Sent to the service as the "notification_channel" extra, and on Android O and above it
     * chooses startForegroundService over startService.
     */
    private boolean isUseDefaultNotification = false;
    private boolean rotationMonitor = true;
    /**
     * Replaced on every startCapture call, so unbinding always uses the most recent connection.
     */
    private ScreenServiceConn serviceConn;

    /**
     * The controller is created here, not in init, so setters called before init still reach it.
     */
    public ScreenCaptureImpl() {
        mController = new ScreenController();
    }

    @Override
    public void init(Context context, ParamsMap params) {
        mNotification = params.get("notification");
        // The channel is read only on Android O and above, and only when present, so a channel
        // from an earlier init survives a later init that omits it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (params.get("notification_channel") != null) {
                mChannel = params.get("notification_channel");
            }
        }
        // The default 0 is turned into text and parsed back; a non-numeric value throws
        // NumberFormatException out of init.
        mPid = Integer.parseInt(params.getParam("notification_pid", 0).toString());
        // parseBoolean gives false for any text other than "true" in any letter case, so an
        // unexpected value turns the feature off.
        isUseDefaultNotification = Boolean.parseBoolean(params.getParam("use_default_notification", false).toString());
        rotationMonitor = Boolean.parseBoolean(params.getParam("rotation_monitor", true).toString());
        mContext = context;
        // The controller is null only after stopCapture; the rebuilt one gets the listener stored
        // by setFrameCallbackListener so frames keep reaching it.
        if (mController == null) {
            mController = new ScreenController();
            mController.setFrameCallbackListener(mCallbackListener);
        }
        mController.init(context, params);
    }

    @Override
    public void setFrameInterval(int interval) {
        if (mController != null) {
            mController.setFrameInterval(interval);
        }
    }

    @Override
    public void setVideoEncodeType(String type) {
        // A null or empty type is ignored, so the previous encode type stays in effect.
        if (!TextUtils.isEmpty(type) && mController != null) {
            mController.setVideoEncodeType(type);
        }
    }

    @Override
    public boolean isRunning() {
        if (mController == null)
            return false;
        return mController.isRunning();
    }

    @Override
    public boolean startCapture(Intent intent) {
        // Returning true only means the service was asked to start and bind; the real start
        // happens later, in onServiceConnected.
        if (mController == null)
            return false;
        // External video needs no projection or service, so the controller starts at once and its
        // result is returned.
        if (mController.isExternalVideo()) {
            return mController.startCapture((MediaProjection) null);
        }
        Intent serviceIntent = new Intent(mContext, ScreenCaptureService.class);
        // The connection keeps the caller's Intent until the service connects and can receive it.
        serviceConn = new ScreenServiceConn(intent);
        // Despite the key name, this extra carries the default-notification flag, not the channel
        // object.
        serviceIntent.putExtra("notification_channel", isUseDefaultNotification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isUseDefaultNotification) {
            mContext.startForegroundService(serviceIntent);
        } else {
            mContext.startService(serviceIntent);
        }
        // The binding result arrives through serviceConn, which sets isBind and starts the
        // service's capture.
        mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
        return true;
    }

    @Override
    public void disPlayReuse(boolean reuse) {
        if (mController != null) {
            mController.disPlayReuse(reuse);
        }
    }

    @Override
    public int getBitrate() {
        // Each getter falls back to 0 or null when stopCapture has already dropped the controller.
        if (mController != null) {
            return mController.getBitrate();
        }
        return 0;
    }

    @Override
    public int getFps() {
        if (mController != null) {
            return mController.getFps();
        }
        return 0;
    }

    @Override
    public String getMirrorMode() {
        if (mController != null) {
            return mController.getMirrorMode();
        }
        return null;
    }

    @Override
    public String getResolution() {
        if (mController != null) {
            return mController.getResolution();
        }
        return null;
    }

    @Override
    public VirtualDisplay getVirtualDisplay() {
        if (mController != null) {
            return mController.getVirtualDisplay();
        }
        return null;
    }

    @Override
    public void hideMirrorScreen(Bitmap horBitmap, Bitmap verBitmap) {
        if (mController != null) {
            mController.hideMirrorScreen(horBitmap, verBitmap);
        }
    }

    @Override
    public boolean isSupportEncodeType(String type) {
        if (mController != null) {
            return mController.isSupportEncodeType(type);
        }
        return false;
    }

    @Override
    public void isUseGlSurface(boolean isUseGlSurface) {
        if (mController != null) {
            mController.isUseGlSurface(isUseGlSurface);
        }
    }

    @Override
    public void pauseEncoder(boolean isEncodeWrap) {
        if (mController != null) {
            mController.pauseEncoder(isEncodeWrap);
        }
    }

    @Override
    public void requestKeyFrame() {
        if (mController != null) {
            mController.requestKeyFrame();
        }
    }

    @Override
    public void resetEncoder() {
        if (mController != null) {
            mController.resetEncoder();
        }
    }

    @Override
    public void resize() {
        if (mController != null) {
            mController.resize();
        }
    }

    @Override
    public void resize(int orientation) {
        if (mController != null) {
            mController.resize(orientation);
        }
    }

    @Override
    public void resumeEncoder() {
        if (mController != null) {
            mController.resumeEncoder();
        }
    }

    @Override
    public void screenRecord(String recordPath) {
        if (mController != null) {
            mController.screenRecord(recordPath);
        }
    }

    @Override
    public void screenShot(String path, int scaleFactor, int quality) {
        if (mController != null) {
            mController.screenShot(path, scaleFactor, quality);
        }
    }

    @Override
    public void setAudioSwitch(int switchValue, int audioMode, boolean isRequestAudioFocus, boolean startEncoder) {
        if (mController != null) {
            mController.setAudioSwitch(switchValue, audioMode, isRequestAudioFocus, startEncoder);
        }
    }

    @Override
    public void setBitRate(int bitRate) {
        if (mController != null) {
            mController.setBitRate(bitRate);
        }
    }

    @Override
    public void setChannelMode(int channelMode) {
        if (mController != null) {
            mController.setChannelMode(channelMode);
        }
    }

    @Override
    public void setEncodeFormat(int encodeFormat) {
        if (mController != null) {
            mController.setEncodeFormat(encodeFormat);
        }
    }

    @Override
    public void setExpansionScreenInfo(Activity activity, View view) {
        if (mController != null) {
            mController.setExpansionScreenInfo(activity, view);
        }
    }

    @Override
    public void setFrameRate(int frameRate) {
        if (mController != null) {
            mController.setFrameRate(frameRate);
        }
    }

    @Override
    public void setFullScreenMode(boolean fullScreenMode) {
        if (mController != null) {
            mController.setFullScreenMode(fullScreenMode);
        }
    }

    @Override
    public void setMirrorMode(String mirrorMode) {
        if (mController != null) {
            mController.setMirrorMode(mirrorMode);
        }
    }

    @Override
    public void setMirrorType(int type) {
        if (mController != null) {
            mController.setMirrorType(type);
        }
    }

    @Override
    public void setRenderMode(int renderMode) {
        if (mController != null) {
            mController.setRenderMode(renderMode);
        }
    }

    @Override
    public void setResolution(int maxWidth, int maxHeight, boolean isVertical) {
        if (mController != null) {
            mController.setResolution(maxWidth, maxHeight, isVertical);
        }
    }

    @Override
    public void setRotation(int surfaceRotation, boolean isAdjustPicture) {
        if (mController != null) {
            mController.setRotation(surfaceRotation, isAdjustPicture);
        }
    }

    @Override
    public void setSampleRate(int sampleRate) {
        if (mController != null) {
            mController.setSampleRate(sampleRate);
        }
    }

    @Override
    public void setSecondMirrorView(View backgroundView) {
        if (mController != null) {
            mController.setSecondMirrorView(backgroundView);
        }
    }

    @Override
    public void setWatermarkInfo(Bitmap watermarkBt, Rect watermarkRect, float watermarkX, float watermarkY, int watermarkDuration) {
        if (mController != null) {
            mController.setWatermarkInfo(watermarkBt, watermarkRect, watermarkX, watermarkY, watermarkDuration);
        }
    }

    @Override
    public void showMirrorScreen() {
        if (mController != null) {
            mController.showMirrorScreen();
        }
    }

    @Override
    public void switchExpansionScreen(boolean isExpansionScreen) {
        if (mController != null) {
            mController.switchExpansionScreen(isExpansionScreen);
        }
    }

    @Override
    public void updatePCMData(int sampleRate, int channels, int format, byte[] data, int offset, int length) {
        if (mController != null) {
            mController.updatePCMData(sampleRate, channels, format, data, offset, length);
        }
    }

    @Override
    public void updateVideoData(byte[] data, int width, int height) {
        if (mController != null) {
            mController.updateVideoData(data, width, height);
        }
    }

    @Override
    public void watermarkInvisible() {
        if (mController != null) {
            mController.watermarkInvisible();
        }
    }

    @Override
    public void watermarkVisible() {
        if (mController != null) {
            mController.watermarkVisible();
        }
    }

    @Override
    public void resetCapture(Intent intent) {
        // Unbinds only a connected service, then starts again with the new Intent. After
        // stopCapture the controller is null, so startCapture returns false here.
        if (isBind) {
            isBind = false;
            mContext.unbindService(serviceConn);
        }
        startCapture(intent);
    }

    @Override
    public void setCaptureSource(int captureSource) {
        // Zero and negative sources are ignored, keeping the current source.
        if (mController != null && captureSource > 0) {
            mController.setCaptureSource(captureSource);
        }
    }

    @Override
    public void setDisplayDpi(int densityDpi) {
        // Zero and negative densities are ignored, keeping the current dpi.
        if (mController != null && densityDpi > 0) {
            mController.setDisplayDpi(densityDpi);
        }
    }

    @Override
    public void setFrameCallbackListener(IScreenCaptureCallbackListener listener) {
        // The listener is kept so that init can attach it to a controller rebuilt after
        // stopCapture.
        mCallbackListener = listener;
        if (mController != null) {
            mController.setFrameCallbackListener(listener);
        }
    }

    @Override
    public boolean stopCapture() {
        // Returns false without touching anything when no service is connected. This includes the
        // external-video path, which never binds.
        if (!isBind) {
            return false;
        }
        // The service is stopped before the controller, and its reference is cleared so a later
        // connection sets a fresh one.
        if (mCastService != null) {
            mCastService.stop();
            mCastService = null;
        }
        if (mController != null) {
            mController.stopCapture();
        }
        // If unbindService throws, the exception is logged and the resets after it are skipped,
        // but the controller is still dropped and true is returned.
        try {
            if (isBind) {
                mContext.unbindService(serviceConn);
            }
            isBind = false;
            mNotification = null;
            mChannel = null;
            mPid = 0;
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        // From here on, every forwarder is a no-op until init creates a new controller.
        mController = null;
        return true;
    }

    /**
     * Passes a MediaProjection to the controller; returns false when stopCapture has already
     * dropped it.
     */
    public boolean serviceStart(MediaProjection projection) {
        if (mController == null)
            return false;
        return mController.startCapture(projection);
    }

    private class ScreenServiceConn implements ServiceConnection {
        private Intent mIntent;

        public ScreenServiceConn(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CLog.i(TAG, "--------- screen capture ServiceConnected");
            // The binder is cast to ScreenCaptureService.ScreenBinder to reach the service
            // instance in this process.
            mCastService = ((ScreenCaptureService.ScreenBinder) service).getService();
            if (mCastService != null) {
                // Notification data is passed before start so the service has it when capture
                // begins.
                mCastService.setNotifiInfos(mNotification, mChannel, mPid);
                mCastService.start(mIntent, rotationMonitor);
            }
            // Set true even when getService returned null, so stopCapture still unbinds in that
            // case.
            isBind = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CLog.i(TAG, "---------screen capture  onServiceDisconnected");
            mCastService = null;
            isBind = false;
        }
    }
}
