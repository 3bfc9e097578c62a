/*
 * Shows the mirrored texture on a TextureView by pairing a MirrorFboRender with a MirrorEglCore
 * that draws on its own EGL thread. The constructors taking an EGLContext create both objects and
 * register the listener. When the SurfaceTexture becomes available, it is wrapped in a Surface,
 * handed to the core with the stored context, and the core's thread starts. The XML constructors
 * leave the render and core null, so with them the forwarding setters and the listener do nothing.
 */
package com.hpplay.component.screencapture.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.glutils.MirrorEglCore;
import com.hpplay.component.screencapture.glutils.MirrorFboRender;
import com.hpplay.component.screencapture.glutils.MirrorTextureRender;

public class MirrorTextureRenderView extends TextureView implements IRenderViewInterface {
    private static final String TAG = "MirrorTextureRenderView";
    private MirrorTextureRender mMirrorRender;
    private MirrorEglCore mMirrorEglCore;
    private EGLContext mEglContext;

    public MirrorTextureRenderView(Context context, EGLContext eglContext, int width, int height) {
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

    TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            CLog.i(TAG, ">>>>>onSurfaceTextureAvailable>>>>>");
            if (null != mMirrorEglCore) {
                // Wraps the SurfaceTexture in a new Surface each time it becomes available, for
                // the EGL thread to draw into.
                Surface mSurface = new Surface(surface);
                mMirrorEglCore.setSurfaceAndEglContext(mSurface, mEglContext);
                mMirrorEglCore.startEglThread();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            CLog.i(TAG, ">>>>>onSurfaceTextureSizeChanged>>>>>");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            CLog.i(TAG, ">>>>>onSurfaceTextureDestroyed>>>>>");
            // Returning false tells TextureView not to release the SurfaceTexture itself, which
            // leaves that to its owner.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Called for every new frame, so this logs once per rendered frame.
            CLog.i(TAG, ">>>>>onSurfaceTextureUpdated>>>>>");
        }
    };

    private void init() {
        // Must run after mMirrorRender is set, because setRender receives it here.
        mMirrorEglCore = new MirrorEglCore();
        mMirrorEglCore.setRender(mMirrorRender);
        mMirrorEglCore.setRenderMode(0);
        setSurfaceTextureListener(surfaceTextureListener);
    }

    public MirrorTextureRenderView(Context context, EGLContext eglContext, int width, int height, int type) {
        this(context, null);
        mEglContext = eglContext;
        mMirrorRender = new MirrorFboRender(width, height, type);
        init();
    }

    public MirrorTextureRenderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorTextureRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
    }

    @Override
    public MirrorEglCore getMirrorEglCore() {
        return mMirrorEglCore;
    }
}
