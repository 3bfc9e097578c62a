// Stand-in for the scan library's DecodeConfig, which is not served here: the settings a
// MultiFormatAnalyzer decodes with.
package com.king.zxing;

import com.google.zxing.DecodeHintType;

import java.util.Map;

public class DecodeConfig {
    // Null hints let the reader try every format.
    private Map<DecodeHintType, Object> hints;
    private boolean fullAreaScan = true;
    private float areaRectRatio = 0.8f;
    private int areaRectVerticalOffset;
    private int areaRectHorizontalOffset;
    private boolean supportLuminanceInvert;

    public Map<DecodeHintType, Object> getHints() {
        return hints;
    }

    public DecodeConfig setHints(Map<DecodeHintType, Object> hints) {
        this.hints = hints;
        return this;
    }

    public boolean isFullAreaScan() {
        return fullAreaScan;
    }

    public DecodeConfig setFullAreaScan(boolean fullAreaScan) {
        this.fullAreaScan = fullAreaScan;
        return this;
    }

    public float getAreaRectRatio() {
        return areaRectRatio;
    }

    public DecodeConfig setAreaRectRatio(float areaRectRatio) {
        this.areaRectRatio = areaRectRatio;
        return this;
    }

    public int getAreaRectVerticalOffset() {
        return areaRectVerticalOffset;
    }

    public DecodeConfig setAreaRectVerticalOffset(int areaRectVerticalOffset) {
        this.areaRectVerticalOffset = areaRectVerticalOffset;
        return this;
    }

    public int getAreaRectHorizontalOffset() {
        return areaRectHorizontalOffset;
    }

    public DecodeConfig setAreaRectHorizontalOffset(int areaRectHorizontalOffset) {
        this.areaRectHorizontalOffset = areaRectHorizontalOffset;
        return this;
    }

    public boolean isSupportLuminanceInvert() {
        return supportLuminanceInvert;
    }

    public DecodeConfig setSupportLuminanceInvert(boolean supportLuminanceInvert) {
        this.supportLuminanceInvert = supportLuminanceInvert;
        return this;
    }
}
