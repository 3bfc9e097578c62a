// Stand-in for the scan library's CameraScan, which is not served here. The camera is a device:
// this keeps the scan settings and the camera state, and no frames ever arrive.
package com.king.camera.scan;

import androidx.annotation.Nullable;

import com.king.camera.scan.analyze.Analyzer;

public class CameraScan<T> {
    /** Intent extra that carries the scanned text back to the caller. */
    public static final String SCAN_RESULT = "SCAN_RESULT";

    private boolean playBeep;
    private boolean vibrate;
    private boolean needTouchZoom;
    private boolean analyzeImage = true;
    private boolean cameraStarted;
    private Analyzer<T> analyzer;

    public CameraScan<T> setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
        return this;
    }

    public CameraScan<T> setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    public CameraScan<T> setNeedTouchZoom(boolean needTouchZoom) {
        this.needTouchZoom = needTouchZoom;
        return this;
    }

    public CameraScan<T> setAnalyzeImage(boolean analyzeImage) {
        this.analyzeImage = analyzeImage;
        return this;
    }

    public CameraScan<T> setAnalyzer(@Nullable Analyzer<T> analyzer) {
        this.analyzer = analyzer;
        return this;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }
}
