/*
 * The constructor does all the EGL setup in order: the display, a recordable config, a GLES 2
 * context that may share another, and a window surface on the encoder's Surface; any failure
 * throws. For each frame the caller calls makeCurrent on the drawing thread, draws, sets the
 * presentation time and calls swapBuffers. The two static helpers are also used by
 * CodecOutputSurface, which asks for a pbuffer config instead.
 */
package cz.briralix.sefart.image;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * Wraps the encoder's input Surface in an EGL window surface with its own GLES 2 context, so
 * frames drawn with GL while it is current go to the encoder on swapBuffers.
 */
public class CodecInputSurface {
    /**
     * Requested with value 1 so that the chosen config can feed a video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mEGLDisplay;
    private EGLContext mEGLContext;
    private EGLSurface mEGLSurface;

    /**
     * @param surface       the encoder's input surface
     * @param sharedContext context to share textures with, or null
     */
    public CodecInputSurface(Surface surface, EGLContext sharedContext) {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major and minor numbers at indices 0 and 1.
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // Recordable, so frames rendered on this surface can go to the encoder.
        EGLConfig config = chooseConfig(mEGLDisplay, EGL_RECORDABLE_ANDROID, 1);
        mEGLContext = createContext(mEGLDisplay, config, sharedContext);
        // The attribute list holds only the terminator, so the window surface gets default
        // attributes.
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, config, surface, new int[]{EGL14.EGL_NONE}, 0);
        if (mEGLSurface == null) {
            throw new RuntimeException("unable to create the encoder's EGL surface");
        }
    }

    /**
     * An RGBA 8888 config for GLES 2 with one more attribute: recordable for an encoder surface,
     * the pbuffer surface type for an off-screen one.
     */
    static EGLConfig chooseConfig(EGLDisplay display, int attribute, int value) {
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                attribute, value,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one config; count reports how many matched, so 0 means none fits and
        // throws.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            throw new RuntimeException("unable to find an RGBA 8888 ES2 EGL config");
        }
        return configs[0];
    }

    static EGLContext createContext(EGLDisplay display, EGLConfig config, EGLContext sharedContext) {
        // EGL_NO_CONTEXT when nothing is shared; a shared context lets textures made there be used
        // here.
        EGLContext context = EGL14.eglCreateContext(display, config, sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create an EGL context");
        }
        return context;
    }

    public void makeCurrent() {
        // Binds context and surface to the calling thread; GL calls made on other threads do not
        // draw here.
        if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Sends the frame drawn since the last call to the encoder.
     */
    public boolean swapBuffers() {
        // False when EGL fails to post the frame; the caller decides how to react.
        return EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
    }

    /**
     * Time stamp of the next frame, in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        // Set before swapBuffers for the frame it belongs to; the encoder takes it as that frame's
        // time.
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, nsecs);
    }
}
