/*
 * Per frame, the caller has the decoder release a buffer to getSurface. It then calls
 * awaitNewImage, which waits for onFrameAvailable and latches the frame, and then drawImage. After
 * that it either reads the result back with setFrameToBitmap or encodes it with swapBuffers on the
 * input surface. The listener and awaitNewImage share mFrameAvailable under mFrameSync, because
 * the listener can run on another thread. Two programs share one vertex shader and the quad: one
 * samples the SurfaceTexture's external texture, the other a 2D texture filled from a Bitmap. All
 * GL work, from the constructor to release, runs on the thread where the context is current.
 */
package cz.briralix.sefart.image;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The decoder's output: a Surface backed by a SurfaceTexture. Each decoded frame is drawn with GL
 * onto the current EGL surface and can be read into a Bitmap; a Bitmap can be drawn there too.
 * Without an input surface it makes its own off-screen context and surface; with one, it draws in
 * the input surface's context onto the encoder's surface, which the caller made current.
 * Frames read back come bottom row first, as GL stores them.
 */
public class CodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Passes positions through and transforms texture coordinates by uTexMatrix, which holds the
     * SurfaceTexture transform or a flip.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    /**
     * SurfaceTexture frames can only be sampled through the external OES extension and sampler.
     */
    private static final String FRAGMENT_SHADER_FRAME =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    private static final String FRAGMENT_SHADER_BITMAP =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /** x, y and s, t of a full-surface quad drawn as a triangle strip. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f};
    /**
     * awaitNewImage throws after this long without a frame instead of blocking forever.
     */
    private static final long FRAME_TIMEOUT_MS = 2500;

    private final int mWidth;
    private final int mHeight;
    /**
     * These stay at the NO_ values when drawing in the input surface's context, and release checks
     * that to decide whether it owns EGL objects.
     */
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private final Object mFrameSync = new Object();
    /**
     * Guarded by mFrameSync: set by the listener and cleared by awaitNewImage.
     */
    private boolean mFrameAvailable;

    private final FloatBuffer mQuad;
    /**
     * Allocated once at width * height * 4 bytes, e.g. 1920x1080 takes 8294400 bytes.
     */
    private final ByteBuffer mPixels;
    /**
     * Reused both for the SurfaceTexture transform and for the bitmap flip.
     */
    private final float[] mTexMatrix = new float[16];
    private final int mFrameProgram;
    private final int mBitmapProgram;
    private final int mFrameTexture;
    private final int mBitmapTexture;

    /**
     * @param inputSurface the encoder's surface, current in its context, or null for an off-screen
     *                     surface of this size
     */
    public CodecOutputSurface(int width, int height, CodecInputSurface inputSurface) {
        mWidth = width;
        mHeight = height;
        if (inputSurface == null) {
            mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
                throw new RuntimeException("unable to initialize EGL14");
            }
            // A pbuffer config, off-screen, so no window is needed.
            EGLConfig config = CodecInputSurface.chooseConfig(mEGLDisplay, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT);
            mEGLContext = CodecInputSurface.createContext(mEGLDisplay, config, null);
            mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, config,
                    new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
            // Made current here so the GL setup below goes to this context; with an input surface
            // it goes to the context the caller made current.
            if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
        }

        // Four bytes per float, in native order as GL reads client arrays.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
        // Four bytes per pixel, RGBA, as glReadPixels writes them.
        mPixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);

        mFrameProgram = createProgram(FRAGMENT_SHADER_FRAME);
        mBitmapProgram = createProgram(FRAGMENT_SHADER_BITMAP);
        int[] textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        mFrameTexture = textures[0];
        mBitmapTexture = textures[1];
        // The frame texture is bound as external OES, which SurfaceTexture requires.
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mFrameTexture);
        setTextureParameters(GLES20.GL_TEXTURE_2D, mBitmapTexture);

        // Decoded frames land in mFrameTexture; the Surface built on it is the one the decoder
        // renders to.
        mSurfaceTexture = new SurfaceTexture(mFrameTexture);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
    }

    public Surface getSurface() {
        return mSurface;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameSync) {
            mFrameAvailable = true;
            mFrameSync.notifyAll();
        }
    }

    /**
     * Waits for the frame the decoder has just released and latches it into the texture.
     */
    public void awaitNewImage() {
        synchronized (mFrameSync) {
            // An absolute deadline keeps early wake-ups from stretching the total wait past
            // FRAME_TIMEOUT_MS.
            long end = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!mFrameAvailable) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    // wait releases mFrameSync, so onFrameAvailable can enter and set the flag.
                    mFrameSync.wait(wait);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Cleared under the lock, so a frame arriving after this point is still recorded for
            // the next call.
            mFrameAvailable = false;
        }
        // Runs outside the lock, on the thread whose current context owns mFrameTexture.
        mSurfaceTexture.updateTexImage();
    }

    /**
     * Draws the latest frame onto the current surface, upside down when invert is set.
     */
    public void drawImage(boolean invert) {
        // The transform carries the crop and orientation reported with the frame.
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        if (invert) {
            // Negating the y scale and replacing the y offset b with 1 - b turns t' = a t + b into
            // 1 - t', flipping the image vertically; e.g. identity becomes scale -1 and offset 1.
            mTexMatrix[5] = -mTexMatrix[5];
            mTexMatrix[13] = 1.0f - mTexMatrix[13];
        }
        draw(mFrameProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mFrameTexture);
    }

    /**
     * Reads the current surface into the bitmap, which has this surface's size.
     */
    public void setFrameToBitmap(Bitmap bitmap) {
        // Rewound so glReadPixels writes from byte 0.
        mPixels.rewind();
        // Reads the whole viewport of the current surface. Rows start at the bottom, so the bitmap
        // comes out upside down unless the frame was drawn inverted.
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixels);
        // Rewound again so the copy starts at byte 0.
        mPixels.rewind();
        // The bitmap needs four bytes per pixel at this size for the buffer to fill it.
        bitmap.copyPixelsFromBuffer(mPixels);
    }

    /**
     * Draws the bitmap over the whole current surface.
     *
     * @param upright 1 when the bitmap's first row is the top of the picture, as in an Android
     *                bitmap; 0 when it comes bottom row first, as setFrameToBitmap gives it
     */
    public void setBitmapToFrame(Bitmap bitmap, int upright) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBitmapTexture);
        // Replaces the texture's previous contents; the quad stretches the bitmap over the
        // viewport whatever its size.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        Matrix.setIdentityM(mTexMatrix, 0);
        // The same flip as drawImage's invert, built on an identity matrix: t becomes 1 - t,
        // because GL samples the first row as the bottom.
        if (upright != 0) {
            mTexMatrix[5] = -1.0f;
            mTexMatrix[13] = 1.0f;
        }
        draw(mBitmapProgram, GLES20.GL_TEXTURE_2D, mBitmapTexture);
    }

    public void release() {
        GLES20.glDeleteProgram(mFrameProgram);
        GLES20.glDeleteProgram(mBitmapProgram);
        GLES20.glDeleteTextures(2, new int[]{mFrameTexture, mBitmapTexture}, 0);
        // Destroys only EGL objects this instance created; a context borrowed from the input
        // surface is left alone.
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mSurface.release();
        mSurfaceTexture.release();
    }

    private void draw(int program, int target, int texture) {
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        // Locations are looked up on every draw; both programs use the same names from the shared
        // vertex shader.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, mTexMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        mQuad.position(0);
        // Stride 16 bytes, four floats per vertex: positions start at float 0 and texture
        // coordinates at float 2.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four vertices as a strip make two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // Unbinds so the texture unit is left free for other GL code in the same context.
        GLES20.glBindTexture(target, 0);
    }

    private static void setTextureParameters(int target, int texture) {
        GLES20.glBindTexture(target, texture);
        // Linear filtering for scaled draws; clamping keeps edge texels from wrapping to the
        // opposite side.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static int createProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A link failure throws with GL's info log.
        if (linked[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("unable to link program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A compile failure throws with the shader's info log.
        if (compiled[0] == 0) {
            throw new RuntimeException("unable to compile shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
