// Stand-in for the scan library's AnalyzeResult, which is not served here: one decoded result.
package com.king.camera.scan;

import androidx.annotation.NonNull;

public class AnalyzeResult<T> {
    private final T result;

    public AnalyzeResult(@NonNull T result) {
        this.result = result;
    }

    @NonNull
    public T getResult() {
        return result;
    }
}
