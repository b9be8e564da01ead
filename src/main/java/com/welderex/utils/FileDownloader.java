/*
 * Downloads a URL into a local file over HttpURLConnection and records each completed download in
 * the database, so a later call for the same URL can return at once. download looks up a stored
 * record by URL. It fetches only when that record is missing or incomplete, or when the file is
 * under 10 bytes. It streams the body into the file, reports sizes through the two abstract
 * callbacks, and then stores a new record. A failed attempt deletes the target file, and the
 * callbacks run on the calling thread.
 */
package com.welderex.utils;

import com.welderex.database.AppDatabase;
import com.welderex.database.entities.DeviceSession;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class FileDownloader {

    private AppDatabase database = null;

    /**
     * Supplies the asset table that download queries before fetching and writes to afterwards.
     */
    public FileDownloader(AppDatabase db){
        database = db;
    }


    /**
     * Receives the running byte total after each chunk is written, e.g. 4096, then 8192 for full 4
     * KB reads.
     */
    public abstract void onProgress(final int counter);

    /**
     * Called twice per fetch: first with the expected size, then with the number of bytes actually
     * read.
     */
    public abstract void onTotalLength(final int size);

    /** Same as download. */
    public boolean downloadFile(String fileUrl, File file) {
        return download(fileUrl, file);
    }

    public boolean download(String fileUrl, File file) {

        boolean success = true;
        URL url = null;
        int downlodLimit = 0;
        // Current length of the file, or -1 with no file; a value under 10 forces a new fetch even
        // when a record exists.
        long fileLimit = file != null ? file.length() : -1L;

        // When the check below skips the fetch, success stays true and the method returns true
        // without touching the network. For example, a record with idFlag true and fileLimit 51200
        // next to a 51200-byte file is reused, but the same record next to a 5-byte file is
        // fetched again.
        DeviceSession storedRecord = database.assetDao().getByUrl(fileUrl);
        // download unless a complete record of this file is already stored
        if(storedRecord == null || file == null || !storedRecord.isIdFlag() || storedRecord.getFileLimit() == 0 || fileLimit < 10){


            // only becomes true once data has been written and all streams closed cleanly
            success = false;
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            DataInputStream dis = null;
            String contentLengthStr = null;
            FileOutputStream writer = null;

            try {
                if(file != null && file.exists()){
                    try{
                        downlodLimit = (int) file.length();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

                url = new URL(fileUrl);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                urlConnection.addRequestProperty("User-Agent", "Mozilla");
                urlConnection.addRequestProperty("Referer", "google.com");

                int status = urlConnection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    // Follows one redirect by hand for 301, 302 and 303. The Set-Cookie header is
                    // copied into a Cookie header on the new request.
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER) {
                        // get redirect url from "location" header field
                        String newUrl = urlConnection.getHeaderField("Location");
                        // get the cookie if needed
                        String cookies = urlConnection.getHeaderField("Set-Cookie");
                        urlConnection.disconnect();
                        // open the new connection again
                        urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                        urlConnection.setRequestProperty("Cookie", cookies);
                        urlConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                        urlConnection.addRequestProperty("User-Agent", "Mozilla");
                        urlConnection.addRequestProperty("Referer", "google.com");
                    }
                }
                // setFollowRedirects is static and changes the default for every HttpURLConnection
                // created later in the process; the instance flag covers further redirects on this
                // connection.
                HttpURLConnection.setFollowRedirects(true);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.connect();
                contentLengthStr = urlConnection.getHeaderField("Content-Length");

                // Without a usable Content-Length header, 1,330,000 is reported as the estimate.
                // The parsed long is cast to int, so sizes above Integer.MAX_VALUE wrap.
                onTotalLength((int) ((contentLengthStr != null && !contentLengthStr.equals("0")) ? Long.parseLong(contentLengthStr) : 1330 * 1000));

                inputStream = urlConnection.getInputStream();
                dis = new DataInputStream(inputStream);
                byte[] buffer = new byte[1024 * 4];
                writer = new FileOutputStream(file);
                int counter = 0;

                while (true) {
                    int length = dis.read(buffer);
                    // read returns -1 at the end of the stream, which ends the loop.
                    if(length <= 0){
                        break;
                    }
                    writer.write(buffer, 0, length);

                    counter += length;
                    onProgress(counter);

                    // Set only after a chunk is written, so an empty body leaves success false and
                    // the file is deleted below.
                    success = true;
                }

                // The expected length is replaced by the byte count actually received, which is
                // reported here and later stored as the download limit.
                contentLengthStr = counter + "";
                onTotalLength((int) Long.parseLong(contentLengthStr));
                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                success = false;
                AppLog.debugWithThrowable("SYNC getUpdate", "malformed url error", e);
            } catch (IOException e) {
                success = false;
                AppLog.debugWithThrowable("SYNC getUpdate", "io error", e);
            } catch (SecurityException e) {
                success = false;
                AppLog.debugWithThrowable("SYNC getUpdate", "security error", e);
            } catch (Exception e) {
                success = false;
                AppLog.debugWithThrowable("SYNC getUpdate", "security error", e);
            } finally {
                // A failure while flushing or closing the streams also counts as a failed
                // download.
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (dis != null)
                        dis.close();
                    if (writer != null) {
                        writer.flush();
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }

            // The new record holds the URL, the absolute path, the received byte count, the size
            // on disk and a true flag. idFlag and fileLimit are what the reuse check at the top
            // reads.
            if(success && database != null){
                long lenth = Long.parseLong(contentLengthStr);
                long fSize = file.length();
                DeviceSession f = new DeviceSession();
                f.setAuthUser(fileUrl);
                f.setDeviceFingerprint(file.getAbsolutePath());
                f.setDownloadLimit(lenth);
                f.setFileLimit(fSize);
                f.setIdFlag(true);
                database.assetDao().insert(f);
            }
        }


        // Any failure, including one partway through writing, removes the file, so no partial
        // download is left behind.
        if(!success && file != null){
            try{
                file.delete();
            }
            catch (Exception e){
            }
        }

        return success;
    }
}
