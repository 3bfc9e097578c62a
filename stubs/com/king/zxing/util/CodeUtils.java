// Stand-in for the scan library's CodeUtils, which is not served here. It decodes for real with
// zxing core.
package com.king.zxing.util;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.king.zxing.DecodeFormatManager;

import java.util.Map;

public final class CodeUtils {

    private CodeUtils() {
    }

    /** Returns the text of the QR code in the picture, or null when none is found. */
    @Nullable
    public static String parseQRCode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result = parseCodeResult(pixels, width, height, DecodeFormatManager.QR_CODE_HINTS, true);
        return result != null ? result.getText() : null;
    }

    /**
     * Decodes a code from ARGB pixels (row after row); with tryInverted a light-on-dark code is
     * tried too. Returns null when none is found.
     */
    @Nullable
    public static Result parseCodeResult(int[] pixels, int width, int height,
                                         @Nullable Map<DecodeHintType, ?> hints, boolean tryInverted) {
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        MultiFormatReader reader = new MultiFormatReader();
        LuminanceSource[] sources = tryInverted
                ? new LuminanceSource[]{source, source.invert()}
                : new LuminanceSource[]{source};
        for (LuminanceSource s : sources) {
            try {
                return reader.decode(new BinaryBitmap(new HybridBinarizer(s)), hints);
            } catch (ReaderException e) {
                // Not found in this one; try the next.
            } finally {
                reader.reset();
            }
        }
        return null;
    }
}
