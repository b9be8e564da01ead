package com.welderex.utils;

import android.content.Context;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;

import java.util.HashSet;
import java.util.Set;

public class ImagePipelineHolder {

    /**
     * A quarter of the maximum heap; for example, a 256 MB heap gives 64 MB.
     */
    private static final int maxMemory = (int) Runtime.getRuntime().maxMemory();

    // a quarter of the maximum heap
    public static final int bitmapCacheSize = maxMemory / 4;
    private static ImagePipelineConfig instance = null;

    /**
     * Builds the pipeline on the first call; later calls ignore context and return the same
     * instance. Images are fetched with the pipeline's own HTTP fetcher (the OkHttp backend of
     * the image pipeline is not available to the build).
     */
    public static ImagePipelineConfig getImagePipeline(Context context){
        if((instance == null)){
            ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context);
            configureBuilder(builder, context);
            addRequestListeners(builder);

            instance = builder.build();
        }
        return instance;
    }

    private static void addRequestListeners(ImagePipelineConfig.Builder configBuilder){

        Set<RequestListener> listeners = new HashSet<>();
        listeners.add(new RequestLoggingListener());
        configBuilder.setRequestListeners(listeners);
    }
    private static void configureBuilder(ImagePipelineConfig.Builder configBuilder, Context context){

        // Bounds both the cache and its eviction queue by bytes; entry counts and per-entry sizes
        // are left unlimited.
        int MEM_CACHE_SIZE = bitmapCacheSize;

        //Image memory limits
        MemoryCacheParams mediumMemoryCacheParams = new MemoryCacheParams(
                MEM_CACHE_SIZE,     // Max total size of elements in the cache
                Integer.MAX_VALUE,  // Max number of entries in the cache
                MEM_CACHE_SIZE,     // Max total size of elements in eviction queue
                Integer.MAX_VALUE,  // Max cache entry size
                Integer.MAX_VALUE); // Max eviction queue entry size

        ValueSupplier mediumMemoryCacheParamsSupplier = new ValueSupplier(mediumMemoryCacheParams);
        configBuilder.setBitmapMemoryCacheParamsSupplier(mediumMemoryCacheParamsSupplier);

        DiskCacheConfig.Builder builder = DiskCacheConfig.newBuilder(context);
        builder.setBaseDirectoryPath(context.getApplicationContext().getCacheDir());
        builder.setBaseDirectoryName("imagepipeline_cache");
        // The cast makes the product a long: 41,943,040 bytes.
        builder.setMaxCacheSize((long) 40 * 1024 * 1024); // 40MB
        configBuilder.setMainDiskCacheConfig(builder.build());
    }
}
