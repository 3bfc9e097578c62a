/*
 * Renders frames from an external OES texture fed by a SurfaceTexture, through a GLSL program that
 * can apply a 3x3 colour matrix and then saturation, contrast and brightness adjustments. Init
 * creates the texture and the SurfaceTexture, or reattaches an existing SurfaceTexture, and builds
 * the program. Each draw call then consumes at most one pending frame and draws it. A
 * frame-available flag is shared between the SurfaceTexture listener and draw under a single lock.
 * detachFromGLContext and destroy undo Init, and after detaching, Init must run again before draw
 * will render.
 */
package com.veltato;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;

import java.nio.FloatBuffer;

public class GPUImageOESFilter {
	
	/**
	 * When true, draw sets isSDR to 1, so the full shader multiplies each sample by convMatrix;
	 * when false the sample is used unchanged.
	 */
	private boolean isSDRMode;
	private final String TAG = "GPUImageOESFilter";

    /**
     * Applies only the colour matrix: each pixel becomes convMatrix times the sampled RGB, with
     * alpha forced to 1 and no saturation, contrast or brightness step.
     */
    public static final String HDR_TO_SDR_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require                                     \n" +
            "varying highp vec2 textureCoordinate;                                              \n" +
            "uniform samplerExternalOES inputImageTexture1;                                     \n" +
            "uniform highp mat3 convMatrix;                                                     \n" +
            "void main()                                                                        \n" +
            "{                                                                                  \n" +
            "    gl_FragColor = vec4( convMatrix * texture2D(inputImageTexture1, textureCoordinate).rgb, 1);   \n" +
            "}";
	
    /**
     * Full shader: the optional matrix runs first. Saturation then scales each channel's distance
     * from the channel mean, and contrast shifts all channels by (luma - 0.5) * contrast, using
     * weights 0.3, 0.6 and 0.1. Brightness is added last. For example, a pixel of luma 0.8 with
     * contrast 0.5 gains 0.15 per channel, while one of luma 0.2 loses 0.15.
     */
    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require                                     \n" +
            "varying highp vec2 textureCoordinate;                                              \n" +
            "uniform samplerExternalOES inputImageTexture1;                                     \n" +
            "uniform highp mat3 convMatrix;                                                     \n" +
            "uniform highp int isSDR;                                                          \n" +
            
            "uniform mediump float saturation;                                                  \n" +
            "uniform mediump float contrast;                                                    \n" +
            "uniform mediump float brightness;                                                  \n" +

            "void main()                                                                        \n" +
            "{                                                                                  \n" +
            "   mediump vec3 color;                                                             \n" +
		    "   if(isSDR == 0){                                                                 \n" +
		    "       color = texture2D(inputImageTexture1, textureCoordinate).rgb;               \n" +
		    "   }else{                                                                          \n" +
		    "       color = convMatrix * texture2D(inputImageTexture1, textureCoordinate).rgb;  \n" +
		    "   }                                                                               \n" +
		    "    mediump float avg = (color.r + color.g + color.b) / 3.0;                       \n" +
		    "    color = avg + ((color - avg) * saturation);                                    \n" +
		    "    mediump float gray = dot(color, vec3(0.3, 0.6, 0.1));                          \n" +
		    "    color = color + ((gray - 0.5) * contrast);                                     \n" +
		    "    gl_FragColor = vec4(color + brightness, 1.0);                                  \n" +
            "}";

    /**
     * Runs the same adjustment chain without convMatrix or isSDR. Lookups of those uniforms return
     * -1 with this shader, and GL ignores uniform calls at location -1, so the matrix settings
     * have no effect.
     */
    public static final String NO_FILTER_FRAGMENT_SHADER_LOW_API_LEVEL = "" +
            "#extension GL_OES_EGL_image_external : require                                     \n" +
            "varying highp vec2 textureCoordinate;                                              \n" +
            "uniform samplerExternalOES inputImageTexture1;                                     \n" +
            
            "uniform mediump float saturation;                                                  \n" +
            "uniform mediump float contrast;                                                    \n" +
            "uniform mediump float brightness;                                                  \n" +

            "void main()                                                                        \n" +
            "{                                                                                  \n" +
            "    mediump vec3 color;                                                            \n" +
		    "    color = texture2D(inputImageTexture1, textureCoordinate).rgb;                  \n" +
		    "    mediump float avg = (color.r + color.g + color.b) / 3.0;                       \n" +
		    "    color = avg + ((color - avg) * saturation);                                    \n" +
		    "    mediump float gray = dot(color, vec3(0.3, 0.6, 0.1));                          \n" +
		    "    color = color + ((gray - 0.5) * contrast);                                     \n" +
		    "    gl_FragColor = vec4(color + brightness, 1.0);                                  \n" +
            "}";
    
    /**
     * Passes positions through unchanged, so the vertex buffer must already hold clip-space
     * coordinates; it forwards the xy of each texture coordinate.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;                                                               \n" +
            "attribute vec4 inputTextureCoordinate;                                                 \n" +
            "varying vec2 textureCoordinate;                                                        \n" +
            "                                                                                       \n" +
            "void main()                                                                            \n" +
            "{                                                                                      \n" +
            "    gl_Position = position;                                                            \n" +
            "    textureCoordinate = inputTextureCoordinate.xy;                                     \n" +
            "}";

    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Program handle and attribute or uniform locations, all filled in by Init and valid only for
     * the program it created.
     */
    public int mGLProgId;
    public int mGLAttribPosition;
    public int mGLUniformTexture1;
    public int mGLAttribTextureCoordinate;
    public int mHDR2SDRConvMat;
    public int mIdSaturation;
    public int mIdContrast;
    public int mIdBrightness;
    public int mIsSDR;

    /**
     * Adjustment values sent to the shader on every draw; these defaults (saturation 1, contrast
     * 0, brightness 0) leave colours unchanged.
     */
    private float mSaturation = 1.0f;
    private float mContrast = 0.0f;
    private float mBrightness = 0.0f;

    /**
     * Set to the external OES target, which SurfaceTexture content needs in order to be sampled
     * through samplerExternalOES.
     */
    public int mTextureTarget;
    private boolean mIsInitialized;
    private InputSurface mInputSurface;
    
    private SurfaceTexture mSurfaceTexture1 = null;
    /**
     * Single-slot array allocated by the InputSurface constructor; Init stores the generated
     * texture name in slot 0, and the SurfaceTexture streams into that texture.
     */
    private int[] mOESTextures;
    /**
     * Set by the frame listener and cleared by draw after updateTexImage; guarded by lock because
     * the listener can run on a different thread from draw.
     */
    private boolean mFrameAvailable1 = false;
    private final Object lock = new Object();

    /**
     * Uses the default shaders and keeps the input surface; this is the constructor that allocates
     * mOESTextures.
     */
    public GPUImageOESFilter(InputSurface inputSurface){
    	this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    	mInputSurface = inputSurface;
    	mOESTextures = new int[1];
    }

    /**
     * Below API level 26 the given fragment shader is replaced by the low-level variant, so SetHdr
     * and the matrix passed to draw change nothing on those devices.
     */
    public GPUImageOESFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // for api-26
            mFragmentShader = NO_FILTER_FRAGMENT_SHADER_LOW_API_LEVEL;
        }else{
            mFragmentShader = fragmentShader;
        }
        mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }
    
    public void SetHdr(boolean isSdrMode)
    {
    	isSDRMode = isSdrMode;
    }

    /**
     * Needs a current GL context on the calling thread; every GL object it creates belongs to that
     * context.
     */
    public void Init() {
        OpenGlUtils.checkGlError("init start");
        GLES30.glGenTextures(1, mOESTextures, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOESTextures[0]);
        // Uses nearest filtering when minifying and linear filtering when magnifying; clamping
        // keeps edge texels from wrapping around.
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

        // A first Init creates the SurfaceTexture on the new texture. A later Init, after
        // detachFromGLContext, reattaches the same SurfaceTexture to the new texture name and
        // marks a frame available, so the next draw refreshes from it without waiting for the
        // producer.
        if (mSurfaceTexture1 == null) {
        	mSurfaceTexture1 = new SurfaceTexture(mOESTextures[0]);
        } else {
        	try {
        		mSurfaceTexture1.attachToGLContext(mOESTextures[0]);
        		mFrameAvailable1 = true;
        	} catch (RuntimeException e) {
				// A failed reattach ends up here before the flag is raised, so draw keeps
				// returning false until the listener reports a frame.
				e.getMessage();
			}
        }
        // Only raises the flag; the texture update itself happens in draw, on the GL thread.
        mSurfaceTexture1.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
		    @Override
		    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		        synchronized (lock) {
		            mFrameAvailable1 = true;
		        }
		    }
        });

        // The uniform names must match the shaders; a name absent from the chosen shader yields
        // location -1.
        mGLProgId = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES30.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture1 = GLES30.glGetUniformLocation(mGLProgId, "inputImageTexture1");
        mHDR2SDRConvMat = GLES30.glGetUniformLocation(mGLProgId, "convMatrix");
        mIdSaturation = GLES30.glGetUniformLocation(mGLProgId, "saturation");
        mIdContrast = GLES30.glGetUniformLocation(mGLProgId, "contrast");
        mIdBrightness = GLES30.glGetUniformLocation(mGLProgId, "brightness");
        mIsSDR = GLES30.glGetUniformLocation(mGLProgId, "isSDR");

        mGLAttribTextureCoordinate = GLES30.glGetAttribLocation(mGLProgId,
                "inputTextureCoordinate");
        // Set last, so draw renders only after every location above has been looked up.
        mIsInitialized = true;
        OpenGlUtils.checkGlError("init end");
    }

    /**
     * SurfaceTexture.detachFromGLContext deletes the texture object. Init must run before the next
     * draw, which returns false until then.
     */
    public void detachFromGLContext() {
        mIsInitialized = false;
        GLES30.glDeleteProgram(mGLProgId);
        // The listener is removed before detaching, so no callback flags a frame for the texture
        // that detaching deletes.
        mSurfaceTexture1.setOnFrameAvailableListener(null);
        mSurfaceTexture1.detachFromGLContext();
    }

    
    /**
     * Draws the latest SurfaceTexture frame with the current adjustments and returns true. It
     * returns false and draws nothing if Init has not run since the last detach or destroy, if
     * there is no SurfaceTexture, or if no new frame has arrived since the previous draw.
     * vertexBuffer holds 3 floats per vertex and textureBuffer holds 2; trans is a 9-float
     * row-major colour matrix or null.
     */
    public boolean draw(final FloatBuffer vertexBuffer, final FloatBuffer textureBuffer, float []trans) {
    	
    	GLES30.glUseProgram(mGLProgId);
    	
    	if (!mIsInitialized) {
            return false;
        }
    	
    	if (mSurfaceTexture1 == null) {
    		return false;
        }
    	
    	// Checking and clearing the flag under one lock means a frame signalled during
    	// updateTexImage is not lost, because the listener can only set the flag after the clear.
    	synchronized (lock)
    	{
    		if (mFrameAvailable1 == false) {
    			return false;
            }
    		try {
            	// Latches the most recent frame of the stream into the OES texture; this must run
            	// on the thread that owns the GL context.
            	mSurfaceTexture1.updateTexImage();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
            mFrameAvailable1 = false;            
    	}     

        // Rewinding to 0 makes GL read from the start of each buffer, whatever position the caller
        // left it at.
        vertexBuffer.position(0);
        GLES30.glVertexAttribPointer(mGLAttribPosition, 3, GLES30.GL_FLOAT, false, 0,
                vertexBuffer);
        GLES30.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES30.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES30.GL_FLOAT, false, 0,
                textureBuffer);
        GLES30.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        
        // The shader branches on isSDR: 1 applies convMatrix, and 0 samples directly.
        if(isSDRMode)
        {
        	GLES30.glUniform1i(mIsSDR, 1);
        }
        else
        {
        	GLES30.glUniform1i(mIsSDR, 0);
        }
        	
        // When trans is null, the matrix uploaded by an earlier draw stays in effect, since
        // uniform values persist in the program; passing transpose as true makes GL read the nine
        // floats row by row.
        if (trans != null)
        {
        	GLES30.glUniformMatrix3fv(mHDR2SDRConvMat, 1, true, trans, 0);	
        }
        
        GLES30.glUniform1f(mIdSaturation, mSaturation);
        GLES30.glUniform1f(mIdContrast, mContrast);
        GLES30.glUniform1f(mIdBrightness, mBrightness);
        
        // The sampler uniform is set to unit 0, matching the unit the texture is bound on here.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(mTextureTarget, mOESTextures[0]);
        GLES30.glUniform1i(mGLUniformTexture1, 0);
        
        // Both the vertex buffer and the texture buffer must hold at least 6 vertices.
        GLES30.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 6);
        // Attribute arrays and the texture binding are reset, so later GL work in the same context
        // does not inherit this filter's state.
        GLES30.glDisableVertexAttribArray(mGLAttribPosition);
        GLES30.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES30.glBindTexture(mTextureTarget, 0);
        
        GLES30.glFlush();
        return true;
    }
    
    /**
     * Reads the flag under the same lock the listener writes it with, so it sees a frame signalled
     * from another thread.
     */
    public boolean isFrameAvliable() {
    	synchronized (lock)
    	{
    		return mFrameAvailable1;
    	}
    }

    /**
     * Maps a value with 50 as neutral onto contrast via t = (v - 50) / 50. The result stays linear
     * at or below 50 and is raised to the power 1.5 above it, where t is positive. For example, 75
     * gives t = 0.5 and contrast of about 0.354, 100 gives 1, and 0 gives -1.
     */
    public void set_contrast(int new_contrast) {
    	float exponent = 1.5f;
    	float t = ((float)new_contrast-50)/50;
	    if(new_contrast > 50){
			mContrast = (float)Math.pow(t, exponent);
	    }else{
	    	mContrast = t;
	    }
    }

    /**
     * Saturation is v / 50, so 50 gives the neutral value 1 and 0 gives 0, which is greyscale.
     * Above 50 the value is cubed, so 75 gives 1.5^3 = 3.375 and 100 gives 8.
     */
    public void set_saturation(int new_saturation) {
    	float t = (float)new_saturation/50;
    	float exponent = 3.0f;
    	if(new_saturation > 50){
			mSaturation = (float)Math.pow(t, exponent);
	    }else{
	    	mSaturation = t;
	    }
    }

    /**
     * Linear offset around 50: 100 adds 1.0 to every channel, 0 subtracts 1.0, and 75 adds 0.5.
     */
    public void set_brightness(int new_brightness) {
    	mBrightness = (float)(new_brightness-50)/50;
    }
    
    /**
     * Adopts a SurfaceTexture created elsewhere and attaches it to this filter's texture name, so
     * Init must have generated that texture first, and the surface must not be attached to another
     * GL context. Installs the same flag-raising listener as Init.
     */
    public void attachToGLContext(SurfaceTexture surface) {
    	mSurfaceTexture1 = surface;
    	mSurfaceTexture1.attachToGLContext(mOESTextures[0]);
        mSurfaceTexture1.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
		    @Override
		    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		        synchronized (lock) {
		            mFrameAvailable1 = true;
		        }
		    }
        });
    }

    /**
     * Null until Init or attachToGLContext has set it.
     */
    public SurfaceTexture getSurfaceTexture1() {
        return mSurfaceTexture1;

    }
    
	/**
	 * Releases the program, the SurfaceTexture's GL attachment and the texture; after this, draw
	 * returns false.
	 */
	public void destroy() {
		mIsInitialized = false;
		GLES30.glDeleteProgram(mGLProgId);

		if (mSurfaceTexture1 != null) {
			mSurfaceTexture1.setOnFrameAvailableListener(null);
			try {
				// A last updateTexImage consumes any pending frame before detaching; failures in
				// either step are only printed, so the texture delete below still runs.
				mSurfaceTexture1.updateTexImage();
			} catch (Exception e) {
				e.printStackTrace();
		 	}
			try {
				mSurfaceTexture1.detachFromGLContext();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		// Zeroing the stored name makes a repeated destroy skip the delete.
		if (mOESTextures[0] != 0) {
			GLES30.glDeleteTextures(1, mOESTextures, 0);
			mOESTextures[0] = 0;
		}
	}
}
