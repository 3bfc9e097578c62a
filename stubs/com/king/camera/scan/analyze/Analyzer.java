// Stand-in for the scan library's Analyzer, which is not served here. With no camera frames, an
// analyzer works on a still picture.
package com.king.camera.scan.analyze;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.king.camera.scan.AnalyzeResult;

public interface Analyzer<T> {
    /** Returns the result found in the picture, or null when there is none. */
    @Nullable
    AnalyzeResult<T> analyze(@NonNull Bitmap bitmap);
}
