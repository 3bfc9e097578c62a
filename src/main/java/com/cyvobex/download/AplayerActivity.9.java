package com.cyvobex.download;

import android.app.servertransaction.ClientHelper;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.veltato.APlayerAndroid;
import com.cyvobex.download.configapi.SqlBase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AplayerActivity extends ComponentActivity implements View.OnClickListener{

    private APlayerAndroid aPlayer;
    private SurfaceView holderView; // 播放容器
    private SurfaceView holderSubtitleView; // 字幕图层

    private SurfaceView holderHdrBackView; // HDR背景容器
    private int playerDecoder;
    private int nowHistoryState;
    private int playerPm;
    private int hmSet;
    private LinearLayout playBtn;
    private FrameLayout main_player;
    private boolean useYJJM;
    private LinearLayout hdrbackground;
    private LinearLayout hdrbackground_hdr;
    private boolean YJJMFAIL;
    private String url;
    private long taskId;
    private boolean isChangeTaskId;
    private LinearLayout loadingContainer;
    private LinearLayout header_bar;
    private boolean videoOpenSuccess;
    private int nowKjState;
    private TextView set_kj_5;
    private TextView set_kj_10;
    private TextView set_kj_15;
    private TextView double_kj_open;
    private TextView double_kj_close;

    private TextView set_jm_open;
    private TextView set_jm_close;

    private TextView left_fast_second;
    private TextView right_fast_second;

    private boolean double_kj_state;
    private ImageView image15A;
    private ImageView image15B;


    private SUBTITLECONFIG subtitleConfig;
    private SqlBase speedSQL;
    private String urlMd5;
    boolean hasPermission;
    private boolean sqlUse;
    private boolean is_display_support_hdr;
    private boolean isNowHDRPlay;
    private boolean hdrFirstPre;
    private TextView v_title;
    private int width;
    private int height;
    private int realWidth;
    private int realHeight;
    private Handler uiHandler;


    /**
     * Applies the saved subtitle and audio-track choices. An external subtitle file takes priority
     * over an embedded track. The embedded track is switched only when no file name is set.
     * Non-numeric track text makes Integer.parseInt throw NumberFormatException, and nothing here
     * catches it.
     */
    private void HwChangeAudioState() {
        if(!subtitleConfig.SUBTITLE_FILE_NAME.isEmpty()){
            //设置外挂字幕文件路径及文件名
            aPlayer.setConfig(503, subtitleConfig.SUBTITLE_FILE_NAME);
        }else if(!subtitleConfig.SUBTITLE_CURLANG.isEmpty()){
            // Negative track numbers, such as "-1", leave the embedded subtitle unchanged.
            if(Integer.parseInt(subtitleConfig.SUBTITLE_CURLANG)>=0){
                //切换内嵌字幕 data为当前需要切换的字幕轨道，如"2"
                aPlayer.setConfig(506, subtitleConfig.SUBTITLE_CURLANG);
            }
        }
        // The audio track is handled on its own, so it is applied whichever subtitle branch ran
        // above.
        if(!subtitleConfig.AUDIO_TRACK_CURRENT.isEmpty()){
            if(Integer.parseInt(subtitleConfig.AUDIO_TRACK_CURRENT)>=0){
                aPlayer.setConfig(403, subtitleConfig.AUDIO_TRACK_CURRENT);
            }
        }
    }

    /**
     * Resets both labels to the default colour before highlighting one, so only the active choice
     * stays highlighted. Passing resave=false updates the UI without writing the setting.
     */
    private void setDoubleKjState(boolean state,boolean resave){
        this.double_kj_state=state;
        double_kj_close.setTextColor(Color.parseColor("#CCFFFFFF"));
        double_kj_open.setTextColor(Color.parseColor("#CCFFFFFF"));
        if(state){
            double_kj_open.setTextColor(Color.parseColor("#6bdddd"));
        }else{
            double_kj_close.setTextColor(Color.parseColor("#6bdddd"));
        }
        if(resave){
            BaseTool.setConfigBoolean("double_kj_state",state);
        }
    }

    /**
     * Returns the surface to full-screen size and centres its pivot. In landscape the larger real
     * dimension becomes pivot X, e.g. 2400x1080 gives pivot (1200, 540). Otherwise the smaller of
     * width/height becomes pivot X.
     */
    private void YJJMStateClose(){
        ViewGroup.LayoutParams layoutParams = holderView.getLayoutParams();
        layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height=ViewGroup.LayoutParams.MATCH_PARENT;
        holderView.setLayoutParams(layoutParams);
        holderView.requestLayout();
        if(realWidth>realHeight){
            holderView.setPivotX(Math.max(realWidth,realHeight)/2.0f);
            holderView.setPivotY(Math.min(realWidth,realHeight)/2.0f);
        }else{
            holderView.setPivotX(Math.min(width,height)/2.0f);
            holderView.setPivotY(Math.max(width,height)/2.0f);
        }
    }
    /**
     * Config 209 follows useYJJM. HDR output (233/235) is enabled only when the display reports
     * HDR and YJJMFAIL is false. Clearing hdrFirstPre there also stops changeSpeedSql from saving
     * progress.
     */
    private void setPlayerHWConfig() {
        if(useYJJM){
            aPlayer.setConfig(209, "1");
            set_jm_open.setTextColor(Color.parseColor("#6bdddd"));
            set_jm_close.setTextColor(Color.parseColor("#ccffffff"));
            if(is_display_support_hdr() && !YJJMFAIL){//使能显示HDR输出
                hdrFirstPre=false;
                is_display_support_hdr=true;
                aPlayer.setConfig(233, "1");
                aPlayer.setConfig(235, "1");
            }
        }else{
            set_jm_open.setTextColor(Color.parseColor("#ccffffff"));
            set_jm_close.setTextColor(Color.parseColor("#6bdddd"));
            aPlayer.setConfig(209, "0");
        }
    }

    /**
     * Writes progress only while history state is 2 or lower, progress is positive and hdrFirstPre
     * is true. The database must also be open, so calls made before setup or after close do
     * nothing.
     */
    private void changeSpeedSql(int progress){
        if(!sqlUse || this.urlMd5!=null){
            if (hasPermission) {
                if(this.nowHistoryState<=2 && progress>0 && hdrFirstPre){
                    if(speedSQL!=null && speedSQL.db!=null && speedSQL.db.isOpen()){
                        speedSQL.db.execSQL("UPDATE player_speed SET progress = ? WHERE md5 = ?", new String[]{progress+"", urlMd5});
                    }
                }
            }
        }
    }

    /**
     * Restores saved progress for the current urlMd5, and only for playerDecoder 0. If no row
     * exists, one is inserted with progress "0" and sqlUse is set.
     */
    private void setHistoryState(){
        if (hasPermission) {
            if(playerDecoder!=0){
                return;
            }
            Cursor cursor = null;
            try {
                String sql = "SELECT * FROM player_speed WHERE md5=?";
                cursor = speedSQL.db.rawQuery(sql, new String[] {urlMd5});
                if (cursor != null && cursor.moveToFirst()) {
                    int progressIndex = cursor.getColumnIndex("progress");
                    // 确保列索引有效
                    if (progressIndex != -1) {
                        // A null or empty stored progress counts as "0", which skips the seek.
                        String value = "0";
                        // 获取进度值
                        String progress = cursor.getString(progressIndex);
                        if (progress != null && !progress.isEmpty()) {
                            value = progress;
                        }
                        try {
                            int time=Integer.parseInt(value);
                            // Seeks only for history states 0 and 1. HTTP .flv streams are never
                            // seeked.
                            if(time>0 && (nowHistoryState==0 || nowHistoryState==1)){
                                if(!url.contains(".flv") || !url.startsWith("http")){
                                    // The seek waits 600 ms with YJJM and 100 ms without. Each
                                    // delayed task checks isFinishing so a closed activity is not
                                    // touched.
                                    if(useYJJM){
                                        delayExecute(()->{
                                            if(!isFinishing()){
                                                aPlayer.setPosition(time,false);
                                            }
                                        },600);
                                    }else{
                                        delayExecute(()->{
                                            if(!isFinishing()){
                                                aPlayer.setPosition(time,false);
                                            }
                                        },100);
                                    }
                                }

                            }
                        }catch (NumberFormatException e){
                            e.printStackTrace();
                        }

                    }
                } else {
                    sqlUse=true;
                    speedSQL.db.execSQL("INSERT INTO player_speed (md5, progress) VALUES (?, ?)", new String[]{urlMd5, "0"});
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

        }
    }

    //HDR播放时按画面比例和显示模式调整布局尺寸
    private void hdrChangeWidth() {
        // Sizes the surface only after the video has opened and only for HDR playback.
        if(!videoOpenSuccess)return;
        if(isNowHDRPlay){
            ViewGroup.LayoutParams layoutParams2 = holderView.getLayoutParams();
            int videoWidth = aPlayer.getVideoWidth();
            int videoHeight = aPlayer.getVideoHeight();
            float videoAspectRatio;//视频宽/高的比率
            float displayWHScale;
            // In landscape, the real display size is the frame. In portrait, width/height are
            // used.
            if(width>height) {
                // Forced 4:3 caps the height at the screen and derives the width with integer
                // division. For example, 2160 on a 1080 screen gives 1080x1440, an aspect of
                // 1.333.
                if(hmSet==1) {//4:3
                    if(videoHeight>realHeight){
                        videoHeight=realHeight;
                    }
                    videoWidth = videoHeight * 4 / 3;
                }else if(hmSet==2) {//16:9
                    if(videoHeight>realHeight){
                        videoHeight=realHeight;
                    }
                    videoWidth = videoHeight * 16 / 9;
                }
                videoAspectRatio = videoWidth/(float)videoHeight;
                displayWHScale=realWidth / (float)realHeight;
                // Mode 0 fits the video inside the frame. With aspect 1.333 on 2400x1080 (2.22),
                // the height stays 1080 and the width becomes 1440.
                if (playerPm == 0) {//自适应
                    if(videoAspectRatio>displayWHScale){//宽大于高，限制宽
                        layoutParams2.height=(int)(realWidth/videoAspectRatio);
                        layoutParams2.width=realWidth;
                    }else{
                        layoutParams2.height=realHeight;
                        layoutParams2.width=(int)(realHeight*videoAspectRatio);
                    }
                } else if (playerPm == 1) {//填充全屏
                    layoutParams2.height=realHeight;
                    layoutParams2.width=realWidth;
                } else if (playerPm == 2) {
                    // Mode 2 fills the frame and lets one side overflow. With aspect 1.333 on
                    // 2400x1080, the width is 2400 and the height is 1800.
                    if(videoAspectRatio>displayWHScale){//宽大于高，限制高
                        layoutParams2.width=(int)(realHeight*videoAspectRatio);
                        layoutParams2.height=realHeight;
                    }else{
                        layoutParams2.height=(int)(realWidth/videoAspectRatio);//限制宽
                        layoutParams2.width=realWidth;
                    }
                }
            }else{
                // Forced ratios in portrait cap the width at the screen instead. For example, 4:3
                // at width 1080 gives a height of 810.
                if(hmSet==1) {//4:3
                    if(videoWidth>width){
                        videoWidth=width;
                    }
                    videoHeight = videoWidth * 3 / 4;
                }else if(hmSet==2) {//16:9
                    if(videoWidth>width){
                        videoWidth=width;
                    }
                    videoHeight = videoWidth * 9 / 16;
                }
                videoAspectRatio = videoWidth/(float)videoHeight;
                displayWHScale=width / (float)height;
                if (playerPm == 0) {//自适应
                    if(videoAspectRatio>displayWHScale){//宽大于高，限制宽
                        layoutParams2.height=(int)(width/videoAspectRatio);
                        layoutParams2.width=width;
                    }else{
                        layoutParams2.height=height;
                        layoutParams2.width=(int)(height*videoAspectRatio);
                    }
                } else if (playerPm == 1) {//填充全屏
                    layoutParams2.height=height;
                    layoutParams2.width=width;
                } else if (playerPm == 2) {
                    if(videoAspectRatio>displayWHScale){//宽大于高，限制高
                        layoutParams2.width=(int)(height*videoAspectRatio);
                        layoutParams2.height=height;
                    }else{
                        layoutParams2.height=(int)(width/videoAspectRatio);//限制宽
                        layoutParams2.width=width;
                    }
                }
            }
            holderView.setLayoutParams(layoutParams2);
            holderView.requestLayout();
            // The pivot moves to the centre of the new size so later scaling or rotation stays
            // centred.
            holderView.setPivotX(layoutParams2.width / 2.0f);
            holderView.setPivotY(layoutParams2.height/ 2.0f);
        }
    }
    /**
     * The surface is created once and reused. It is handed to the player on every call.
     */
    private void createSubtitleView() {
        if (holderSubtitleView == null) {//字幕图层
            holderSubtitleView = new SurfaceView(this);
            FrameLayout.LayoutParams bgLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            bgLp.gravity = Gravity.CENTER;
            holderSubtitleView.setBackgroundColor(Color.TRANSPARENT); //颜色透明
            holderSubtitleView.setKeepScreenOn(true);
            // Inserting at hdrbackground's index places the subtitles just beneath that layer. If
            // the index is -1, addView appends the view on top.
            int targetIndex = main_player.indexOfChild(hdrbackground);
            main_player.addView(holderSubtitleView, targetIndex,bgLp);
            // A transparent pixel format lets the video show through the subtitle surface.
            holderSubtitleView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
        aPlayer.setSubtitleView(holderSubtitleView);
    }


    private void showHDRBackStart(boolean isShow) {
        // The HDR-specific background is hidden whatever isShow says.
        hdrbackground_hdr.setVisibility(View.GONE);
        if(isShow){
            hdrbackground.setVisibility(View.VISIBLE);
        }else{
            hdrbackground.setVisibility(View.GONE);
        }

    }
    private void createBackgroundHDR() {
        if (holderHdrBackView == null) {//背景表面容器
            holderHdrBackView = new SurfaceView(this);
            FrameLayout.LayoutParams bgLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            bgLp.gravity = Gravity.CENTER;
            holderHdrBackView.setBackgroundColor(Color.BLACK); //黑色背景
            // Inserting at holderView's index keeps the black surface behind the video surface.
            int targetIndex = main_player.indexOfChild(holderView);
            main_player.addView(holderHdrBackView, targetIndex,bgLp);
        }
    }

    /**
     * Returns true only on API 24 or later when at least one supported HDR type is positive. Any
     * exception counts as no HDR.
     */
    private boolean is_display_support_hdr() {
        try{
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return false;
            }
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm == null) {
                return false;
            }
            Display display = wm.getDefaultDisplay();
            if (display == null) {
                return false;
            }
            Display.HdrCapabilities hdrCapabilities = display.getHdrCapabilities();
            if (null == hdrCapabilities) {
                return false;
            }
            int[] supportHdrTypes = hdrCapabilities.getSupportedHdrTypes();
            if (null == supportHdrTypes) {
                return false;
            }
            int num=0;
            for (int t : supportHdrTypes) {
                if(t>0){
                    num++;
                }
            }
            if (num > 0) {
                return true;
            }
        }catch (Exception e){}
        return false;
    }

    /**
     * Only 5 and 10 are kept. Any other value is shown as 15, but resave stores the original
     * argument. For example, 20 displays 15 and persists 20.
     */
    private void setKjState(int state,boolean resave){
        this.nowKjState=state;
        set_kj_15.setTextColor(Color.parseColor("#CCFFFFFF"));
        set_kj_10.setTextColor(Color.parseColor("#CCFFFFFF"));
        set_kj_5.setTextColor(Color.parseColor("#CCFFFFFF"));
        if(state==5){
            set_kj_5.setTextColor(Color.parseColor("#6bdddd"));
            image15A.setImageResource(R.drawable.__5);
            image15B.setImageResource(R.drawable.__5__1_);
        }else if(state==10){
            set_kj_10.setTextColor(Color.parseColor("#6bdddd"));
            image15A.setImageResource(R.drawable.__10);
            image15B.setImageResource(R.drawable.__10__1_);
        }else {
            set_kj_15.setTextColor(Color.parseColor("#6bdddd"));
            image15A.setImageResource(R.drawable.__15);
            image15B.setImageResource(R.drawable.__15__1_);
            nowKjState=15;
        }
        //更新快进/快退秒数显示
        left_fast_second.setText(String.format(Locale.CHINA, "%d秒",nowKjState));
        right_fast_second.setText(String.format(Locale.CHINA, "%d秒",nowKjState));
        if(resave){
            BaseTool.setConfigInt("kjState",state);
        }
    }


    /**
     * The task is dropped, not queued, while uiHandler is null.
     */
    private void delayExecute(Runnable run,long time){
        if(uiHandler!=null){
            uiHandler.postDelayed(run,time);
        }
    }

    /**
     * Acts only while the loading view is visible, so repeated calls do nothing. The play button
     * animates only when the header bar is showing.
     */
    private void hideProgress() {
        if(loadingContainer.getVisibility()==View.VISIBLE){
            loadingContainer.setVisibility(View.GONE);
            if(header_bar.getVisibility()==View.VISIBLE){
                playBtn.startAnimation(playBtnInAnimation(playBtn));
            }
        }
    }

    /**
     * Handles magnet and ed2k links, matched case-insensitively. Every other link, including null,
     * goes straight to the error tip. The file name falls back to the title text when
     * realOlPlayName is null.
     */
    private void jumpUrlFile(int errorCode,String sha1,String cid,String url_sy,int fileIndex,long file_size,String downloadPath){
        if(url_sy!=null && (url_sy.toLowerCase().startsWith("magnet:?xt=") || url_sy.toLowerCase().startsWith("ed2k://"))){
            String realPath= AppContext.getInstance().getNowTorrentClickInfo().realOlPlayName;
            final  String finalFileName;
            if(realPath==null){
                finalFileName=v_title.getText().toString();
            }else{
                finalFileName=realPath;
            }
            // The size and both hashes must be valid to add the task directly. Otherwise file
            // details are first fetched from the remote service.
            if(file_size<=0 || sha1==null || cid==null || sha1.startsWith("00000000") || cid.startsWith("00000000") || sha1.length()!=40 || cid.length()!=40){
                OkHttpClient client = new OkHttpClient.Builder()
                        .readTimeout(5, TimeUnit.SECONDS)//设置读取超时时间
                        .build();
                // A negative index is sent as "-1" and a non-positive size as "-1". For example,
                // size 0 becomes "-1".
                String cmd="{\"type\":\"bcls_getE4aUrlInfo\",\"msg\":{\"url\":\""+url_sy+"\",\"token\":\"downloadLibs\",\"index\":\""+(fileIndex<0?-1:fileIndex)+"\",\"path\":\"url\",\"name\":\"\",\"id\":\"0\",\"size\":\""+(file_size>0?file_size:-1)+"\"}}";
                Request request = JsInterface_browser.clientRequest(cmd);
                Call call = client.newCall(request);
                // The callbacks run off the UI thread. playErrorTip posts to the UI thread itself.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        playErrorTip(errorCode);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try{
                            // A null body throws here, and the catch below turns it into the error
                            // tip.
                            String gvString = Objects.requireNonNull(response.body()).string();
                            if(gvString.length()>0){
                                String body = ClientHelper.OOOOOO00.decodeIng(gvString);
                                JsonObject jo = JsonParser.parseString(body).getAsJsonObject();
                                String sha1="";
                                if(jo.get("sha1")!=null){
                                    sha1=jo.get("sha1").getAsString();
                                }
                                if(sha1.length()==40){
                                    String fileSize="0";
                                    if(jo.get("fileSize")!=null){
                                        fileSize=jo.get("fileSize").getAsString();
                                    }
                                    String fileIndex="0";
                                    if(jo.get("fileIndex")!=null){
                                        fileIndex=jo.get("fileIndex").getAsString();
                                    }
                                    if(url_sy.toLowerCase().startsWith("ed2k://")){
                                        // In this branch the returned sha1 is passed for both the
                                        // cid and sha1 arguments.
                                        taskId= ClientHelper.OOOOOO00.OO00OOOO().addEd2kCidTask(url_sy,sha1,sha1,Long.parseLong(fileSize),downloadPath,finalFileName);
                                        playErrorChangeTaskId(taskId,errorCode);
                                    }else if(url_sy.toLowerCase().startsWith("magnet:?xt=")){
                                        String torrentPath= AppContext.getInstance().getNowTorrentClickInfo().torrentPath;
                                        if(torrentPath==null)torrentPath="";
                                        // The torrent index comes from the response here, unlike
                                        // the direct path, which uses the click info's index.
                                        taskId= ClientHelper.OOOOOO00.OO00OOOO().addTorrentCidTask(sha1,sha1,Long.parseLong(fileSize),downloadPath,finalFileName,torrentPath,Integer.parseInt(fileIndex));
                                        playErrorChangeTaskId(taskId,errorCode);
                                    }else{
                                        playErrorTip(errorCode);
                                    }
                                }
                            }else{
                                playErrorTip(errorCode);
                            }
                        }catch (Exception ex){
                            playErrorTip(errorCode);
                        }
                    }
                });

            }else{
                if(url_sy.toLowerCase().startsWith("ed2k://")){
                    taskId= ClientHelper.OOOOOO00.OO00OOOO().addEd2kCidTask(url_sy,cid,sha1,file_size,downloadPath,finalFileName);
                    playErrorChangeTaskId(taskId,errorCode);
                }else{
                    String torrentPath= AppContext.getInstance().getNowTorrentClickInfo().torrentPath;
                    if(torrentPath==null)torrentPath="";
                    taskId= ClientHelper.OOOOOO00.OO00OOOO().addTorrentCidTask(cid,sha1,file_size,downloadPath,finalFileName,torrentPath,AppContext.getInstance().getNowTorrentClickInfo().index);
                    playErrorChangeTaskId(taskId,errorCode);
                }

            }
        }else{
            playErrorTip(errorCode);
        }
    }

    /**
     * Only a positive task id counts as success. The player then reopens on the path derived from
     * realOlPlayPath and starts a 2000 ms timer.
     */
    private void playErrorChangeTaskId(Long pcS,int errorCode){
        if(pcS>0L){
            isChangeTaskId=true;
            String realOlPlayPath = AppContext.getInstance().getNowTorrentClickInfo().realOlPlayPath;
            url=ClientHelper.OOOOOO00.OO00OOOO().O00OOOOO(realOlPlayPath);
            aPlayer.open(url);
            xlTimmer(2 * 1000);
        }else{
            playErrorTip(errorCode);
        }
    }

    /**
     * Error codes 111151 to 111156 map to specific preview messages. All other codes show a
     * generic failure.
     */
    private void playErrorTip(int errorCode){
        runOnUiThread(
                ()->{//按错误码显示提示
                    if(errorCode==111154){
                        showPlayerTip("版权文件不支持预览，请添加下载后重试");
                    }else if(errorCode==111151 || errorCode==111155 || errorCode==111156){
                        showPlayerTip("内容违规不支持预览，请添加下载后重试");
                    }else if(errorCode==111152){
                        showPlayerTip("资源异常不支持预览，请添加下载后重试");
                    }else if(errorCode==111153){
                        showPlayerTip("资源违反当地法律法规不支持预览，请添加下载后重试");
                    }else{
                        showPlayerTip("资源打开失败");
                    }
                }
        );
    }
}
