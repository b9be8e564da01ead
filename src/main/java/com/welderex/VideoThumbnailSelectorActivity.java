/*
 * Lets the user pick a cover frame for a recorded video, then saves it as an image and hands the
 * video bundle back through CreatorActivity's callback. onCreate opens the video with a
 * MediaMetadataRetriever, reads its length, and starts a background task that samples about
 * fifteen frames into a horizontal strip. Meanwhile the seek bar scrubs through the video in
 * milliseconds and shows the frame at that time, both as the cover and as a square seek-bar thumb.
 * The retriever is shared with the background task and guarded by its own lock, which onDestroy
 * also takes before releasing it.
 */
package com.welderex;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.utils.AppLog;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.LoadingDialog;
import com.live.hootout.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoThumbnailSelectorActivity extends MyFeedsReplyActivity {

    private ImageView coverImageView;
    private RecyclerView thumbnailRecycler;
    private RecyclerView.LayoutManager layoutManager;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * videoPath is redirected to a segment file named after segmentName unless it already names
     * one.
     */
    private String videoPath = null, segmentName = "rc_seg_1";
    private String screenShotPath = null;
    /**
     * Video length in milliseconds, read from the file's metadata; 0 when unknown.
     */
    private int duration = 0;
    /**
     * Milliseconds between sampled frames, recomputed from duration in onCreate.
     */
    private int frameInterval = 1000;
    private int thumbSize = 0;
    private List<Bitmap> frames;
    private Bundle intentArgs = null;
    private Bundle videoBundle = null;
    private SeekBar seekBar;
    private LoadingDialog loadingDialog;

    private MediaMetadataRetriever retriever;
    private DisplayMetrics displayMetrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_thumbnail_selector);

        intentArgs = getIntent().getBundleExtra("args");
        if (intentArgs != null) {
            videoPath = intentArgs.getString("videoPath", null);
            // A path without the segment name becomes a folder of the same base name holding the
            // segment: "/v/rec.mp4" becomes "/v/rec/rc_seg_1.mp4". This expects args to carry a
            // videoPath that contains ".mp4".
            if (!videoPath.contains(segmentName)) {
                String videoFileName = videoPath.substring(0, videoPath.indexOf(".mp4"));
                videoPath = videoFileName + "/" + segmentName + ".mp4";
            }
            screenShotPath = intentArgs.getString("videoScreenShotPath", null);
            videoBundle = intentArgs.getBundle("videoBundle");

        }
        retriever = new MediaMetadataRetriever();
        // The data source is set from an open file descriptor, and the stream is closed right
        // after; failures are only logged and onCreate carries on.
        try (FileInputStream inputStream = new FileInputStream(videoPath)) {
            retriever.setDataSource(inputStream.getFD());
        } catch (FileNotFoundException ex) {
            AppLog.debugWithThrowable("ERROR", "FileNotFoundException", ex);
        } catch (IOException ex) {
            AppLog.debugWithThrowable("ERROR", "IOException", ex);
        } catch (IllegalArgumentException ex) {
            AppLog.debugWithThrowable("ERROR", "IllegalArgumentException", ex);
        }

        frames = new ArrayList<>();
        coverImageView = findViewById(R.id.cover_imageview);
        thumbnailRecycler = findViewById(R.id.cover_thumbnail_recyclerview);

        Button selectButton = findViewById(R.id.btn_ok);
        TextView selectBackButton = findViewById(R.id.btn_back);

        selectButton.setOnClickListener(this);
        selectBackButton.setOnClickListener(this);


        // Must follow the retriever setup, and frameInterval depends on duration: a 30000 ms clip
        // gives 2000 ms, sampling 0, 2000 … 28000 for 15 frames.
        duration = readDuration();
        frameInterval = computeFrameInterval(duration);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Side of the seek-bar thumb: 40 dp converted to pixels, 80 at a density of 2.
        thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getResources().getString(R.string.please_wait_loading_thumbnails));
        loadingDialog.setCancelable(false);

        seekBar = findViewById(R.id.seekbar);
        // All three callbacks redraw from the bar's current progress, so touching, dragging and
        // releasing each show the frame at that time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showFrameAt(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                showFrameAt(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showFrameAt(seekBar.getProgress());
            }
        });
        // The bar's range is the clip length in milliseconds, matching the unit showFrameAt
        // expects.
        seekBar.setMax(duration);

        // onPreExecute runs inside execute on this thread, which is why loadingDialog must exist
        // first; onPostExecute is posted to the main thread, so thumbnailAdapter is assigned below
        // before it runs.
        startFrameExtraction();

        thumbnailAdapter = new ThumbnailAdapter(frames);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        thumbnailRecycler.setLayoutManager(layoutManager);
        thumbnailRecycler.setAdapter(thumbnailAdapter);

        // Shows the first frame as the cover before any thumbnail is chosen.
        showFrameAt(0);

    }

    /**
     * Cuts the largest centred square: 1920x1080 starts at x = 960 - 540 = 420 and gives a
     * 1080x1080 square; a portrait 1080x1920 starts at y = 420.
     */
    private Bitmap centerCropSquare(Bitmap bitmap) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap newbitmap;
        if (w >= h) {
            newbitmap = Bitmap.createBitmap(bitmap, w / 2 - h / 2, 0, h, h);
        } else {
            newbitmap = Bitmap.createBitmap(bitmap, 0, h / 2 - w / 2, w, w);
        }
        return newbitmap;
    }

    private void showFrameAt(final int progress) {
        // Progress is in milliseconds and the retriever takes microseconds, so 1500 becomes
        // 1500000. A null frame leaves both the cover and the thumb unchanged.
        Bitmap bitmap = retriever.getFrameAtTime(progress * 1000L);
        if (bitmap == null) {
            return;
        }
        coverImageView.setImageBitmap(bitmap);
        // The cover shows the whole frame; the seek-bar thumb gets a centred square scaled to
        // thumbSize.
        BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(centerCropSquare(bitmap), thumbSize, thumbSize, true));
        seekBar.setThumb(drawable);
    }

    /**
     * Returns one fifteenth of the clip; a non-positive duration yields 100 ms, though extraction
     * is skipped in that case anyway.
     */
    private int computeFrameInterval(int duration) {
        if (duration > 0) {
            return (duration / 15);
        } else {
            return 100;
        }
    }

    /**
     * The metadata value is milliseconds as text; a missing value, an empty path or no retriever
     * gives 0.
     */
    private int readDuration() {
        String time = null;
        if (!TextUtils.isEmpty(videoPath) && retriever != null) {
            time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return time != null ? Integer.parseInt(time) : 0;
        } else {
            return 0;
        }
    }

    private void startFrameExtraction() {
        // With no known length no task is started, so the loading dialog never appears and the
        // strip stays empty.
        if (duration > 0) {
            frames.clear();
            FrameExtractTask frameExtractTask = new FrameExtractTask(this);
            frameExtractTask.execute();
        } else {
            AppLog.debug("DEBUG", "Cannot extract images. Video duration 0 secs");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Taking the retriever's lock waits for any frame the task is part-way through; the task
        // checks isDestroyed inside the same lock, so it stops instead of using a released
        // retriever.
        synchronized (retriever) {
            try {
                retriever.release();
            } catch (IOException e) {
                AppLog.debugWithThrowable("ERROR", "IOException", e);
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();
        switch (id) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                // Takes whatever bitmap the cover currently shows, whether it came from the seek
                // bar or a tapped thumbnail.
                Bitmap selectedBitmap = coverImageView.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) coverImageView.getDrawable()).getBitmap() : null;
                // Saves only when the cover view shows a frame and both the screenshot path and the
                // bundle arrived. The file name is the last path segment ("a/b/shot.jpg" gives
                // "shot.jpg"), written as WEBP at quality 50 under "TEMP". The activity is not
                // finished here.
                if (selectedBitmap != null && !TextUtils.isEmpty(screenShotPath) && videoBundle != null) {
                    String[] path = screenShotPath.split("/");
                    String fileName = path[path.length - 1];
                    WelderexHelper.saveBitmap(getApplicationContext(), selectedBitmap, fileName, "TEMP", Bitmap.CompressFormat.WEBP, 50);
                    // The video bundle is handed back after the save call returns.
                    CreatorActivity.StringCallback.getInstance().onVideoSelected(videoBundle);
                } else {
                    AppLog.debug("DEBUG", "Data not retreived from CreatorCanvasMedia or Bitmap is null");
                }
                break;
        }
    }

    /**
     * selectedPosition starts at 0, so the first frame is highlighted as soon as frames load.
     */
    private class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> {
        private List<Bitmap> bitmaps = null;
        private int selectedPosition = 0;

        /**
         * Starts with its own empty list; bitmaps arrive only through addBitmaps after extraction.
         */
        public ThumbnailAdapter(List<Bitmap> frames) {
            bitmaps = new ArrayList<>();
        }

        @Override
        public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.video_cover_thumbnail_list_item, parent, false);
            ThumbnailViewHolder viewHolder = new ThumbnailViewHolder(view);
            return viewHolder;
        }

        public void addBitmaps(List<Bitmap> bitmaps) {
            this.bitmaps.addAll(bitmaps);
            notifyDataSetChanged();
        }

        /**
         * Returns null while no frames are loaded.
         */
        public Bitmap getSelectedBitmap() {
            return bitmaps.size() > 0 ? bitmaps.get(selectedPosition) : null;
        }

        @Override
        public int getItemCount() {
            return bitmaps.size();
        }

        @Override
        public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
            // The holder's current adapter position is captured for the click listener.
            final int position_selected = holder.getAdapterPosition();

            holder.thumbImage.setImageBitmap(bitmaps.get(position_selected));
            // The selected thumbnail is drawn fully opaque and the rest at 30% opacity.
            holder.itemView.setAlpha(position_selected == selectedPosition ? 1.0f : 0.3f);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rebinds every row so the old selection fades and the new one is highlighted,
                    // then puts the full frame on the cover.
                    selectedPosition = position_selected;
                    notifyDataSetChanged();
                    coverImageView.setImageBitmap(bitmaps.get(position_selected));
                }
            });
        }

        public class ThumbnailViewHolder extends RecyclerView.ViewHolder {

            private ImageView thumbImage;

            public ThumbnailViewHolder(View itemView) {
                super(itemView);
                thumbImage = itemView.findViewById(R.id.cover_thumb_imageview);
            }
        }
    }

    /**
     * Static, with a weak reference, so the pending task does not keep a closed activity in
     * memory.
     */
    private static class FrameExtractTask extends AsyncTask<Void, Void, List<Bitmap>> {

        private WeakReference<VideoThumbnailSelectorActivity> activityRef = null;


        FrameExtractTask(VideoThumbnailSelectorActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Samples frames from 0 up to, but not including, duration, stepping by frameInterval, and
         * adds them to the activity's shared frames list. OPTION_CLOSEST_SYNC takes the nearest
         * sync frame, so neighbouring samples may repeat an image. Frames that fail are logged and
         * skipped. Returns null when the activity is already gone.
         */
        @Override
        protected List<Bitmap> doInBackground(Void... voids) {
            List<Bitmap> thumbnails = null;

            VideoThumbnailSelectorActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return thumbnails;
            }

            long frameTimeMs = 0;
            while (frameTimeMs < activity.duration) {
                // Value convert from milli to micro
                Bitmap bitmap;
                synchronized (activity.retriever) {
                    // Checked under the same lock that onDestroy takes before releasing the
                    // retriever.
                    if (activity.isDestroyed()) {
                        break;
                    }
                    bitmap = activity.retriever.getFrameAtTime(frameTimeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                }
                if (bitmap != null) {
                    activity.frames.add(bitmap);
                } else {
                    AppLog.debug("DEBUG", "MediaMetaDataRetriever couldn't extract image : interver = " + frameTimeMs);
                }
                frameTimeMs += activity.frameInterval;
            }
            thumbnails = activity.frames;
            return thumbnails;
        }

        /**
         * Runs on the main thread: dismisses the loading dialog and copies the frames into the
         * adapter. If the activity is finishing, nothing is done.
         */
        @Override
        protected void onPostExecute(List<Bitmap> bitmaps) {
            super.onPostExecute(bitmaps);

            VideoThumbnailSelectorActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.loadingDialog.dismiss();
            activity.thumbnailAdapter.addBitmaps(bitmaps);
        }

        /**
         * Runs before the background work and shows the non-cancelable loading dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            VideoThumbnailSelectorActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.loadingDialog.show();
        }
    }
}
