/*
 * Wraps a framebuffer object that has one RGBA texture as its colour attachment, so drawing can go
 * off-screen into a texture. createFboTexture builds both and checks that the framebuffer is
 * complete. bind and unbind switch rendering between it and the default framebuffer, and
 * releaseFbo deletes both. Every call needs a GL context current on the calling thread.
 */
package com.hpplay.component.screencapture.glutils;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class MirrorFboControl {


    /**
     * Texture-coordinate scale from the used size to the allocated size. createFboTexture passes
     * the same size for both, so for 1280x720 the scales are 1280/1280 and 720/720 and the matrix
     * stays the identity.
     */
    private final float[] mTexMatrix = new float[16];

    private int mWidth;
    private int mHeight;

    private int mTexWidth;
    private int mTexHeight;
    private final int TEX_TARGET = GLES20.GL_TEXTURE_2D;
    /**
     * -1 means no framebuffer; releaseFbo checks for it and resets to it.
     */
    private int mFrameBufferObj = -1;
    private int mFBOTextureId;


    /**
     * 绑定fbo
     */
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferObj);
        GLES20.glViewport(0, 0, mWidth, mHeight);
    }

    /**
     * 创建fbo绑定的纹理
     */
    public void createFboTexture(int width, int height) {
        GlUtil.checkGlError("prepareFramebuffer startCapture");
        mWidth = width;
        mHeight = height;
        createFrameBuffer(width, height);
        int[] textures = new int[1];
        // Create a texture object and bind it.  This will be the color buffer.
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        int texId = textures[0];
        GLES20.glBindTexture(TEX_TARGET, texId);
        GlUtil.checkGlError("glBindTexture " + texId);

        // Configure filtering and wrapping parameters.
        GLES20.glTexParameterf(TEX_TARGET, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        // OpenGL ES 2.0 allows textures whose sides are not powers of two, such as 1280x720, only
        // with non-mipmap filtering and clamp-to-edge wrapping.
        GLES20.glTexParameterf(TEX_TARGET, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        GLES20.glTexParameteri(TEX_TARGET, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(TEX_TARGET, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");

        // Create texture storage.
        GLES20.glTexImage2D(TEX_TARGET, 0, GLES20.GL_RGBA, mTexWidth, mTexHeight, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        // Storage allocated from a null pixel pointer has undefined contents until something is
        // drawn into it.
        GlUtil.checkGlError("glTexImage2D");

        // Associate the texture with the FBO.
        assignTexture(texId, mWidth, mHeight);
    }

    /**
     * Binding framebuffer 0 sends drawing back to the current surface and away from the FBO.
     */
    public void unbind() {
        // Revert to "default" framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }


    /**
     * 将纹理作为颜色缓冲挂接到fbo，并设置纹理矩阵
     */
    private void assignTexture(int tex, int width, int height) {
        // Attaching the texture and then checking completeness makes a bad texture or size fail
        // here with a RuntimeException. The binding is set back to 0 before returning.
        mFBOTextureId = tex;

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferObj);
        GlUtil.checkGlError("glBindFramebuffer " + mFrameBufferObj);

        // Connect the texture to the framebuffer as color buffer.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFBOTextureId, 0);
        GlUtil.checkGlError("glFramebufferTexture2D");

        // Check that status is okay.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer not complete, status=" + status);
        }

        // Restore the previous binding.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        Matrix.setIdentityM(mTexMatrix, 0);
        mTexMatrix[0] = (float) width / mTexWidth;
        mTexMatrix[5] = (float) height / mTexHeight;
    }

    /**
     * 只做帧缓存对象的绑定，没有挂接纹理
     */
    private void createFrameBuffer(int width, int height) {
        // Only generates the framebuffer name and binds it once so the object exists, then
        // restores binding 0; assignTexture adds the attachment.
        final int fbos[] = new int[1];
        mTexWidth = width;
        mTexHeight = height;

        // Create the framebuffer object.
        GLES20.glGenFramebuffers(1, fbos, 0);
        GlUtil.checkGlError("glGenFramebuffers");
        mFrameBufferObj = fbos[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferObj);
        GlUtil.checkGlError("glBindFramebuffer " + mFrameBufferObj);

        // Restore the previous binding.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Each id is deleted only while it is set and is then reset to -1, so a second call deletes
     * nothing. Before createFboTexture the texture id is still 0, and OpenGL ignores a request to
     * delete name 0.
     */
    public final void releaseFbo() {
        int[] name = new int[1];

        if (mFrameBufferObj >= 0) {
            name[0] = mFrameBufferObj;
            GLES20.glDeleteFramebuffers(1, name, 0);
            mFrameBufferObj = -1;
        }

        if (mFBOTextureId >= 0) {
            name[0] = mFBOTextureId;
            GLES20.glDeleteTextures(1, name, 0);
            mFBOTextureId = -1;
        }
    }

}
