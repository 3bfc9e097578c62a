// Stand-in for the cast SDK's player callback; the SDK talks to TVs, which are devices and not served here.
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.bean.CastBean;

public interface INewPlayerListener {
    void onLoading(CastBean info);

    void onStart(CastBean info);

    void onPause(CastBean info);

    void onCompletion(CastBean info, int completeCode);

    void onStop(CastBean info);

    void onError(CastBean info, int event, int error);

    void onInfo(CastBean info, int event, int msg);

    void onInfo(CastBean info, int type, String msg);

    void onPositionUpdate(CastBean info, long duration, long position);

    void onVolumeChanged(CastBean info, float percent);

    void onSeekComplete(CastBean info, int percent);
}
