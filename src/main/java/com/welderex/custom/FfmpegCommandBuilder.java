/*
 * Assembles string-array argument lists for an FFmpeg runner: looping an image into a short clip,
 * overlaying an image near a corner, transcoding, concatenating two clips, and halving the frame
 * size. The static builders that inspect a file read its width, height, bitrate or duration
 * through MediaMetadataRetriever or MediaExtractor and embed those values in the arguments. Most
 * of them return an Object array of the arguments plus a float duration. The instance methods work
 * on slide data: they resolve a slide element's media path and load the session's slides ordered
 * by the "st" start time in their css setting.
 */
package com.welderex.custom;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import app.profile.model.HolderBaseDto;
import app.profile.model.SlideElementDto;
import app.profile.model.SlideHolderDto;

import com.welderex.creator.PageManager;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the FFmpeg command line arguments for various video processing
 * operations: scaling, concatenation, overlays, and encoding settings.
 */
public class FfmpegCommandBuilder {

    /**
     * The constructor discards all of its parameters, and the class keeps no instance fields.
     */
    public FfmpegCommandBuilder(String title, String outputFilePath, boolean overlay,
                                boolean squareHeight, boolean collageMode, String templateTitle, Resources resources, String watermarkText) {
    }

    /**
     * Builds FFmpeg scale + crop filter arguments.
     */
    public static String buildScaleFilter(String[] dimensions, int[] screenSize,
                                          String filterPrefix, int artistNameSize) {
        // dimensions holds height at index 0 and width at index 1, while screenSize holds width
        // then height. The crop offsets centre the screen-sized window in that size. For
        // dimensions {"1920","1080"} and screen {720,1280}, centerX = 540 − 360 = 180.0 and
        // centerY = 960 − 640 = 320.0.
        String targetWidth = dimensions[1];
        double centerX = (Double.parseDouble(dimensions[1]) / 2) - (Double.parseDouble(screenSize[0] + "") / 2);
        double centerY = (Double.parseDouble(dimensions[0]) / 2) - (Double.parseDouble(screenSize[1] + "") / 2);
        double artistHeight = Double.parseDouble(dimensions[0]);
        // In an FFmpeg scale filter, a height of -2 keeps the aspect ratio with an even result.
        // The given height is kept only when it equals the screen plus navigation-bar height minus
        // artistNameSize.
        double finalHeight = artistHeight == Double.parseDouble(
                AppUtils.screenHeightPx + AppUtils.navigationBarHeightPx - artistNameSize + ""
        ) ? artistHeight : -2;
        return " scale=" + targetWidth + ":" + finalHeight + "," + filterPrefix
                + " crop=" + screenSize[0] + ":" + screenSize[1] + ":" + centerX + ":" + centerY;
    }

    /**
     * Sort slides by their start time from CSS settings.
     */
    private void sortByStartTime(List<SlideHolderDto> holderList) {
        // Items without a css setting that parses and passes the "st" checks sort before those
        // with one and compare as equal among themselves. Collections.sort is stable, so equal
        // items keep their input order.
        Collections.sort(holderList, new Comparator<SlideHolderDto>() {
            @Override
            public int compare(SlideHolderDto a, SlideHolderDto b) {
                // Null start times sort first; non-null values are ordered by Double.compare.
                Double stA = startTimeOf(a);
                Double stB = startTimeOf(b);
                if (stA == null) {
                    return stB == null ? 0 : -1;
                }
                if (stB == null) {
                    return 1;
                }
                return Double.compare(stA, stB);
            }
        });
    }

    /**
     * Returns null for a missing css setting, a missing or JSON-null "st" value, or any exception
     * thrown while parsing or converting it.
     */
    private static Double startTimeOf(SlideHolderDto holder) {
        try {
            String css = holder.getElement().getCssSetting();
            if (css != null) {
                com.google.gson.JsonObject node = WelderexHelper.parseJsonObject(css);
                if (node.has("st") && !node.get("st").isJsonNull()) {
                    return node.get("st").getAsDouble();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Build FFmpeg arguments for looping an image into a one second video clip.
     *
     * @param inputVideoPath Source video whose size, bitrate and frame rate are used
     * @param inputImagePath Image to loop
     * @param outputPath     Output video path
     * @return the FFmpeg args (null if the image file is missing) followed by a float
     */
    public static synchronized Object[] buildLoopVideoArgs(File inputVideoPath, File inputImagePath, String outputPath) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(inputVideoPath.getAbsolutePath());

            // extractMetadata returns null when a key is absent, and Integer.valueOf then throws a
            // NumberFormatException. That exception is rethrown by the catch block below.
            Integer width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            Integer height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            Integer bitrate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));

            // Used when no video track declares a frame rate or the extractor fails to open the
            // file.
            Integer frameRate = 24;
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(inputVideoPath.getAbsolutePath());

                // The last video track with a frame rate wins
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                extractor.release();
            }

            // Converts bits per second to kilobits for the "-b:v" value, so 2,000,000 becomes
            // "2000k".
            bitrate /= 1000;
            String[] ffmpegArgs;
            // The float returned with the arguments is fixed at 2.0 and is not read from any media
            // file.
            float durationSec = 2.0F;
            if (inputImagePath.exists()) {
                // Setting keyint and min-keyint to the frame rate places a keyframe every second,
                // and scenecut=-1 stops x264 adding scene-cut keyframes. The second input is
                // generated silent audio, mapped as 1:a.
                ffmpegArgs = new String[]{
                        "-loop", "1",
                        "-i", inputImagePath.getAbsolutePath(),
                        "-f", "lavfi",
                        "-i", "anullsrc=r=44100:cl=mono", // silent 44.1kHz mono audio
                        "-c:v", "libx264",
                        "-b:v", bitrate + "k",
                        "-x264opts", "keyint=" + frameRate + ":min-keyint=" + frameRate + ":scenecut=-1",
                        "-s", width + "x" + height,
                        "-r", frameRate + "",
                        "-t", "1",
                        "-pix_fmt", "yuv420p",
                        "-filter_complex", "[0:v]scale=" + (width) + ":-1 [mainvid]",
                        "-map", "[mainvid]",
                        "-map", "1:a",
                        outputPath
                };
            } else {
                ffmpegArgs = null;
            }

            return new Object[]{ffmpegArgs, durationSec};
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            retriever.release();
        }
    }

    /**
     * Build FFmpeg overlay args placing an image 200px off the bottom-right
     * corner of a video, shown during the last three seconds.
     */
    public static synchronized Object[] buildOverlayArgs(File inputVideoPath, String outputPath, File inputOverlayPath) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(inputVideoPath.getAbsolutePath());

            Integer width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            Integer height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Both defaults survive if the duration metadata is missing or unparsable. The overlay
            // then shows from t = 0, and 1 is returned as the duration.
            float duration = 1;
            float startTime = 0;
            try {
                // Duration is reported in milliseconds
                duration = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                float durationSec = duration / 1000;
                // Only clips longer than 3.5 s get a delayed overlay. A 10000 ms clip gives
                // startTime 7.0, so the image appears for the last 3 s.
                if (durationSec > 3.5) {
                    startTime = durationSec - 3;
                }
            } catch (Exception ignored) {
            }

            // The overlay's top-left corner is placed 200 px in from the right and bottom edges,
            // so a 1280x720 video gives overlay=1080:520. The returned duration is in
            // milliseconds, unlike the other builders.
            String[] ffmpegArgs = new String[]{
                    "-y",
                    "-i", inputVideoPath.getAbsolutePath(),
                    "-i", inputOverlayPath.getAbsolutePath(),
                    "-s", width + "x" + height,
                    "-filter_complex", "[0:v][1:v]overlay=" + (width - 200) + ":" + (height - 200)
                    + ":enable='gte(t," + startTime + ")' ",
                    "-c:a", "copy",
                    "-preset", "veryfast",
                    outputPath
            };

            return new Object[]{ffmpegArgs, duration};
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            retriever.release();
        }
    }

    /**
     * Build basic FFmpeg transcode args (audio to AAC, video to H.264)
     */
    public static synchronized Object[] buildTranscodeArgs(String inputVideoPath, String outputPath) {
        try {
            List<String> commandList = new ArrayList<>();
            // "-threads 0" lets FFmpeg choose the thread count, and "-hwaccel auto" lets it pick a
            // decoder accelerator if one is available.
            commandList.add("-threads");
            commandList.add("0");
            commandList.add("-hwaccel");
            commandList.add("auto");
            commandList.add("-y");
            commandList.add("-i");
            commandList.add(inputVideoPath);
            commandList.add("-c:v");
            commandList.add("libx264");
            commandList.add("-c:a");
            commandList.add("aac");
            commandList.add("-f");
            commandList.add("mp4");
            commandList.add(outputPath);

            // The reported duration is always 0 for this builder.
            return new Object[]{
                    commandList.toArray(new String[commandList.size()]),
                    0 * 1.0f
            };
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Build basic FFmpeg transcode args and report the input duration in seconds.
     */
    public static synchronized Object[] buildTrimArgs(String inputVideoPath, String tempPath,
                                                      File outputFile, long durationUs) {
        // Microseconds are converted to seconds, so 5,000,000 becomes 5.0, which is the float
        // returned with the arguments.
        float durationSec = (float) durationUs / 1000000;
        float trimmedSec = durationSec > 2.5 ? (durationSec - 2) : 0;

        try {
            Math.round(trimmedSec * 100);
            List<String> commandList = new ArrayList<>();
            commandList.add("-threads");
            commandList.add("0");
            commandList.add("-hwaccel");
            commandList.add("auto");
            commandList.add("-y");
            commandList.add("-i");
            commandList.add(inputVideoPath);
            commandList.add("-c:v");
            commandList.add("libx264");
            commandList.add("-c:a");
            commandList.add("aac");
            commandList.add("-f");
            commandList.add("mp4");
            // The encoded output goes to tempPath, not to outputFile.
            commandList.add(tempPath);

            return new Object[]{
                    commandList.toArray(new String[commandList.size()]),
                    durationSec * 1.0f
            };
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Build args to concatenate logo to video
     */
    public static Object[] buildConcatArgs(String inputVideo, String inputLogo,
                                           String outputPath, File tempFile) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String[] ffmpegArgs = null;
        float durationSec;
        try {
            retriever.setDataSource(inputVideo);
            // Metadata duration is in milliseconds and is converted to seconds here.
            durationSec = Float.parseFloat(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ) / 1000;
        } finally {
            retriever.release();
        }
        // The returned duration adds 2 s to the first input's length, so 8.5 s is reported as
        // 10.5.
        durationSec = durationSec + 2;
        // If any of inputLogo, inputVideo or tempFile is null, the arguments stay null while the
        // duration is still returned.
        if (inputLogo != null && inputVideo != null && tempFile != null) {
            ffmpegArgs = new String[]{
                    "-i", inputVideo,
                    "-i", inputLogo,
                    "-threads", "0",
                    "-filter_complex", "[0:v] [0:a] [1:v] [1:a] concat=n=2:v=1:a=1 [v] [a]",
                    "-c:v", "libx264",
                    "-preset", "fast",
                    "-map", "[v]",
                    "-map", "[a]",
                    outputPath};
        }
        return new Object[]{ffmpegArgs, durationSec};
    }

    /**
     * Halves both dimensions with H.264 at CRF 23 and 20 fps. +faststart moves the MP4 index to
     * the front of the file so playback can begin before it fully downloads.
     */
    public static synchronized String[] buildHalfSizeArgs(String inputVideoPath, String outputVideoPath) {
        return new String[]{
                "-i", inputVideoPath,
                "-vf", "scale=iw/2:ih/2",
                "-c:v", "libx264",
                "-c:a", "aac",
                "-crf", "23",
                "-r", "20",
                "-movflags", "+faststart",
                "-preset", "faster",
                outputVideoPath
        };
    }

    /**
     * Resolve the absolute asset path for video/media slides
     */
    public String resolveAssetPath(Context context, SlideElementDto element, String albumId) {
        // 1. Base asset path
        String assetPath = element.getCssId();

        // 2. Adjust path depending on whether this comes from TEMP or Assets directory
        if (element.getClientProperty() == null && element.getOverrideCss() != null) {
            // The path is rebuilt only when clientProperty is null and overrideCss is set. false
            // resolves against the app's external "Assets" directory, and true resolves against
            // "TEMP/<albumId>". Otherwise the raw css id is used.
            if (!element.getOverrideCss()) {
                // From saved Assets
                assetPath = new File(context.getExternalFilesDir("Assets"), element.getCssId()).getAbsolutePath();

                // If it's a .gif, look up the background from CSS settings
                if (assetPath.endsWith(".gif")) {
                    try {
                        // A GIF asset is replaced by the "background" value from the css setting.
                        // A JSON error keeps the Assets path.
                        JSONObject cssJson = new JSONObject(element.getCssSetting());
                        if (cssJson.has("background")) {
                            assetPath = cssJson.getString("background");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // From TEMP
                assetPath = new File(context.getExternalFilesDir("TEMP"), albumId + "/" + element.getCssId()).getAbsolutePath();
            }
        }

        // 3. Normalize storage path
        if (assetPath.contains("//storage")) {
            // Keeps what follows the first "//storage" marker, so "/x//storage/emulated/0/a.mp4"
            // becomes "/storage/emulated/0/a.mp4".
            String[] parts = assetPath.split("\\/\\/storage");
            assetPath = "/storage" + parts[1];
        }

        return assetPath;
    }

    /**
     * Load media items from PageManager session into a list sorted by start time
     */
    public List<SlideHolderDto> loadMediaList() {
        // Returns null when there is no session.
        List<SlideHolderDto> mediaItems = null;
        HolderBaseDto session = PageManager.getSession();
        if (session != null) {
            // Sorting a new ArrayList leaves the order of the session's own list untouched.
            mediaItems = new ArrayList<>(session.getHolderBaseDTO());
            this.sortByStartTime(mediaItems);
        }
        return mediaItems;
    }

    /**
     * Removes logo holders from index 3 on; with moveToEnd the first one
     * found is appended to the end instead.
     */
    public void removeLogoEntries(List<SlideHolderDto> items, boolean moveToEnd) {
        // The first three entries are never examined or removed.
        for (int i = 3; items != null && i < items.size(); i++) {
            SlideHolderDto holder = items.get(i);
            if ("logo".equalsIgnoreCase(holder.getElement().getClientProperty())) {
                items.remove(i);
                if (moveToEnd) {
                    // Moves only the first logo found. For six items with a logo at index 4, it
                    // ends up at index 5.
                    items.add(holder);
                    break;
                }
                // Steps back so the element shifted into position i by the removal is checked
                // next.
                i--;
            }
        }
    }
}
