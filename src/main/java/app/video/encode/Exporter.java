package app.video.encode;

import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import app.profile.model.SoundInfo;
import app.video.ConvertMode;
import app.video.element.RenderElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Exports a video: fits it to the output size, draws the elements over it, sets its sound and
 * encodes the result to the destination file, with one ffmpeg command run through the app's
 * FFmpeg. The listener hears progress (0 to 1), then completion or the error; callbacks arrive on
 * the main thread.
 */
public class Exporter {

    public interface Listener {
        void onProgress(double progress);

        void onComplete();

        void onError(Exception e);
    }

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");

    private final String srcPath;
    private final String dstPath;
    private final String tag;
    private ConvertMode convertMode = ConvertMode.PRESERVE_ASPECT_CROP;
    private boolean gallery;
    private boolean linkShared;
    private boolean deleteSource;
    private boolean chroma;
    private int width, height;
    private RenderElement elements = new RenderElement();
    private boolean noMusic;
    private boolean audioEnabled = true;
    private boolean hardwareAccel;
    private boolean overwrite;
    private SoundInfo audioTrack;
    private Listener listener;
    private volatile boolean cancelled;
    private boolean finished;
    private File tempDir;

    public Exporter(String srcPath, String dstPath) {
        this.srcPath = srcPath;
        this.dstPath = dstPath;
        this.tag = "Exporter:" + dstPath;
    }

    public void setConvertMode(ConvertMode convertMode) {
        this.convertMode = convertMode;
    }

    /** A source picked from the gallery keeps its own frame rate; recordings take VideoEncoder's. */
    public void setGallery(boolean gallery) {
        this.gallery = gallery;
    }

    /** A video shared as a link is written with its index first, so it can play while it loads. */
    public void setLinkShared(boolean linkShared) {
        this.linkShared = linkShared;
    }

    /** Deletes the source once the export has completed. */
    public void setDeleteSource(boolean deleteSource) {
        this.deleteSource = deleteSource;
    }

    /**
     * A green-screen source: its background is keyed out and refilled with pure green, the colour
     * the chroma player removes.
     */
    public void setChroma(boolean chroma) {
        this.chroma = chroma;
    }

    /** Output size; the source is scaled (and cropped, by the convert mode) to it. 0 keeps the size. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setElements(RenderElement elements) {
        this.elements = elements != null ? elements : new RenderElement();
    }

    /** Exports without any sound. */
    public void setNoMusic(boolean noMusic) {
        this.noMusic = noMusic;
    }

    /** Keeps the source's own sound (mixed with the audio track when there is one). */
    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    /** Lets ffmpeg decode the source with a hardware decoder where there is one. */
    public void setHardwareAccel(boolean hardwareAccel) {
        this.hardwareAccel = hardwareAccel;
    }

    /** Whether an existing destination file is replaced; otherwise the export fails on it. */
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /** Music laid under the video (its URL or path), looped to the video's length. */
    public void setAudioTrack(SoundInfo audioTrack) {
        this.audioTrack = audioTrack;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts the export on a background thread and returns at once. */
    public void start() {
        cancelled = false;
        synchronized (this) {
            finished = false;
        }
        new Thread(() -> {
            String[] command;
            try {
                // Built under the lock, so a cancel meanwhile waits and then removes every element file
                synchronized (this) {
                    command = cancelled ? null : buildCommand();
                }
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> finish(e));
                return;
            }
            if (cancelled) {
                return;
            }
            try {
                FFmpeg.getInstance(null, tag).execute(command, dstPath, new ExecuteBinaryResponseHandler() {
                    private double duration;

                    @Override
                    public void onProgress(String line) {
                        if (duration <= 0) {
                            Matcher m = DURATION.matcher(line);
                            if (m.find()) {
                                duration = seconds(m);
                            }
                            return;
                        }
                        Matcher m = TIME.matcher(line);
                        if (m.find() && listener != null) {
                            listener.onProgress(Math.min(1d, seconds(m) / duration));
                        }
                    }

                    @Override
                    public void onSuccess(String message) {
                        if (deleteSource) {
                            new File(srcPath).delete();
                        }
                        finish(null);
                    }

                    @Override
                    public void onFailure(String message) {
                        int from = Math.max(0, message.length() - 500);
                        finish(new IOException("export of " + srcPath + " failed: " + message.substring(from)));
                    }
                });
                // A cancel between the check above and execute found no process to stop
                if (cancelled) {
                    FFmpeg.getInstance(null, tag).killRunningProcesses();
                }
            } catch (Exception e) {
                finish(e);
            }
        }, "Exporter").start();
    }

    /** Stops a running export; the listener hears an error, since no video was made. */
    public void cancel() {
        cancelled = true;
        FFmpeg.getInstance(null, tag).killRunningProcesses();
        finish(new IOException("export of " + srcPath + " cancelled"));
    }

    /** Ends the current run once: removes the element files and tells the listener. */
    private synchronized void finish(Exception error) {
        if (finished) {
            return;
        }
        finished = true;
        FFmpeg.clearInstance(tag);
        if (tempDir != null) {
            File[] dirs = tempDir.listFiles();
            if (dirs != null) {
                for (File dir : dirs) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                    dir.delete();
                }
            }
            tempDir.delete();
            tempDir = null;
        }
        if (listener != null) {
            if (error == null) {
                listener.onComplete();
            } else {
                listener.onError(error);
            }
        }
    }

    private String[] buildCommand() throws IOException {
        File dst = new File(dstPath).getAbsoluteFile();
        tempDir = new File(dst.getParentFile(), "." + dst.getName() + ".elements");
        if (!tempDir.isDirectory() && !tempDir.mkdirs()) {
            throw new IOException("cannot create " + tempDir);
        }
        Graph graph = new Graph(tempDir);
        String video = "[0:v]";
        if (width > 0 && height > 0) {
            video = graph.addFilter(video, convertMode == ConvertMode.PRESERVE_ASPECT_CROP
                    ? "scale=" + width + ":" + height + ":force_original_aspect_ratio=increase,crop="
                    + width + ":" + height + ",setsar=1"
                    : "scale=" + width + ":" + height + ",setsar=1");
        }
        if (chroma) {
            String[] copies = graph.split(video);
            String green = graph.addFilter(copies[0], "drawbox=x=0:y=0:w=iw:h=ih:color=0x00FF00:t=fill");
            String keyed = graph.addFilter(copies[1], "chromakey=0x00FF00:0.3:0.1");
            video = graph.addFilter(green + keyed, "overlay");
        }
        video = elements.render(graph, video);
        video = graph.addFilter(video, "format=yuv420p");

        int audioInput = -1;
        if (audioTrack != null && audioTrack.getUrl() != null && !noMusic) {
            audioInput = graph.addInput("-stream_loop", "-1", "-i", audioTrack.getUrl());
        }
        String audio = null;
        if (!noMusic) {
            if (audioInput >= 0 && audioEnabled) {
                audio = graph.addFilter("[0:a][" + audioInput + ":a]", "amix=inputs=2:duration=first");
            } else if (audioInput >= 0) {
                audio = audioInput + ":a";
            } else if (audioEnabled) {
                audio = "0:a?";
            }
        }

        List<String> cmd = new ArrayList<>();
        cmd.add(overwrite ? "-y" : "-n");
        if (hardwareAccel) {
            cmd.addAll(Arrays.asList("-hwaccel", "auto"));
        }
        cmd.addAll(Arrays.asList("-i", srcPath));
        cmd.addAll(graph.inputs);
        cmd.addAll(Arrays.asList("-filter_complex", graph.filters(), "-map", video));
        if (audio != null) {
            cmd.addAll(Arrays.asList("-map", audio, "-c:a", "aac"));
            if (audioInput >= 0) {
                cmd.add("-shortest");
            }
        } else {
            cmd.add("-an");
        }
        if (!gallery && VideoEncoder.getFrameRate() > 0) {
            cmd.addAll(Arrays.asList("-r", String.valueOf(VideoEncoder.getFrameRate())));
        }
        if (linkShared) {
            cmd.addAll(Arrays.asList("-movflags", "+faststart"));
        }
        cmd.add(dstPath);
        return cmd.toArray(new String[0]);
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600d + Integer.parseInt(m.group(2)) * 60d + Double.parseDouble(m.group(3));
    }

    /**
     * The ffmpeg inputs and filter graph of one export, which the elements add to. Input 0 is the
     * source video.
     */
    public static final class Graph {
        final List<String> inputs = new ArrayList<>();
        private final StringBuilder filters = new StringBuilder();
        private final File tempDir;
        private int inputCount = 1;
        private int labelCount;
        private int dirCount;

        Graph(File tempDir) {
            this.tempDir = tempDir;
        }

        /** Adds an input given by its ffmpeg arguments (ending with "-i", path); returns its index. */
        public int addInput(String... args) {
            inputs.addAll(Arrays.asList(args));
            return inputCount++;
        }

        /** Adds filter applied to the labelled streams in; returns the label of its output. */
        public String addFilter(String in, String filter) {
            String out = "[e" + (labelCount++) + "]";
            if (filters.length() > 0) {
                filters.append(';');
            }
            filters.append(in).append(filter).append(out);
            return out;
        }

        /** Two copies of the labelled stream in. */
        public String[] split(String in) {
            String first = "[e" + (labelCount++) + "]", second = "[e" + (labelCount++) + "]";
            if (filters.length() > 0) {
                filters.append(';');
            }
            filters.append(in).append("split").append(first).append(second);
            return new String[]{first, second};
        }

        /** A new empty directory for an element's files, deleted when the export ends. */
        public File newTempDir() throws IOException {
            File dir = new File(tempDir, "element" + (dirCount++));
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            return dir;
        }

        String filters() {
            return filters.toString();
        }
    }
}
