/*
 * Draws a bitmap watermark over the current frame with its own shader program, fitting a
 * full-screen quad into a viewport of mRect.left by mRect.top pixels placed at (mXPosition,
 * mYPosition). setWatermarkInfo has to run before onRenderStart, which uploads mBitmap as a
 * texture, builds the program and VBO, and calls onRenderChange to build a matrix that keeps the
 * bitmap's aspect. Each onDrawFrame measures frames per second. On a landscape surface with a
 * positive duration it slides the watermark back and forth horizontally, at a step derived from
 * that rate; otherwise x and y come from fixed ratios of the surface size.
 */
package com.hpplay.component.screencapture.glutils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.hpplay.component.common.utils.CLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 用来实现视频水印的效果
 */
public class WatermarkRender extends MirrorTextureRender {
    private static final String TAG = "WatermarkRender";

    /**
     * Clip-space quad covering the whole viewport, in triangle-strip order: bottom-left,
     * bottom-right, top-left, top-right.
     */
    protected float[] vertexData = new float[]{
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
    };

    /**
     * Texture coordinates paired vertex by vertex with vertexData, each mirrored on both axes, so
     * vertex (-1,-1) samples texel (1,1).
     */
    protected float[] fragmentData = new float[]{
            1f, 1f,
            0f, 1f,
            1f, 0f,
            0f, 0f
    };

    /**
     * Pixels the watermark moves per frame while sliding, set by updateTransValue; it is 0 until a
     * frame rate has been measured.
     */
    protected int mTranslationValue;
    protected final float[] matrix = new float[16];
    protected float mBitmapWith = 442f;
    protected float mBitmapHeight = 82f;
    /**
     * Fixed x as a fraction of surface width, applied only when above 0 and sliding is not active.
     */
    protected float mXRatio = 0f;
    /**
     * Starts at 1 and setWatermarkInfo subtracts its yRatio. For example, 0.1 leaves 0.9, and
     * onDrawFrame then sets the viewport bottom at 0.9 × height − mRect.top, so the watermark's
     * top edge sits 10% below the top of the surface.
     */
    protected float mYRatio = 1f;
    protected Rect mRect;
    protected int mXPosition = 0;
    protected int mYPosition = 0;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer fragmentBuffer;
    protected int vPosition;
    protected int fPosition;
    protected int sampler;
    protected int mWmTextureId;
    protected Bitmap mBitmap;
    /**
     * Time in ms for one horizontal crossing; 0 or less turns sliding off.
     */
    protected int mDuration;
    protected boolean isStart = false;
    /**
     * Frame count of the last completed one-second window; stays 0 until one has been measured.
     */
    private int mCurrFps;
    private int mFrameCount;
    private long mLastPrintTime;
    protected int mMatrixIdShader;
    /**
     * Slide direction: true moves left, false moves right.
     */
    protected boolean isReduce;

    protected static final String WM_VERTEX_SHADER = "" +
            "attribute vec4 v_Position;\n" +
            "attribute vec2 f_Position;\n" +
            "varying vec2 ft_Position;\n" +
            "uniform mat4 u_Matrix;\n" +
            "void main() {\n" +
            "    ft_Position = f_Position;\n" +
            "    gl_Position = v_Position * u_Matrix;\n" +
            "}";

    protected static final String WM_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 ft_Position;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor=texture2D(sTexture, ft_Position);\n" +
            "}";

    public WatermarkRender(int width, int height, int textureTarget) {
        super(width, height, textureTarget);
        // GL reads these buffers outside the Java heap, so they must be direct and in native byte
        // order. position(0) rewinds after put so uploads start at the first vertex.
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertexData);
        vertexBuffer.position(0);
        fragmentBuffer = ByteBuffer.allocateDirect(fragmentData.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(fragmentData);
        fragmentBuffer.position(0);
    }

    @Override
    public void release() {
        super.release();
        // Deletes the watermark texture after the base resources; -1 marks that no texture is
        // held.
        deleteTextures(mWmTextureId);
        mWmTextureId = -1;
    }

    void updateTransValue(int fps) {
        // Pixels to move per frame so that crossing (mWidth - mRect.left) takes mDuration ms. For
        // example, 1920 wide, 442 watermark, 5000 ms and 30 fps gives 1478 / 150 = 9.85, truncated
        // to 9. A step below one pixel becomes 1, so the watermark still moves.
        mTranslationValue = Math.max(1, (int) ((mWidth - mRect.left) / (((float) mDuration / 1000) * fps)));
    }

    /**
     * Creates a 2D texture from bitmap and returns its id, so it must run on a thread with the GL
     * context current. The texture is unbound at the end so later GL_TEXTURE_2D calls do not
     * change it.
     */
    protected int loadTexture(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);// 绑定纹理
        // 环绕（超出纹理坐标范围）  （s==x t==y GL_CLAMP_TO_EDGE 取边缘；GLES 2.0 的非2次幂纹理不能用 GL_REPEAT）
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // 过滤（纹理像素映射到坐标点）  （缩小、放大：GL_LINEAR线性）
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }

    @Override
    public void onDrawFrame() {
        // 计算fps
        mFrameCount++;
        // mLastPrintTime starts at 0, so the very first frame closes a window with a count of 1.
        // The > 1 check discards that window and leaves mCurrFps at 0 until a real second of
        // frames, for example 30, has been counted.
        if (System.currentTimeMillis() - mLastPrintTime >= 1000) {
            if (mFrameCount > 1) { // 消除初始误差
                mCurrFps = mFrameCount;
            }
            mFrameCount = 0;
            mLastPrintTime = System.currentTimeMillis();
        }

        // Sliding needs a landscape surface and a positive duration. Otherwise x is fixed from
        // mXRatio, and when mXRatio is 0 the last x (initially 0) stays.
        if (mWidth > mHeight && mDuration > 0) {
            updatePosition();
        } else if (mXRatio > 0) {
            mXPosition = (int) (mWidth * mXRatio);
        }
        if (mYRatio > 0) {
            mYPosition = (int) (mHeight * mYRatio) - mRect.top;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // The source colour is added unscaled and the frame below is weighted by 1 − alpha, which
        // suits premultiplied-alpha texels.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Squeezes the full-screen quad into just the watermark rectangle.
        GLES20.glViewport(mXPosition, mYPosition, mRect.left, mRect.top);
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glUniformMatrix4fv(mMatrixIdShader, 1, false, matrix, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWmTextureId);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVboId);

        // Uses the VBO bound above with the attribute locations looked up in onRenderStart.
        vboObtainValue(vPosition, fPosition);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds and turns blending off so that later draws on this context are not blended.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void onRenderStart() {
        // Needs setWatermarkInfo first: mBitmap is uploaded here and mRect supplies the watermark
        // size.
        isStart = true;
        mVertexShader = GlUtil.loadShader(GLES20.GL_VERTEX_SHADER, WM_VERTEX_SHADER);
        mPixelShader = GlUtil.loadShader(GLES20.GL_FRAGMENT_SHADER, WM_FRAGMENT_SHADER);
        mProgramHandle = GlUtil.createProgram(mVertexShader, mPixelShader);
        vPosition = GLES20.glGetAttribLocation(mProgramHandle, "v_Position");
        fPosition = GLES20.glGetAttribLocation(mProgramHandle, "f_Position");
        sampler = GLES20.glGetUniformLocation(mProgramHandle, "sTexture");
        mMatrixIdShader = GLES20.glGetUniformLocation(mProgramHandle, "u_Matrix");
        mWmTextureId = loadTexture(mBitmap);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWmTextureId);
        // Uploads vertex positions and texture coordinates into mVboId for onDrawFrame.
        createVBO(vertexBuffer, fragmentBuffer);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Builds the matrix for the watermark viewport size rather than for the full surface.
        onRenderChange(mRect.left, mRect.top);
    }

    public void setWatermarkInfo(Bitmap bitmap, Rect rect, float xRatio, float yRatio, int duration) {
        mBitmap = bitmap;
        // bitmap must not be null; its size replaces the 442 × 82 defaults that onRenderChange
        // uses.
        mBitmapWith = bitmap.getWidth();
        mBitmapHeight = bitmap.getHeight();
        mRect = rect;
        mXRatio = xRatio;
        // Subtracts from the current value, which starts at 1 (see mYRatio).
        mYRatio -= yRatio;
        mDuration = duration;
        CLog.i(TAG, "mBitmapWith :" + mBitmapWith + " mBitmapHeight: " + mBitmapHeight + "  "
                + bitmap.getWidth() + "  " + bitmap.getHeight() + "  " + mTranslationValue);
    }

    protected void updatePosition() {
        // Before any rate has been measured the step is still 0, so the watermark stays where it
        // is.
        if (mCurrFps > 0) {
            updateTransValue(mCurrFps);
        }
        // Direction flips to left once x passes mWidth − mRect.left (1478 for a 1920-wide surface
        // and 442) and back to right once x drops below 0. The step is applied after this check,
        // so x can overshoot either bound by up to one step.
        if (isReduce && mXPosition < 0) {
            isReduce = false;
        } else if (mXPosition > ((mWidth - mRect.left))) {
            isReduce = true;
        }

        if (isReduce) {
            mXPosition -= mTranslationValue;
        } else {
            mXPosition += mTranslationValue;
        }
    }

    @Override
    public void onRenderChange(int width, int height) {
        // Square and portrait viewports widen the y range, and landscape ones widen the x range,
        // by viewport ratio over bitmap ratio, so the quad keeps the bitmap's aspect. For example,
        // an 884 × 82 viewport with a 442 × 82 bitmap gives left −2 and right 2, so the quad fills
        // the middle half of the width.
        if (width <= height) {
            float bom = -height / (width / mBitmapWith * mBitmapHeight);
            float top = height / (width / mBitmapWith * mBitmapHeight);
            Log.i(TAG, "bom " + bom + "  top " + top);
            Matrix.orthoM(matrix, 0, -1f, 1f, bom, top, -1f, 1f);
        } else {
            float left = -width / (height / mBitmapHeight * mBitmapWith);
            float right = width / (height / mBitmapHeight * mBitmapWith);
            Log.i(TAG, "left " + left + "  right " + right);
            Matrix.orthoM(matrix, 0, left, right, -1f, 1f, -1f, 1f);
        }
        // Both rotations are diagonal: 180° about z negates x and y, and 180° about x negates y
        // and z, so together they mirror x only.
        Matrix.rotateM(matrix, 0, 180, 0f, 0f, 1f);
        Matrix.rotateM(matrix, 0, 180, 1f, 0f, 0f);
        // Sets the full viewport here; onDrawFrame sets the watermark viewport again on every
        // frame.
        GLES20.glViewport(0, 0, width, height);
    }

    public boolean isStart() {
        return isStart;
    }
}
