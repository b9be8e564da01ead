/*
 * Wraps an InputStream as an OkHttp request body that copies the stream into the sink in reads of
 * at most 2048 bytes. After flushing each read, it calls the listener with the running byte count.
 * The length is taken from the stream's available() count. The offset, total, key and intent given
 * to the constructor are only forwarded to each progress callback.
 */
package com.welderex.utils.service;

import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Streams the source as a request body and reports cumulative progress. The start offset, total
 * byte count, post key and intent are passed through to the listener unchanged.
 */
public class ProgressRequestBody extends RequestBody {

    private final InputStream source;
    private final MediaType mediaType;
    private final ProgressListener listener;
    private int startOffset = -1;
	private int totalBytes = -1;
	private String postKey= null;
	private Intent intent = null;

    
    public ProgressRequestBody(InputStream source, MediaType mediaType, ProgressListener listener, int startOffset, int totalBytes, String postKey, Intent intent) {
        this.source = source;
        this.mediaType = mediaType;
        this.listener = listener;
        this.startOffset = startOffset;
        this.totalBytes = totalBytes;
        this.postKey = postKey;
        this.intent = intent;
    }


    /**
     * The length reported is the count the stream says can be read without blocking. On an
     * IOException it returns -1, which OkHttp treats as an unknown length.
     */
    @Override public long contentLength() {
    	int available=0;
        try {
			available = this.source.available();
		} catch (IOException e) {
			e.printStackTrace();
	        return -1L;
		}
        return available;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
    	Source count=null;
        try {
            count= Okio.source(source);
            long total = 0;
            long read;

            // read returns -1 at end of stream, and total holds the bytes written so far. For
            // example, a 5000-byte stream whose reads fill the 2048 limit reports 2048, 4096, then
            // 5000.
            while ((read = count.read(sink.buffer(), 2048)) != -1) {
                total += read;
                // push each chunk out before reporting progress
                sink.flush();
                listener.onProgress(startOffset, totalBytes, total, postKey, intent);
            }
        } finally {
            // closeQuietly swallows any failure on close, and closing the Okio source also closes
            // the wrapped input stream.
            Util.closeQuietly(count);
        }
    }

   @Override public MediaType contentType() {
        return mediaType;
    }


    public interface ProgressListener {
        void onProgress(int startOffset, int totalBytes, long bytesWritten, String postKey, Intent intent);
    }

}
