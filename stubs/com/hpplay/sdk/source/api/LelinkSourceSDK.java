// Stand-in for the cast SDK's entry point; the SDK talks to TVs, which are devices and not served here.
// Devices come from the system property "cast.devices" ("name@host" entries separated by ";") and
// from QR or pin codes; every callback is posted to the main looper. What a TV is asked to play
// is logged (tag LelinkSourceSDK), as the TV would show it.
package com.hpplay.sdk.source.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hpplay.sdk.source.bean.BrowserConfigBean;
import com.hpplay.sdk.source.bean.CastBean;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.IServiceInfoParseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.ArrayList;
import java.util.List;

public class LelinkSourceSDK {
    private static final int BROWSE_SUCCESS = 1;
    private static final int BROWSE_NO_DEVICE = 2;
    private static final int PARSE_SUCCESS = 1;
    private static final int PARSE_FAILED = 0;

    private static LelinkSourceSDK instance;

    private Handler handler;
    private final List<LelinkServiceInfo> connected = new ArrayList<>();
    private IBindSdkListener bindListener;
    private IBrowseListener browseListener;
    private IConnectListener connectListener;
    private INewPlayerListener playerListener;
    private String sourceId;
    private LelinkPlayerInfo playing;
    private CastBean castBean;
    private boolean paused;
    private final Runnable browseReport = this::reportBrowse;

    private Handler main() {
        Looper looper = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != looper) {
            handler = new Handler(looper);
        }
        return handler;
    }

    public static synchronized LelinkSourceSDK getInstance() {
        if (instance == null) {
            instance = new LelinkSourceSDK();
        }
        return instance;
    }

    public LelinkSourceSDK setBindSdkListener(IBindSdkListener listener) {
        bindListener = listener;
        return this;
    }

    /** A new start of the app: nothing is connected or playing yet. */
    public LelinkSourceSDK setSdkInitInfo(Context context, String appId, String appSecret) {
        // appId and appSecret are ignored here, and bindSdk always reports success, whereas the
        // SDK authenticates them when binding.
        connected.clear();
        playing = null;
        paused = false;
        return this;
    }

    public void bindSdk() {
        IBindSdkListener l = bindListener;
        if (l != null) {
            main().post(() -> l.onBindCallback(true));
        }
    }

    public void unBindSdk() {
        main().removeCallbacks(browseReport);
        connected.clear();
        playing = null;
    }

    public void setSourceID(String id) {
        sourceId = id;
    }

    public void setBrowseResultListener(IBrowseListener listener) {
        browseListener = listener;
    }

    public void setConnectListener(IConnectListener listener) {
        connectListener = listener;
    }

    public void setNewPlayListener(INewPlayerListener listener) {
        playerListener = listener;
    }

    public void startBrowse(BrowserConfigBean config) {
        main().removeCallbacks(browseReport);
        // The config is ignored. Each call reads the "cast.devices" list once instead of searching
        // the network and updating results as devices appear.
        main().post(browseReport);
    }

    public void stopBrowse() {
        main().removeCallbacks(browseReport);
    }

    private void reportBrowse() {
        List<LelinkServiceInfo> list = new ArrayList<>();
        for (String entry : System.getProperty("cast.devices", "").split(";")) {
            if (!entry.trim().isEmpty()) {
                list.add(parse(entry.trim()));
            }
        }
        if (browseListener != null) {
            browseListener.onBrowse(list.isEmpty() ? BROWSE_NO_DEVICE : BROWSE_SUCCESS, list);
        }
    }

    public void addQRCodeToLelinkServiceInfo(String qrText, IServiceInfoParseListener listener) {
        addCode(qrText, listener);
    }

    public void addPinCodeToLelinkServiceInfo(String pinCode, IServiceInfoParseListener listener) {
        addCode(pinCode, listener);
    }

    // The code text names the device: "name@host", or the plain text as both name and host.
    private void addCode(String text, IServiceInfoParseListener listener) {
        LelinkServiceInfo info = text == null || text.trim().isEmpty() ? null : parse(text.trim());
        main().post(() -> listener.onParseResult(info != null ? PARSE_SUCCESS : PARSE_FAILED, info));
    }

    private static LelinkServiceInfo parse(String text) {
        int at = text.lastIndexOf('@');
        if (at > 0 && at < text.length() - 1) {
            return new LelinkServiceInfo(text.substring(0, at), text.substring(at + 1));
        }
        return new LelinkServiceInfo(text, text);
    }

    public List<LelinkServiceInfo> getConnectInfos() {
        return new ArrayList<>(connected);
    }

    public void connect(LelinkServiceInfo info) {
        if (!connected.contains(info)) {
            connected.add(info);
        }
        IConnectListener l = connectListener;
        if (l != null) {
            // Connecting always succeeds at once with error code 0, since no device is reached.
            main().post(() -> l.onConnect(info, 0));
        }
    }

    public void disconnect(LelinkServiceInfo info) {
        if (connected.remove(info) && connectListener != null) {
            IConnectListener l = connectListener;
            main().post(() -> l.onDisconnect(info, 0, 0));
        }
    }

    public void startPlayMedia(LelinkPlayerInfo info) {
        playing = info;
        Log.i("LelinkSourceSDK", "play " + info.url + " from " + info.startPosition + "s on " + info.serviceInfo.getName());
        paused = false;
        CastBean bean = new CastBean();
        castBean = bean;
        INewPlayerListener l = playerListener;
        if (l != null) {
            // Loading and start are reported together with an empty CastBean. No position updates
            // or completion follow, because nothing actually plays.
            main().post(() -> {
                l.onLoading(bean);
                l.onStart(bean);
            });
        }
    }

    public void pause() {
        if (playing != null && !paused) {
            paused = true;
            CastBean bean = castBean;
            INewPlayerListener l = playerListener;
            if (l != null) {
                main().post(() -> l.onPause(bean));
            }
        }
    }

    public void stopPlay() {
        if (playing != null) {
            playing = null;
            paused = false;
            CastBean bean = castBean;
            INewPlayerListener l = playerListener;
            if (l != null) {
                main().post(() -> l.onStop(bean));
            }
        }
    }
}
