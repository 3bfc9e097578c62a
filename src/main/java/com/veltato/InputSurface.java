package com.veltato;

/**
 * The surface the decoder draws into. GPUImageOESFilter only keeps a reference to it; frames reach
 * the filter through its SurfaceTexture.
 */
public class InputSurface {
}
