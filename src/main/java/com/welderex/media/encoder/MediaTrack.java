package com.welderex.media.encoder;

import android.media.MediaCodec;

import com.welderex.utils.AppLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * One encoded track of a {@link SegmentRecorder}: a MediaCodec encoder whose output a drain thread
 * hands to the recorder's MediaMuxer. A track registers itself with the recorder in its
 * constructor; the recorder then prepares, starts and stops it.
 */
public abstract class MediaTrack implements Runnable {

    /** Callbacks of a track; they come from the recorder's calls and from the drain thread. */
    public interface Listener {
        /** The codec is configured and started; frames or samples can come in. */
        void onPrepared(MediaTrack track);

        /** The last sample is written and the codec is released. */
        void onStopped(MediaTrack track);

        /** One of the STATE_ values. */
        void onStateChanged(int state);
    }

    public static final int STATE_PREPARED = 1;
    public static final int STATE_RECORDING = 2;
    public static final int STATE_STOPPED = 3;

    private static final String TAG = "MediaTrack";
    protected static final long TIMEOUT_US = 10000;

    protected final Object sync = new Object();
    protected final WeakReference<SegmentRecorder> recorderRef;
    protected final Listener listener;
    protected MediaCodec codec;
    protected volatile boolean capturing;
    private boolean stopRequested;
    private int drainRequests;
    private boolean endOfStream;
    private int trackIndex = -1;
    private boolean muxerStarted;
    private long lastPtsUs;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    protected MediaTrack(SegmentRecorder recorder, Listener listener) {
        this.recorderRef = new WeakReference<>(recorder);
        this.listener = listener;
        recorder.addTrack(this);
    }

    /** Configures and starts the codec, then reports onPrepared. */
    abstract void prepare() throws IOException;

    /** Lets the codec know that no more input follows. */
    protected abstract void signalEndOfInput();

    protected void notifyPrepared() {
        if (listener != null) {
            listener.onPrepared(this);
            listener.onStateChanged(STATE_PREPARED);
        }
    }

    void startRecording() {
        synchronized (sync) {
            capturing = true;
            stopRequested = false;
        }
        new Thread(this, getClass().getSimpleName()).start();
        if (listener != null) {
            listener.onStateChanged(STATE_RECORDING);
        }
    }

    /** Asks the drain thread to finish the track; it ends the stream, drains it and releases. */
    void stopRecording() {
        synchronized (sync) {
            if (!capturing || stopRequested) {
                return;
            }
            stopRequested = true;
            sync.notifyAll();
        }
    }

    /** New input went into the codec: the drain thread should collect the output. */
    public boolean frameAvailableSoon() {
        synchronized (sync) {
            if (!capturing || stopRequested) {
                return false;
            }
            drainRequests++;
            sync.notifyAll();
        }
        return true;
    }

    @Override
    public void run() {
        while (true) {
            boolean stop;
            boolean drainNow;
            synchronized (sync) {
                while (!stopRequested && drainRequests == 0) {
                    try {
                        sync.wait();
                    } catch (InterruptedException e) {
                        stopRequested = true;
                    }
                }
                stop = stopRequested;
                drainNow = drainRequests > 0;
                if (drainNow) {
                    drainRequests--;
                }
            }
            if (stop) {
                signalEndOfInput();
                endOfStream = true;
                drain();
                release();
                break;
            }
            if (drainNow) {
                drain();
            }
        }
        synchronized (sync) {
            stopRequested = true;
            capturing = false;
        }
    }

    /**
     * Feeds raw input (audio samples), split over as many codec input buffers as it needs; a null
     * buffer or a length of 0 ends the stream (called on the drain thread).
     */
    protected void encode(ByteBuffer buffer, int length, long ptsUs) {
        if (!capturing || codec == null) {
            return;
        }
        while (capturing) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                if (buffer == null) {
                    // the end of the stream comes from the drain thread: make room by taking output
                    drain();
                } else if (stopRequested()) {
                    // samples that find no room once a stop is asked for are dropped
                    return;
                }
                continue;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            if (buffer == null || length <= 0) {
                endOfStream = true;
                codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            int size = Math.min(buffer.remaining(), input.remaining());
            ByteBuffer part = buffer.duplicate();
            part.limit(part.position() + size);
            input.put(part);
            buffer.position(buffer.position() + size);
            codec.queueInputBuffer(index, 0, size, ptsUs, 0);
            if (!buffer.hasRemaining()) {
                return;
            }
            ptsUs += durationUs(size);
        }
    }

    /** How long the given number of input bytes plays; used to time the parts of split input. */
    protected long durationUs(int bytes) {
        return 0;
    }

    /** Writes the encoded output to the muxer until the codec has nothing more for now. */
    protected void drain() {
        SegmentRecorder recorder = recorderRef.get();
        if (codec == null || recorder == null) {
            return;
        }
        int idleTries = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Before the end of the stream an empty codec means all output is taken; after it,
                // wait (a bounded while) for the end-of-stream buffer.
                if (!endOfStream || ++idleTries > 100) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new IllegalStateException("format changed twice");
                }
                trackIndex = recorder.addFormat(codec.getOutputFormat());
                muxerStarted = true;
                recorder.awaitStart(this);
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // the codec config already went to the muxer with the output format
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0 && muxerStarted && recorder.isStarted()) {
                    if (bufferInfo.presentationTimeUs < lastPtsUs) {
                        bufferInfo.presentationTimeUs = lastPtsUs;
                    }
                    recorder.writeSampleData(trackIndex, data, bufferInfo);
                    lastPtsUs = bufferInfo.presentationTimeUs;
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
                if (!endOfStream && stopRequested()) {
                    // the stop drains the rest once the input has ended
                    break;
                }
            }
        }
    }

    /** Releases the codec, tells the recorder and then the listener. */
    protected void release() {
        capturing = false;
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                AppLog.warning(TAG, "stop: " + e);
            }
            codec.release();
            codec = null;
        }
        SegmentRecorder recorder = recorderRef.get();
        if (recorder != null) {
            recorder.trackStopped(this);
        }
        if (listener != null) {
            listener.onStopped(this);
            listener.onStateChanged(STATE_STOPPED);
        }
    }

    private boolean stopRequested() {
        synchronized (sync) {
            return stopRequested;
        }
    }

    /** True while the track runs and no stop is asked for. */
    boolean isActive() {
        synchronized (sync) {
            return capturing && !stopRequested;
        }
    }

    /** Microseconds on the clock that both tracks of a segment share. */
    protected static long nowUs() {
        return System.nanoTime() / 1000L;
    }
}
