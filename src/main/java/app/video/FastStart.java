package app.video;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Moves the index ("moov" atom) of an MP4 file in front of its media data, so the video can play
 * while it downloads. The top-level atoms are read here; the rewrite is a stream copy by the
 * app's FFmpeg. Blocks, so it must not run on the main thread.
 */
public class FastStart {

    /** The file's atom structure is broken. */
    public static class MalformedFileException extends Exception {
        public MalformedFileException(String message) {
            super(message);
        }
    }

    /** The file is not an MP4 / QuickTime file, or has no index to move. */
    public static class UnsupportedFileException extends Exception {
        public UnsupportedFileException(String message) {
            super(message);
        }
    }

    private FastStart() {
    }

    /**
     * Writes a copy of in with its index first to out. Returns false, writing nothing, when the
     * index is already first.
     */
    public static boolean fastStart(File in, File out) throws IOException, MalformedFileException, UnsupportedFileException {
        boolean moovFound = false, mdatFound = false, moovFirst = false;
        try (DataInputStream data = new DataInputStream(new FileInputStream(in))) {
            long position = 0, length = in.length();
            boolean first = true;
            while (position < length && !(moovFound && mdatFound)) {
                long size;
                int type;
                try {
                    size = data.readInt() & 0xFFFFFFFFL;
                    type = data.readInt();
                } catch (EOFException e) {
                    throw new MalformedFileException("atom header cut off at " + position);
                }
                long header = 8;
                if (size == 1) {
                    size = data.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = length - position;
                }
                if (size < header || position + size > length) {
                    throw new MalformedFileException("bad atom size " + size + " at " + position);
                }
                String name = new String(new byte[]{(byte) (type >> 24), (byte) (type >> 16), (byte) (type >> 8), (byte) type}, "ISO-8859-1");
                if (first && !name.equals("ftyp") && !name.equals("moov") && !name.equals("mdat")
                        && !name.equals("wide") && !name.equals("free") && !name.equals("skip")) {
                    throw new UnsupportedFileException("not an MP4 file: first atom " + name);
                }
                first = false;
                if (name.equals("moov")) {
                    moovFound = true;
                    moovFirst = !mdatFound;
                } else if (name.equals("mdat")) {
                    mdatFound = true;
                }
                long skip = size - header;
                while (skip > 0) {
                    long skipped = data.skip(skip);
                    if (skipped <= 0) {
                        throw new MalformedFileException("atom " + name + " cut off");
                    }
                    skip -= skipped;
                }
                position += size;
            }
        }
        if (!moovFound) {
            throw new UnsupportedFileException("no moov atom in " + in);
        }
        if (moovFirst) {
            return false;
        }
        String[] command = {"-y", "-i", in.getAbsolutePath(), "-map", "0", "-c", "copy", "-movflags", "+faststart",
                out.getAbsolutePath()};
        final CountDownLatch done = new CountDownLatch(1);
        final String[] failure = {null};
        try {
            FFmpeg.getInstance(null, "FastStart").execute(command, out.getAbsolutePath(), new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String message) {
                    failure[0] = message;
                }

                @Override
                public void onFinish() {
                    done.countDown();
                }
            });
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("fast start of " + in + " interrupted", e);
        } catch (Exception e) {
            throw new IOException("cannot run fast start of " + in, e);
        }
        if (failure[0] != null) {
            throw new IOException("fast start of " + in + " failed: " + failure[0]);
        }
        return true;
    }
}
