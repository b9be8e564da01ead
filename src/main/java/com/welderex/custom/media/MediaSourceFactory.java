/*
 * Builds an ExoPlayer media source for a URI by inferring its streaming format from a file
 * extension. It wires in the caller's data source factory and, for DASH and SmoothStreaming
 * manifests, a cached factory chosen by cacheName. createDataSourceFactory returns either the
 * application's cache factory for that name or one uncached factory shared across instances.
 */
package com.welderex.custom.media;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.welderex.utils.Application;
import com.live.hootout.R;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;

public class MediaSourceFactory {

    /**
     * A non-empty overrideExtension wins over the URI: "m3u8" becomes ".m3u8" and is read as HLS
     * even when the URI path ends otherwise. With no override, a path ending in video.mpd is read
     * as DASH.
     */
    public MediaSource createMediaSource(Uri uri, String overrideExtension, Context context, DataSource.Factory dataSourceFactory, LoadErrorHandlingPolicy loadErrorHandlingPolicy, String cacheName) {
        String lastPathSegment;
        if (!TextUtils.isEmpty(overrideExtension) ) {
            lastPathSegment = "." + overrideExtension;
        } else {
            lastPathSegment = uri.getLastPathSegment();
        }

        // content type: 0 = DASH, 1 = SmoothStreaming, 2 = HLS, C.TYPE_OTHER (4 in ExoPlayer 2.14) = progressive
        int type = Util.inferContentType(lastPathSegment);
        switch (type) {
            case C.TYPE_DASH:
                // The caller's factory, wrapped in DefaultDashChunkSource.Factory, goes in the first argument. The second
                // argument is the cached factory for cacheName, which DASH uses to load the
                // manifest.
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory),
                        createDataSourceFactory(false, true, context.getApplicationContext(), cacheName))
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                // The TS payload flag lets HLS segments start decoding from keyframes that are not
                // IDR frames.
                DefaultHlsExtractorFactory hlsExtractorFactory = new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true);

                HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
                hlsFactory.setExtractorFactory(hlsExtractorFactory);
                return hlsFactory.createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(dataSourceFactory),
                        createDataSourceFactory(false, true, context.getApplicationContext(), cacheName))
                        .createMediaSource(uri);
            // Progressive files are cached under cacheName instead of the URI, and only the MP4
            // extractor is offered, so other containers do not parse.
            case com.google.android.exoplayer2.C.TYPE_OTHER:
                ExtractorMediaSource.Factory extractorFactory = new ExtractorMediaSource.Factory(dataSourceFactory);
                extractorFactory.setCustomCacheKey(cacheName);
                extractorFactory.setExtractorsFactory(Mp4Extractor.FACTORY);
                return extractorFactory.createMediaSource(uri);
            // Any type other than the four handled above ends here with an exception rather than a
            // null source.
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Static, so one uncached factory is shared by every MediaSourceFactory instance once it is
     * built.
     */
    private static DefaultDataSourceFactory dataSourceFactory;
    /**
     * With enableCache the application's factory for cacheName is returned; otherwise the shared
     * factory is built on the first call from that caller's context, with the app name as user
     * agent, and reused afterward.
     */
    public DataSource.Factory createDataSourceFactory(boolean mediaTransferListenerAdded, boolean enableCache, Context context, String cacheName) {

        if (enableCache) {
            return Application.getCacheDataSourceFactory(cacheName);
        } else {
            if (dataSourceFactory == null) {
                dataSourceFactory = new DefaultDataSourceFactory(context,Util.getUserAgent(context, context.getString(R.string.app_name)));
            }
            return dataSourceFactory;
        }


    }

}
