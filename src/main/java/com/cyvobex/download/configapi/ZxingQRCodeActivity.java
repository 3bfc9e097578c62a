/*
 * Returns a decoded QR code's text to the caller in a CameraScan.SCAN_RESULT extra with RESULT_OK,
 * then finishes. The code can come from the live camera through the analyzer from createAnalyzer
 * and onScanResultCallback. It can also come from a gallery photo: the bottom bar checks
 * permissions, stops the camera and opens the picker, and the picked image is decoded on a
 * background thread. Paths that end without a result restart the camera.
 */
package com.cyvobex.download.configapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvobex.download.AppContext;
import com.cyvobex.download.BaseTool;
import com.cyvobex.download.R;
import com.cyvobex.download.permission.PermissionDescription;
import com.cyvobex.download.permission.PermissionInterceptor;
import com.google.zxing.Result;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.permissions.XXPermissions;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.CameraScan;
import com.king.camera.scan.analyze.Analyzer;
import com.king.zxing.BarcodeCameraScanActivity;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;
import com.king.zxing.util.CodeUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZxingQRCodeActivity extends BarcodeCameraScanActivity {
    /**
     * A single worker thread, so photo decodes run one at a time in the order they were requested.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void initCameraScan(@NonNull CameraScan<Result> cameraScan) {
        super.initCameraScan(cameraScan);
        cameraScan.setPlayBeep(true)//启用嘟声
                .setVibrate(true)//启用振动器
                .setNeedTouchZoom(true);//启用触摸缩放(手指触摸)

        int statusBarHeight = ImmersionBar.getStatusBarHeight(this);
        LinearLayout topLayout = findViewById(R.id.screen_header);
        // The header is pushed below the status bar, and the bottom bar gets the same height as
        // bottom padding.
        topLayout.setPadding(0, statusBarHeight, 0, 0);

        LinearLayout bottomLayout = findViewById(R.id.screen_photo);
        bottomLayout.setPadding(0, 0, 0, statusBarHeight);

        findViewById(R.id.screen_back).setOnClickListener(view -> finish());
        bottomLayout.setOnClickListener(view -> {
            if(!XXPermissions.isGrantedPermissions(
                    this, AppContext.getInstance().SAVEPERMISSIONS)){
                XXPermissions.with(this)
                        .permissions(AppContext.getInstance().SAVEPERMISSIONS)
                        .description(new PermissionDescription())
                        .interceptor(new PermissionInterceptor())
                        .request((grantedList, deniedList) -> {
                            // If any permission is denied, nothing happens and the camera keeps
                            // running, since gotoPhoto never stopped it.
                            if (!deniedList.isEmpty()) {
                                return;
                            }
                            gotoPhoto();
                        });
            }else{
                gotoPhoto();
            }
        });
    }

    private void gotoPhoto(){
        // The camera stays stopped while the picker is open; onActivityResult or parsePhoto starts
        // it again.
        getCameraScan().stopCamera();
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 501);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a missing Intent or any other request code restarts the camera instead
        // of decoding.
        if(resultCode != RESULT_OK || requestCode != 501 || data == null) {
            getCameraScan().startCamera();
            return ;
        }
        parsePhoto(data);
    }

    @Override
    public Analyzer<Result> createAnalyzer() {
        DecodeConfig config = new DecodeConfig();
        // Decodes only QR codes, only within an area sized at 0.8 of the preview with no offset
        // from centre. Inverted light-on-dark codes are also tried.
        config.setHints(DecodeFormatManager.QR_CODE_HINTS)
                .setFullAreaScan(false)
                .setAreaRectRatio(0.8f)
                .setAreaRectVerticalOffset(0)
                .setAreaRectHorizontalOffset(0)
                .setSupportLuminanceInvert(true);
        return new MultiFormatAnalyzer(config);
    }

    @Override
    public void onScanResultCallback(@NonNull AnalyzeResult<Result> result) {
        // Analysis is switched off first so frames still in flight cannot deliver a second result
        // before finish.
        getCameraScan().setAnalyzeImage(false);
        Intent intent = new Intent();
        intent.putExtra(CameraScan.SCAN_RESULT, result.getResult().getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void parsePhoto(Intent data){
        try {
            // The bitmap is loaded on the UI thread; if loading throws, the catch below restarts
            // the camera.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
            asyncThread(() -> {
                String qr = bitmap != null ? CodeUtils.parseQRCode(bitmap) : null;
                // Goes back to the main thread because the decode ran on the executor and these
                // calls touch the UI.
                runOnUiThread(() -> {
                    // A null bitmap or a photo with no readable QR code gives null, which shows a
                    // toast and resumes the camera.
                    if(qr != null){
                        Intent intent = new Intent();
                        intent.putExtra(CameraScan.SCAN_RESULT, qr);
                        setResult(RESULT_OK, intent);
                        finish();
                    }else{
                        BaseTool.showNormalToast("未提取到二维码");
                        getCameraScan().startCamera();
                    }
                });
            });
        } catch (Exception e) {
            e.printStackTrace();
            getCameraScan().startCamera();
        }
    }

    private void asyncThread(Runnable runnable) {
        executor.execute(runnable);
    }

    @Override
    protected void onDestroy() {
        // shutdown refuses new decodes but lets an already queued one finish.
        executor.shutdown();
        super.onDestroy();
    }
}
