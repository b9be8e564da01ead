/*
 * Renders overlay elements onto a recorded video and exports the result as a background job.
 * onRunJob snapshots the shared AppUtils.scaleFactor. processVideo then reads paths and flags from
 * the job extras, picks even output dimensions, builds one bitmap or GIF render element per
 * overlay entry and hands them to an Exporter. The job thread blocks on a latch until the
 * exporter's listener reports completion or error; those callbacks write ISCOMPLETE/ISFAILED to a
 * per-video SharedPreferences file, send local broadcasts, set the inherited result and restore
 * scaleFactor. blurAndResize is the RenderScript helper that shrinks overlay bitmaps.
 */
package com.welderex.upload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.Type;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.welderex.creator.PageManager;
import com.welderex.custom.FfmpegCommandBuilder;
import com.welderex.element2.MusicWidget;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.video.encoder.VideoEncoder;
import com.live.hootout.R;

import app.profile.model.SlideElementDto;
import app.profile.model.SlideHolderDto;
import app.profile.model.SoundInfo;
import app.video.ConvertMode;
import app.video.element.BitmapElement;
import app.video.element.ElementList;
import app.video.element.ElementRenderer;
import app.video.element.GifElement;
import app.video.element.RenderElement;
import app.video.encode.Exporter;

import pl.droidsonroids.gif.GifDrawable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class VideoProcessJob extends BaseVideoJob {
    /**
     * Cast to int, so a fractional AppUtils.scaleFactor is truncated here. The exact value, kept in
     * originalScaleFactor, is written back on completion, error, interruption, any setup exception
     * and cancel, because processVideo overwrites the shared static.
     */
    int originalScale = (int) AppUtils.scaleFactor;
    private float originalScaleFactor = AppUtils.scaleFactor;
    /**
     * Created lazily on the first broadcastStatus call.
     */
    private LocalBroadcastManager broadcaster = null;
    /**
     * Set once the exporter is built so that onCancel can stop it; it stays null if setup fails
     * before that point.
     */
    private Exporter converter = null;
    /**
     * Copied from the extras for broadcastStatus, so a broadcast sent before it is read carries
     * null.
     */
    private String finalVideoPath = null;

    @Override
    protected Job.Result onRunJob(Job.Params jobParams) {
        // Both snapshots are taken again here because the field initialisers ran when the factory
        // built the job, and the shared static may hold a different value by the time the job
        // runs.
        originalScale = (int) AppUtils.scaleFactor;
        originalScaleFactor = AppUtils.scaleFactor;
        return processVideo(jobParams);
    }

    /**
     * The exporter reports asynchronously, so this method blocks on a one-count latch that each
     * listener callback releases, then returns whatever result the callback set.
     */
    private Job.Result processVideo(Job.Params jobParams) {
        AppLog.verbose("BATCH_ACTIVITY_ISSUES", "VideoProcessJob - startWorkOnNewThread called");
        String musicId;
        PersistableBundleCompat parameters = jobParams.getExtras();
        String uniqueID = parameters.getString("UNIQUEID", null);
        // Status flags for this video go into a SharedPreferences file named after its UNIQUEID;
        // the success path, both failure paths and nothing else write to it.
        final SharedPreferences sp = AppUtils.getAppContext(getContext()).getSharedPreferences(uniqueID, Context.MODE_PRIVATE);
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        try {
            int videoStartTime = VideoEncoder.videoSpeed;

            int videoSpeed = parameters.getInt("VIDEOSPEED", VideoEncoder.videoSpeed);
            String OG_VID_DIM = parameters.getString("OG_VID_DIM", null);
            String OG_DIM = parameters.getString("OG_DIM", null);
            boolean OPT_CONTAINS_AUDIO = parameters.getBoolean("CONTAINS_AUDIO", false);
            String ogCameraRes = parameters.getString("OG_DIM", null);

            boolean isGallery = parameters.getBoolean("IS_GALLERY", false);
            boolean isLinkShared = parameters.getBoolean("ISLINKSHARED", false);
            final String CURRENT_VID_PATH = parameters.getString("RAW_VID_PATH", null);
            final String videoFinalPath = parameters.getString("FINAL_VID_PATH", null);
            // Kept in a field so that every status broadcast can include the output path.
            finalVideoPath = videoFinalPath;

            SoundInfo slideSoundInfo = null;

            String final_folder_path = parameters.getString("FINAL_FOLDER_PATH", null);
            int width = AppUtils.screenWidthPx;
            // The navigation bar height is added to the screen height, and the pair is swapped if
            // needed so the width is the shorter side: a width of 2280 against 1080 plus a 120 bar
            // becomes 1200 by 2280.
            int height = AppUtils.navigationBarHeightPx + AppUtils.screenHeightPx;
            int altTemp = width;
            if (width > height) {
                width = height;
                height = altTemp;
            }
            int nextEvenWidth = 0, nextEvenHeight = 0;
            boolean isEven = false;
            // Small outputs are rendered at their original size, larger ones are scaled down
            boolean keepOriginalSize;
            // When the first page carries a sound, the player of the first widget is released and
            // that widget is removed from PageManager before export; with no sound or no widgets,
            // nothing changes.
            SlideHolderDto slideData = PageManager.getFirstPage();
            if (slideData != null) {
                slideSoundInfo = slideData.getFormSetDTO().getSoundDTO();
                if (slideSoundInfo != null) {
                    MusicWidget widget;
                    if (PageManager.getWidgets().size() > 0) {
                        widget = PageManager.getWidgets().get(0);
                        widget.releasePlayer();
                        PageManager.removeWidget(widget);
                    }
                }
            }
            // For 1080 by 2280 with a scale factor of 1.5, the second branch gives 720 by 1520;
            // both are even, so the search loop below is skipped.
            if (width <= 720) {
                nextEvenWidth = width;
                nextEvenHeight = height;
                keepOriginalSize = true;
            } else {
                nextEvenWidth = (int) (width / AppUtils.scaleFactor);
                nextEvenHeight = (int) (height / AppUtils.scaleFactor);
                keepOriginalSize = false;
            }
            if (nextEvenWidth % 2 == 0 && nextEvenHeight % 2 == 0)
                isEven = true;
            int newWidth = nextEvenWidth, newHeigth = nextEvenHeight;
            float scale = 0;
            // Grow the width until both dimensions are even and the height grows by a whole number
            while (!isEven && scale <= 750) {
                ++scale;
                newWidth = nextEvenWidth + (int) scale;
                if (newWidth % 2 == 0) {
                    float decimalValue = scale / nextEvenWidth * nextEvenHeight;
                    String[] magicNO = ("" + decimalValue).split("\\.");
                    magicNO[1] = magicNO[1].substring(0, magicNO[1].length() >= 1 ? 1 : magicNO[1].length());
                    decimalValue = Float.parseFloat(magicNO[0] + "." + magicNO[1]);
                    if (decimalValue % 1 == 0) {
                        newHeigth = nextEvenHeight + (int) decimalValue;
                        isEven = newWidth % 2 == 0 && newHeigth % 2 == 0;
                    } else isEven = false;
                } else isEven = false;
            }
            // Overwrites the shared scale factor with the ratio of screen width to output width,
            // for example 1080/720 = 1.5, or 719/728 in the case above. The bitmap scaling below
            // reads this value; the listener callbacks, the catch blocks and onCancel write the
            // snapshot back.
            AppUtils.scaleFactor = ((float) width) / newWidth;
            nextEvenWidth = newWidth;
            nextEvenHeight = newHeigth;
            AppLog.verbose("VideoProcessJob", "NEWWIDTH = " + width + " NEWHEIGHT = " + height + " ogVidDim = " + OG_VID_DIM +
                    " ogDim = " + OG_DIM + " ogCameraResolution = " + ogCameraRes);
            FfmpegCommandBuilder commandBuilder = new FfmpegCommandBuilder(OG_VID_DIM, OG_DIM, OPT_CONTAINS_AUDIO, false,
                    isGallery, CURRENT_VID_PATH, getContext().getResources(), ogCameraRes);
            // The command builder supplies the slide entries for this recording, with logo entries
            // removed, and below it resolves each entry's file path.
            List<SlideHolderDto> holderList = commandBuilder.loadMediaList();
            commandBuilder.removeLogoEntries(holderList, false);
            // One RenderScript context is shared by every blurAndResize call in the loop.
            final RenderScript renderScript = RenderScript.create(getContext());
            ArrayList<RenderElement> effectStack = new ArrayList<>();
            if (holderList != null) {
                SlideElementDto element;
                String[] attribute;
                float x, y;
                Bitmap placeholder;
                ElementRenderer renderElement;
                BitmapFactory.Options options;
                // Entries before index 3 never become overlay elements.
                for (int index = 3, count = holderList.size(); index < count; index++) {
                    element = holderList.get(index).getElement();
                    // Elements with id 10 or 11 are skipped; an element with a null id is still
                    // rendered.
                    if (element.getId() == null || element.getId() != 11 && element.getId() != 10) {
                        // The returned array is positional and matches the key order, with null
                        // for a missing key: 0 x, 1 y, 2 start, 3 hold, 4 height, 5 width, 6
                        // animated, 9 rotation, 10 scale size and 12 extra animation. The other
                        // indices are not read here.
                        attribute = WelderexHelper.getJsonStrings(element.getCssSetting(), "x_cord", "y_cord", "st", "ht",
                                "height", "width", "is_animated", "is_instantshow", "is_vid", "elem_rotate", "elem_scalesize", "elem_scale", "extra_anim");
                        x = attribute[0] != null ? Float.parseFloat(attribute[0]) : 0;
                        y = attribute[1] != null ? Float.parseFloat(attribute[1]) : 0;
                        // Positions are mapped from screen space to output space by ratio: x 540
                        // on a 1080 screen becomes 360 on a 720 output.
                        float newX = x / width * nextEvenWidth;
                        float newY = nextEvenHeight * (y / height);
                        AppLog.verbose("SCALEFACTORING", "OLD X = " + attribute[0] + " NEW X = " + newX + "\n" + "OLD Y = " + attribute[1] + " NEW Y = " + newY);

                        placeholder = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.transparency);
                        String fileUri = commandBuilder.resolveAssetPath(getContext(), element, final_folder_path);
                        // The presence of is_animated, not its value, selects the GIF path; its
                        // flag is also set on the element further down.
                        if (attribute[6] != null) {
                            GifDrawable gifDrawable = null;
                            try {
                                // Paths starting with "emo" are loaded from the app's assets and
                                // all others from the file system.
                                gifDrawable = fileUri.startsWith("emo") ?
                                        new GifDrawable(getContext().getAssets(), fileUri) :
                                        new GifDrawable(fileUri);
                            } catch (IOException e) {
                                // An element whose GIF cannot be opened is left out, and the loop
                                // moves on to the next one.
                                continue;
                            }
                            renderElement = new GifElement(gifDrawable);
                        } else {
                            options = new BitmapFactory.Options();
                            options.inScaled = true;
                            Bitmap nnBitmap = BitmapFactory.decodeFile(fileUri, options);
                            // A file that cannot be decoded is skipped in the same way.
                            if (nnBitmap == null)
                                continue;
                            // A missing value becomes -2, and any value that is not positive falls
                            // back to the decoded bitmap's own size.
                            int bmpHeight = attribute[4] != null ? Integer.parseInt(attribute[4]) : -2;
                            int bmpWidth = attribute[5] != null ? Integer.parseInt(attribute[5]) : -2;
                            bmpHeight = bmpHeight > 0 ? bmpHeight : nnBitmap.getHeight();
                            bmpWidth = bmpWidth > 0 ? bmpWidth : nnBitmap.getWidth();
                            // The bitmap is resized to the requested width, with the height
                            // following its aspect ratio, so the requested height only decides
                            // whether a resize happens; a factor of 1 lets blurAndResize derive
                            // the blur from the shrink ratio.
                            if (bmpWidth != nnBitmap.getWidth() || bmpHeight != nnBitmap.getHeight()) {
                                nnBitmap = blurAndResize(renderScript, nnBitmap, bmpWidth, 1.0f);
                            }
                            // Example: a 300-pixel bitmap with a scale factor of 1.5 shrinks to
                            // 200 pixels. That happens only when the output was scaled down; at
                            // that factor the blur radius clamps to its minimum.
                            int blurWidth = (int) (nnBitmap.getWidth() / AppUtils.scaleFactor);
                            if (!keepOriginalSize) {
                                nnBitmap = blurAndResize(renderScript, nnBitmap, blurWidth, AppUtils.scaleFactor);
                            }
                            renderElement = new BitmapElement(nnBitmap);
                        }
                        // Every element gets the full output frame size; the optional attributes
                        // below are applied only when present and parse as numbers.
                        renderElement.setSize(nextEvenWidth, nextEvenHeight);
                        renderElement.setPlaceholder(placeholder);
                        renderElement.setX(newX);
                        renderElement.setY(newY);
                        if (attribute[2] != null) {
                            renderElement.setStartTime(Float.parseFloat(attribute[2]));
                        }
                        if (attribute[3] != null) {
                            renderElement.setHoldTime(Float.parseFloat(attribute[3]));
                        }
                        if (attribute[9] != null) {
                            renderElement.setRotation(Float.parseFloat(attribute[9]));
                        }
                        if (attribute[10] != null) {
                            renderElement.setScaleSize(Float.parseFloat(attribute[10]));
                        }
                        if (attribute[6] != null) {
                            renderElement.setAnimated(true);
                        }
                        if (attribute[12] != null) {
                            renderElement.setAnimation(attribute[12]);
                        }
                        effectStack.add(renderElement);
                    }
                }
            }
            RenderElement[] elementArray;
            // With no usable overlays, a single default RenderElement is passed, so the exporter
            // always receives at least one element.
            if (effectStack.size() > 0) {
                elementArray = new RenderElement[effectStack.size()];
                effectStack.toArray(elementArray);
            } else {
                elementArray = new RenderElement[]{new RenderElement()};
            }

            // Hardware acceleration is always off for this export.
            boolean OPT_OPTIMIZE_FPS = false;
            boolean enableAudio = OPT_CONTAINS_AUDIO;
            boolean exportVidSilently = false;

            // A sound counts as no music when its URL contains "NoMusic" or its FILE_ID equals
            // "NoMusic". The video is then exported silently, with audio disabled and no audio
            // track attached.
            if (OPT_CONTAINS_AUDIO && slideSoundInfo != null) {
                boolean isNoMusic = slideSoundInfo.getUrl().contains("NoMusic");
                if (!isNoMusic) {
                    Object tMusicId = slideSoundInfo.get("FILE_ID");
                    musicId = tMusicId != null ? tMusicId + "" : null;
                    isNoMusic = musicId != null && musicId.equals("NoMusic");
                }
                if (isNoMusic) {
                    exportVidSilently = true;
                    slideSoundInfo = null;
                    enableAudio = false;
                }
            }
            // Any earlier file at the final path is removed before export, and the exporter is
            // also told not to overwrite.
            File outputFile = new File(videoFinalPath);
            if (outputFile.isFile() && outputFile.exists()) {
                outputFile.delete();
            }
            Exporter exporter = new Exporter(CURRENT_VID_PATH, videoFinalPath);
            // The exporter crops to the output size while keeping the aspect ratio, and keeps the
            // source recording.
            exporter.setConvertMode(ConvertMode.PRESERVE_ASPECT_CROP);
            exporter.setGallery(isGallery);
            exporter.setLinkShared(isLinkShared);
            exporter.setDeleteSource(false);
            exporter.setSize(nextEvenWidth, nextEvenHeight);
            exporter.setElements(new ElementList(elementArray));
            exporter.setNoMusic(exportVidSilently);
            exporter.setAudioEnabled(enableAudio);
            exporter.setHardwareAccel(OPT_OPTIMIZE_FPS);
            exporter.setOverwrite(false);
            SharedPreferences finalSp = sp;
            String finalUniqueID = uniqueID;
            // Publishing the exporter before start lets onCancel reach it from another thread.
            converter = exporter;
            exporter.setListener(new Exporter.Listener() {
                @Override
                public void onProgress(double p) {
                    // Progress arrives as a fraction: 0.42 is broadcast as 42.
                    broadcastStatus(finalUniqueID, (int) (p * 100), "VIDEOPROGRESS");
                }

                @Override
                public void onComplete() {
                    // The shared scale factor is restored first, before any other completion work.
                    AppUtils.scaleFactor = originalScaleFactor;
                    result = Job.Result.SUCCESS;

                    SharedPreferences.Editor edit = finalSp.edit();
                    edit.putBoolean("ISCOMPLETE", true);
                    edit.putBoolean("ISFAILED", false);
                    // commit writes synchronously, so the flags are stored before the completion
                    // broadcast goes out.
                    edit.commit();

                    broadcastStatus(finalUniqueID, 100, "VIDEOCOMPLETE");
                    try {
                        // Releasing the latch lets processVideo return the result set just above.
                        countDownLatch.countDown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception e) {
                    AppUtils.scaleFactor = originalScaleFactor;

                    SharedPreferences.Editor edit = finalSp.edit();
                    edit.putBoolean("ISCOMPLETE", false);
                    edit.putBoolean("ISFAILED", true);
                    edit.commit();

                    // A partly written output file is deleted on error.
                    File outputFile = new File(videoFinalPath);
                    if (outputFile.isFile() && outputFile.exists()) {
                        outputFile.delete();
                    }

                    e.printStackTrace();
                    result = Job.Result.FAILURE;
                    broadcastStatus(finalUniqueID, 0, "VIDEOCONVFAILED");
                    try {
                        countDownLatch.countDown();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // The track is attached only if the no-music check above kept it.
            if (slideSoundInfo != null) {
                converter.setAudioTrack(slideSoundInfo);
            }
            // The export runs asynchronously; the await below has no timeout and returns only
            // after one of the callbacks counts down.
            converter.start();
            try {
                // If interrupted, the export is cancelled and the method returns FAILURE.
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                AppUtils.scaleFactor = originalScaleFactor;
                converter.cancel();
                result = Job.Result.FAILURE;
                // Restores the thread's interrupt flag, which the caught exception cleared, so the
                // job framework can see it.
                Thread.currentThread().interrupt();
            }
        } catch (final Exception e) {
            AppUtils.scaleFactor = originalScaleFactor;
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("ISCOMPLETE", false);
            edit.putBoolean("ISFAILED", true);
            edit.commit();
            AppLog.debugWithThrowable("BATCH_ACTIVITY_ISSUES", "VideoProcessJob - startWorkOnNewThread failed in first try block", e);
            e.printStackTrace();
            result = Job.Result.FAILURE;
            broadcastStatus(uniqueID, 0, "VIDEOCONVFAILED");
            try {
                countDownLatch.countDown();
            } catch (Exception e1) {
                e1.printStackTrace();
                AppLog.debugWithThrowable("BATCH_ACTIVITY_ISSUES", "VideoProcessJob - startWorkOnNewThread failed in second try block", e1);
            }
            AppUtils.scaleFactor = originalScaleFactor;
        }
        // This is the field inherited from BaseVideoJob, set by whichever path finished the run.
        return result;
    }

    @Override
    protected void onCancel() {
        // The field is read once into a local, so the null check and the cancel use the same
        // reference; before the exporter is built, only the scale factor is restored.
        AppUtils.scaleFactor = originalScaleFactor;
        Exporter converter = this.converter;
        if (converter != null)
            converter.cancel();
    }

    @Override
    protected void onReschedule(int newJobId) {

    }

    private void broadcastStatus(String uniqueID, int value, String action) {
        if (broadcaster == null) {
            broadcaster = LocalBroadcastManager.getInstance(getContext());
        }
        // Receivers filter on this action string exactly as spelled. The value is a percentage for
        // progress, 100 on completion and 0 on failure, and the notification flag is always true.
        Intent finalIntent = new Intent("VIDEOPORCESSINTENT");
        finalIntent.putExtra("action", action);
        finalIntent.putExtra("UNIQUEID", uniqueID);
        finalIntent.putExtra("videoFinalPath", finalVideoPath);
        finalIntent.putExtra("ffmpegPercentCounts", value);
        finalIntent.putExtra("isNotification", true);

        broadcaster.sendBroadcast(finalIntent);
    }

    /**
     * Blurs the whole bitmap and then resizes it with bicubic filtering to outputWidth; the output
     * height follows the input's aspect ratio, so 400 by 200 resized to 100 becomes 100 by 50.
     */
    private Bitmap blurAndResize(RenderScript rs, Bitmap inputBitmap, int outputWidth, float blurFactor) {
        Bitmap.Config config = inputBitmap.getConfig();
        int bitmapWidth = inputBitmap.getWidth();
        int bitmapHeight = inputBitmap.getHeight();
        float ogAspectRatio = (float) bitmapWidth / (float) bitmapHeight;
        int ogWidth = inputBitmap.getWidth();
        int outputHeight = (int) (outputWidth / ogAspectRatio);
        // A factor of 1 means the blur follows the downscale ratio
        if (blurFactor == 1) {
            // Example: shrinking 1000 pixels to 500 gives a factor of 2.
            blurFactor = (float) ogWidth / outputWidth;
        }
        float blurFactorMinValue = 0.0001f;
        float blurFactorMaxValue = 25.0f;
        // The radius is factor/π*2.5-1.5, clamped to the 0.0001–25 range that the blur script
        // accepts: a factor of 2 gives about 0.09, 1.5 goes negative and clamps to the minimum,
        // and about 33 or more reaches 25.
        float blurRadius = Math.min(blurFactorMaxValue, Math.max(blurFactorMinValue, blurFactor / (float) Math.PI * 2.5f - 1.5f));

        // The input allocation is built with mipmaps kept in sync and is used only as the blur's
        // input.
        Allocation inputAllocationForBlur = Allocation.createFromBitmap(
                rs, inputBitmap,
                Allocation.MipmapControl.MIPMAP_ON_SYNC_TO_TEXTURE,
                Allocation.USAGE_SCRIPT);
        // The blur writes into an allocation of the same type, keeping the input's size and pixel
        // element.
        Allocation outputAllocation = Allocation.createTyped(
                rs, inputAllocationForBlur.getType());

        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, inputAllocationForBlur.getElement());

        scriptIntrinsicBlur.setRadius(blurRadius);

        scriptIntrinsicBlur.setInput(inputAllocationForBlur);
        scriptIntrinsicBlur.forEach(outputAllocation);

        // The input allocation and the blur script are freed before the resize, so only the
        // blurred allocation remains.
        inputAllocationForBlur.destroy();

        scriptIntrinsicBlur.destroy();
        // The result bitmap keeps the input's config, so the resize output can be copied into it
        // directly.
        Bitmap outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight, config);
        Allocation renderAllocation = Allocation.createTyped(
                rs, Type.createXY(rs, outputAllocation.getElement(), outputWidth, outputHeight));
        ScriptIntrinsicResize scriptIntrinsicResize = ScriptIntrinsicResize.create(rs);
        scriptIntrinsicResize.setInput(outputAllocation);
        // The resize reads the blurred allocation and fills the smaller output-sized allocation.
        scriptIntrinsicResize.forEach_bicubic(renderAllocation);
        renderAllocation.copyTo(outputBitmap);

        // All three RenderScript objects created for the resize are destroyed; the shared
        // RenderScript context is left open for the caller.
        outputAllocation.destroy();
        renderAllocation.destroy();
        scriptIntrinsicResize.destroy();
        return outputBitmap;
    }
}
