package com.welderex.custom.media;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.h_2;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.f_2;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.b;
import com.welderex.utils.Application;
import com.live.hootout.R;

import f.g.a.a.d1.v.j_2;
import f.g.a.a.h1.b0;
import f.g.a.a.h1.w;
import f.g.a.a.k1.d0;
import f.g.a.a.k1.n;
import f.g.a.a.k1.u;
import f.g.a.a.l1.k0;

public class MediaSourceFactory {

    public b0 createMediaSource2(Uri uri, String overrideExtension, Context context, n.a dataSourceFactory, d0 loadErrorHandlingPolicy, String cacheName) {
        String lastPathSegment;
        // When an extension is given it gets a leading dot so the type lookup treats it as a file
        // suffix, e.g. "m3u8" becomes ".m3u8". Otherwise the uri's own last path segment is used.
        if (!TextUtils.isEmpty(overrideExtension) ) {
            lastPathSegment = "." + overrideExtension;
        } else {
            lastPathSegment = uri.getLastPathSegment();
        }

        // content type: 0 = DASH, 1 = SmoothStreaming, 2 = HLS, 3 = other (progressive)
        int type = k0.d(lastPathSegment);
        switch (type) {
            case 0:
                // The caller's factory, wrapped in h_2.a, goes in the first argument. The second
                // argument is the cached factory for cacheName, which DASH uses to load the
                // manifest.
                return new DashMediaSource.Factory(new h_2.a(dataSourceFactory),
                        getDataSourceFactory(false, true, context.getApplicationContext(), cacheName))
                        .createMediaSource(uri);
            case 2:
                // HLS ignores context and cacheName, so every request goes through the caller's
                // factory.
                f_2 hlsPlaylistParserFactory = new f_2(1, true);

                HlsMediaSource.Factory pf = new HlsMediaSource.Factory(dataSourceFactory);
                pf.a(hlsPlaylistParserFactory);
                return pf.createMediaSource(uri);
            case 1:
                // Same split as DASH: the caller's factory loads the chunks and the cached factory
                // for cacheName loads the manifest.
                return new SsMediaSource.Factory(
                        new b.a(dataSourceFactory),
                        getDataSourceFactory(false, true, context.getApplicationContext(), cacheName))
                        .createMediaSource(uri);
            case 3:
                w.d_2 pf1 = new w.d_2(dataSourceFactory);
                pf1.a(cacheName);
                pf1.a(j_2.v);
                return pf1.a(uri);
            // Any type beyond the four handled ones fails here instead of returning null.
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Static, so it is built once from the first context passed in and shared by every instance.
     * Later calls reuse it whatever context they pass.
     */
    private static u dataSourceFactory;
    public n.a getDataSourceFactory(boolean mediaTransferListenerAdded, boolean enableCache, Context context, String cacheName) {

        if (enableCache) {
            // With caching on, the context is not read and the factory comes from Application for
            // the given cacheName.
            return Application.getCacheDataSourceFactory(cacheName);
        } else {
            if (dataSourceFactory == null) {
                dataSourceFactory = new u(context,k0.a(context, context.getString(R.string.app_name)));
            }
            return dataSourceFactory;
        }


    }

}
