/*
 * Shows the mirrored texture on a SurfaceView by pairing a MirrorFboRender with a MirrorEglCore
 * that draws on its own EGL thread. The constructors taking an EGLContext create both objects.
 * Once the holder reports the surface created, the core receives that surface and the stored
 * context, and its thread starts. The XML constructors leave the render and core null, so with
 * them the forwarding setters and the callback do nothing.
 */
package com.hpplay.component.screencapture.view;

import android.content.Context;
import android.opengl.EGLContext;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.glutils.MirrorEglCore;
import com.hpplay.component.screencapture.glutils.MirrorFboRender;
import com.hpplay.component.screencapture.glutils.MirrorTextureRender;

public class MirrorSurfaceRenderView extends SurfaceView implements IRenderViewInterface {
    private static final String TAG = "MirrorSurfaceRenderView";
    private MirrorTextureRender mMirrorRender;
    private MirrorEglCore mMirrorEglCore;
    private EGLContext mEglContext;

    public MirrorSurfaceRenderView(Context context, EGLContext eglContext, int width, int height) {
        // type defaults to 0 and is passed to MirrorFboRender unchanged.
        this(context, eglContext, width, height, 0);
    }

    public void setTexMatrix(float texMatrix[]) {
        if (null != mMirrorRender) {
            mMirrorRender.setTexMatrix(texMatrix);
        }
    }

    public void setTextureId(int otherTextureID) {
        if (null != mMirrorRender) {
            mMirrorRender.setTextureId(otherTextureID);
        }
    }

    /**
     * Only surfaceCreated starts rendering; size changes and destruction are just logged, so the
     * owner releases the core through getMirrorEglCore.
     */
    public SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            CLog.i(TAG, ">>>>>surfaceCreated>>>>>");
            Surface mSurface = holder.getSurface();
            if (null != mMirrorEglCore) {
                mMirrorEglCore.setSurfaceAndEglContext(mSurface, mEglContext);
                mMirrorEglCore.startEglThread();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            CLog.i(TAG, ">>>>>surfaceChanged>>>>>");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            CLog.i(TAG, ">>>>>surfaceDestroyed>>>>>");
        }
    };

    private void init() {
        // Must run after mMirrorRender is set, because setRender receives it here.
        mMirrorEglCore = new MirrorEglCore();
        mMirrorEglCore.setRender(mMirrorRender);
        mMirrorEglCore.setRenderMode(0);
        getHolder().addCallback(callback);
    }

    public MirrorSurfaceRenderView(Context context, EGLContext eglContext, int width, int height, int type) {
        // Runs the SurfaceView constructor with no attributes; the fields are set after it
        // returns.
        this(context, null);
        mEglContext = eglContext;
        mMirrorRender = new MirrorFboRender(width, height, type);
        init();
    }

    public MirrorSurfaceRenderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorSurfaceRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public MirrorEglCore getMirrorEglCore() {
        return mMirrorEglCore;
    }

}
