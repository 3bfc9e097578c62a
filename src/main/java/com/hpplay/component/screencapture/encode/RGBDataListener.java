/*
 * Turns frames from an ImageReader into tightly packed RGBA byte arrays and passes each one to a
 * capture callback listener. onImageAvailable takes the newest image, logs a frame count about
 * once a second, and unless paused copies the pixels through getRgbaDataFromImage into a direct
 * ByteBuffer for the listener; the image is closed afterwards either way. The width and height
 * reported are the ones given to the constructor, and resetScreenSize does not change them.
 */
package com.hpplay.component.screencapture.encode;

import android.media.Image;
import android.media.ImageReader;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;

import java.nio.ByteBuffer;

public class RGBDataListener {
    private static final String TAG = "MyImageAvailableListener";
    private int mWidth;
    private int mHeight;
    private int fps = 0;
    private long fpsTime = 0;
    private IScreenCaptureCallbackListener mScreenCaptureCallbackListener;
    private final int BYTES_PER_PIXEL = 4; // RGBA
    private boolean isPause = false;

    public RGBDataListener(int width, int height, IScreenCaptureCallbackListener listener) {
        mWidth = width;
        mHeight = height;
        mScreenCaptureCallbackListener = listener;
    }

    private byte[] getRgbaDataFromImage(Image mImage) {
        int width = mImage.getWidth();
        int height = mImage.getHeight();
        final Image.Plane[] planes = mImage.getPlanes();
        final ByteBuffer imageBuffer = planes[0].getBuffer();
        final int rowStride = planes[0].getRowStride();

        // Sized from the image itself at four bytes per pixel: a 720x1280 image gives 3,686,400
        // bytes.
        byte[] imageData = new byte[width * height * BYTES_PER_PIXEL];
        final int validImageDataWidth = width * BYTES_PER_PIXEL;
        // When the stride equals width*4 there is no row padding, so one bulk read fills the
        // array.
        if (rowStride == validImageDataWidth) {
            imageBuffer.get(imageData);
        } else {
            // rows are padded: copy only the visible part of each row
            final ByteBuffer imageDataWrap = ByteBuffer.wrap(imageData);
            // Each read takes a full stride so the buffer lands on the start of the next row; the
            // last row may end without padding, so it takes what is left. Only width*4 bytes of it
            // are kept. For example, width 720 with stride 2944 keeps 2880 bytes and skips 64.
            final byte[] rawData = new byte[rowStride];
            for (int row = 0; row < height; row++) {
                imageBuffer.get(rawData, 0, Math.min(rowStride, imageBuffer.remaining()));
                imageDataWrap.put(rawData, 0, validImageDataWidth);
            }
        }
        return imageData;
    }

    public void onImageAvailable(ImageReader reader) {
        byte[] imageData;
        // Newer queued images win over older ones; null means nothing is ready and the call does
        // nothing.
        final Image image = reader.acquireLatestImage();
        if (image != null) {
            fps++;
            // fpsTime starts at 0, so the first frame logs a count of 1 right away; after that
            // each count covers just over a second.
            if (System.currentTimeMillis() - fpsTime > 1000) {
                CLog.d(TAG, " onImageAvailable " + fps);
                fpsTime = System.currentTimeMillis();
                fps = 0;
            }
            try {
                if (!isPause) {
                    CLog.d(TAG, " onImageAvailable send frame");
                    imageData = getRgbaDataFromImage(image);
                    if (mScreenCaptureCallbackListener != null) {
                        // The listener gets a direct buffer holding a copy; position is reset to 0
                        // so it reads from the first byte.
                        ByteBuffer stream = ByteBuffer.allocateDirect(imageData.length);
                        stream.put(imageData);
                        stream.position(0);
                        mScreenCaptureCallbackListener.onVideoDataCallback(stream, mWidth, mHeight, 255, image.getTimestamp());
                    }
                }
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
            // Placed after the catch, so the image goes back to the reader even when conversion or
            // the callback throws.
            image.close();
        }
    }

    public void resetScreenSize(int width, int height) {
        CLog.i(TAG, "resetScreenSize width" + width + ";height:" + height);
    }

    public void setPause(boolean pause) {
        CLog.i(TAG, "setPause: " + pause);
        isPause = pause;
    }

    public boolean isPause() {
        return isPause;
    }
}
