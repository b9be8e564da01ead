/*
 * Records the microphone and feeds it to an AAC encoder as one track of a segment recorder.
 * prepare configures and starts a mono AAC codec and reports it ready; startRecording launches the
 * drain thread and then a separate microphone thread. That thread reads PCM frames, stamps each
 * with the shared clock and queues it for encoding, then wakes the drain thread. When a stop is
 * requested, the drain thread stops the microphone loop, waits for it, and queues the end of the
 * stream.
 */
package com.welderex.media.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.welderex.utils.AppLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The AAC track of a segment: a thread reads the microphone (mono, 16 bit PCM) while the track
 * records and feeds the samples to the codec.
 */
public class AudioEncoder extends MediaTrack {

    private static final String TAG = "AudioEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    public static final int DEFAULT_SAMPLE_RATE = 44100;
    public static final int DEFAULT_BIT_RATE = 64000;
    /**
     * One read holds 1024 samples, which is 2048 bytes in mono 16 bit PCM.
     */
    private static final int SAMPLES_PER_FRAME = 1024;

    private final int sampleRate;
    private final int bitRate;
    private Thread audioThread;
    /**
     * Written by the drain thread in signalEndOfInput and read by the microphone loop, so it is
     * volatile.
     */
    private volatile boolean micRunning;

    public AudioEncoder(SegmentRecorder recorder, Listener listener) {
        this(recorder, listener, DEFAULT_SAMPLE_RATE, DEFAULT_BIT_RATE);
    }

    public AudioEncoder(SegmentRecorder recorder, Listener listener, int sampleRate, int bitRate) {
        super(recorder, listener);
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        notifyPrepared();
    }

    @Override
    void startRecording() {
        super.startRecording();
        // Set before the thread starts so the read loop does not exit at once.
        micRunning = true;
        audioThread = new Thread(this::recordMicrophone, "AudioEncoder mic");
        audioThread.start();
    }

    @Override
    protected void signalEndOfInput() {
        // the microphone thread ends first; then the stream gets its end
        micRunning = false;
        if (audioThread != null) {
            try {
                // The wait is capped at one second; the end of the stream is queued after it even
                // if the thread is still inside a read.
                audioThread.join(1000);
            } catch (InterruptedException ignored) {
            }
            audioThread = null;
        }
        encode(null, 0, nowUs());
    }

    @Override
    protected long durationUs(int bytes) {
        // mono 16 bit: two bytes a sample
        return bytes / 2 * 1000000L / sampleRate;
    }

    private void recordMicrophone() {
        int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer holds at least ten frames, which is 20480 bytes.
        int bufferSize = Math.max(minSize, SAMPLES_PER_FRAME * 2 * 10);
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (RuntimeException e) {
            AppLog.error(TAG, "microphone: " + e);
            return;
        }
        try {
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                AppLog.error(TAG, "microphone not initialized");
                return;
            }
            ByteBuffer buffer = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME * 2);
            record.startRecording();
            while (micRunning) {
                buffer.clear();
                int read = record.read(buffer, SAMPLES_PER_FRAME * 2);
                if (read > 0) {
                    // After position(read) and flip, the buffer runs from 0 to read, so encode
                    // takes only the bytes that were read.
                    buffer.position(read);
                    buffer.flip();
                    encode(buffer, read, nowUs());
                    // Once a stop is requested this returns false, and the loop ends only when
                    // micRunning is cleared.
                    frameAvailableSoon();
                }
            }
            record.stop();
        } finally {
            // Also runs on the early return for a record that failed to initialize.
            record.release();
        }
    }
}
