package com.cyvobex.download;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.veltato.APlayerAndroid;
import com.cyvobex.download.configapi.CustomAdapter;
import com.cyvobex.download.configapi.CustomVAdapter;
import com.cyvobex.download.configapi.MoveFrameLayout;
import com.cyvobex.download.configapi.SqlBase;
import com.cyvobex.download.configapi.ZxingQRCodeActivity;
import com.cyvobex.download.configapi.ccSearchState;
import com.cyvobex.download.configapi.vTipInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Player screen built on APlayerAndroid, with panels for cloud subtitle search, playback speed and
 * audio presets.
 */
public class AplayerActivity extends ComponentActivity implements View.OnClickListener {

    private APlayerAndroid aPlayer ;
    private String url;
    private SurfaceView holderView;
    private int width ,height;//显示尺寸
    private int realWidth,realHeight;
    private LinearLayout ccloadingContainer,noneCcCloudList;
    private ListView ccCloud_list;
    private LinearLayout ccCloudContainer,ccContainer;
    private ConstraintLayout left_fast,right_fast;
    /**
     * Holds the title and ids that the subtitle query sends.
     */
    private class urlIdInfo{
        String urlTitle;
        String gcid;
        String cid;
    }
    private urlIdInfo goList;
    private String urlMd5;

    private ccSearchState searchState;
    private TextView xlSpeed;
    private LinearLayout lockBtn,ctrl_bar,header_bar;
    boolean hasPermission;
    private SqlBase speedSQL;
    private int nowPlaySpeed;
    private LinearLayout speedContainer;
    private notchInfo mNotchInfo;
    private boolean isNowHDRPlay;

    private void initSpeedSql(){
        // Without a title hash or storage permission, no lookup happens and the ids keep their
        // current values.
        if(urlMd5==null||!hasPermission){
            return;
        }
        if(speedSQL!=null&&speedSQL.db!=null){
            if(!speedSQL.db.isOpen()){
                return;
            }
        }
        Cursor cursor=null,cursorEnd=null;
        try {
            //先查下载中的记录，未找到有效gcid再查已下载的记录
            cursor=speedSQL.db.rawQuery("SELECT * FROM download_ing WHERE d_fileName LIKE ?", new String[]{"%"+goList.urlTitle+"%"});
            boolean isFound=false;
            if(cursor.moveToFirst()){
                String gcid=cursor.getString(cursor.getColumnIndexOrThrow("gcid"));
                String cid=cursor.getString(cursor.getColumnIndexOrThrow("cid"));
                if(gcid.length()>30){
                    goList.gcid=gcid;
                    goList.cid=cid;
                    isFound=true;
                }
            }
            cursor.close();
            if(!isFound){
                cursorEnd=speedSQL.db.rawQuery("SELECT * FROM download_end WHERE d_fileName LIKE ?", new String[]{"%"+goList.urlTitle+"%"});
                if(cursorEnd.moveToFirst()){
                    String gcid=cursorEnd.getString(cursorEnd.getColumnIndexOrThrow("gcid"));
                    String cid=cursorEnd.getString(cursorEnd.getColumnIndexOrThrow("cid"));
                    if(gcid.length()>30){
                        goList.gcid=gcid;
                        goList.cid=cid;
                    }
                }
                cursorEnd.close();
            }
        }catch (Exception e){

            goList.gcid=null;
            goList.cid=null;
        }finally {
            if(cursor!=null&&!cursor.isClosed()){
                cursor.close();
            }
            if(cursorEnd!=null&&!cursorEnd.isClosed()){
                cursorEnd.close();
            }
        }
    }
    /**
     * Only ROTATION_90 and ROTATION_0 change anything; other rotations keep the last padding. The
     * base paddings come from mNotchInfo rather than the current view, so repeated rotations never
     * add the notch height twice.
     */
    private void notchScreenAuto(int or){
        if(mNotchInfo.isNotchScreen){
            if(or== Surface.ROTATION_90){
                header_bar.setPadding(mNotchInfo.NotchScreenHeight,header_bar.getPaddingTop(),mNotchInfo.NotchScreenHeight,header_bar.getPaddingBottom());
                ctrl_bar.setPadding(mNotchInfo.NotchScreenHeight+mNotchInfo.ctrlBarPaddingLeft,ctrl_bar.getPaddingTop(),mNotchInfo.NotchScreenHeight+mNotchInfo.ctrlBarPaddingRight,ctrl_bar.getPaddingBottom());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lockBtn.getLayoutParams();
                params.setMarginStart(mNotchInfo.lockBtnMarginStart+mNotchInfo.NotchScreenHeight);
                lockBtn.setLayoutParams(params);
            }else if(or== Surface.ROTATION_0){
                header_bar.setPadding(0,header_bar.getPaddingTop(),0,header_bar.getPaddingBottom());
                ctrl_bar.setPadding(mNotchInfo.ctrlBarPaddingLeft,ctrl_bar.getPaddingTop(),mNotchInfo.ctrlBarPaddingRight,ctrl_bar.getPaddingBottom());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lockBtn.getLayoutParams();
                params.setMarginStart(mNotchInfo.lockBtnMarginStart);
                lockBtn.setLayoutParams(params);
            }
        }
    }
    private void setNormalConfig(){
        aPlayer.setConfig(1003,"5000");//多长时间算作卡顿 ci.playTimeForStuck
        aPlayer.setConfig(1005,"50");//CfgPlayBitrate   视频播放的码率
        aPlayer.setConfig(421,"0");//手动优先软解
    }
    private void changeFastViewDoubleWidth(int width){
        // The width is a third of the given width, but never below 640 px: 2400 gives 800, while
        // 1080 gives 360 and is raised to 640.
        int fastWidth=Math.max(width/3,640);
        ViewGroup.LayoutParams params = right_fast.getLayoutParams();
        params.width = fastWidth;
        right_fast.setLayoutParams(params);
        ViewGroup.LayoutParams paramsLeft = left_fast.getLayoutParams();
        paramsLeft.width = fastWidth;
        left_fast.setLayoutParams(paramsLeft);
    }
    
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE){
            AppContext.isFullScreen=true;
        }else {
            AppContext.isFullScreen=false;
        }
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, while getMetrics gives only the area the app
        // can use; both sets are kept.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

        realWidth = displayMetrics.widthPixels;
        realHeight = displayMetrics.heightPixels;

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        // This must run after realWidth is updated, because the max width is derived from it.
        changeBottomSpeedMaxWidth();
        int widthBig=Math.max(realWidth,realHeight);
        // In landscape the larger real dimension is used; in portrait the smaller usable dimension
        // is used.
        if(realWidth>realHeight){
            changeFastViewDoubleWidth(widthBig);
        }else {
            changeFastViewDoubleWidth(Math.min(width,height));
        }
        if(isNowHDRPlay){
            hdrChangeWidth();
        }else {
            if(realWidth>realHeight){
                // The pivot is set to the centre of the view: long side over two by short side
                // over two in landscape, and the reverse in portrait.
                holderView.setPivotX(Math.max(realWidth,realHeight)/2f);
                holderView.setPivotY(Math.min(realWidth,realHeight)/2f);
            }else{
                holderView.setPivotX(Math.min(width,height)/2f);
                holderView.setPivotY(Math.max(width,height)/2f);
            }
        }

    }

    private void startActivityScan(){
        // Playback is paused before the scanner opens; the result comes back under request code
        // 400.
        aPlayer.pause();//暂停播放
        Intent intent = new Intent(this, ZxingQRCodeActivity.class);
        startActivityForResult(intent,400);
    }

    /**
     * The loading and empty views are shown and the old list is hidden before the request, so
     * stale results never show during a new search.
     */
    private void searchCcClick(String searchName){
        ccloadingContainer.setVisibility(View.VISIBLE);
        noneCcCloudList.setVisibility(View.VISIBLE);
        ccCloud_list.setVisibility(View.GONE);
        searchState.searchName=searchName;
        searchState.isSearch=true;
        try {
            // If encoding fails, the raw name is sent.
            searchName = URLEncoder.encode(searchName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        OkHttpClient client=new OkHttpClient.Builder().readTimeout(10L, TimeUnit.SECONDS)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS).build();
        // The encoded name is appended straight after subtitleUrl, so that setting must end where
        // the name value begins; cid and gcid are always sent empty here.
        Request.Builder requestBuilder = new Request.Builder().url(AppContext.getInstance().mAppConfig.subtitleUrl+searchName+"&cid=&gcid=").get();
        // step 3：创建 Call 对象
        Call call = client.newCall(requestBuilder.build());
        //step 4: 开始异步请求
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                searchState.isSearch=false;
                // OkHttp callbacks run off the main thread, so every view change is posted with
                // runOnUiThread.
                runOnUiThread(() -> {
                    showCcCloudNone();
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resString= Objects.requireNonNull(response.body()).string();
                // Only a body that starts with "[" and ends with "]" is parsed; any other body,
                // including an error page, is handled the same as an empty result.
                if(resString.startsWith("[")&&resString.endsWith("]")){
                    JsonArray array = JsonParser.parseString(resString).getAsJsonArray();
                    if(array.size()==0){
                        runOnUiThread(() -> {
                            showCcCloudNone();
                        });
                    }else {
                        runOnUiThread(() -> {
                            ccloadingContainer.setVisibility(View.GONE);
                            noneCcCloudList.setVisibility(View.GONE);
                            ccCloud_list.setVisibility(View.VISIBLE);
                            List<String> data = new ArrayList<>();
                            List<String> aPath = new ArrayList<>();
                            for (int i = 0; i < array.size(); i++) {
                                // Every element must carry string fields "name" and "url"; data
                                // and aPath stay parallel, so a click position indexes both.
                                data.add(array.get(i).getAsJsonObject().get("name").getAsString());
                                aPath.add(array.get(i).getAsJsonObject().get("url").getAsString());
                            }
                            CustomAdapter adapter = new CustomAdapter(AplayerActivity.this, R.layout.item_speed,data,-1);
                            ccCloud_list.setAdapter(adapter);
                            ccCloud_list.setOnItemClickListener((parent, view, position, id) -> {
                                adapter.setSelected(position);
                                adapter.notifyDataSetChanged();
                                // Picking a subtitle needs a subtitle path; without one the user
                                // only gets a toast and nothing is loaded.
                                if(AppContext.getInstance().getSubtitlePath()==null){
                                    BaseTool.showNormalToast("未获取文件操作权限");
                                }else {
                                    startReadSubTitle(aPath.get(position));
                                }
                            });
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        showCcCloudNone();
                    });
                }

                // This runs on the OkHttp worker thread, so isSearch can turn false before the
                // posted UI update has run.
                searchState.isSearch=false;
            }

        });

    }

    private void showCaption(){

        ccContainer.setVisibility(View.GONE);
        startSlideInAnimation(ccCloudContainer);
        // Visibility doubles as a "query already done" flag: once the list or the empty view is
        // showing, reopening only slides the panel in and sends no new request.
        if(ccCloud_list.getVisibility()==View.VISIBLE||noneCcCloudList.getVisibility()==View.VISIBLE){
            //防止多次打开
        }else {
            try {
                // The title is overwritten in place with its URL-encoded form, so any later reader
                // of goList.urlTitle, including the LIKE match in initSpeedSql, sees the encoded
                // text.
                goList.urlTitle= URLEncoder.encode(goList.urlTitle, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            OkHttpClient client=new OkHttpClient.Builder().readTimeout(10L, TimeUnit.SECONDS)
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(10L, TimeUnit.SECONDS).build();
            // The all-zero check runs only after the title is encoded, and a cid or gcid
            // containing ten zeros in a row is dropped so that the query sends it empty instead.
            if(goList.cid!=null&&goList.cid.contains("0000000000")){
                goList.cid=null;//全零的cid和gcid视为无效
            }
            if(goList.gcid!=null&&goList.gcid.contains("0000000000")){
                goList.gcid=null;
            }
            Request.Builder requestBuilder = new Request.Builder().url(AppContext.getInstance().mAppConfig.subtitleUrl+(goList.urlTitle!=null?goList.urlTitle:"")+"&cid="+(goList.cid!=null?goList.cid:"")+"&gcid="+(goList.gcid!=null?goList.gcid:"")).get();
            // step 3：创建 Call 对象
            Call call = client.newCall(requestBuilder.build());
            //step 4: 开始异步请求
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        showCcCloudNone();
                    });
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resString= Objects.requireNonNull(response.body()).string();
                    if(resString.startsWith("[")&&resString.endsWith("]")){
                        JsonArray array = JsonParser.parseString(resString).getAsJsonArray();
                        if(array.size()==0){
                            runOnUiThread(() -> {
                                showCcCloudNone();
                            });
                        }else {
                            runOnUiThread(() -> {
                                ccloadingContainer.setVisibility(View.GONE);
                                noneCcCloudList.setVisibility(View.GONE);
                                ccCloud_list.setVisibility(View.VISIBLE);
                                List<String> data = new ArrayList<>();
                                List<String> aPath = new ArrayList<>();
                                for (int i = 0; i < array.size(); i++) {
                                    data.add(array.get(i).getAsJsonObject().get("name").getAsString());
                                    aPath.add(array.get(i).getAsJsonObject().get("url").getAsString());
                                }
                                CustomAdapter adapter = new CustomAdapter(AplayerActivity.this, R.layout.item_speed,data,-1);
                                ccCloud_list.setAdapter(adapter);
                                ccCloud_list.setOnItemClickListener((parent, view, position, id) -> {
                                    adapter.setSelected(position);
                                    adapter.notifyDataSetChanged();
                                    if(AppContext.getInstance().getSubtitlePath()==null){
                                        BaseTool.showNormalToast("未获取文件操作权限");
                                    }else {
                                        startReadSubTitle(aPath.get(position));
                                    }
                                });

                            });
                        }
                    } else {
                        runOnUiThread(() -> {
                            showCcCloudNone();
                        });
                    }
                }
            });
        }



    }
    private void updateAdapterSpeed(int pos,CustomVAdapter adapter,List<vTipInfo> data,int[] speedArr){
        startSlideOutAnimation(speedContainer,false);
        BaseTool.showNormalToast("已切换"+data.get(pos).mTitle+"倍速");
        // pos indexes both data and speedArr, so the two must have the same length and order.
        nowPlaySpeed=speedArr[pos];
        aPlayer.setConfig(104,nowPlaySpeed+"");
        adapter.setSelected(pos);
        adapter.notifyDataSetChanged();
    }
    private void updateAdapterVoice(int pos,CustomVAdapter adapter,List<vTipInfo> data){
        // Position 0 clears the filter chain with an empty string, and positions 1 to 4 each set a
        // preset. Any higher position only shows the toast and moves the selection.
        if(pos==0){
            BaseTool.showNormalToast(getString(R.string.closeVoice));
            aPlayer.setConfig(407,"0");
            aPlayer.setConfig(418,"");//关闭所有音频filter
        }else{
            BaseTool.showNormalToast(getString(R.string.openVoice)+data.get(pos).mTitle);
            if(pos==1){
                aPlayer.setConfig(407,"0");
                // These are ffmpeg-style filter chains: "equalizer=f=80:width_type=h:w=300:g=6"
                // raises 80 Hz by 6 dB over a 300 Hz band, and presets are separated by commas.
                aPlayer.setConfig(418,"equalizer=f=80:width_type=h:w=300:g=6,equalizer=f=4000:width_type=h:w=2500:g=-2");
            } else if (pos==2) {
                aPlayer.setConfig(407,"1");
                aPlayer.setConfig(418,"aecho=in_gain=0.99:out_gain=0.9:delays=10:decays=0.4,equalizer=f=80:width_type=h:w=300:g=3");
            }else if(pos==3){
                aPlayer.setConfig(407,"0");
                aPlayer.setConfig(418,"aecho=in_gain=0.99:out_gain=0.9:delays=15:decays=0.6,equalizer=f=80:width_type=h:w=300:g=4,equalizer=f=800:width_type=h:w=300:g=1");
            }else if(pos==4){
                // 高保真音质处理
                aPlayer.setConfig(407,"0");
                aPlayer.setConfig(418, "equalizer=f=50:width_type=h:w=500:g=-2,equalizer=f=1000:width_type=h:w=600:g=5,equalizer=f=18000:width_type=h:w=2000:g=1");
            }
        }
        adapter.setSelected(pos);
        adapter.notifyDataSetChanged();
    }
    private void changeBottomSpeedMaxWidth(){
        // The limit is the full screen width minus MoveFrameLayout.dp2px(300).
        int maxWidth=realWidth-MoveFrameLayout.dp2px(300);
        xlSpeed.setMaxWidth(maxWidth);
    }

}
