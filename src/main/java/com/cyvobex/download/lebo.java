/*
 * Wraps the Lelink source SDK to find cast receivers, connect to one and push the current video
 * URL to it, while keeping a search panel in step. init binds the SDK and registers the browse,
 * connect and player listeners; the bind callback sets bindState, and startSearch and startPlayUrl
 * only act once it is true. startSearch captures the Activity, its views and the play config,
 * starts browsing and a one-second polling task; browse results and devices added by QR or pin
 * code both feed adapterDlna. connectDevice leads to onConnect, which calls startPlayUrl, and
 * player callbacks update the status text or call stopPlay. startSearch must have run before
 * connectDevice, startPlayUrl or stopPlay, because they use the Activity and config that it
 * stores.
 */
package com.cyvobex.download;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvobex.download.leboapi.dlnaAdapter;
import com.cyvobex.download.leboapi.dlnaPlayConfig;
import com.hpplay.sdk.source.api.IBindSdkListener;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.INewPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.bean.BrowserConfigBean;
import com.hpplay.sdk.source.bean.CastBean;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.ArrayList;
import java.util.List;

public class lebo {
    
    public static String API_CLOUD_PACKAGENAME="com.hpplay.happycast";
    public static String API_MINE_PACKAGENAME="com.cyvobex.download";
    public static int API_APPVERSION=551112;
    private final String API_KEY="YOUR_APP_ID", API_SECRET="YOUR_APP_SECRET";
    /**
     * Spins the refresh icon during a search. startSearch builds a new one each time, and
     * rotationRefresh(false) cancels it and sets it to null, so rotationRefresh(true) only works
     * after startSearch has rebuilt it.
     */
    private ObjectAnimator animator;
    private TextView dlnaStateInfo;
    private LelinkSourceSDK mLelinkServiceManager = null;
    /**
     * Rebuilds the device list from browse results. Devices from QR or pin codes are merged in, so
     * a browse refresh does not drop them.
     */
    private final IBrowseListener mBrowseListener=new IBrowseListener() {
        public void onBrowse(int sate,List<LelinkServiceInfo> serviceInfos) {
            // 1: browse succeeded
            if(sate==1){
                // Rebuilds only while the player flag is on and a search is running. It also needs
                // no adapter yet, or a size mismatch: 3 found plus 1 pin device gives 4, so an
                // adapter holding 4 is left alone, while one holding 3 is replaced.
                if(AppContext.getInstance().onPlayer && isSearch && ((adapterDlna==null) || ((serviceInfos.size()+pinCodeDevice.size())!=adapterDlna.getCount()) )){
                    // The merge appends to the SDK's own result list. contains relies on the
                    // element type's equals to skip a pin device that the browse already reported.
                    if(!pinCodeDevice.isEmpty()){
                        for (int i =0;i < pinCodeDevice.size();i++)
                        {
                            if(!serviceInfos.contains(pinCodeDevice.get(i))){
                                serviceInfos.add(pinCodeDevice.get(i));
                            }
                        }
                    }
                    // The adapter is built on the callback's thread, but setAdapter is posted to
                    // the UI thread because it touches the ListView.
                    adapterDlna = new dlnaAdapter(ap_ctx.getApplicationContext(),R.layout.item_dlna_check,serviceInfos);
                    ap_ctx.runOnUiThread(()->dlnaList.setAdapter(adapterDlna));
                }
            }

        }
    };

    /**
     * The bind listener is set before bindSdk so that the bind result reaches bindState. The other
     * listeners are set after binding, and the Android ID identifies this sender to the SDK.
     */
    public void init(){
        mLelinkServiceManager = LelinkSourceSDK.getInstance();
        mLelinkServiceManager.setBindSdkListener( mBindSdkListener).setSdkInitInfo(AppContext.getInstance().getApplicationContext(),API_KEY,API_SECRET).bindSdk();
        mLelinkServiceManager.setSourceID(BaseTool.getAndroidID(AppContext.getInstance().getApplicationContext()));
        mLelinkServiceManager.setBrowseResultListener(mBrowseListener);
        mLelinkServiceManager.setConnectListener(mConnectListener);
        mLelinkServiceManager.setNewPlayListener(mNwePlayListener);
    }
    /**
     * Does nothing if init was never called.
     */
    public void unInit(){
        if(mLelinkServiceManager!=null){
            mLelinkServiceManager.unBindSdk();
        }
    }

    /**
     * Maps an SDK event/error pair to a message. For event 210000, any unlisted error still gets
     * the generic unknown-error text. For the other events only error 210012 yields a message, so
     * event 210010 with error 210011 stops playback without a toast.
     */
    private void onPlayError(int event,int error){
        String action=null;
        switch (event){
            case 210000:
                if(error==210001){
                    action="文件不存在";
                }else if(error==210004){
                    action="IM TV不在线";
                }else if(error==210003){
                    action="IM不支持的媒体类型";
                }else{
                    action="未知错误";
                }
                break;
            case 210010:
                if(error==210012){
                    action="播放无响应";
                }
                break;
            case 210030:
                if(error==210012){
                    action="退出播放无响应";
                }
                break;
            case 210020:
                if(error==210012){
                    action="暂停无响应";
                }
                break;
            case 210040:
                if(error==210012){
                    action="恢复无响应";
                }
                break;
        }
        // Playback is stopped on every error, even when no message matched.
        stopPlay();
        if(action!=null){
            BaseTool.showNormalToast("投屏失败,"+action);
        }
    }
    
    
    /**
     * Registered in init as the player listener. The status updates write to dlnaStateInfo, which
     * is only looked up in startSearch. Completion and stop both tear down the cast through
     * stopPlay before telling the user.
     */
    private final INewPlayerListener mNwePlayListener = new INewPlayerListener(){
        @Override
        public void onPositionUpdate(CastBean info, long duration, long position) {

        }
        @Override
        public void onLoading(CastBean info) {
            dlnaStateInfo.setText("投屏画面加载中");
        }
        @Override
        public void onStart(CastBean info) {
            dlnaStateInfo.setText("正在投屏播放中");
        }
        @Override
        public void onPause(CastBean info) {
            dlnaStateInfo.setText("投屏播放已暂停");
        }
        @Override
        public void onCompletion(CastBean info, int completeCode) {
            stopPlay();
            BaseTool.showNormalToast("投屏播放完成");
        }
        @Override
        public void onStop(CastBean info) {
            stopPlay();
            BaseTool.showNormalToast("投屏播放已停止");
        }
        @Override
        public void onError(CastBean info, int event, int error) {
            onPlayError(event,error);
        }

        @Override
        public void onInfo(CastBean info, int event, int msg) {

        }

        @Override
        public void onInfo(CastBean info, int type, String msg) {

        }

        @Override
        public void onVolumeChanged(CastBean info, float percent) {

        }
        @Override
        public void onSeekComplete(CastBean info, int percent) {

        }
    };
    
    /**
     * Handles playback states the same way as mNwePlayListener, but with callbacks that carry no
     * CastBean argument.
     */
    private final ILelinkPlayerListener mPlayListener = new ILelinkPlayerListener() {
        /** Invoked when the media file starts loading */
        @Override
        public void onLoading() {
            dlnaStateInfo.setText("投屏画面加载中");
        }
        
        /** Invoked when the media file starts playing */
        @Override
        public void onStart() {
            dlnaStateInfo.setText("正在投屏播放中");
        }
        
        /** Invoked when the media file pauses */
        @Override
        public void onPause() {
            dlnaStateInfo.setText("投屏播放已暂停");
        }
        
        /**
         * Invoked when the end of a media file has been reached during playback.
         */
        @Override
        public void onCompletion() {
            stopPlay();
            BaseTool.showNormalToast("投屏播放完成");
        }
        
        /** Invoked when the media file stops */
        @Override
        public void onStop() {
            stopPlay();
            BaseTool.showNormalToast("投屏播放已停止");
        }
        
        /** Invoked when an error occurs during playback. */
        @Override
        public void onError(int event, int error) {
            onPlayError(event, error);
        }
        
        @Override
        public void onInfo(int type, int extra) {
        }
        
        @Override
        public void onInfo(int type, String msg) {
        }
        /**
         * 投屏过程中的播放进度
         *
         * @param duration 视频或音频的总时长
         * @param position 当前已播放的时长
         */
        @Override
        public void onPositionUpdate(long duration, long position) {
        }
        
        @Override
        public void onVolumeChanged(float percent) {
        }
        
        /** Invoked when a seek operation has been completed */
        @Override
        public void onSeekComplete(int position) {
        }
    };
    
    /**
     * Resolves a scanned QR text into a receiver. Result code 1 means it was recognised; the
     * callback may arrive off the UI thread, which is why addQrOrPinDevice posts its work.
     */
    public void searchQrCode(String text){
        mLelinkServiceManager.addQRCodeToLelinkServiceInfo(text, (code, info) -> {
            if(code==1){
                addQrOrPinDevice(info);
            }else{
                BaseTool.showNormalToast("不支持的二维码设备");
            }
        });
    }
    /**
     * With no adapter or an empty one, starts a fresh list holding only this device and swaps the
     * panel from the search state to the list. Otherwise it rejects a device whose name and IP
     * both match an existing row. Only accepted devices are recorded in pinCodeDevice for later
     * browse merges.
     */
    private void addQrOrPinDevice(LelinkServiceInfo info){
        ap_ctx.runOnUiThread(()-> {
            if (adapterDlna == null || adapterDlna.getCount() == 0) {
                List<LelinkServiceInfo> serviceInfos = new ArrayList<>();
                serviceInfos.add(info);
                pinCodeDevice.add(info);
                adapterDlna = new dlnaAdapter(ap_ctx.getApplicationContext(), R.layout.item_dlna_check, serviceInfos);
                dlnaList.setVisibility(View.VISIBLE);
                leboSearchState.setVisibility(View.GONE);
                dlnaList.setAdapter(adapterDlna);
            } else {
                // A duplicate shows a toast and returns before pinCodeDevice is touched, so the
                // merge list gets no second copy.
                for (int i = 0; i < adapterDlna.getCount(); i++) {
                    if (adapterDlna.getItem(i).getName().equals(info.getName()) && adapterDlna.getItem(i).getIp().equals(info.getIp())) {
                        BaseTool.showNormalToast(info.getName() + "已经添加过了");
                        return;
                    }
                }
                adapterDlna.add(info);
                pinCodeDevice.add(info);
            }
        });
    }
    /**
     * Resolves a pin code into a receiver. The code is saved under "historyPinCode" only when the
     * SDK accepts it (code1 == 1), so rejected codes never overwrite the stored one.
     */
    public void searchPinCode(String code){
        mLelinkServiceManager.addPinCodeToLelinkServiceInfo(code, (code1, info) -> {
            if(code1==1){
                BaseTool.setConfigString("historyPinCode",code);
                addQrOrPinDevice(info);
            }else{
                BaseTool.showNormalToast("不支持的投屏码");
            }
        });
    }
    /**
     * bindState takes the bind result this callback reports.
     */
    IBindSdkListener mBindSdkListener = isBindSuccess -> bindState=isBindSuccess;
    /**
     * Its onConnect records the device as the current connection and starts casting straight away.
     * onDisconnect turns the reason codes into a message and forgets the current connection.
     */
    private IConnectListener mConnectListener = new IConnectListener() {
        @Override
        public void onConnect(LelinkServiceInfo info, int errorCode) {
            nowConnect=info;
            startPlayUrl(info);
        }
        @Override
        public void onDisconnect(LelinkServiceInfo info, int extra, int errorCode) {
            String erInfo=null;

            // With extra 212010, errorCode 212018 gives the offline message and any other code
            // gives the connection-failed message. Under extra 212000, codes outside the four
            // cases leave erInfo null, so no toast is shown.
            if(extra==212010) {
                if(errorCode!=212018){
                    erInfo = info.getName() + "连接失败";
                }else{
                    erInfo = info.getName() + "不在线";
                }
            }else if(extra==212012){
                erInfo = info.getName() + "等待设备确认";
            }else if(extra==212000){
                switch (errorCode){
                    case 212013:
                        erInfo = info.getName() + "连接被拒绝";
                        break;
                    case 212015:
                        erInfo = info.getName() + "已被加入投屏黑名单";
                        break;
                    case 212018:
                        erInfo = info.getName() + "不在线";
                        break;
                    case 212014:
                        erInfo = info.getName() + "防骚扰响应超时";
                        break;
                }
            }

            // The current connection is matched by name only. A disconnect from a different
            // receiver leaves nowConnect in place.
            if(nowConnect!=null && nowConnect.getName().equals(info.getName())){
                nowConnect=null;
            }
            if(erInfo!=null) {
                BaseTool.showNormalToast(erInfo);
            }
        }
    };
    /**
     * Written only by the bind callback. It gates searching and playing, so both fail with the
     * init-error panel until binding succeeds.
     */
    public Boolean bindState=false;
    private dlnaPlayConfig dlnaPlayConfig;
    private LelinkServiceInfo nowConnect=null;
    private ImageView refreshLeboSearch;

    private LinearLayout leboSearchState;

    private ImageView leboSearchStateImage;

    private TextView leboSearchStateText;

    private Button leboSearchStateButton;

    private Activity ap_ctx;

    private ListView dlnaList;
    /**
     * True from startSearch until stopSearch. The browse listener and the polling task check it,
     * so callbacks that arrive after a stop change nothing.
     */
    private Boolean isSearch=false;

    public boolean onSearch(){
        return isSearch;
    }

    /**
     * Receivers added through QR or pin codes. They are kept so that adapters rebuilt from browse
     * results still contain them.
     */
    ArrayList<LelinkServiceInfo> pinCodeDevice=new ArrayList<>();
    private dlnaAdapter adapterDlna=null;
    /**
     * The no-argument Handler uses the Looper of the thread that creates this object, so the
     * polling task runs on that thread.
     */
    Handler searchHandler =new Handler();
    /**
     * Milliseconds of search elapsed, counted in steps of 1000 by the polling task.
     */
    private Integer searchInt=0;
    /**
     * Each tick shows the list once it has rows and reposts itself. With a start at 0, ticks at 1
     * to 5 seconds raise searchInt to 5000, and the tick at about 6 seconds calls stopSearch.
     */
    Runnable searchRunnable =new Runnable(){
        @Override
        public void run() {
            if(isSearch){
                if(searchInt>=5000){
                    //5s未有结果超时设定
                    stopSearch();
                }else{
                    if(dlnaList.getCount()>0){
                        dlnaList.setVisibility(View.VISIBLE);
                        leboSearchState.setVisibility(View.GONE);
                    }
                    searchInt=searchInt+1000;
                    searchHandler.postDelayed(this,1000);
                }

            }
        }
    };
    /**
     * The views and config captured here are reused by later calls. Calling it again during a
     * search only resets searchInt, which restarts the timeout window; without a bound SDK it
     * shows the error panel instead.
     */
    public void startSearch(Activity ap_ctx, ListView dlnaList, dlnaPlayConfig dlnaPlayConfig){
        if(bindState){
            if(!isSearch){
                this.ap_ctx=ap_ctx;
                this.dlnaList=dlnaList;
                isSearch=true;
                searchInt = 0;
                this.dlnaPlayConfig=dlnaPlayConfig;
                // Discovery uses both the Lelink and DLNA protocols, with Bluetooth LE off.
                BrowserConfigBean mConfig = new BrowserConfigBean();
                mConfig.useLelink = true;
                mConfig.useDlna = true;
                mConfig.useBLE = false;
                refreshLeboSearch = ap_ctx.findViewById(R.id.refreshLeboSearch);
                leboSearchState = ap_ctx.findViewById(R.id.leboSearchState);
                leboSearchStateImage = ap_ctx.findViewById(R.id.leboSearchStateImage);
                dlnaStateInfo= ap_ctx.findViewById(R.id.dlnaStateInfo);
                leboSearchStateText = ap_ctx.findViewById(R.id.leboSearchStateText);
                leboSearchStateButton = ap_ctx.findViewById(R.id.leboSearchStateButton);
                dlnaStateInfo.setText("正在投屏播放中");
                // The animator must exist before rotationRefresh(true), which configures and
                // starts it.
                animator = ObjectAnimator.ofFloat( refreshLeboSearch, "rotation", 0F, 360.0F);
                rotationRefresh(true);
                mLelinkServiceManager.startBrowse(mConfig);
                // The first tick comes one second after browsing starts.
                searchHandler.postDelayed(searchRunnable,1000);
            }else{
                searchInt=0;
            }
        }else{
            setErrorSearch(ap_ctx);
        }
    }

    /**
     * true shows the searching panel and hides the list. false stops the spinner and shows either
     * the list, if it has rows, or the no-device panel with its retry button.
     */
    private void rotationRefresh(boolean start){
        if(start){
            animator.setDuration(800);
            animator.setRepeatCount(Animation.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
            dlnaList.setVisibility(View.GONE);
            leboSearchState.setVisibility(View.VISIBLE);
            leboSearchStateButton.setVisibility(View.GONE);
            leboSearchStateText.setText("正在寻找设备...");
            leboSearchStateImage.setImageResource(R.drawable.screen_monitoring_line);
        }else{
            animator.cancel();
            // Cleared so the next startSearch must create a new animator.
            animator=null;
            if(dlnaList.getCount()>0){
                dlnaList.setVisibility(View.VISIBLE);
                leboSearchState.setVisibility(View.GONE);
            }else{
                dlnaList.setVisibility(View.GONE);
                leboSearchState.setVisibility(View.VISIBLE);
                leboSearchStateText.setText("未发现可接收投屏设备");
                leboSearchStateButton.setVisibility(View.VISIBLE);
                leboSearchStateImage.setImageResource(R.drawable.screen_error_line);
            }

        }
    }
    /**
     * Looks the views up directly because it can run before startSearch has stored them in the
     * fields.
     */
    private void setErrorSearch(Activity ap_ctx){
        BaseTool.showNormalToast("投屏初始化失败");
        ap_ctx.findViewById(R.id.dlna_list).setVisibility(View.GONE);
        ap_ctx.findViewById(R.id.leboSearchState).setVisibility(View.VISIBLE);
        ((TextView)ap_ctx.findViewById(R.id.leboSearchStateText)).setText("投屏初始化失败");
        ap_ctx.findViewById(R.id.leboSearchStateButton).setVisibility(View.GONE);
        ((ImageView)ap_ctx.findViewById(R.id.leboSearchStateImage)).setImageResource(R.drawable.screen_error_line);
    }
    /**
     * isSearch is cleared first so that in-flight browse callbacks and the polling task stop
     * acting. The queued tick is also removed before browsing stops and the panel shows its final
     * state.
     */
    public void stopSearch(){
        isSearch=false;
        searchInt=0;
        searchHandler.removeCallbacks(searchRunnable);
        mLelinkServiceManager.stopBrowse();
        rotationRefresh(false);
    }

    /**
     * If the SDK already holds a connection to a receiver with the same name and IP, it casts to
     * it directly. Otherwise it drops every existing connection and connects to the new one, and
     * onConnect then starts playback.
     */
    public void connectDevice(LelinkServiceInfo info){
        List<LelinkServiceInfo> infos = mLelinkServiceManager.getConnectInfos();
        if(!infos.isEmpty()){
            for (int i=0;i<infos.size();i++){
                if(infos.get(i).getName().equals(info.getName()) && infos.get(i).getIp().equals(info.getIp())){
                    startPlayUrl(info);
                    return;
                }
            }
            for (int i=0;i<infos.size();i++){
                mLelinkServiceManager.disconnect(infos.get(i));
            }
            mLelinkServiceManager.connect(info);
        }else{
            mLelinkServiceManager.connect(info);
        }
    }


    /**
     * Pauses the local player, shows the casting popup on the UI thread (this can run from the
     * SDK's connect callback) and sends the URL as a video. The resume point converts the local
     * position from milliseconds to whole seconds: 83500 becomes floor(83.5), which is 83. A
     * position of 0 sets no start point.
     */
    public void startPlayUrl(LelinkServiceInfo info){
        if(bindState){
            if(dlnaPlayConfig.mAplayer!=null){
                dlnaPlayConfig.mAplayer.pause();
            }
            if(dlnaPlayConfig.mDlnaTitle!=null){
                ap_ctx.runOnUiThread(()->dlnaPlayConfig.mDlnaTitle. setText(String.format("%s 正在投屏", info.getName())));
            }
            if(dlnaPlayConfig.mPopLayout!=null){
                ap_ctx.runOnUiThread(()->dlnaPlayConfig.mPopLayout.setVisibility(View.VISIBLE));
            }
            LelinkPlayerInfo lelinkPlayerInfo = new LelinkPlayerInfo();
            // 102: video
            lelinkPlayerInfo.setType(102);
            lelinkPlayerInfo.setLelinkServiceInfo(info);
            lelinkPlayerInfo.setUrl(dlnaPlayConfig.mUrl);
            if(dlnaPlayConfig.mAplayer!=null && dlnaPlayConfig.mAplayer.getPosition()>0){
                lelinkPlayerInfo.setStartPosition((int) Math.floor((dlnaPlayConfig.mAplayer.getPosition())/1000.0));
            }
            mLelinkServiceManager.startPlayMedia(lelinkPlayerInfo);
        }else{
            setErrorSearch(ap_ctx);
        }

    }
    /**
     * Disconnects the current receiver and stops remote playback. nowConnect itself is cleared
     * later, by onDisconnect when the names match. The popup is hidden only if it is currently
     * visible.
     */
    public void stopPlay(){
        if(nowConnect!=null){
            mLelinkServiceManager.disconnect(nowConnect);
        }
        mLelinkServiceManager.stopPlay();
        if(dlnaPlayConfig.mPopLayout!=null){
            if(dlnaPlayConfig.mPopLayout.getVisibility() == View.VISIBLE) {
                ap_ctx.runOnUiThread(() -> dlnaPlayConfig.mPopLayout.setVisibility(View.GONE));
            }
        }
    }
    /**
     * Empties and drops the device list on the UI thread. This needs both a bound SDK and an
     * Activity from an earlier startSearch; otherwise nothing happens.
     */
    public void stopAp(){
        if(ap_ctx!=null && bindState){
            ap_ctx.runOnUiThread(()->{
                if(adapterDlna!=null){
                    adapterDlna.clear();
                    adapterDlna=null;
                }
            });
        }
    }
    
    public void pausePlay(){
        mLelinkServiceManager.pause();
    }

    /**
     * Null before any results arrive, and again after stopAp.
     */
    public dlnaAdapter getAdapterDlna(){
        return adapterDlna;
    }
}
