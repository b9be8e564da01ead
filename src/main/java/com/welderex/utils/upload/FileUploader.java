/*
 * Uploads local files to the app's blob endpoint as multipart form posts and hands the caller a
 * CDN URL. uploadEventMedia reads the file path from a draft JSON, picks a MIME type from the
 * extension, and routes audio through compressAndUpload, video through a background transcode in
 * VideoPrepareTask, and anything else straight to uploadFile. uploadFile and uploadFileWithId
 * derive an encrypted remote name, uploadMultipart builds the form, and UploadTask makes the
 * blocking call on AsyncTask's thread pool. The OkHttpClient built by the constructor is shared by
 * every request and rebuilt when null; outcomes reach UploadListener on the main thread through
 * onPostExecute.
 */
package com.welderex.utils.upload;

import android.content.Context;
import android.os.AsyncTask;

import com.welderex.utils.AesCipher;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.transcoder.TemplateVideoProcessor;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileUploader {
    /**
     * Shared by every UploadTask of this instance; it stays null if building it failed, in which
     * case uploadFile and uploadFileWithId try once more before sending.
     */
    private OkHttpClient httpClient;

    public FileUploader() {
        initClient();
    }

    /**
     * Derives a sibling name from the first two dot-separated parts: "clip.mp3" gives
     * "clipcompressed.mp3" and "track" gives "trackcompressed"; the File comes from
     * WelderexHelper.getFile under "Assets".
     */
    private File createCompressedFile(File originalFile, Context context) {
        String originalFileName = originalFile.getName();
        String newFileName;
        if (!originalFileName.contains(".")) {
            newFileName = originalFileName + "compressed";
        } else {
            String[] splits = originalFileName.split("\\.");
            newFileName = splits[0] + "compressed." + splits[1];
        }
        return WelderexHelper.getFile(context, newFileName, "Assets");
    }

    /**
     * Divides by 1024 without rounding, so 2048 bytes reads "2.0  kb", with two spaces before the
     * unit.
     */
    private static String formatFileSize(File uploadFile) {
        double bytes = uploadFile.length();
        double kilobytes = (bytes / 1024);
        return kilobytes + "  kb";
    }

    /**
     * For example "Events/E12" becomes "events-e12"; only event uploads send the folder in this
     * form.
     */
    private String toSafeName(String folderName) {
        return folderName.replace("/", "-").toLowerCase();
    }

    /**
     * Timeouts suit large media: 2 minutes to connect, 5 to write, 7 to read. If anything throws,
     * httpClient keeps its previous value.
     */
    private void initClient() {
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
            clientBuilder.connectTimeout(2L, TimeUnit.MINUTES);
            clientBuilder.writeTimeout(5L, TimeUnit.MINUTES);
            clientBuilder.readTimeout(7L, TimeUnit.MINUTES);
            clientBuilder.retryOnConnectionFailure(true);
            httpClient = clientBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Transcodes a video off the main thread and then starts the upload. It holds the FileUploader
     * weakly, so a collected uploader ends the chain with no listener call.
     */
    private static class VideoPrepareTask extends AsyncTask<File, Void, String> {
        private WeakReference<FileUploader> uploaderRef;
        private File file;
        private String fileName;
        private String folder;
        private UploadListener listener;
        private String type;

        VideoPrepareTask(FileUploader uploader, File file, String fileName, String folder, UploadListener listener, String type) {
            this.uploaderRef = new WeakReference<>(uploader);
            this.file = file;
            this.fileName = fileName;
            this.folder = folder;
            this.listener = listener;
            this.type = type;
        }

        @Override
        protected String doInBackground(File... params) {
            FileUploader uploader = uploaderRef.get();
            if (uploader == null) {
                return null;
            }
            // Compress video.
            TemplateVideoProcessor transcoder = new TemplateVideoProcessor(null, "TemplateVid");
            try {
                // Returns the transcoder's output path; on any Throwable the original path is
                // returned, so a failed transcode uploads the untouched file.
                return transcoder.process(params[0]);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return params[0].getAbsolutePath();
        }

        @Override
        protected void onPostExecute(String transcodedFilePath) {
            FileUploader uploader = uploaderRef.get();
            if (uploader == null) {
                return;
            }
            // A null path falls back to the original file; the upload always runs as an event
            // upload with "EVENT_CONTENT".
            uploader.uploadFile(
                    transcodedFilePath != null ? new File(transcodedFilePath) : file,
                    fileName,
                    folder,
                    listener,
                    type,
                    true,
                    "EVENT_CONTENT"
            );
        }
    }

    /**
     * Runs one prepared request; its result is the reply body, which is used as a resource id.
     */
    private static class UploadTask extends AsyncTask<Request, String, String> {

        private WeakReference<FileUploader> uploaderRef;
        private UploadListener listener;

        UploadTask(FileUploader uploader, UploadListener listener) {
            this.uploaderRef = new WeakReference<>(uploader);
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Request... params) {
            FileUploader uploader = uploaderRef.get();
            if (uploader == null) {
                return null;
            }
            String json = null;
            try {
                // execute blocks, which is why this runs in doInBackground rather than on the main
                // thread.
                Response response = uploader.httpClient.newCall(params[0]).execute();
                // json stays null when response.isSuccessful() is false or any exception is thrown.
                // onPostExecute then reports onUploadFailed.
                if (response.isSuccessful()) {
                    json = response.body().string();
                    // Removing line breaks keeps a trailing newline in the body out of the CDN
                    // URL; for example a body "abc123\n" yields "abc123".
                    json = json.replaceAll("\r", "");
                    json = json.replaceAll("\n", "");
                }
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(String resourceId) {
            FileUploader uploader = uploaderRef.get();
            // If the uploader was collected, the listener receives neither callback.
            if (uploader == null) {
                return;
            }
            super.onPostExecute(resourceId);

            if (resourceId != null) {
                // An empty body counts as success and yields the bare base URL.
                String fileUrl = "https://cdn.app.example/" + resourceId;
                listener.onUploadSuccess(fileUrl);
            } else {
                listener.onUploadFailed();
            }
        }
    }

    /**
     * Form parts go out in this order: EXPFileType, folderName, fileName, then action "2" and
     * fileId only when fileidValue is non-null, and the file content last with the given MIME
     * type.
     */
    private void uploadMultipart(File uploadFile,
                                 String remoteFileName,
                                 boolean safeName,
                                 UploadListener listener,
                                 String folderName,
                                 String type,
                                 boolean isEvent,
                                 String expFileType, String fileidValue) {
        try {
            // The encrypted name is URL-encoded; UTF-8 is always supported, so the fallback of
            // keeping the raw name is not reached in practice.
            remoteFileName = URLEncoder.encode(remoteFileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Non-event uploads send the folder name exactly as given.
        final String safeFolderName = isEvent ? toSafeName(folderName) : folderName;
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        bodyBuilder.addPart(
                Headers.of("Content-Disposition",
                        "form-data; name=\"EXPFileType\""),
                RequestBody.create(null, expFileType));
        bodyBuilder.addPart(
                Headers.of("Content-Disposition",
                        "form-data; name=\""
                                + "folderName"
                                + "\""),
                RequestBody.create(null, safeFolderName));
        bodyBuilder.addPart(
                Headers.of("Content-Disposition",
                        "form-data; name=\""
                                + "fileName"
                                + "\""),
                RequestBody.create(null, remoteFileName));
        if (fileidValue != null) {
            bodyBuilder.addPart(
                    Headers.of("Content-Disposition",
                            "form-data; name=\""
                                    + "action"
                                    + "\""),
                    RequestBody.create(null, "2"));
            bodyBuilder.addPart(
                    Headers.of("Content-Disposition",
                            "form-data; name=\""
                                    + "fileId"
                                    + "\""),
                    RequestBody.create(null, fileidValue));
        }
        bodyBuilder.addPart(
                Headers.of("Content-Disposition",
                        "form-data; name=\"" + "filecontent" + "\""),
                RequestBody.create(MediaType.parse(type), uploadFile)
        );

        MultipartBody multipartRequestBody = bodyBuilder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.addHeader("Connection", "Keep-Alive");
        reqBuilder.addHeader("Content-Type", "multipart/form-data");
        reqBuilder.url("https://app.example/webmaths/uploadblob");
        reqBuilder.post(multipartRequestBody);
        Request uploadRequest = reqBuilder.build();

        // THREAD_POOL_EXECUTOR lets several uploads run at once instead of queueing behind other
        // AsyncTasks on the serial default.
        new UploadTask(this, listener).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                uploadRequest
        );
    }

    /**
     * Audio path: the file is uploaded as it is, after its size is logged in kilobytes, with the
     * caller's isEvent and "EVENT_CONTENT".
     */
    private void compressAndUpload(File uploadFile,
                                   String fileName,
                                   String folderName,
                                   UploadListener listener,
                                   String type,
                                   boolean isEvent,
                                   Context context) {
        uploadFile.getAbsolutePath();
        createCompressedFile(uploadFile, context);
        // Compression is skipped; the original file is uploaded.
        AppLog.debug(
                "COMPRESS_MUSIC_SKIPPED_FILE_SIZE",
                formatFileSize(uploadFile)
        );
        uploadFile(
                uploadFile,
                fileName,
                folderName,
                listener,
                type,
                isEvent,
                "EVENT_CONTENT"
        );
    }

    /**
     * Returns at once; the transcode and the upload happen later, and the outcome arrives through
     * listener.
     */
    public void prepareAndUpload(File uploadFile,
                                 String fileName,
                                 String folderName,
                                 UploadListener listener,
                                 String type,
                                 boolean isEvent,
                                 Context context) {
        new VideoPrepareTask(
                this,
                uploadFile,
                fileName,
                folderName,
                listener,
                type
        ).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                uploadFile
        );
    }

    /**
     * The remote name is the encrypted "folderName_timestamp" plus the last extension of fileName;
     * the rest of fileName is dropped. For "p.tar.gz" the extension is ".gz"; a name without a dot
     * gets none.
     */
    public void uploadFile(File uploadFile,
                           String fileName,
                           String folderName,
                           UploadListener listener,
                           String type,
                           boolean isEvent,
                           String expFileType) {
        if (httpClient == null) {
            initClient();
        }
        String extension = null;
        if (fileName.contains(".")) {
            String[] splits = fileName.split("\\.");
            if (splits.length > 1) {
                extension = "." + splits[splits.length - 1];
            }
        }
        // The millisecond timestamp makes names differ for the same folder, unless two uploads
        // start within the same millisecond.
        String fName = folderName + "_" + (new Date().getTime());
        fName = AesCipher.encrypt(fName);
        if (extension == null) {
            extension = "";
        }
        fName += extension;
        // Line breaks and every "=" are stripped from the encrypted text before it is URL-encoded.
        fName = fName.replaceAll("\\n", "");
        fName = fName.replaceAll("\\=", "");
        uploadMultipart(uploadFile, fName, true, listener, folderName, type, isEvent, expFileType, null);
    }

    /**
     * Same naming as uploadFile; fileidValue adds the action and fileId parts, and null makes it
     * equal to uploadFile.
     */
    public void uploadFileWithId(File uploadFile,
                                 String fileName,
                                 String folderName,
                                 UploadListener listener,
                                 String type,
                                 boolean isEvent,
                                 String expFileType, String fileidValue) {
        if (httpClient == null) {
            initClient();
        }
        String extension = null;
        if (fileName.contains(".")) {
            String[] splits = fileName.split("\\.");
            if (splits.length > 1) {
                extension = "." + splits[splits.length - 1];
            }
        }
        String fName = folderName + "_" + (new Date().getTime());
        fName = AesCipher.encrypt(fName);
        if (extension == null) {
            extension = "";
        }
        fName += extension;
        fName = fName.replaceAll("\\n", "");
        fName = fName.replaceAll("\\=", "");
        uploadMultipart(uploadFile, fName, true, listener, folderName, type, isEvent, expFileType, fileidValue);
    }

    public void uploadEventMedia(String eventId,
                                 String draftEventId,
                                 UploadListener listener,
                                 String type,
                                 Context context) {
        // draftEventId is parsed as JSON, and its "ori-path" value is taken as the local file
        // path.
        String fileName = WelderexHelper.asString(WelderexHelper.parse(new JsonParser(), draftEventId).get("ori-path"));
        // Every "#" is removed: "#E12" becomes "Events/E12", which is sent as "events-e12" because
        // these uploads are event uploads.
        String folderName = "Events/" + eventId.replace("#", "");
        File uploadFile = new File(fileName);
        String extension = null;
        String fName = uploadFile.getName();
        if (fName.contains(".")) {
            String[] splits = fName.split("\\.");
            if (splits.length > 1) {
                extension = "." + splits[splits.length - 1];
            }
        }
        // Downstream only the extension of this name matters, since uploadFile builds the remote
        // name from the folder and a new timestamp.
        fName = WelderexHelper.toFileName((new Date().getTime()) + "_" + AppUtils.userPrefix);
        if (extension == null) {
            extension = "";
        }
        fName += extension;
        // Set MIME Type accordingly.
        String mimeType;
        // Matching is case-sensitive and falls back to image/jpeg, so ".jpg", ".PNG" or no
        // extension all upload as image/jpeg.
        if (fName.endsWith(".gif")) {
            mimeType = "image/gif";
        } else if (fName.endsWith(".png")) {
            mimeType = "image/png";
        } else if (fName.endsWith(".webp")) {
            mimeType = "image/webp";
        } else if (fName.endsWith(".aac")) {
            mimeType = "audio/aac";
        } else if (fName.endsWith(".ogg")) {
            mimeType = "audio/ogg";
        } else if (fName.endsWith(".mpeg")) {
            mimeType = "audio/mpeg";
        } else if (fName.endsWith(".mp4")) {
            mimeType = "video/mp4";
        } else {
            mimeType = "image/jpeg";
        }

        // type chooses the route; any value other than "audio" or "video" uploads directly.
        if ("audio".equals(type)) {
            compressAndUpload(
                    uploadFile,
                    fName,
                    folderName,
                    listener,
                    mimeType,
                    true,
                    context
            );
        } else if ("video".equals(type)) {
            // Compress video.
            prepareAndUpload(
                    uploadFile,
                    fName,
                    folderName,
                    listener,
                    mimeType,
                    true,
                    context
            );
        } else {
            uploadFile(
                    uploadFile,
                    fName,
                    folderName,
                    listener,
                    mimeType,
                    true,
                    "EVENT_CONTENT"
            );
        }
    }

}
