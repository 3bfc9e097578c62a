/*
 * Singleton that forwards playback calls to a DaDelegate built by DaFactory in init, and does
 * nothing when no delegate exists. Separately, push sends a copy of a parameter with a new URL
 * through BusinessEntity and keeps the original as pending. It also records the copy's URL id per
 * session, so dispatchPendingPlay can later replay the original and getUrlId can look the id up.
 * init must run before the forwarding methods have any effect.
 */
package app.da;

import android.content.Context;

import com.hpplay.sdk.source.bean.OutParameter;
import com.hpplay.sdk.source.business.BusinessEntity;
import com.hpplay.sdk.source.log.SourceLog;
import com.hpplay.sdk.source.utils.CreateUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards calls to a DaDelegate created by DaFactory and keeps the URL id pushed for each session.
 */
public class DaManager implements DaDelegate {

    private static final String TAG = "DaManager";
    /**
     * Set back to null by release, so the next getInstance builds a new manager with an empty
     * session map and no delegate.
     */
    private static DaManager instance;

    private DaDelegate delegate;
    private Map<String, String> sessionUrls = new HashMap<>();
    private OutParameter pendingParameter;

    public static synchronized DaManager getInstance() {
        if (instance == null) {
            instance = new DaManager();
        }
        return instance;
    }

    private DaManager() {
    }

    @Override
    public void init(Context context) {
        // Each call replaces any earlier delegate; if the factory returns null, every forwarding
        // method becomes a no-op and pushWithCallback reports failure.
        delegate = DaFactory.create(context);
        if (delegate != null) {
            delegate.init(context);
        } else {
            SourceLog.w(TAG, "init error");
        }
    }

    @Override
    public void stop() {
        if (delegate != null) {
            delegate.stop();
        }
    }

    @Override
    public void release() {
        instance = null;
        sessionUrls.clear();
        if (delegate != null) {
            delegate.release();
        }
    }

    /**
     * Dispatches the parameter stored by push with pushType 2, then clears it.
     */
    public void dispatchPendingPlay(Context context) {
        if (pendingParameter != null) {
            pendingParameter.pushType = 2;
            BusinessEntity.getInstance().dispatchPlay(context, pendingParameter);
            pendingParameter = null;
        }
    }

    @Override
    public void pushWithCallback(OutParameter parameter, DaResultListener listener) {
        pause();
        if (delegate != null) {
            delegate.pushWithCallback(parameter, listener);
        } else if (listener != null) {
            // Without a delegate the listener still gets exactly one answer, false with a null
            // result, so a caller waiting on it is not left hanging.
            listener.onDaResult(false, null);
        }
    }

    /**
     * Dispatches a copy of the parameter with the given URL as pushType 1 and
     * remembers its URL id for the parameter's session.
     */
    public void push(Context context, OutParameter parameter, String playUrl) {
        // The unchanged original is kept for dispatchPendingPlay; only the clone gets playUrl, so
        // the pending parameter keeps its own URL.
        pendingParameter = parameter;
        OutParameter newParameter = parameter.clone();
        newParameter.setUrl(playUrl);
        newParameter.urlID = CreateUtil.createPushUri(newParameter.getPlayUrl());
        newParameter.pushType = 1;
        // Holds one entry per session: a second push for the same session overwrites the earlier
        // URL id.
        sessionUrls.put(parameter.session, newParameter.urlID);
        BusinessEntity.getInstance().dispatchPlay(context, newParameter);
    }

    public String getUrlId(String session) {
        return sessionUrls.get(session);
    }

    @Override
    public void update(OutParameter parameter) {
        if (delegate != null) {
            delegate.update(parameter);
        }
    }

    @Override
    public void seek(OutParameter parameter, long seekTime) {
        if (delegate != null) {
            delegate.seek(parameter, seekTime);
        }
    }

    @Override
    public void pause() {
        if (delegate != null) {
            delegate.pause();
        }
    }
}
