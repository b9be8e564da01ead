package com.welderex.utils;

import android.content.Context;

import f.e.i.b.a.a;
import f.e.i.d.q;
import f.e.i.f.h_2;

import java.util.HashSet;
import java.util.Set;

public class ImagePipelineHolder {

    /**
     * A quarter of the maximum heap; for example, a 256 MB heap gives 64 MB.
     */
    private static final int maxMemory = (int) Runtime.getRuntime().maxMemory();

    // a quarter of the maximum heap
    public static final int bitmapCacheSize = maxMemory / 4;
    private static h_2 instance = null;

    /**
     * Builds the pipeline on the first call; later calls ignore context and return the same
     * instance.
     */
    public static h_2 getImagePipeline(Context context){
        if((instance == null)){
            k.x okHttpClient = new k.x.a().a();
            h_2.b builder = a.a(context, okHttpClient);
            configureBuilder(builder, context);
            addRequestListeners(builder);

            instance = builder.a();
        }
        return instance;
    }

    private static void addRequestListeners(h_2.b configBuilder){

        Set<f.e.i.k.c_2> listeners = new HashSet<>();
        listeners.add(new f.e.i.k.d_2());
        configBuilder.a(listeners);
    }
    private static void configureBuilder(h_2.b configBuilder, Context context){

        // Bounds both the cache and its eviction queue by bytes; entry counts and per-entry sizes
        // are left unlimited.
        int MEM_CACHE_SIZE = bitmapCacheSize;

        //Image memory limits
        q mediumMemoryCacheParams = new q(
                MEM_CACHE_SIZE,     // Max total size of elements in the cache
                Integer.MAX_VALUE,  // Max number of entries in the cache
                MEM_CACHE_SIZE,     // Max total size of elements in eviction queue
                Integer.MAX_VALUE,  // Max cache entry size
                Integer.MAX_VALUE); // Max eviction queue entry size

        ValueSupplier mediumMemoryCacheParamsSupplier = new ValueSupplier(mediumMemoryCacheParams);
        configBuilder.a(mediumMemoryCacheParamsSupplier);

        f.e.b.b.c_2.b builder = f.e.b.b.c_2.a(context);
        builder.a(context.getApplicationContext().getCacheDir());
        builder.a("imagepipeline_cache");
        // The cast makes the product a long: 41,943,040 bytes.
        builder.a((long) 40 * 1024 * 1024); // 40MB
        configBuilder.a(builder.a());
    }
}
