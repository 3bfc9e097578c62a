// Stand-in for the scan library's MultiFormatAnalyzer, which is not served here. It decodes a
// still picture with zxing core, following its DecodeConfig.
package com.king.zxing.analyze;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.Result;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.analyze.Analyzer;
import com.king.zxing.DecodeConfig;
import com.king.zxing.util.CodeUtils;

public class MultiFormatAnalyzer implements Analyzer<Result> {
    private final DecodeConfig config;

    public MultiFormatAnalyzer(@Nullable DecodeConfig config) {
        this.config = config != null ? config : new DecodeConfig();
    }

    @Nullable
    @Override
    public AnalyzeResult<Result> analyze(@NonNull Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = 0;
        int top = 0;
        if (!config.isFullAreaScan()) {
            // A centred square of the given ratio, moved by the offsets, kept inside the picture.
            int size = (int) (Math.min(width, height) * config.getAreaRectRatio());
            left = Math.max(0, Math.min(width - size, (width - size) / 2 + config.getAreaRectHorizontalOffset()));
            top = Math.max(0, Math.min(height - size, (height - size) / 2 + config.getAreaRectVerticalOffset()));
            width = size;
            height = size;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, left, top, width, height);
        Result result = CodeUtils.parseCodeResult(pixels, width, height, config.getHints(),
                config.isSupportLuminanceInvert());
        return result != null ? new AnalyzeResult<>(result) : null;
    }
}
