/*
 * fetchImage does the work; loadImage and loadImageWithCallback call it with no eviction and
 * attempt 0. It takes one of three paths. A null url or an uninitialised pipeline fails at once.
 * Any scheme other than http or https is treated as a local file and checked on disk. Web URLs are
 * prefetched into the pipeline's disk cache, and the finished result is looked up in the main
 * cache and then in the small-image cache. The static helpers stand apart from the loading path
 * and share only the private frame reader and the logging tag.
 */
package com.welderex.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fetches an image through the image pipeline into its disk cache and reports the cached file:
 * onImageLoaded(true, file Uri, attempt), or (false, the image's own Uri, attempt) on failure (never
 * null for a given url), so callers that show the Uri at once let the viewer try it. Subclasses
 * decide what to do with the file (and whether to retry with attempt + 1). The static helpers
 * decode, save and publish bitmaps and video frames. {@link MediaUtils} is the other name of it.
 */
public abstract class ImageLoader {

    private static final String TAG = "ImageLoader";

    public abstract void onImageLoaded(boolean success, Uri localUri, int attempt);

    public void loadImage(String url, Context context) {
        // Priority MEDIUM, no refresh, and attempt 0, so a copy already on disk is reported
        // without downloading it again.
        fetchImage(url, context, false, Priority.MEDIUM, 0);
    }

    public void loadImageWithCallback(String url, Context context, Priority priority) {
        fetchImage(url, context, false, priority, 0);
    }

    /**
     * Brings the image at url into the disk cache (first dropping the cached copy when
     * {@code refresh}) and calls onImageLoaded with the cached file.
     */
    public void fetchImage(String url, Context context, boolean refresh, Priority priority, final int attempt) {
        if (url == null || !Fresco.hasBeenInitialized()) {
            // This is the only path that can report a null localUri, and only for a null url; the
            // callback runs synchronously here.
            onImageLoaded(false, url == null ? null : Uri.parse(url), attempt);
            return;
        }
        final Uri uri = Uri.parse(url);
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            // getPath is null for opaque URIs, so the raw url string is used as the path instead.
            File file = new File(uri.getPath() != null ? uri.getPath() : url);
            boolean exists = file.exists();
            onImageLoaded(exists, exists ? Uri.fromFile(file) : uri, attempt);
            return;
        }
        final ImagePipeline pipeline = Fresco.getImagePipeline();
        if (refresh) {
            // Drops the cached copies first, so the prefetch below downloads again instead of
            // finding the old file and reporting it.
            pipeline.evictFromCache(uri);
        }
        final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setRequestPriority(priority != null ? priority : Priority.MEDIUM).build();
        // The request and the prefetch use the same priority, and a null priority falls back to
        // MEDIUM in both places.
        DataSource<Void> dataSource = pipeline.prefetchToDiskCache(request, null,
                priority != null ? priority : Priority.MEDIUM);
        // CallerThreadExecutor runs these callbacks on whatever thread completes the data source,
        // so onImageLoaded may run off the main thread here.
        dataSource.subscribe(new BaseDataSubscriber<Void>() {
            @Override
            protected void onNewResultImpl(DataSource<Void> source) {
                // Intermediate results are skipped. Even a finished prefetch counts as a failure
                // when neither disk cache holds the file at lookup time.
                if (!source.isFinished()) {
                    return;
                }
                File file = cachedFile(request);
                onImageLoaded(file != null, file != null ? Uri.fromFile(file) : uri, attempt);
            }

            @Override
            protected void onFailureImpl(DataSource<Void> source) {
                AppLog.verbose(TAG, "fetch failed: " + uri);
                // The attempt number passes through unchanged, which lets a subclass count its own
                // retries.
                onImageLoaded(false, uri, attempt);
            }
        }, CallerThreadExecutor.getInstance());
    }

    /** The file of the image pipeline's disk cache that holds the image at that URI, or null. */
    static File cachedFile(Uri uri) {
        // The private lookup uses the pipeline's singletons, so it is only reached after
        // initialisation.
        return Fresco.hasBeenInitialized() ? cachedFile(ImageRequest.fromUri(uri)) : null;
    }

    private static File cachedFile(ImageRequest request) {
        // The disk caches are indexed by the encoded cache key, so the same key factory the
        // pipeline uses must build it.
        CacheKey key = Fresco.getImagePipeline().getCacheKeyFactory().getEncodedCacheKey(request, null);
        ImagePipelineFactory factory = ImagePipelineFactory.getInstance();
        BinaryResource resource = factory.getMainFileCache().getResource(key);
        if (resource == null) {
            // Images the pipeline classed as small go to a separate disk cache, so a miss in the
            // main cache is retried there.
            resource = factory.getSmallImageFileCache().getResource(key);
        }
        // Only file-backed resources yield a File; any other resource type, or a miss in both
        // caches, gives null.
        return resource instanceof FileBinaryResource ? ((FileBinaryResource) resource).getFile() : null;
    }

    /** A round crop of the bitmap (the largest centred circle). */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Worked example: for a 400x300 bitmap, size is 300, the shader shifts by (-50, 0) to
        // sample the centred 300x300 square, and the circle has radius 150 at (150, 150). Pixels
        // outside the circle stay transparent.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    public static Bitmap decodeBitmapFile(String path) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /** The first frame of the video, or null. */
    public static Bitmap extractVideoFrame(String videoPath) {
        return extractFrame(videoPath, 0);
    }

    private static Bitmap extractFrame(String videoPath, long timeUs) {
        if (videoPath == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // OPTION_CLOSEST_SYNC returns the key frame nearest timeUs, not the exact frame at
            // that time.
            return retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            AppLog.verboseWithThrowable(TAG, "extractFrame " + videoPath, e);
            return null;
        } finally {
            try {
                // The release runs on every path, and its own exceptions are swallowed so they
                // cannot replace the returned frame or the null.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static File saveBitmapAsWebp(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return null;
        }
        // Always WEBP at quality 90, whatever extension the path has.
        return WelderexHelper.writeBitmapToFile(new File(path), bitmap, Bitmap.CompressFormat.WEBP, 90);
    }

    /**
     * The last frame of the video with the app watermark (Assets/madewith.webp) in its bottom
     * right corner, saved as Assets/&lt;name&gt;.webp; null when no frame can be read.
     */
    public static File createWatermarkedFrame(Context context, String videoPath, String name) {
        long durationUs = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata duration is in milliseconds, while getFrameAtTime takes microseconds:
            // "12500" becomes 12,500,000 µs. A missing or unparsable duration leaves 0, so the
            // first key frame is used instead.
            durationUs = duration != null ? Long.parseLong(duration) * 1000L : 0;
        } catch (RuntimeException ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        Bitmap frame = extractFrame(videoPath, durationUs);
        if (frame == null) {
            return null;
        }
        // The frame is copied to a mutable ARGB_8888 bitmap so a Canvas can draw onto it; the
        // returned frame may be immutable.
        Bitmap output = frame.copy(Bitmap.Config.ARGB_8888, true);
        String markPath = WelderexHelper.copyAssetToStorage(context, "Assets", "eventVid/madewith.webp", "madewith.webp");
        // When the asset can't be copied or decoded, the frame is saved without a mark.
        Bitmap mark = markPath != null ? BitmapFactory.decodeFile(markPath) : null;
        if (mark != null) {
            int markWidth = output.getWidth() / 4;
            // Worked example: a 1080 px wide frame and a 400x100 mark give markWidth 270,
            // markHeight 100*270/400 = 67 (integer division), and margin 27, so the mark is drawn
            // at x = 783 and y = height - 94. The max(1, …) guards keep tiny frames or marks from
            // producing a zero size.
            int markHeight = Math.max(1, mark.getHeight() * markWidth / Math.max(1, mark.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(mark, Math.max(1, markWidth), markHeight, true);
            int margin = output.getWidth() / 40;
            new Canvas(output).drawBitmap(scaled, output.getWidth() - scaled.getWidth() - margin,
                    output.getHeight() - scaled.getHeight() - margin, null);
        }
        return WelderexHelper.writeBitmapToFile(WelderexHelper.getFile(context, "Assets", name + ".webp"),
                output, Bitmap.CompressFormat.WEBP, 90);
    }

    public static void insertImageToGallery(ContentResolver resolver, Bitmap bitmap, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        // The display name uses the current time in milliseconds, while DATE_ADDED is stored in
        // seconds as MediaStore expects.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A failed insert returns null, and nothing is written.
        if (uri == null) {
            return;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        } catch (Exception e) {
            // If writing fails, the entry that was just inserted is deleted, so no empty item is
            // left in the gallery.
            resolver.delete(uri, null, null);
            AppLog.verboseWithThrowable(TAG, "insertImageToGallery", e);
        }
    }

    public static void insertVideoToGallery(ContentResolver resolver, File file, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.DESCRIPTION, description);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return;
        }
        // The try-with-resources block closes both streams whatever the outcome; if
        // openOutputStream gives null, nothing is copied and the entry stays.
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            if (out != null) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1 at the end of the file.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            resolver.delete(uri, null, null);
            AppLog.verboseWithThrowable(TAG, "insertVideoToGallery", e);
        }
    }
}
