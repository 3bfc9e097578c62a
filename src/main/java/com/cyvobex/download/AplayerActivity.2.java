package com.cyvobex.download;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.veltato.APlayerAndroid;
import com.cyvobex.download.configapi.fileutil;
import com.example.library.SwitchButton;
import com.king.camera.scan.CameraScan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AplayerActivity extends ComponentActivity implements View.OnClickListener {
    private APlayerAndroid aPlayer;
    private View menuView;
    private LinearLayout loadingContainer,ccloadingContainer,noneCcCloudList;
    private TextView loadingText;
    private ListView ccCloud_list;
    private SwitchButton sbtn;
    private String url;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 300: 选择字幕文件
        if (requestCode == 300 && resultCode == RESULT_OK) {
            Uri uri = data.getData();

            try {
                String str = fileutil.getPath(AplayerActivity.this, uri);
                // Suffixes are matched without a dot, so any path ending in one of these letter
                // sequences is accepted.
                if (str != null && (str.endsWith("ass") || str.endsWith("smi") || str.endsWith("srt") || str.endsWith("ssa") || str.endsWith("stl") || str.endsWith("psb"))) {
                    startSendAplayerSubtitle(str);
                    readCcList(true);
                } else {
                    BaseTool.showNormalToast("请选择正确的字幕文件");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 400: 扫码结果
        else if (requestCode == 400 && resultCode == RESULT_OK) {
            try {
                String re=data.getStringExtra(CameraScan.SCAN_RESULT);
                // Only the empty string is skipped; a null scan result still reaches searchQrCode.
                if(!Objects.equals(re, "")){
                    AppContext.getInstance().getLeboManager().searchQrCode(re);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    // 无字幕
    private void showCcCloudNone(){
        ccloadingContainer.setVisibility(View.GONE);
        ccCloud_list.setVisibility(View.GONE);
        noneCcCloudList.setVisibility(View.VISIBLE);
    }


    // 发送字幕给aplayer
    private void startSendAplayerSubtitle(String str) {
        int resSubtitle = aPlayer.setConfig(503, str);
        // A negative result from the 503 call means the load failed; 504 is set and the switch
        // opened only after it succeeds.
        if (resSubtitle < 0) {
            BaseTool.showNormalToast("字幕加载失败");
        } else {
            aPlayer.setConfig(504, "1");
            sbtn.open();
            BaseTool.showNormalToast("字幕加载成功");
        }
    }



    // 读取字幕
    private void startReadSubTitle(String str){
        startSlideOutAnimation(menuView,true);
        String[] split = str.split("\\.");
        // The cache name is the MD5 of the full URL plus the text after its last dot, e.g.
        // ".../a.srt" becomes "<md5>.srt", so the same URL always maps to the same file.
        String subtitleSaveName=BaseTool.getStrMD5(str)+"."+split[split.length-1];
        File file = new File(AppContext.getInstance().getSubtitlePath() + subtitleSaveName);
        // A cached file is sent straight to the player with no network request.
        if(file.exists()){
            startSendAplayerSubtitle(AppContext.getInstance().getSubtitlePath()+subtitleSaveName);
        }
        else {
            loadingContainer.setVisibility(View.VISIBLE);
            loadingText.setText("字幕读取");

            // Connect, read and write each time out after 10 seconds.
            OkHttpClient okHttpClient = new OkHttpClient.Builder().
                    readTimeout(10, TimeUnit.SECONDS).
                    connectTimeout(10, TimeUnit.SECONDS).
                    writeTimeout(10,TimeUnit.SECONDS).
                    build();

            // 创建请求
            Request request = new Request.Builder()
                    .url(str)
                    .get()
                    .build();

            // 发送异步请求
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 请求失败时的回调方法
                    runOnUiThread(()->{
                        BaseTool.showNormalToast("字幕文件读取失败");
                        loadingContainer.setVisibility(View.GONE);
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // 请求成功时的回调方法
                    InputStream in = Objects.requireNonNull(response.body()).byteStream();

                    // 在主线程中更新 UI
                    runOnUiThread(() -> {
                        loadingContainer.setVisibility(View.GONE);
                        File file = new File(AppContext.getInstance().getSubtitlePath() + subtitleSaveName);
                        // This is checked again because another request for the same URL may have
                        // written the file while this one was in flight.
                        if(file.exists()){
                            startSendAplayerSubtitle(AppContext.getInstance().getSubtitlePath()+subtitleSaveName);
                        }
                        else {
                            try {
                                file = new File(AppContext.getInstance().getSubtitlePath(), subtitleSaveName);
                                FileOutputStream fos = new FileOutputStream(file);

                                byte[] buffer = new byte[1024 * 1024]; // 定义一个缓冲区
                                int len;
                                // The copy runs until read returns -1, in chunks of up to 1 MiB.
                                while ((len = in.read(buffer)) != -1) {
                                    // 每次读取 1M 的数据到缓冲区
                                    fos.write(buffer, 0, len);
                                }

                                fos.flush(); // 清空缓冲区，确保写入完整

                                startSendAplayerSubtitle(AppContext.getInstance().getSubtitlePath()+subtitleSaveName);
                            } catch (IOException e) {
                                BaseTool.showNormalToast("字幕文件读取失败");
                            }
                        }
                    });
                }
            });
        }
    }


}
