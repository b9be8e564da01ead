/*
 * Turns a list of JSON widget descriptions into a panel of tappable tiles, and turns each tap into
 * an element placed in the editor held in the static editorHost. onCreateView builds the view tree
 * once and then posts one of two fills. In tabbed mode, items are grouped by TAB_SUB_TYPE into a
 * TabPagerAdapter. Otherwise populateWidgets builds one tile per item and sizes it by WIDGET_TYPE.
 * Music, emoji and picked-image taps first find or download a local file before a widget is
 * created, added to the editor's container and registered with PageManager. setTabbed and setItems
 * must be called before the view is built, because both are read then.
 */
package com.welderex.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welderex.CreatorActivity;
import com.welderex.creator.PageManager;
import com.welderex.creator.WidgetFactory;
import com.welderex.element.BaseElement;
import com.welderex.element.EditBarBase;
import com.welderex.database.AppDatabase;
import com.welderex.element2.ImageWidget;
import com.welderex.element2.MusicWidget;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.DataHelper;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.UriPathResolver;
import com.live.hootout.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The lint warning is suppressed for the constructor that takes a touch listener. A fragment
 * recreated through the no-argument constructor has no listener, so buildGrid attaches a null
 * touch listener to its grid.
 */
@SuppressLint("ValidFragment")
public class WidgetPanelFragment extends Fragment {
    /**
     * Assigned from getActivity() in onCreateView. The download tasks, tap handlers and
     * setLoadingVisible all read it, so onCreateView must have run before any of them.
     */
    AppCompatActivity activity;
    private RelativeLayout innerLayout;
    private ScrollView scrollView;
    /**
     * Static, so it is shared by every panel instance and read by the static download tasks when
     * they finish. It may be null, and each place that calls a method on it checks for null first.
     */
    private static EditBarBase editorHost;
    private GridLayout gridLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Static and assigned only by showLoadingSpinner, which only buildGrid calls, in the
     * non-tabbed layout. The spinner created last is the one every instance shows and hides
     * through setLoadingVisible.
     */
    private static ProgressBar mProgressBar;
    /**
     * Widget descriptions given through setItems. They are read only inside the runnable posted by
     * onCreateView, so they can be set up to the moment that runnable runs.
     */
    private ArrayList<JsonObject> items;
    private View.OnTouchListener touchListener;
    /**
     * While true, onCreateView posts no fill and groupTabs leaves the tabs map untouched.
     */
    boolean loaded = false;
    /**
     * Holds this fragment so the posted runnable can hand it to TabPagerAdapter.setTabs as the
     * host for grid pages.
     */
    private WidgetPanelFragment self;
    /**
     * Root view. It is created on the first onCreateView and returned unchanged on every later
     * call.
     */
    private RelativeLayout basePanelView = null;
    /**
     * Static counter that populateWidgets advances once per non-empty fill. Starting from 0 it
     * takes the values 1, 2, 3, then resets to 0 and increments to 1 again.
     */
    private static int rotationIndex = 0;
    /**
     * A LinkedHashMap keeps keys in first-seen order, so tabs appear in the order their
     * TAB_SUB_TYPE first occurs in the items. For example, subtypes B, A, B give tabs B then A.
     */
    private Map<String, ArrayList<JsonObject>> tabs = new LinkedHashMap<String, ArrayList<JsonObject>>();
    /**
     * Replaced on every onCreateView and passed to DataHelper.parseProperty when tile PROPERTY
     * strings are read.
     */
    private JsonParser jsonParser = null;

    /**
     * Chooses between the tab strip with a pager and the single scrolling grid. It is read only
     * when basePanelView is first built, so changing it later does not rebuild the panel.
     */
    private boolean tabbed;
    /**
     * Static setter, so it changes the target editor for every panel instance and for any download
     * task still running.
     */
    public static void setEditorHost(EditBarBase host) {
        editorHost = host;
    }

    public WidgetPanelFragment() {

    }

    /**
     * The listener is stored here and attached to the grid later in buildGrid. It is not applied
     * to the tab layout.
     */
    public WidgetPanelFragment(View.OnTouchListener touchListener) {
       this.touchListener = touchListener;
    }


    /**
     * Decodes only the image bounds, without allocating pixels, and stores the dimensions plus 20
     * as strings. A 300x200 image gives width "320" and height "220". When decoding fails,
     * BitmapFactory reports -1 for each dimension, which gives "19". The Uri's getPath must be a
     * plain file path. The whole JSON object then becomes the element's content.
     */
    private void applyImageSize(Uri path, BaseElement base, JsonObject wdata) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turn on inJustDecodeBounds
        options.inJustDecodeBounds = true;
        // Get the height and width of the image
        BitmapFactory.decodeFile(new File(path.getPath()).getAbsolutePath(), options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        try {
            wdata.addProperty("width", ""+(imageWidth+20));
            wdata.addProperty("height", ""+(imageHeight+20));
        } catch (Exception e) {
            e.printStackTrace();
        }
        base.setContent(wdata.toString());
    }

    /**
     * Uses FILE_ID as given, extension included, for the remote name, and strips ".aac" from it
     * for the local lookup. Only when the local file is missing does it download before calling
     * applyMusic. Otherwise applyMusic runs at once with the local file in place.
     */
    private void loadMusicAndApply(View tile, JsonObject wdata, View v, boolean isOverlay, TextView textView) {
        String fileId = DataHelper.asString(wdata.get("FILE_ID"));
        File musicFile = DataHelper.getAssetFile(activity, fileId.replace(".aac", ""), "Assets");
        String path;
        // The absolute path of an existing file begins with "/", so only the remote branch yields
        // a path starting with "http".
        if (!musicFile.exists()) {
            path = "https://cdn.assets.example/assetsmusic/" + fileId;
        } else {
            path = musicFile.getAbsolutePath();
        }
        // The file's existence is checked again here, so a file that appears between the two
        // checks goes through the local branch.
        if (path.startsWith("http") && !musicFile.exists()) {
            // The spinner is shown on the calling thread before the task starts and hidden in
            // onPostExecute.
            setLoadingVisible(true);

            // Unlike MusicDownloadTask, this anonymous task refers to the fragment and its
            // captured views directly until it completes. It runs on the thread pool, so several
            // downloads can run at once.
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... ss) {
                    String u = ss[0];
                    FileDownloader downloader = new FileDownloader(AppDatabase.getInstance(CreatorActivity.cameraController.getHostActivity())) {
                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onTotalLength(int totalSize) {

                        }
                    };
                    // On failure, it tries once more with a File from the same getAssetFile
                    // arguments used for musicFile.
                    boolean success = downloader.download(u, musicFile);
                    if (!success) {
                        File altFile = DataHelper.getAssetFile(activity, fileId.replace(".aac", ""), "Assets");
                        success = downloader.download(u, altFile);
                    }
                    return success;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    setLoadingVisible(false);
                    // On failure, the tile is reset to white with its tag set to 0. This undoes
                    // the blue highlight and tag 1 that bindTapHandler set before calling this
                    // method, so the next tap tries again.
                    if (result) {
                        CreatorActivity.cameraController.applyMusic(wdata, v, editorHost, false);
                    } else {
                        AppUtils.showError("Network is too slow.", activity);
                        textView.setTextColor(textView.getContext().getResources().getColor(R.color.white));
                        textView.setTag(R.string.icon_mute, 0);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        } else {
            CreatorActivity.cameraController.applyMusic(wdata, v, editorHost, false);
        }
    }

    /**
     * A static task holding the fragment only through a WeakReference. If the fragment has been
     * collected, doInBackground returns null and onPostExecute returns before touching the result.
     * A reference that is cleared never becomes non-null again.
     */
    private static class MusicDownloadTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<WidgetPanelFragment> fragmentRef;
        private File outputFile;
        private String fileId;
        private JsonObject wdata;
        private BaseElement base;

        MusicDownloadTask(WidgetPanelFragment fragment, File outputFile, String fileId, JsonObject wdata, BaseElement base) {
            fragmentRef = new WeakReference<>(fragment);
            this.outputFile = outputFile;
            this.fileId = fileId;
            this.wdata = wdata;
            this.base = base;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            WidgetPanelFragment fragment = fragmentRef.get();
            if (fragment == null) return null;

            // setLoadingVisible posts through runOnUiThread, so calling it from this worker thread
            // is allowed.
            fragment.setLoadingVisible(true);
            String url = strings[0];

            FileDownloader downloader = new FileDownloader(AppDatabase.getInstance(CreatorActivity.cameraController.getHostActivity())) {
                @Override
                public void onProgress(int progress) { }
                @Override
                public void onTotalLength(int totalSize) { }
            };
            boolean success = downloader.download(url, outputFile);
            if (!success) {
                // loadMusicAsset passes fileId with ".aac" appended. Stripping it here repeats the
                // lookup that produced outputFile.
                File altFile = DataHelper.getAssetFile(fragment.activity, fileId.replace(".aac", ""), "Assets");
                success = downloader.download(url, altFile);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            WidgetPanelFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            fragment.setLoadingVisible(false);
            // Repeats the local branch of loadMusicAsset: set the content, register the music
            // widget at index -1, add it to the editor, then add its item to PageManager. base
            // must be a MusicWidget for the cast to hold.
            if (success) {
                base.setContent(wdata.toString());
                PageManager.setMusicWidget(-1, (MusicWidget) base);
                if (editorHost != null && base != null) {
                    editorHost.getContainer().addView(base.getView());
                    editorHost.addElement(base, false);
                }
                if (base != null)
                PageManager.addItem(base.getItem());
            } else {
                AppUtils.showError("Network is too slow.", fragment.activity);
            }
        }
    }

    /**
     * Every TextView child is set back to white, and every child except the tapped one has its tag
     * cleared to 0. The tapped tile keeps its tag so bindTapHandler can read its previous state.
     * Tapping the second of three tiles leaves tiles one and three at 0 and tile two unchanged.
     */
    private void highlightSelection(ViewGroup container, View selectedView) {
        if (container != null) {
            int childCount = container.getChildCount();
            for (int j = 0; j < childCount; j++) {
                View child = container.getChildAt(j);
                if (child != null) {
                    if (child instanceof TextView) {
                        ((TextView) child).setTextColor(container.getContext().getResources().getColor(R.color.white));
                        if (selectedView != child) {
                            child.setTag(R.string.icon_mute, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a 50x50 px small spinner centred in the given layout, starting hidden. runOnUiThread
     * runs the hide at once when called on the main thread.
     */
    private void showLoadingSpinner(RelativeLayout relativeLayout) {
        mProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgressBar.setLayoutParams(params);
        relativeLayout.addView(mProgressBar);
        setLoadingVisible(false);
    }

    public void onLoadStateChanged(boolean loading) {

    }

    /**
     * Reads LAYOUT_TYPE with getAsInt, so the key must be present. Type 1 creates a fresh element
     * on every tap and loads its music asset. Any other value gets the toggle behaviour of
     * bindTapHandler.
     */
    private void bindItemView(JsonObject data, View v, GridLayout parent) {
        if (data.get("LAYOUT_TYPE").getAsInt() == 1) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (editorHost != null) {
                        editorHost.clearSelection();
                    }
                    BaseElement base = WidgetFactory.create(data,
                            activity,
                            (editorHost != null) ?  editorHost.getEditor() : null, false);
                    loadMusicAsset(data, base);
                }
            });
        } else {
            bindTapHandler(v, data,parent);
        }
    }

    /**
     * The tap first clears the highlight on sibling tiles, then branches on FILE_ID. "Record" goes
     * to the recorder, and "NoMusic" applies music data straight away. Any other id toggles the
     * tile through its tag. Tag 0 or no tag becomes 1, turns blue and loads the music. Tag 1
     * becomes 0 and turns white without calling applyMusic.
     */
    private void bindTapHandler(View v, JsonObject data, GridLayout parent) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightSelection(parent, view);
                if (editorHost != null) {
                    editorHost.clearSelection();
                }
                // An exception from any branch is printed and swallowed, so the tile keeps the
                // colours already set.
                try {
                    if (DataHelper.asString(data.get("FILE_ID")).equalsIgnoreCase("Record")) {
                        CreatorActivity.cameraController.getRecorder().handleRecord(view, data);

                    } else
                        if (DataHelper.asString(data.get("FILE_ID")).equalsIgnoreCase("NoMusic")) {
                        CreatorActivity.cameraController.applyMusic(data, view, editorHost, false);
                    } else {
                        if (view instanceof TextView) {
                            TextView tv = (TextView) view;
                            Object ttag = tv.getTag(R.string.icon_mute);
                            // A tile that has never been tapped has no tag, and that counts as 0.
                            int muteState = (ttag != null)?(Integer)ttag:0;

                            if(muteState == 1){
                                tv.setTag(R.string.icon_mute, 0);
                                tv.setTextColor(getContext().getResources().getColor(R.color.white));
                            }else{
                                tv.setTag(R.string.icon_mute, 1);
                                tv.setTextColor(getContext().getResources().getColor(R.color.blue_sky));
                                // Both v and view are the tile this listener was bound to, so the
                                // tile and the tapped view are the same object.
                                loadMusicAndApply(v, data, view, false, tv);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Appends ".aac" to FILE_ID for the remote name and strips it again for the local lookup. For
     * FILE_ID "song1", the local lookup uses "song1" and the download name is "song1.aac".
     * Completion happens either here, when the file exists, or in MusicDownloadTask.onPostExecute.
     */
    private void loadMusicAsset(JsonObject wdata, BaseElement base) {
        String fileId = DataHelper.asString(wdata.get("FILE_ID")) + ".aac";
        File musicFile = DataHelper.getAssetFile(activity, fileId.replace(".aac", ""), "Assets");

        String path;
        if (!musicFile.exists()) {
            path = "https://cdn.assets.example/assetsmusic/" + fileId;
        } else {
            path = musicFile.getAbsolutePath();
        }

        if (path.startsWith("http") && !musicFile.exists()) {
            new MusicDownloadTask(WidgetPanelFragment.this, musicFile, fileId, wdata, base).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        } else {
            // The content is set before the view is added to the editor container, and the item
            // goes to PageManager last. The same order is kept in MusicDownloadTask.
            base.setContent(wdata.toString());
            PageManager.setMusicWidget(-1, (MusicWidget) base);
            if (editorHost != null && base != null) {
                editorHost.getContainer().addView(base.getView());
                editorHost.addElement(base, false);
            }
            if (base != null)
                PageManager.addItem(base.getItem());
        }
    }

   /**
    * Takes the text after the last "/" of background as the file name. "a/b/smile.png" gives
    * "smile.png", and a value with no "/" is used whole. The file is looked for in the app's
    * external "Assets" directory. The editorHost parameter shadows the static field, but
    * EmojiDownloadTask reads the static field when it finishes.
    */
   private void loadEmojiBackground(JsonObject wdata, AppCompatActivity activity, EditBarBase editorHost, boolean isOverlay) {
        String bgUrl = DataHelper.asString(wdata.get("background"));
        String fileName = bgUrl.substring(bgUrl.lastIndexOf("/") + 1, bgUrl.length());
        File emoticonFile = new File(activity.getExternalFilesDir("Assets"), fileName);
        if (!emoticonFile.exists()) {
            bgUrl = "https://cdn.assets.example/emojis/" + fileName;
            if (bgUrl.startsWith("http")) {
                new EmojiDownloadTask(WidgetPanelFragment.this, emoticonFile, fileName, wdata, isOverlay).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bgUrl);
            }
        } else {
            applyLocalBackground(emoticonFile, wdata, activity, editorHost, isOverlay);
        }
    }

    /**
     * Follows the same weak-reference pattern as MusicDownloadTask, but completion goes through
     * applyLocalBackground instead of adding a music widget.
     */
    private static class EmojiDownloadTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<WidgetPanelFragment> fragmentRef;
        private File outputFile;
        private String fileName;
        private JsonObject wdata;
        private boolean isOverlay;

        EmojiDownloadTask(WidgetPanelFragment fragment, File outputFile, String fileName, JsonObject wdata, boolean isOverlay) {
            fragmentRef = new WeakReference<>(fragment);
            this.outputFile = outputFile;
            this.fileName = fileName;
            this.wdata = wdata;
            this.isOverlay = isOverlay;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            WidgetPanelFragment fragment = fragmentRef.get();
            if (fragment == null) return null;

            fragment.setLoadingVisible(true);
            String url = strings[0];

            FileDownloader downloader = new FileDownloader(AppDatabase.getInstance(CreatorActivity.cameraController.getHostActivity())) {
                @Override
                public void onProgress(int progress) { }
                @Override
                public void onTotalLength(int totalSize) { }
            };
            boolean success = downloader.download(url, outputFile);
            if (!success) {
                // The directory and name match what loadEmojiBackground used for outputFile, so
                // the retry downloads to the same location.
                File altFile = new File(fragment.activity.getExternalFilesDir("Assets"), fileName);
                success = downloader.download(url, altFile);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            WidgetPanelFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            fragment.setLoadingVisible(false);
            if (success) {
                // The stored outputFile is applied even if the retry wrote to altFile. Both name
                // the same path.
                fragment.applyLocalBackground(outputFile, wdata, fragment.activity, editorHost, isOverlay);
            } else {
                AppUtils.showError("Network is too slow.", fragment.activity);
            }
        }
    }

    /**
     * Strips one leading "/" from the absolute path, so "/storage/x/smile.png" becomes
     * "storage/x/smile.png". That value replaces background in the top-level data. PROPERTY must
     * be a JSON string holding an object. Its background is rewritten only when it already has
     * one, and it is then stored back as a string.
     */
    private void applyLocalBackground(File targetFile, JsonObject wdata, AppCompatActivity activity, EditBarBase editorHost, boolean isOverlay) {
        String path = targetFile.getAbsolutePath();
        if (path.startsWith("/")) {
            path = path.substring(1, path.length());
        }
        wdata.remove("background");
        wdata.addProperty("background", path);

        JsonObject propNode = DataHelper.parseObject(wdata.get("PROPERTY").getAsString());
        if (propNode.has("background")) {
            propNode.remove("background");
            propNode.addProperty("background", path);
            wdata.remove("PROPERTY");
            wdata.addProperty("PROPERTY", propNode.toString());
        }
        createWidgetView(wdata, activity, editorHost, isOverlay);
    }

    /**
     * Runs on the main thread, since both callers are click handlers or onPostExecute. PROPERTY is
     * used as content only when present and not JSON null. Otherwise the element keeps whatever
     * WidgetFactory gave it.
     */
    private void createWidgetView(JsonObject wdata, AppCompatActivity activity, EditBarBase editorHost, boolean isOverlay) {
        BaseElement base = WidgetFactory.create(wdata,
                activity,
                (editorHost != null) ? editorHost.getEditor() : null, false);
        if (wdata.has("PROPERTY")) {
            if (!wdata.get("PROPERTY").isJsonNull()) {
                base.setContent(DataHelper.asString(wdata.get("PROPERTY")));
            }
        }
        if (editorHost != null && base != null) {
            editorHost.getContainer().addView(base.getView());
            editorHost.addElement(base, false);
        }
        if (base != null)
            PageManager.addItem(base.getItem());
    }

    /**
     * Reads dim as "WIDTHxHEIGHT" in pixels, so "300x120" gives 300 by 120. A width of -2, which
     * equals WRAP_CONTENT, makes the tile span both columns. Without dim, only padding is applied.
     * The column count is set to 2 in both branches, but populateWidgets overrides it for type 1
     * tiles right after this call.
     */
    private void applyGridParams(View v, JsonObject wData,  GridLayout gridLayout) {
        // the orientation is queried but its result is not used here
        CreatorActivity.cameraController.getHostActivity().isPortrait();
        if (wData.has("dim") && !wData.get("dim").isJsonNull()) {
            String[] s = DataHelper.asString(wData.get("dim")).split("x");
            gridLayout.setColumnCount(2);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = Integer.parseInt(s[0]);
            params.height = Integer.parseInt(s[1]);
            params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
            if (Integer.parseInt(s[0]) == GridLayout.LayoutParams.WRAP_CONTENT) {
                if (gridLayout.getColumnCount() > 1) {
                    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, gridLayout.getColumnCount());
                }
            }
            params.setGravity(Gravity.CENTER);
            v.setLayoutParams(params);
        } else {
            v.setPadding(20, 20, 20, 20);
            gridLayout.setColumnCount(2);
        }
    }

    /**
     * BACK_IMG holds a drawable resource id, and v must be an ImageView. The grid uses 2 columns
     * in portrait and 3 in landscape. A PROPERTY that is missing or not a string gives a fixed
     * 240x160 size. A string PROPERTY with dim gets grid params like applyGridParams and returns
     * early. Any other case falls through to padding and the column count.
     */
    private void applyLayoutParams(View v, JsonObject wData,  GridLayout gridLayout) {
        int imgId = wData.get("BACK_IMG").getAsInt();
        ((ImageView) v).setImageResource(imgId);
        int columns;
        if (CreatorActivity.cameraController.getHostActivity().isPortrait()) {
            columns = 2;
        } else {
            columns = 3;
        }
        JsonElement pValue = wData.get("PROPERTY");

        // has() is checked first, so pValue, which is null when PROPERTY is absent, is never
        // dereferenced.
        if (!wData.has("PROPERTY") || (!(pValue.isJsonPrimitive() && pValue.getAsJsonPrimitive().isString()))) {
            v.setLayoutParams(new ViewGroup.LayoutParams(240, 160));
        } else {
            String propertyJson = DataHelper.asString(wData.get("PROPERTY"));
            JsonObject tProp = DataHelper.parseProperty(jsonParser, propertyJson);
            if (tProp.has("dim") && !tProp.get("dim").isJsonNull()) {
                String[] s = DataHelper.asString(tProp.get("dim")).split("x");
                gridLayout.setColumnCount(columns);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = Integer.parseInt(s[0]);
                params.height = Integer.parseInt(s[1]);
                params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
                if (Integer.parseInt(s[0]) == GridLayout.LayoutParams.WRAP_CONTENT) {
                    if (gridLayout.getColumnCount() > 1) {
                        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, gridLayout.getColumnCount());
                    }
                }
                params.setGravity(Gravity.CENTER);
                v.setLayoutParams(params);
                v.setPadding(20, 20, 20, 20);
                return;
            }
        }
        v.setPadding(20, 20, 20, 20);
        gridLayout.setColumnCount(columns);
    }

    /**
     * Fills the grid once per call while loaded is false, building one tile per item with a
     * WIDGET_TYPE. Assigning loaded at the end changes only this parameter, which is then
     * returned. The last tile type processed decides the grid's final column count.
     */
    public boolean populateWidgets(ArrayList<JsonObject> widgets,
                                   RelativeLayout base,
                                   GridLayout gridLayout,
                                   ScrollView scrollView,
                                   boolean loaded) {
        // Type 4 tiles whose BACK_IMG is neither a storage path nor a URL pick an icon by their
        // position in the list. Position 0 gives ic_1 and position 12 gives ic_13.
        int[] profileSystemIcons = new int[]{
                R.drawable.ic_1,
                R.drawable.ic_2,
                R.drawable.ic_3,
                R.drawable.ic_4,
                R.drawable.ic_5,
                R.drawable.ic_6,
                R.drawable.ic_7,
                R.drawable.ic_8,
                R.drawable.ic_9,
                R.drawable.ic_10,
                R.drawable.ic_11,
                R.drawable.ic_12,
                R.drawable.ic_13
        };
        if (!loaded) {
            // Existing tiles are removed so a repeated fill does not duplicate them.
            gridLayout.removeAllViews();
            if (widgets != null && widgets.size() > 0) {
                InputStream assetStream= null;
                for (int j=0;j<widgets.size();j++){
                    // Once there is at least one item, the scroll view moves from the centre set
                    // in onCreateView to the top, centred horizontally.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                    layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    scrollView.setLayoutParams(layoutParams);
                    // The plain ImageView is the default tile. Types 2, 4 and 7, and any
                    // unrecognised type, use it. Types 1 and 3 replace v with their own view.
                    ImageView t = new ImageView(base.getContext());
                    View v = t;
                    JsonObject jsonNode = widgets.get(j);
                    // Items without a usable WIDGET_TYPE get no tile and no click handler.
                    if ((!jsonNode.has("WIDGET_TYPE")) || jsonNode.get("WIDGET_TYPE").isJsonNull()) {
                        continue;
                    }
                    final int widgetType = jsonNode.get("WIDGET_TYPE").getAsInt();
                    try {
                        // an asset that cannot be read still gets the transparent background
                        try {
                            Resources r = CreatorActivity.cameraController.getHostActivity().getResources();
                            DisplayMetrics dm = r.getDisplayMetrics();
                            // Image tiles are sized at 20% of the shorter screen edge. On a
                            // 1080x2340 screen that is 216 px, and type 3 tiles add 50 to make 266
                            // px.
                            int minEdge = Math.min(dm.widthPixels, dm.heightPixels);
                            final int size = (int) (minEdge * 0.20);

                            if (jsonNode.get("WIDGET_TYPE").getAsInt() == 2) {
                                applyLayoutParams(v, jsonNode, gridLayout);
                            } else
                            if (widgetType == 7) {

                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                                params.setMargins(50, 0, 0, 0);
                                v.setLayoutParams(params);
                                String imgPath = DataHelper.asString(jsonNode.get("BACK_IMG"));
                                // A path containing "storage" is decoded as a file. A path not
                                // starting with "http" is opened from the app's assets. A URL
                                // leaves the tile without an image.
                                if (imgPath.contains("storage")) {
                                    t.setImageBitmap(BitmapFactory.decodeFile(imgPath));
                                } else if (!imgPath.startsWith("http")) {
                                    assetStream = gridLayout.getContext().getAssets().open(imgPath);
                                    t.setImageDrawable(Drawable.createFromStream(assetStream, null));
                                    // If open throws, close is skipped and the inner catch prints
                                    // the error. The tile still gets its transparent background
                                    // and is added.
                                    assetStream.close();
                                }
                                v.setPadding(20, 20, 20, 20);
                            } else if (widgetType == 4) {
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                                params.setMargins(50, 0, 0, 0);
                                v.setLayoutParams(params);
                                String imgPath = DataHelper.asString(jsonNode.get("BACK_IMG"));
                                if (imgPath.contains("storage")) {
                                    t.setImageBitmap(BitmapFactory.decodeFile(imgPath));
                                } else if (!imgPath.startsWith("http")) {
                                    t.setImageResource(profileSystemIcons[j]);
                                }
                                v.setPadding(20, 20, 20, 20);
                            } else if (widgetType == 1) {
                                final TextView tv = new TextView(base.getContext());
                                v = tv;
                                // MUSIC_ICON is a string resource id whose text serves as the
                                // icon. The record icon is followed by one line break before
                                // FILE_NAME, and every other icon by two.
                                int icon = jsonNode.get("MUSIC_ICON").getAsInt();
                                if (getResources().getText(icon).equals(getResources().getString(R.string.icon_record1))) {
                                    tv.setText(getResources().getText(icon) + "\n" + DataHelper.asString(jsonNode.get("FILE_NAME")));
                                } else {
                                    tv.setText(getResources().getText(icon) + "\n\n" + DataHelper.asString(jsonNode.get("FILE_NAME")));
                                }

                                tv.setTextSize(12);
                                tv.setTextColor(getContext().getResources().getColor(R.color.white));
                                AppUtils.applyFont(tv, base.getContext());
                                tv.setGravity(Gravity.CENTER);
                                tv.setPadding(20, 20, 20, 20);
                                // applyGridParams uses only the layout params here, because the
                                // column count it sets is replaced just below with 5 in landscape
                                // or 3 in portrait.
                                if (jsonNode.has("PROPERTY") && !jsonNode.get("PROPERTY").isJsonNull()) {

                                    JsonObject tProp = DataHelper.parseProperty(jsonParser, DataHelper.asString(jsonNode.get("PROPERTY")));
                                    applyGridParams(v, tProp, gridLayout);
                                }
                                if (!CreatorActivity.cameraController.getHostActivity().isPortrait()) {
                                    gridLayout.setColumnCount(5);
                                } else {
                                    gridLayout.setColumnCount(3);
                                }
                            } else if (widgetType == 3) {
                                ImageView iconImageView = new ImageView(base.getContext());
                                v = iconImageView;
                                // For a 216 px base size, this icon is 266 px square with 30 px
                                // padding.
                                int localIconSize = size + 50;
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(localIconSize, localIconSize);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                iconImageView.setLayoutParams(params);
                                String path = DataHelper.asString(jsonNode.get("BACK_IMG"));

                                assetStream = gridLayout.getContext().getAssets().open(path);
                                iconImageView.setImageDrawable(Drawable.createFromStream(assetStream, null));
                                assetStream.close();
                                iconImageView.setPadding(30, 30, 30, 30);
                                // the orientation is queried but its result is not used here
                                CreatorActivity.cameraController.getHostActivity().isPortrait();
                                gridLayout.setColumnCount(3);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        v.setBackgroundColor(base.getContext().getResources().getColor(R.color.transparent));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The click handlers use the captured jsonNode, not this tag.
                    v.setTag(jsonNode);
                    try {
                        // Type 1 is wired by bindItemView and type 7 opens the image picker. Every
                        // other type creates an element on tap, and type 3 first resolves its
                        // emoji background file.
                        if (widgetType == 1) {
                            bindItemView(jsonNode, v, gridLayout);
                          } else if (widgetType != 7) {
                              v.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View view) {
                                      if(editorHost != null){
                                          editorHost.clearSelection();
                                      }
                                      if (widgetType == 3) {
                                          loadEmojiBackground(jsonNode, activity, editorHost, false);
                                      } else {
                                          BaseElement base = WidgetFactory.create(jsonNode,
                                                  activity,
                                                  (editorHost != null) ? editorHost.getEditor() : null, false);
                                          if (jsonNode.has("PROPERTY")) {
                                              if (!jsonNode.get("PROPERTY").isJsonNull()) {
                                                  base.setContent(DataHelper.asString(jsonNode.get("PROPERTY")));
                                              }
                                          }
                                          if (editorHost != null && base != null) {
                                              editorHost.getContainer().addView(base.getView());
                                              editorHost.addElement(base, false);
                                          }
                                          if (base != null)
                                              PageManager.addItem(base.getItem());
                                      }
                                  }
                              });
                          }
                          else {
                              // gallery tile: let the user pick an image
                              v.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View view) {
                                      Intent intent = new Intent(Intent.ACTION_PICK);
                                      intent.setType("image/*");
                                      // Request code 1000 is the one onActivityResult checks for.
                                      startActivityForResult(Intent.createChooser(intent, "Select Image"), 1000);
                                  }
                              });
                          }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The tile is added even when its setup threw, so every item with a
                    // WIDGET_TYPE gets a position in the grid.
                    gridLayout.addView(v);
                }
                if (rotationIndex >2) rotationIndex = 0;
                rotationIndex++;
            } else {
                base.setBackgroundColor(base.getContext().getResources().getColor(R.color.transparent));
                gridLayout.setBackgroundColor(base.getContext().getResources().getColor(R.color.transparent));
            }

            loaded = true;
        }

        return loaded;
    }

    /**
     * Rebuilds the tabs map from scratch unless the panel is already loaded. Items lacking
     * WIDGET_TYPE or TAB_SUB_TYPE are skipped. Items with subtypes A, B, A give A with the first
     * and third items, then B with the second. Every stored list holds at least one item, which
     * TabPagerAdapter.getItem relies on.
     */
    private void groupTabs(ArrayList<JsonObject> items) {
        if (!loaded) {
            tabs.clear();
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    JsonObject jsonNode = items.get(i);
                    if ((!jsonNode.has("WIDGET_TYPE")) || jsonNode.get("WIDGET_TYPE").isJsonNull()) {
                        continue;
                    }
                    if (!jsonNode.has("TAB_SUB_TYPE")) {
                        continue;
                    }
                    String category = jsonNode.get("TAB_SUB_TYPE").getAsString();
                    ArrayList<JsonObject> categoryItems = tabs.get(category);
                    if (categoryItems == null) {
                        categoryItems = new ArrayList();
                    }
                    categoryItems.add(jsonNode);
                    tabs.put(category, categoryItems);
                }
            }
        }
    }

    /**
     * Runs again each time the fragment's view is recreated. The root view is reused, so only the
     * parser and the posted fill repeat.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        jsonParser = new JsonParser();
        // The panel is built once and the same view is returned on later calls, while
        // jsonParser above is replaced on every call.
        if (basePanelView == null) {
            this.self = this;
            // The host activity must be an AppCompatActivity, or this cast throws.
            this.activity = (AppCompatActivity) getActivity();
            basePanelView = new RelativeLayout(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            basePanelView.setLayoutParams(params);
            // A 100 px tab strip sits at the top. The pager below it has a 70 px top margin and
            // AppUtils.bottomMargin at the bottom. The tab strip is added after the pager so it is
            // drawn above it.
            if(isTabbed()){
                tabLayout = new TabLayout(activity);
                RelativeLayout.LayoutParams tabParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100);
                tabParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                tabLayout.setLayoutParams(tabParams);
                tabLayout.setPadding(20, 20, 20, 20);
                tabLayout.setTabTextColors(ContextCompat.getColor(activity, R.color.white), ContextCompat.getColor(activity, R.color.white));
                viewPager = new ViewPager(activity);
                // A FragmentStatePagerAdapter places its pages in the pager by view id, so the
                // pager needs a generated id.
                viewPager.setId(View.generateViewId());
                RelativeLayout.LayoutParams vpParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                vpParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                vpParams.setMargins(0, 70, 0, AppUtils.bottomMargin);

                viewPager.setLayoutParams(vpParams);
                basePanelView.removeView(viewPager);
                basePanelView.addView(viewPager);
                basePanelView.removeView(tabLayout);
                basePanelView.addView(tabLayout);

            } else {

                // buildGrid must run after basePanelView exists, because it uses that view's
                // context and adds the spinner to it. The spinner is added before the scroll view,
                // so the scroll view is drawn over it.
                gridLayout = buildGrid();

                scrollView = new ScrollView(activity);
                RelativeLayout.LayoutParams scrollView_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                scrollView_params.addRule(RelativeLayout.CENTER_IN_PARENT);
                scrollView.setLayoutParams(scrollView_params);

                innerLayout = new RelativeLayout(activity);
                RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                innerLayout.removeAllViews();
                innerLayout.setLayoutParams(innerParams);
                innerLayout.addView(gridLayout);
                scrollView.addView(innerLayout);
                // Returning false lets touches on the inner layout pass on to the views under it.
                innerLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return false;
                    }
                });
                basePanelView.removeView(scrollView);

                basePanelView.addView(scrollView);
            }
        }
        if (!loaded) {
           // The Handler is on the main looper, so the fill runs after onCreateView has returned
           // the root view.
           new Handler().post((new Runnable() {
               @Override
               public void run() {
                   if (isTabbed()) {
                       groupTabs(items);
                       // setTabs must run before setAdapter, because getCount and the title lookups
                       // read what setTabs stores.
                       TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
                       // The adapter shares the fragment's tabs map by reference.
                       adapter.setTabs(self, tabs);

                       viewPager.setAdapter(adapter);
                       tabLayout.setupWithViewPager(viewPager);
                       tabLayout.bringToFront();

                   } else {
                       // The fill receives the field's value. bringToFront then raises the grid
                       // within innerLayout.
                       populateWidgets(items, innerLayout, gridLayout, scrollView, loaded);
                       gridLayout.bringToFront();
                   }
               }
           }));

        } else {
            AppLog.verbose("UI ", "is Already loaded");
        }
        return basePanelView;
    }

    /**
     * Must be called before the runnable posted by onCreateView runs, which reads this list.
     */
    public void setItems(ArrayList<JsonObject> items) {
        this.items = items;
    }

    public void setTabbed(boolean tabbed) {
        this.tabbed = tabbed;
    }

    /**
     * Requires onCreateView to have set activity and showLoadingSpinner to have created the static
     * spinner. It may be called from any thread, because the change is posted to the UI thread.
     */
    public void setLoadingVisible(boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(visible?View.VISIBLE:View.GONE);
            }
        });
    }

    /**
     * Starts with 3 columns in portrait and 5 in landscape. populateWidgets then resets the count
     * per tile type. The spinner is created here as a side effect, so only the non-tabbed layout
     * has one.
     */
    public GridLayout buildGrid() {
        GridLayout gridLayout = new GridLayout(basePanelView.getContext());
        gridLayout.setVerticalScrollBarEnabled(true);
        RelativeLayout.LayoutParams gridView_params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridView_params.addRule(RelativeLayout.CENTER_VERTICAL);
        gridView_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        gridView_params.topMargin = 40;
        gridLayout.setPadding(40, 40, 40, 40);
        gridLayout.setLayoutParams(gridView_params);
        gridLayout.setColumnCount(CreatorActivity.cameraController.getHostActivity().isPortrait()?3:5);
        gridLayout.setOnTouchListener(touchListener);
        showLoadingSpinner(basePanelView);
        return gridLayout;
    }

    public boolean isTabbed() {
        return this.tabbed;
    }

    /**
     * setTabs must be called before the adapter is attached to a pager, because getCount,
     * getPageTitle and getItem read what it stores.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        private Map<String, ArrayList<JsonObject>> tabs;
        private String[] tabsTitle;

        private WidgetPanelFragment host;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        /**
         * The titles are a snapshot of the map's keys in iteration order, while tabs stays a live
         * reference to the fragment's map.
         */
        public void setTabs(WidgetPanelFragment host, Map<String, ArrayList<JsonObject>> tabs) {
            this.tabs = tabs;
            int i = 0;
            this.tabsTitle = new String[tabs.size()];
            for (String key : tabs.keySet()) {
                this.tabsTitle[i++] = key;
            }
            this.host = host;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            // Generate title based on item position
            return tabsTitle[pos];
        }

        /**
         * The first item's WIDGET_TYPE is compared as a string with the gallery string resource. A
         * match gives a GalleryFragment that reports to the static editorHost. Any other value
         * gives a GridFragment for that tab's list. A title missing from the map returns null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            ArrayList<JsonObject> list = tabs.get(tabsTitle[position]);
            if (list != null) {
                if (list.get(0).has("WIDGET_TYPE")
                        && list.get(0).get("WIDGET_TYPE").getAsString()
                        .equals(getResources().getString(R.string.gallery))) {
                    fragment = new GalleryFragment(1, false);
                    ((GalleryFragment) fragment).setListener(editorHost);
                } else {
                    fragment = GridFragment.newInstance(host, tabs.get(tabsTitle[position]));
                }
            } else {
                fragment = null;
            }
            return fragment;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    /**
     * Handles only request code 1000 with RESULT_OK. The picked content Uri is resolved to a file
     * path, and a missing file gives an alert. An existing file becomes a WIDGET_TYPE 9
     * ImageWidget whose size is the image size plus 20. The widget is added to the editor and
     * registered with PageManager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 1000) && (resultCode == Activity.RESULT_OK)) {
            Uri path = data.getData();
            String realPath = UriPathResolver.getPath(getContext(), path);
            File selectedImage = new File(realPath);
            if (!selectedImage.exists()) {
                AppUtils.showAlert("The selected file is corrupted or does not exists.", activity);
            } else {
                try {
                    // Uri.parse of a bare absolute path has no scheme, and its getPath returns the
                    // same path for applyImageSize to decode.
                    Uri imageUri = Uri.parse(selectedImage.getAbsolutePath());
                    String cname = "Emoticons";
                    JsonObject wdata = new JsonObject();
                    wdata.addProperty("background", selectedImage.getAbsolutePath());
                    wdata.addProperty("title", cname);
                    wdata.addProperty("FILE_ID", "emoticon_36.png");
                    // addProperty replaces the earlier title, so the stored title is "Add Smiley".
                    wdata.addProperty("title", "Add Smiley");
                    wdata.addProperty("ADD_PADDING", true);
                    wdata.addProperty("WIDGET_TYPE", 9);

                    if (editorHost != null) {
                        editorHost.clearSelection();
                    }
                    BaseElement smileyWidget;
                    if (editorHost != null) {
                        smileyWidget = new ImageWidget(activity, editorHost.getEditor(), false);
                    } else {
                        smileyWidget = new ImageWidget(activity, null, false);
                    }
                    applyImageSize(imageUri, smileyWidget, wdata);
                    if (editorHost != null && smileyWidget != null) {
                        editorHost.getContainer().addView(smileyWidget.getView());
                        editorHost.addElement(smileyWidget, false);
                    }
                    if (smileyWidget != null)
                        PageManager.addItem(smileyWidget.getItem());
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
