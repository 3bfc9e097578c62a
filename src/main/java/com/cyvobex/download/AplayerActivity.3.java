package com.cyvobex.download;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import com.veltato.APlayerAndroid;
import com.cyvobex.download.configapi.CustomAdapter;
import com.cyvobex.download.configapi.ThrottleUtil;
import com.cyvobex.download.configapi.ccSearchState;
import com.cyvobex.download.leboapi.dlnaPlayConfig;
import com.cyvobex.download.permission.PermissionDescription;
import com.cyvobex.download.permission.PermissionInterceptor;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.permissions.XXPermissions;
import com.kongzue.dialogx.dialogs.InputDialog;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AplayerActivity extends ComponentActivity implements View.OnClickListener {

    private ccSearchState searchState;

    private ValueAnimator recordAnimator;

    private APlayerAndroid aPlayer;

    private dlnaPlayConfig dlnaPlayConfig;

     private LinearLayout speedContainer, voiceContainer, audioContainer, ccContainer, setContainer, ccSetContainer,dlnaSuccess, recordContaner,dlnaContainer;
    private LinearLayout lockBtn;

    private TextView v_title,ccSpeed,recordMsg,set_hz_close,set_hz_open;
    private ImageView playerVolume,ccBack,ccGo,ccRefresh,v_player_lock_img,playerVH;
    private SeekBar screenBar,ccSekBar,ccSekBar2;
    private ListView audio_list,dlna_list;
    private String url;
    private LinearLayout recordingBtn,header_bar;
    private boolean isNowHDRPlay, isRecord,YJJMFAIL,useYJJM,videoOpenSuccess, mLock;
    private int nowPlaySpeed,hmSet,playerPm;
    private boolean isEndRecord;




    @Override
    public void onClick(View view) {

        // The bar timer is cleared for the whole handler and re-armed with 5000 at the end.
        // Branches that return early skip the re-arm.
        barTimmer(0);
        int viewId = view.getId();


        if (viewId == R.id.vplayBtn) {
            if (aPlayer != null) {
                // state 4: playing
                if (aPlayer.getState() == 4) {
                    aPlayer.pause();
                } else {
                    aPlayer.play();
                }
            }
        }else if(viewId == R.id.v_back){

            finish();

        }


        else if(viewId == R.id.double_kj_open){
            setDoubleKjState(true,true);
        }else if(viewId == R.id.double_kj_close){
            setDoubleKjState(false,true);
        }

        else if(viewId == R.id.ccsearchbtn){

            // Only one subtitle search may run at a time. A tap during a search only shows a
            // toast.
            if(searchState.isSearch()){
                BaseTool.showNormalToast("正在搜索中");
                return;
            }else{
                // Playback is paused while the search dialog is up. The dialog is not cancelable,
                // so it closes only through its buttons.
                aPlayer.pause();
                InputDialog inputDialog= new InputDialog("搜索字幕", "请输入媒体文件名",
                        "确定", "取消",searchState.getSearchName()).setCancelable(false);
                inputDialog.setOkButton((baseDialog, v, inputStr) -> {
                    // The trimmed name must be at least two characters long: "a" is rejected and
                    // "ab" is accepted. Returning true keeps the dialog open for another try, and
                    // returning false lets it close.
                    if(inputStr.trim().length()>1){
                        searchCcClick(inputStr);
                        return false;
                    }else{
                        BaseTool.showNormalToast("请输入正确的媒体文件名");
                        return true;

                    }
                }).show();
            }
        }
        else if(viewId == R.id.ccSetting){
            ccContainer.setVisibility(View.GONE);
            // A slider is enabled only when its config value is not "0".
            ccSekBar.setEnabled(!aPlayer.getConfig(513).equals("0"));
            ccSekBar2.setEnabled(!aPlayer.getConfig(512).equals("0"));
            // Integer.parseInt throws on a non-numeric config string.
            int temp=Integer.parseInt(aPlayer.getConfig(516));
            if(temp==-1){
                // A value of -1 maps to progress 20. Otherwise the slider shows the value minus
                // 80, so 100 also lands on 20.
                ccSekBar.setProgress(20);
            }else{
                ccSekBar.setProgress(temp-80);
            }
            temp=Integer.parseInt(aPlayer.getConfig(515));
            if(temp==-1){
                ccSekBar2.setProgress(0);

            }else{
                ccSekBar2.setProgress(temp);

            }

            // Subtitle sync controls are enabled only when 511 reads "1". 509 holds milliseconds
            // and is shown in seconds with one decimal, so "-1500" shows as "-1.5s".
            if(aPlayer.getConfig(511).equals("1")){
                ccBack.setEnabled(true);
                ccGo.setEnabled(true);
                ccRefresh.setEnabled(true);
                // Locale.CHINA keeps the decimal point a dot whatever the device locale is.
                ccSpeed.setText(String.format(Locale.CHINA,"%.1fs", Double.parseDouble(aPlayer.getConfig(509))/1000));

            }else{
                ccSpeed.setText("0.0s");
            }
            startSlideInAnimation(ccSetContainer);
        }

        else if(viewId == R.id.cccloud){
            // When this gate is on, the caption panel opens only after the page script returns a
            // result containing the success string. The check is asynchronous and runs on the web
            // activity's WebView.
            if(AppContext.getInstance().userAplayerState.m_player_caption_v){
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), s -> {
                    if (s.contains(getString(R.string.UvSuccess))) {
                        showCaption();
                    } else {
                        BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);

                    }
                }));

            }else{
                showCaption();
            }
        }
        else if(viewId == R.id.video_info_btn){
            if(!videoOpenSuccess){
                BaseTool.showNormalToast("媒体尚未准备就绪");
            }else{
                showVideoInfo();
            }
        }


        else if(viewId == R.id.ccBack){
         // Each press moves 509 by 500 ms, so 0 becomes -500 and shows as "-0.5s". Dividing by
         // 1000.0 keeps the fraction that integer division would drop.
         if(aPlayer.getConfig(511).equals("1")){
             int temp=Integer.parseInt(aPlayer.getConfig(509))-500;
             aPlayer.setConfig(509, temp +"");
             ccSpeed.setText(String.format(Locale.CHINA,"%.1fs", temp/1000.0));
         }else{
             BaseTool.showNormalToast("字幕同步不可用");
         }
        }
        else if(viewId == R.id.ccGo){
            if(aPlayer.getConfig(511).equals("1")){
                // Same step as ccBack, but forward: 1000 becomes 1500 and shows as "1.5s".
                int temp=Integer.parseInt(aPlayer.getConfig(509))+500;
                aPlayer.setConfig(509, temp +"");
                ccSpeed.setText(String.format(Locale.CHINA,"%.1fs", temp/1000.0));

            }else{
                BaseTool.showNormalToast("字幕同步不可用");
            }
        }
        else if(viewId == R.id.ccRefresh){
            if(aPlayer.getConfig(511).equals("1")){
                // Resetting writes "0" directly instead of stepping back.
                aPlayer.setConfig(509, "0");
                ccSpeed.setText("0.0s");

            }else{
                BaseTool.showNormalToast("字幕同步不可用");
            }
        }
        else if(viewId == R.id.ccChoose){
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // EXTRA_INITIAL_URI exists only from API 26, so older devices open the picker at its
            // default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,  Uri.parse("content://com.android.externalstorage.documents/document/primary:Download"));
            }
            try {
                // The picked file comes back through the activity result with request code 300.
                startActivityForResult(Intent.createChooser(intent, "选择字幕文件"), 300);
            } catch (android.content.ActivityNotFoundException ex) {
                BaseTool.showErrorToast("没有文件管理器");
            }
        }

        else if(viewId == R.id.back15){
               back15press();
        }else if(viewId == R.id.go15){
           go15press();
        }

        else if(viewId == R.id.changeDlna){
           AppContext.getInstance().getLeboManager().pausePlay();
        }

        else if(viewId == R.id.exitDlna  ||viewId == R.id.exitDlnaImg){
            AppContext.getInstance().getLeboManager().stopPlay();
            dlnaSuccess.setVisibility(View.GONE);
        }







        else if (viewId == R.id.player_record_btn) {
            // The flag is set before ending the recording so the position listener does not call
            // endRecord a second time. If the player is not recording, only the local cleanup
            // runs.
            isEndRecord=true;
            if(aPlayer.isRecording()){
                aPlayer.endRecord();
            }else{
                endRecord();
            }
        }

        else if (viewId == R.id.btn_record) {
                if(!videoOpenSuccess){
                    BaseTool.showErrorToast("资源尚未打开");
                    return;
                }else{
                    if(isNowHDRPlay){
                        BaseTool.showNormalToast("HDR原彩画质不支持录制");
                        return;
                    }else{
                        List<String> permission=BaseTool.setSavePermission();
                        // Without the save permission the request is made and the handler returns.
                        // The callback does not resume recording, so the user must tap again.
                        if(!XXPermissions.isGrantedPermissions(this, permission)) {
                            XXPermissions.with(this)
                                    .permissions(permission)
                                    .interceptor(new PermissionInterceptor())
                                    .description(new PermissionDescription())
                                    .request((permissions, all) -> all.isEmpty());
                            return;
                        }else{
                            int pos=aPlayer.getPosition();
                            // The remaining time minus a 3000 ms margin must exceed 3000 ms, so
                            // more than 6 s of playback must be left. For example, duration 60000
                            // at position 50000 gives end 7000.
                            int end=aPlayer.getDuration()-pos-3000;
                            if(end <=3000){
                                BaseTool.showErrorToast("播放时间较短无法录制");
                                return;
                            }else{
                                String recordName="SYXZrecorder"+new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date(System.currentTimeMillis()))+".mp4";
                                // If the record path is still null after setPermission, it is read
                                // again below as is.
                                if(AppContext.getInstance().getRecordPath()==null){
                                    BaseTool.setPermission();
                                }
                                String recordFullPath=AppContext.getInstance().getRecordPath()+recordName;
                                if(BaseTool.createFile(recordFullPath)){
                                    try {
                                        // The flag is cleared before startRecord so the position
                                        // listener can end this recording exactly once.
                                        isEndRecord=false;
                                        // A recording is capped at 60 s: an end of 90000 becomes
                                        // 60000.
                                        end=Math.min(end, 1000 * 60);
                                        // Speed is forced back to 100 before recording.
                                        // nowPlaySpeed is kept in step with config 104 so the
                                        // speed controls stay consistent.
                                        if(nowPlaySpeed !=100){
                                            nowPlaySpeed=100;
                                            aPlayer.setConfig(104,"100");
                                        }
                                        isRecord=true;
                                        // Bars are hidden only when the header is showing, so
                                        // recording starts with a clean screen.
                                        if(header_bar.getVisibility()==View.VISIBLE){
                                            hideBars();
                                        }
                                        aPlayer.play();
                                        recordMsg.setText("录制准备中");
                                        recordContaner.setVisibility(View.VISIBLE);
                                        recordingBtn.setVisibility(View.VISIBLE);
                                        recordAnimator.start();
                                        // Lambdas need an effectively final copy of end.
                                        int finalEnd = end;
                                        aPlayer.startRecord(recordFullPath);
                                        aPlayer.setOnRecordPositionListener(pos_ms -> {
                                            // The listener fires repeatedly. Once the position
                                            // passes finalEnd, the flag makes sure endRecord is
                                            // requested only once.
                                            if(pos_ms> finalEnd){
                                                if(!isEndRecord){
                                                    isEndRecord=true;
                                                    aPlayer.endRecord();
                                                }
                                            }else{
                                                // Tip updates are throttled to one per 500 ms under
                                                // a fixed key. pos_ms / 1000 converts to whole
                                                // seconds for display.
                                                ThrottleUtil.throttle("APLAYER_RECORD_TIP", 500L, () -> recordMsg.setText(String.format("正在录制视频 %s", updateTextViewWithTimeFormat(pos_ms / 1000))),true);
                                            }
                                        });
                                        // The end listener handles both the automatic stop above
                                        // and a manual stop from player_record_btn. Cleanup runs
                                        // before the saved file is reported.
                                        aPlayer.setOnRecordEndListener(() -> {
                                            endRecord();
                                            recordSuccess(AppContext.getInstance().getRecordPath()+recordName);

                                        });
                                    } catch (Exception e) {
                                        BaseTool.showErrorToast("录制失败");
                                        endRecord();
                                    }
                                }else{
                                    BaseTool.showErrorToast("录制失败，文件创建失败");
                                    return;
                                }
                            }



                        }
                    }
                }


        }


        else if (viewId == R.id.player_ex_playe) {
            if (videoOpenSuccess) {
                // This local url shadows the field. Paths starting with "/" are served through the
                // local proxy, and "/ftn_handler/" links are rewritten, except those containing
                // "gzi-", which are refused.
                String url=this.url;
               if(url.startsWith("/")){
                   url=AppContext.getInstance().getXl().SDK_getProxyLocalUrl(this.url);
               }else if(url.contains("/ftn_handler/")){
                   if (url.contains("gzi-")){
                       BaseTool.showNormalToast("当前预览视频暂不支持调用外部播放器，可添加下载后再试");
                       return;
                   }else{
                       url=parseWyUrl(url);
                   }
               }
                // Playback pauses before control passes to another app.
                aPlayer.pause();
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent chooser =Intent.createChooser(intent,"选择外部播放器");
                    // Keep this app's own activities out of the chooser
                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
                        List<ComponentName> excludeComponents = new ArrayList<>();
                        PackageManager pm = getPackageManager();
                        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
                        for (ResolveInfo info : resInfo) {
                            String packageName = info.activityInfo.packageName;
                            if (packageName.contains("cyvobex")) {
                                excludeComponents.add(new ComponentName(packageName, info.activityInfo.name));
                            }
                        }
                        // The extra is added only when something matched, so an empty array is
                        // never sent.
                        if (!excludeComponents.isEmpty()) {
                            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludeComponents.toArray(new ComponentName[0]));
                        }
                    }
                    startActivity(chooser);


                }catch (Exception e){
                    // First fallback: launch the same typed intent without a chooser.
                    try{
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), "video/*");
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e1) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            BaseTool.showErrorToast("没有找到可以播放的应用");
                        } catch (SecurityException se) {
                            BaseTool.showErrorToast("无法启动外部播放器");
                        }
                    }
                }
            } else {
                BaseTool.showNormalToast("等待打开媒体文件");
            }
        }


        else if (viewId == R.id.btn_airPlay) {
            // URL resolution follows the same rules as the external player branch, including
            // refusing "gzi-" links.
            String url=this.url;
            if(url.startsWith("/")){
                url=AppContext.getInstance().getXl().SDK_getProxyLocalUrl(this.url);
            }else if(url.contains("/ftn_handler/")){
                if (url.contains("gzi-")){
                    BaseTool.showNormalToast("当前预览视频暂不支持投屏，可添加下载后再试");
                    return;
                }else{
                    url=parseWyUrl(url);
                }
            }
            // Loopback addresses are unreachable for the receiver; use the device's LAN address
            if(url.contains("127.0.0.1")){
                try {
                    InetAddress inetAddress=BaseTool.getLocalIpAddress(this);
                    // If no LAN address is found, the URL keeps 127.0.0.1.
                    String switchS=null;
                    if(inetAddress!=null){
                        switchS=inetAddress.getHostAddress();
                    }
                    if(switchS!=null){
                        url = url.replace("127.0.0.1", switchS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
             // A fresh config is built on every tap from the current title and URL. Refresh and
             // retry buttons reuse the latest one.
             dlnaPlayConfig = new dlnaPlayConfig(v_title.getText().toString(), url, aPlayer, dlnaSuccess,(TextView)findViewById(R.id.dlnaTitle));

            hideBars();
            startSlideInAnimation(dlnaContainer);
            // A device search starts only when the list is empty. Later taps reuse the found
            // devices, and the refresh button forces a new search.
            int leboDevice=dlna_list.getCount();
            if (leboDevice<=0){
                AppContext.getInstance().getLeboManager().startSearch(this, dlna_list, dlnaPlayConfig);
            }
        }

        else if (viewId == R.id.refreshLeboSearch ||viewId == R.id.leboSearchStateButton ) {
            AppContext.getInstance().getLeboManager().startSearch(this, dlna_list, dlnaPlayConfig);
        }

        else if (viewId == R.id.v_speed) {
            hideBars();
            startSlideInAnimation(speedContainer);
        }
        else if (viewId == R.id.btn_voice) {
            hideBars();
            startSlideInAnimation(voiceContainer);
        }

        else if (viewId == R.id.v_screen) {
             readCcList(false);
            hideBars();
            startSlideInAnimation(ccContainer);
        }


        else if (viewId == R.id.v_video_audio) {
            // 402 holds entries separated by ";" with fields separated by ",". Parentheses become
            // square brackets first. Every entry needs at least two fields, or j2[1] throws.
            // "a,b;c,d" gives two rows.
            String s=aPlayer.getConfig(402).replace("(", "[").replace(")", "]");
             if(!s.equals("")){
                 List<String> datas=new ArrayList<>();
                 String[] s1=s.split(";");
                 for(String j1:s1){
                     String[] j2=j1.split(",");
                     String j3="["+LanguageCodeISO639(j2[0],1)+"] - "+LanguageCodeISO639(j2[1],1);
                     datas.add(j3);
                 }
                 // 403 is read as the index of the selected track and is written back as the
                 // tapped list position, so list order must match the config order.
                 CustomAdapter adapter = new CustomAdapter(this, R.layout.item_speed,datas,Integer.parseInt(aPlayer.getConfig(403)));
                 audio_list.setAdapter(adapter);
                 audio_list.setOnItemClickListener((parent, view1, position, id) -> {
                     adapter.setSelected(position);
                     adapter.notifyDataSetChanged();
                     aPlayer.setConfig(403,position+"");
                     BaseTool.showNormalToast("切换音轨");
                 });
                 hideBars();
                 startSlideInAnimation(audioContainer);
             }else{
                 BaseTool.showNormalToast("无音轨选择");
             }
        }


        else if (viewId == R.id.playerVolume) {
            // 420 is toggled between "0" and "1", and the icon shows the state after the toggle:
            // "0" becomes "1" with btn_volume_0.
            if (aPlayer.getConfig(420).equals("0")) {
                playerVolume.setImageResource(R.drawable.btn_volume_0);
                aPlayer.setConfig(420, "1");
            } else {
                playerVolume.setImageResource(R.drawable.btn_volume);
                aPlayer.setConfig(420, "0");
            }
        }else if (viewId == R.id.v_player_lock) {
            // Unlocking shows the bars again. Locking hides them and switches the button
            // background to the chosen style.
            if(mLock){
                mLock=false;
                v_player_lock_img.setImageResource(R.drawable.lock_open_right);
                lockBtn.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.player_lock_play_circular_bg_black));
                showBars();
            }else{
                mLock=true;
                v_player_lock_img.setImageResource(R.drawable.lock);
                BaseTool.showNormalToast("屏幕已锁定");
                hideBars();
                lockBtn.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.player_lock_play_circular_bg_black_choose));
            }
        }

        else if (viewId == R.id.v_video_set) {
            hideBars();
            startSlideInAnimation2(setContainer);
        }

        else if (viewId == R.id.screenRefresh) {
            resetScale();
        }

        else if (viewId == R.id.v_mobile_vh) {
            int currentOrientation =getResources().getConfiguration().orientation;
            // Only landscape and portrait are handled. Any other orientation changes nothing but
            // may still reset the scale.
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
                lockBtn.setVisibility(View.GONE);
                AppContext.isFullScreen=false;
                playerVH.setImageResource(R.drawable.fullscreen);
                findViewById(R.id.v_time_lock).setVisibility(View.GONE);
                quitFullScreen();
                ImmersionBar.with(this).fullScreen(false).hideBar(BarHide.FLAG_SHOW_BAR).fitsSystemWindows(true).init();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                notchScreenAuto(0);
                tipMargin(false);
            }else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                lockBtn.setVisibility(View.VISIBLE);
                AppContext.isFullScreen=true;
                playerVH.setImageResource(R.drawable.fullscreen_exit);
                findViewById(R.id.v_time_lock).setVisibility(View.VISIBLE);
                setFullScreen();
                ImmersionBar.with(this).fullScreen(true).hideBar(BarHide.FLAG_HIDE_BAR).fitsSystemWindows(false).init();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                notchScreenAuto(1);
                tipMargin(true);
            }
            // 50 is the neutral scale position, so a reset happens only after the user has moved
            // the bar.
            if(screenBar.getProgress()!=50){
                resetScale();
            }

        }else if(viewId == R.id.set_jm_close){
            // Each switch applies only when the state actually changes, avoiding a redundant call.
            if(useYJJM){
                setYJJM(false);
            }
        }
        else if(viewId == R.id.set_jm_open){
            // Once YJJMFAIL is set, hardware decoding cannot be turned on again.
            if(YJJMFAIL){
                BaseTool.showErrorToast("设备不支持硬解该视频");
                return;
            }else{
                if(!useYJJM){
                    setYJJM(true);
                }
            }
        }

        else if(viewId == R.id.set_jy_1){
            setHistoryState(0,true);
        } else if(viewId == R.id.set_jy_2){
            setHistoryState(1,true);
        }else if(viewId == R.id.set_jy_3){
            setHistoryState(2,true);
        }



        else if(viewId == R.id.set_kj_15){
            setKjState(15,true);
        } else if(viewId == R.id.set_kj_10){
            setKjState(10,true);
        }else if(viewId == R.id.set_kj_5){
            setKjState(5,true);
        }

        else if(viewId == R.id.set_ca_4){
            // Speeds 400 and 300 go through the page check when m_player_long_speed_v is set,
            // while 200 never does.
            if(AppContext.getInstance().userAplayerState.m_player_long_speed_v){
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), s -> {
                    if (s.contains(getString(R.string.UvSuccess))) {
                        setLongPressState(400,true);
                    } else {
                        BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                    }
                }));
            }else{
                setLongPressState(400,true);
            }
        } else if(viewId == R.id.set_ca_3){
            if(AppContext.getInstance().userAplayerState.m_player_long_speed_v){
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), s -> {
                    if (s.contains(getString(R.string.UvSuccess))) {
                        setLongPressState(300,true);
                    } else {
                        BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                    }
                }));
            }else{
                setLongPressState(300,true);
            }
        }else if(viewId == R.id.set_ca_2){
            setLongPressState(200,true);
        }

        else if(viewId == R.id.set_hz_open){
            // Enhancement cannot be toggled during HDR playback. Both controls ignore taps then.
            if(!isNowHDRPlay){
                // When gated, the setting is written only after the page check succeeds.
                if(AppContext.getInstance().userAplayerState.m_player_screen_v){
                    AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), s -> {
                        if (s.contains(getString(R.string.UvSuccess))) {
                            set_hz_open.setTextColor(Color.parseColor("#FCD781"));
                            set_hz_close.setTextColor(Color.parseColor("#ccffffff"));
                            BaseTool.showNormalToast("画质增强已开启");
                            aPlayer.setConfig(305,"1");
                        } else {
                            BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                        }
                    }));
                }else{
                    set_hz_open.setTextColor(Color.parseColor("#6bdddd"));
                    set_hz_close.setTextColor(Color.parseColor("#ccffffff"));
                    BaseTool.showNormalToast("画质增强已开启");
                    aPlayer.setConfig(305,"1");
                }
            }
        } else if(viewId == R.id.set_hz_close){
            if(!isNowHDRPlay){
                close305();
                aPlayer.setConfig(305,"0");
                BaseTool.showNormalToast("画质增强已关闭");
            }
        }

        else if(viewId == R.id.set_db_close){
            setHideBottomProgress(true,true);
        } else if(viewId == R.id.set_db_open){
            setHideBottomProgress(false,true);
        }


        else if(viewId == R.id.set_pm_normal){
            // Each guard skips reapplying the mode already in use. playerPm and hmSet hold 0, 1 or
            // 2.
            if(playerPm !=0){
                playerPmSet(0);
            }
        } else if(viewId == R.id.set_pm_ls){
            if(playerPm !=1){
                playerPmSet(1);
            }
        }else if(viewId == R.id.set_pm_pm){
            if(playerPm !=2){
                playerPmSet(2);
            }
        }


        else if(viewId == R.id.set_hm_ys){
            if(hmSet!=0){
                playerHmSet(0);
            }
        } else if(viewId == R.id.set_hm_43){
            if(hmSet!=1){
                playerHmSet(1);
            }
        }else if(viewId == R.id.set_hm_169){
            if(hmSet!=2){
                playerHmSet(2);
            }
        }
        // Only handlers that reach this point restart the 5000 ms hide timer.
        barTimmer(5000);
    }


}
