/*
 * Backs a background-music slide element with a hidden text view and an AudioPlayer. setContent
 * reads the saved JSON, works out a local file path, and starts loadMusic when the file is
 * missing. It also attaches a SoundInfo to the display. loadMusic uses a cached file directly or
 * downloads it on a pool thread, records the path in properties and the first page's sound info,
 * then calls onLoadFinished. The first completion hands the path to the player. syncProgress and
 * seekTo align playback with a global position offset by the element's "sf" setting, and the
 * player helpers wrap pause, resume, restart and release.
 */
package com.welderex.element2;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welderex.CreatorActivity;
import com.welderex.database.AppDatabase;
import com.welderex.creator.PageManager;
import com.welderex.element.BaseElement;
import com.welderex.player.AudioPlayer;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.WelderexHelper;

import app.profile.model.SlideElementDto;
import app.profile.model.SlideHolderDto;
import app.profile.model.DisplayDto;
import app.profile.model.SoundInfo;

import java.io.File;

public class MusicWidget extends BaseElement{

    /**
     * Never shown; it only holds text from setContent and matchesAction.
     */
    TextView view;

    private AudioPlayer musicPlayer;
    /**
     * The resolved local file of the track; applyPendingPath loads it into the player once both
     * exist.
     */
    String filePath = null;

    /**
     * While true, syncProgress leaves the player untouched.
     */
    private boolean paused = false;

    /**
     * The URL passed to the last loadMusic call, which refresh reuses while reloading.
     */
    private String musicUrl = null;
    Context hostContext;

    public MusicWidget(Context context) {
        super(context);
        this.hostContext = context;
    }

    public MusicWidget(Context ctx, String contents) {
        super(ctx, false, contents);
        this.hostContext = ctx;
    }

    @Override
    public void initialize() {

    }

    /**
     * Each call replaces item with fresh metadata, so anything set on the previous item is
     * dropped.
     */
    @Override protected void setupViews(Context ctx) {
        view = new TextView(ctx);
        musicPlayer = new AudioPlayer();

        view.setVisibility(View.GONE);

        // ALSO SET THE SLIDE ELEMENT METADATA
        item = new SlideHolderDto();
        // Display id 1 with a generated cssId; the element type is set to 3.
        DisplayDto display = new DisplayDto();
        display.setId(1);
        display.setCssId(generateId());
        item.setInstanceOf(3);
        item.setDisplay(display);
    }

    /**
     * Placing the element restarts the player and reports it as not playing; the group and index
     * are not used.
     */
    @Override public void addToContainer(ViewGroup group, int index) {
        stopPlayer();
        onPlayingChanged(false);
    }

    @Override public void addToContainerAnimated(ViewGroup gr, int index, boolean paused, int glblPosition) {
        // Only a player that isn't already playing is re-sourced and synced, so a running track
        // isn't interrupted.
        if (null != musicPlayer && !musicPlayer.isPlaying()) {
            this.paused = paused;
            applyPendingPath();
            syncProgress(glblPosition);
        }
    }

    @Override public void applyProperties(com.google.gson.JsonObject props) {

    }

    private void storeFileId(String fileId) {

        // The path is written to the first page's sound info as both FILE_ID and URL; nothing
        // happens if that page has none.
        SoundInfo sound = PageManager.getFirstPage().getFormSetDTO().getSoundDTO();

        if (sound != null) {
            sound.set("FILE_ID", fileId);
            sound.setUrl(fileId);
        }
    }

    public void loadMusic(String url, int mode, boolean restart) {
        musicUrl = url;
        // The last path segment names the cached file, e.g. "a/b/track.aac" gives "track.aac".
        String[] parts = url.split("/");
        String filename = parts[parts.length - 1];

        File file = null;
        // Bare names and http(s) URLs map to a file in the "Assets" music area; any other path
        // with a slash is used as a local file as given.
        if (!url.contains("/") || url.startsWith("http:") || url.startsWith("https:")) {
            file = WelderexHelper.createMusicFile(hostContext, filename, "Assets");
        } else {
            file = new File(url);
        }

        final File musicFile = file;
        // A cached file finishes synchronously, so onLoadFinished runs before loadMusic returns.
        if (musicFile.exists()) {
            filePath = musicFile.getAbsolutePath();
            putProperty("MUSIC_FILE_PATH", filePath);
            storeFileId(filePath);
            onLoadFinished();
        } else {
            // A non-http name is downloaded from the fixed asset-server prefix plus the file name.
            String downloadUrl = url.startsWith("http") ? url : "https://cdn.audio-assets.example/assetsmusic/" + filename;

            new AsyncTask<String,Void,Boolean>() {
                @Override protected Boolean doInBackground(String... param) {
                    String url = param[0];
                    AppDatabase db = AppDatabase.getInstance(CreatorActivity.cameraController.getActivity());
                    FileDownloader dl = new FileDownloader(db) {
                        @Override public void onProgress(int percent) {}
                        @Override public void onTotalLength(int percent) {}
                    };
                    // Runs on a pool thread, so filePath and the properties are set off the UI
                    // thread, and a caller reading filePath right after loadMusic may still see
                    // the old value.
                    boolean ret = dl.download(url, musicFile);
                    File target = musicFile;
                    if (!ret) {
                        // Retry into the file named after the URL without ".aac"
                        File file2 = WelderexHelper.createMusicFile(hostContext, downloadUrl.replace(".aac", ""), "Assets");
                        ret = dl.download(url, file2);
                        target = file2;
                    }
                    // filePath and the stored ids change only on a successful download; a failure
                    // keeps the previous path.
                    if (ret) {
                        filePath = target.getAbsolutePath();
                        putProperty("MUSIC_FILE_PATH", filePath);
                        storeFileId(filePath);
                    }
                    return ret;
                }

                // Runs on the UI thread, so onLoadFinished and the toast happen there.
                @Override protected void onPostExecute(Boolean success) {
                    if (success) {
                        onLoadFinished();
                    } else {
                        String message = "Network Problem. Please check network.";
                        AppUtils.showShortToast(message, hostContext);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadUrl);
        }

        if (null == url) {
            musicPlayer = null;
        }
    }

    public void setPan(float l, float r) {
        if (null != musicPlayer) {
            musicPlayer.setVolume(l, r);
        }
    }

    @Override public void setLayer(int layer) {

    }

    public void onPlayingChanged(boolean playing) {

    }

    // Positions playback relative to the element's start time ("sf" in its settings).
    public void syncProgress(int globalPosition) {
        // A missing player or the paused flag make this a no-op.
        if (null != musicPlayer && !paused) {

            SlideElementDto element = item.getElement();
            element.getCssId();
            String settings = element.getCssSetting();

            int count = 0;
            String fps = "0.025";
            // Dividing by 0.025 multiplies by 40, so "sf" and the global position are brought to
            // the same scale.
            double scale = Double.parseDouble(fps);
            try {
                com.google.gson.JsonObject json = WelderexHelper.parseJsonObject(settings);
                count = json.get("sf").getAsInt();
                // If the settings fail to parse or lack "sf", count stays 0 and the track is
                // aligned to position 0.
                count = (int) (count / scale);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            int frame = (int)(globalPosition / scale);
            frame = frame < 0 ? 0 : frame;

            // Example: sf = 2 gives count 80; global position 3 gives frame 120, so difference 40
            // is sought and playback resumes. Frames 79 and below rewind to 0 and pause.
            if (frame > count - 2) {
                int difference = frame - count;

                // Frame 79 gives difference −1: no seek, but playback still resumes. A difference
                // beyond the track's duration also skips the seek.
                if (difference >= 0 && difference <= musicPlayer.getDuration()) {
                    musicPlayer.seekTo(difference);
                }
                musicPlayer.resume();
                onPlayingChanged(true);
            } else {
                musicPlayer.seekTo(0);
                musicPlayer.pause();
                onPlayingChanged(false);
            }
        }
    }

    public void seekTo(int positionMs) {
        if (musicPlayer != null) {

            SlideElementDto element = item.getElement();
            element.getCssId();
            String settings = element.getCssSetting();


            int count = 0;
            String fps = "0.025";
            double scale = Double.parseDouble(fps);
            try {
                com.google.gson.JsonObject json = WelderexHelper.parseJsonObject(settings);
                count = json.get("sf").getAsInt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Unlike syncProgress, the position is used as is; only the offset is scaled. Example:
            // sf = 2, positionMs 100 gives 100 − 80 = 20; a result of 0 or less leaves the player
            // where it is.
            int time = positionMs - (int)(count / scale);
            if (time > 0) {
                musicPlayer.seekTo(time);
            }


        }
    }

    @Override public void setContent(String value) {
        com.google.gson.JsonObject json = WelderexHelper.parseJsonObject(value);
        // LAYOUT_TYPE is copied only when present; MUSIC_FILE_PATH is always stored, even if
        // empty.
        if (json.has("LAYOUT_TYPE")) {
            putProperty("LAYOUT_TYPE", json.get("LAYOUT_TYPE").getAsInt());
        }
        String pathStr = WelderexHelper.jsonElementToString(json.get("MUSIC_FILE_PATH"));
        putProperty("MUSIC_FILE_PATH", pathStr);
        // A remote path with no cached copy falls back to the fixed name "music_6".
        if (pathStr.startsWith("http")) {
            File file = WelderexHelper.createMusicFile(hostContext, pathStr, "Assets");
            if (!file.exists()) {
                pathStr = "music_6";
            } else {
                pathStr = file.getAbsolutePath();
            }
        }
        // title starts as FILE_ID and is replaced by "background" when that key is present and not
        // JSON null.
        String fileId = WelderexHelper.jsonElementToString(json.get("FILE_ID"));
        String title = fileId;
        // title starts as FILE_ID and is replaced by "background" when that key is present and not
        // JSON null.
        if (json.has("background") && !json.get("background").isJsonNull()) {
            title = WelderexHelper.jsonElementToString(json.get("background"));
        }

        view.setText(fileId);

        // With no title, the file name is taken from the path after removing "music/". It is
        // written back into the JSON as FILE_ID and loaded from the external "Assets" directory.
        if (title == null) {
            String fileName = pathStr.replace("music/", "");

            json.addProperty("FILE_ID", fileName);
            String assetPath = view.getContext().getExternalFilesDir("Assets").getAbsolutePath();
            pathStr = assetPath + "/" + fileName;

            loadMusic(pathStr, 1, false);
        } else {
            // With a title, the track is assumed to sit in the "Assets" directory under that name,
            // and no load is started here.
            String assetPath = view.getContext().getExternalFilesDir("Assets").getAbsolutePath();
            filePath = assetPath + "/" + title;
        }

        SoundInfo info = new SoundInfo();

        // A path without "storage" is treated as an asset name: if its cached file (without
        // ".aac") is missing, it is fetched from the asset server. A "storage" path is used
        // directly.
        if (!pathStr.contains("storage")) {
            File file = WelderexHelper.createMusicFile(hostContext, pathStr.replace(".aac", ""), "Assets");
            if (!file.exists()) {
                String url = "https://cdn.audio-assets.example/assetsmusic/" + pathStr;
                loadMusic(url, 1, false);
            }
        } else {
            filePath = pathStr;
        }

        // filePath is read now; any download started above updates it only later, in its
        // background task.
        info.setUrl(filePath);
        // FILE_ID is read again so that a value written into the JSON above is the one stored.
        info.set("FILE_ID", WelderexHelper.jsonElementToString(json.get("FILE_ID")));
        info.set("ELM_", "FILE_ID");

        item.getDisplay().setOverrideCss(false);
        item.getDisplay().setSoundDTO(info);
    }

    public void setPausedState(boolean paused) {
        this.paused = paused;
    }

    public void setPaused(boolean paused) {

    }

    /**
     * The action text is stored in the hidden view, and the element never claims the action.
     */
    @Override public boolean matchesAction(String action) {
        view.setText(action);
        return false;
    }

    @Override public View getView() {
        return view;
    }

    @Override public boolean refresh() {

        // Only a reload with a known URL re-runs loadMusic; the method reports true in every case.
        if (reloading) {
            String url = getMusicUrl();
            if (url != null) {
                loadMusic(url, 0, false);
            }
        }
        return true;
    }

    protected void onLoadFinished() {
        AppLog.error("_AFTER", "MusicWidget Informing Finish " + loadCount + " - " + filePath + "\n");
        // The first completed load reports the widget as loaded and gives the player its file.
        // Later loads don't re-source the player here.
        if (loadCount == 0) {
            // Report the first completed load.
            BaseElement.onWidgetLoaded();

            applyPendingPath();
        }

        // Each completion during a reload is reported as background work.
        if (reloading) {
            notifyBackgroundWork();
        }
        loadCount++;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

        /**
         * Needs both a player and a resolved path; until loadMusic succeeds, this does nothing.
         */
        public void applyPendingPath() {
            if (null != musicPlayer && null!= filePath) {
                musicPlayer.loadSource(filePath);
            }
        }

        public void pausePlayer() {
            if (musicPlayer != null) {
                musicPlayer.pause();
                onPlayingChanged(false);
            }
        }

        public void releasePlayer() {
            if (musicPlayer != null) {
                musicPlayer.release();
            }
        }

        public void onRelease() {

        }

        public void startPlayer() {
            if (musicPlayer != null) {
                musicPlayer.resume();
                onPlayingChanged(true);
            }
        }

        /**
         * Delegates to the player's restart; unlike pausePlayer and startPlayer, it does not call
         * onPlayingChanged itself.
         */
        public void stopPlayer() {
            if (null != musicPlayer) {
                musicPlayer.restart();
            }
        }

    /** Whether the track repeats for the whole video; external tracks (mp3) do. */
    private boolean looping = false;

    /**
     * The flag is mirrored into the "loop" property so it is saved with the element.
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
        putProperty("loop", looping);
    }
}
