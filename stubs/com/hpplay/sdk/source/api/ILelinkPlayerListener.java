// Stand-in for the cast SDK's player callback without media info; the SDK talks to TVs, which are
// devices and not served here.
package com.hpplay.sdk.source.api;

public interface ILelinkPlayerListener {
    void onLoading();

    void onStart();

    void onPause();

    void onCompletion();

    void onStop();

    void onError(int event, int error);

    void onInfo(int type, int extra);

    void onInfo(int type, String msg);

    void onPositionUpdate(long duration, long position);

    void onVolumeChanged(float percent);

    void onSeekComplete(int position);
}
