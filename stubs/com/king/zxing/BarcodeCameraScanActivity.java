// Stand-in for the scan library's barcode scan activity, which is not served here (its camera
// library is not served, and the camera is a device). It shows the scan screen, sets up a
// CameraScan without frames and starts it.
package com.king.zxing;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.CameraScan;
import com.king.camera.scan.analyze.Analyzer;

public abstract class BarcodeCameraScanActivity extends AppCompatActivity {
    private CameraScan<Result> cameraScan;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes with the library, so it is looked up by name.
        setContentView(getResources().getIdentifier("zxl_camera_scan", "layout", getPackageName()));
        cameraScan = new CameraScan<>();
        initCameraScan(cameraScan);
        cameraScan.startCamera();
    }

    public void initCameraScan(@NonNull CameraScan<Result> cameraScan) {
        cameraScan.setAnalyzer(createAnalyzer());
    }

    @Nullable
    public abstract Analyzer<Result> createAnalyzer();

    public abstract void onScanResultCallback(@NonNull AnalyzeResult<Result> result);

    public CameraScan<Result> getCameraScan() {
        return cameraScan;
    }
}
