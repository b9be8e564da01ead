/*
 * Encodes camera frames to H.264 for one segment through a Surface input, so no pixel buffers pass
 * through Java. The caller runs prepare first, which creates the codec and its input surface;
 * setEglContext then starts a FrameRenderer thread whose EGL context shares objects with the
 * camera view's, so it can sample the view's camera texture. Each drawFrame hands the newest
 * matrices to that thread, which draws one frame per request onto the codec's surface.
 * signalEndOfInput stops the thread before ending the stream, and release frees the surface after
 * the base class has released its parts.
 */
package com.welderex.media.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.welderex.media.gles.FrameFilter;
import com.welderex.utils.AppLog;

import java.io.IOException;

/**
 * The H.264 track of a segment. The camera view hands it its EGL context and camera texture
 * (setEglContext) and then each frame's matrices (drawFrame); a render thread with a context
 * shared with the view's draws the texture onto the codec's input surface.
 */
public class VideoEncoder extends MediaTrack {

    private static final String TAG = "VideoEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    /**
     * 6,000,000 bits per second.
     */
    public static final int defaultBitrate = 6 * 1000 * 1000;
    /** For filtered recordings, which get every other frame only. */
    public static final int filterBitrate = 3 * 1000 * 1000;

    /**
     * The last constructor argument is the bit rate, and it sets the mode: with filterBitrate the
     * camera view hands over every other frame only.
     */
    public static final int DEFAULT_MODE = defaultBitrate;
    /**
     * Each mode is the bit rate it encodes at, so the two are one number; any other value passed
     * as the mode is still stored and used as a bit rate.
     */
    public static final int ALTERNATE_FRAME_MODE = filterBitrate;

    /**
     * Static and shared by every instance: each constructor overwrites it, and volatile lets reads
     * on other threads see the latest write.
     */
    private static volatile int encoderMode = DEFAULT_MODE;

    private final int width;
    private final int height;
    private final int frameRate;
    private final int bitRate;
    private Surface inputSurface;
    private FrameRenderer renderer;

    public VideoEncoder(SegmentRecorder recorder, Listener listener, int width, int height, int frameRate, int mode) {
        super(recorder, listener);
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        // The mode is used as the bit rate unchanged, so ALTERNATE_FRAME_MODE encodes at 3 Mbps.
        this.bitRate = mode;
        encoderMode = mode;
    }

    /** The mode of the last video encoder built. */
    public static int getEncoderMode() {
        return encoderMode;
    }

    public int getVideoWidth() {
        return width;
    }

    public int getVideoHeight() {
        return height;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // COLOR_FormatSurface makes the codec take its frames from the Surface made below rather
        // than from input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // A key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be made after configure and before start.
        inputSurface = codec.createInputSurface();
        codec.start();
        notifyPrepared();
    }

    /**
     * Called on the camera view's GL thread. videoSize is this encoder's frame; the picture shown
     * (the view when fullScreen, else the record size) is scaled to cover it and centred.
     */
    public void setEglContext(EGLContext sharedContext, int textureId, int[] videoSize, boolean fullScreen,
                              int[] viewSize, int[] recordSize) {
        synchronized (sync) {
            // Runs once per encoder: a second call is ignored, and a call before prepare has made
            // the surface is dropped, so the view has to call again later.
            if (renderer != null || inputSurface == null) {
                return;
            }
            renderer = new FrameRenderer(sharedContext, textureId,
                    coverViewport(fullScreen ? viewSize : recordSize, videoSize));
            renderer.start();
        }
    }

    /** Called on the GL thread for each camera frame while this encoder is attached. */
    public void drawFrame(float[] textureMatrix, float[] mvpMatrix) {
        // Reads the field once into a local so a signalEndOfInput running between the check and
        // the call cannot leave a null dereference.
        FrameRenderer current = renderer;
        if (current != null && capturing) {
            current.draw(textureMatrix, mvpMatrix);
        }
    }

    @Override
    protected void signalEndOfInput() {
        FrameRenderer current;
        // The swap happens under sync so it cannot interleave with setEglContext; quit is called
        // outside the lock because it can wait up to a second for the thread.
        synchronized (sync) {
            current = renderer;
            renderer = null;
        }
        if (current != null) {
            // The render thread is stopped before end of stream so no frame is drawn onto the
            // surface after the codec has been told input is over.
            current.quit();
        }
        if (codec != null) {
            codec.signalEndOfInputStream();
        }
    }

    @Override
    protected void release() {
        // The base class releases first, then the codec's input surface is released and cleared.
        super.release();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    /**
     * Returns {x, y, width, height} of a viewport that covers frame with shown's aspect ratio.
     * Example: shown 1080x2340, frame 720x1280 gives scale max(0.667, 0.547) = 0.667, size
     * 720x1560 and offset (0, -140), so 140 pixels are cut off top and bottom.
     */
    static int[] coverViewport(int[] shown, int[] frame) {
        int frameWidth = frame[0], frameHeight = frame[1];
        // Without a usable shown size the picture fills the whole frame, stretched if the ratios
        // differ.
        if (shown == null || shown[0] <= 0 || shown[1] <= 0) {
            return new int[]{0, 0, frameWidth, frameHeight};
        }
        // The larger of the two ratios makes both sides reach the frame's edges, so the picture is
        // cropped rather than letterboxed.
        float scale = Math.max((float) frameWidth / shown[0], (float) frameHeight / shown[1]);
        int w = Math.round(shown[0] * scale), h = Math.round(shown[1] * scale);
        // Offsets are negative when the picture is larger than the frame, splitting the overflow
        // between both edges; integer division can shift it by one pixel.
        return new int[]{(frameWidth - w) / 2, (frameHeight - h) / 2, w, h};
    }

    /** Draws the newest matrices onto the codec's input surface, one frame per request. */
    private final class FrameRenderer extends Thread {
        private final Object lock = new Object();
        private final EGLContext sharedContext;
        private final int textureId;
        private final int[] viewport;
        /**
         * Latest matrices from draw, copied out by run under lock.
         */
        private final float[] textureMatrix = new float[16];
        private final float[] mvpMatrix = new float[16];
        /**
         * Set by draw and cleared by run: several draws before the thread wakes collapse into one
         * frame with the newest matrices.
         */
        private boolean pending;
        private boolean quit;

        FrameRenderer(EGLContext sharedContext, int textureId, int[] viewport) {
            super("VideoEncoder render");
            this.sharedContext = sharedContext;
            this.textureId = textureId;
            this.viewport = viewport;
        }

        void draw(float[] texMatrix, float[] mvp) {
            synchronized (lock) {
                if (quit) {
                    return;
                }
                // The caller's arrays are copied, so the GL thread may reuse them right after the
                // call.
                System.arraycopy(texMatrix, 0, textureMatrix, 0, 16);
                System.arraycopy(mvp, 0, mvpMatrix, 0, 16);
                pending = true;
                lock.notifyAll();
            }
        }

        void quit() {
            synchronized (lock) {
                quit = true;
                lock.notifyAll();
            }
            try {
                // Waits at most one second; the thread may still be running when quit returns.
                join(1000);
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                AppLog.error(TAG, "eglInitialize failed");
                return;
            }
            // EGL_RECORDABLE_ANDROID asks for a config whose surfaces can feed a video encoder.
            int[] configAttribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                AppLog.error(TAG, "no recordable EGL config");
                return;
            }
            // Sharing sharedContext is what lets this context sample the camera view's textureId.
            EGLContext context = EGL14.eglCreateContext(display, configs[0], sharedContext,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // The window surface wraps the codec's input surface, so each swap queues one frame
            // into the encoder.
            EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            // Built after eglMakeCurrent because its constructor compiles shaders in the current
            // context.
            FrameFilter filter = new FrameFilter(viewport[2], viewport[3], true);
            float[] texMatrix = new float[16];
            float[] mvp = new float[16];
            while (true) {
                synchronized (lock) {
                    // Sleeps until a frame is pending or quit is set; an interrupt is treated as
                    // quit.
                    while (!quit && !pending) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            quit = true;
                        }
                    }
                    if (quit) {
                        break;
                    }
                    pending = false;
                    // The matrices are copied into locals so rendering runs outside the lock and
                    // draw on the GL thread is not blocked meanwhile.
                    System.arraycopy(textureMatrix, 0, texMatrix, 0, 16);
                    System.arraycopy(mvpMatrix, 0, mvp, 0, 16);
                }
                // The viewport may start off the surface (negative offset), which crops the
                // picture as coverViewport planned.
                GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                filter.setMatrix(mvp, 0);
                filter.draw(textureId, texMatrix);
                // The frame's timestamp is taken from System.nanoTime when it is rendered, not
                // from the camera frame.
                EGLExt.eglPresentationTimeANDROID(display, surface, System.nanoTime());
                EGL14.eglSwapBuffers(display, surface);
                frameAvailableSoon();
            }
            // Teardown order: the filter is released while its context is still current, then the
            // context is unbound before surface and context are destroyed.
            filter.release();
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }
    }
}
