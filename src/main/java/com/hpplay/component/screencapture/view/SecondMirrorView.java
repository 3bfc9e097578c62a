/*
 * Hosts the mirror render view inside a RelativeLayout. The caller picks the surface or texture
 * type, then createMirrorRenderView builds the matching view for the given EGL context and size
 * and posts adding it, at full size, to the main thread. Texture id, texture matrix and render
 * requests are forwarded to that view and its EGL core, and are ignored before the first create.
 * destroy releases the core and hides this layout but keeps the child, and isDestroy reports that
 * state.
 */
package com.hpplay.component.screencapture.view;

import android.content.Context;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.hpplay.component.common.utils.CLog;

public class SecondMirrorView extends RelativeLayout {
    private static final String TAG = "SecondMirrorView";
    public static final int TYPE_SURFACE_VIEW = 1;
    public static final int TYPE_TEXTURE_VIEW = 2;
    // 记录SurfaceView和TextureView的类型
    private int mType = TYPE_SURFACE_VIEW;
    // 记录是否已经释放过
    private boolean isDestroy;
    private IRenderViewInterface mMirrorRenderView;
    private Context mContext;

    public SecondMirrorView(Context context) {
        this(context, null);
    }

    public SecondMirrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecondMirrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * 设置显示的类型，SurfaceRenderView还是TextureRenderView
     *
     * @param type
     */
    public void setRenderViewType(int type) {
        // Read only by the next createMirrorRenderView; any value other than TYPE_TEXTURE_VIEW
        // gives a SurfaceView.
        mType = type;
    }

    /**
     * 创建渲染View，并在主线程添加到布局中
     *
     * @param eglContext
     * @param width
     * @param height
     */
    public void createMirrorRenderView(EGLContext eglContext, int width, int height) {
        // Clears the flag so that a view created after destroy() reports as live.
        isDestroy = false;
        setVisibility(View.VISIBLE);
        if (mType == TYPE_TEXTURE_VIEW) {
            mMirrorRenderView = new MirrorTextureRenderView(mContext, eglContext, width, height);
        } else {
            mMirrorRenderView = new MirrorSurfaceRenderView(mContext, eglContext, width, height);
        }
        // Old children are removed on the calling thread, while the new one is added later on the
        // main thread.
        removeAllViews();
        // Context.getMainExecutor exists from API 28; older releases post to a Handler on the main
        // looper instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mContext.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    addViewToParent();
                }
            });
        } else {
            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addViewToParent();
                }
            });
        }
    }

    public Object getRenderView() {
        return mMirrorRenderView;
    }

    private void addViewToParent() {
        // Any exception from addView is logged and not rethrown, so the render view may simply
        // stay absent.
        try {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            addView((View) mMirrorRenderView, layoutParams);
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    public void destroy() {
        // The child view and its reference are kept; a later createMirrorRenderView replaces them.
        isDestroy = true;
        if (null != mMirrorRenderView && null != mMirrorRenderView.getMirrorEglCore()) {
            mMirrorRenderView.getMirrorEglCore().release();
        }
        setVisibility(View.GONE);
    }

    public boolean isDestroy() {
        return isDestroy;
    }

    public void setTexMatrix(float texMatrix[]) {
        if (null != mMirrorRenderView) {
            mMirrorRenderView.setTexMatrix(texMatrix);
        }
    }

    public void setTextureId(int otherTextureID) {
        if (null != mMirrorRenderView) {
            mMirrorRenderView.setTextureId(otherTextureID);
        }
    }

    public void requestRender() {
        // Does nothing before createMirrorRenderView or when the render view has no core, for
        // example one built by its XML constructors.
        if (null != mMirrorRenderView && null != mMirrorRenderView.getMirrorEglCore()) {
            mMirrorRenderView.getMirrorEglCore().requestRender();
        }
    }
}
