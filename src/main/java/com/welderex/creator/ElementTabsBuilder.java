/*
 * Builds the fragments for the creator's element tabs: text styles, emoji, emoticons, background
 * music and a gallery. Each tab item is a Gson JsonObject with keys such as WIDGET_TYPE,
 * LAYOUT_TYPE, BACK_IMG, background and PROPERTY, which WidgetPanelFragment receives through
 * setItems; text, emoji and emoticon items keep PROPERTY as a JSON string, while music items keep
 * it as a nested object. createPanel wraps an item list in a WidgetPanelFragment whose touch
 * listener toggles the shared video player on a tap. Tile sizes come from the display metrics and
 * are cached in static fields by ensureSizes, which must run before music items are built. The
 * builders read resources through CreatorActivity.cameraController, so it must already hold an
 * activity.
 */
package com.welderex.creator;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.welderex.CreatorActivity;
import com.welderex.element.BaseElement;
import com.welderex.element.EditBarBase;
import com.welderex.custom.GalleryFragment;
import com.welderex.custom.WidgetPanelFragment;
import com.welderex.player.AndroidPlayer;
import com.welderex.ui.CreatorMediaFragment;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.Map;

public class ElementTabsBuilder {
    /**
     * Title thumbnails; the title loop in buildFontItems starts at index 1, so with two entries
     * only the second becomes an item.
     */
    public static final int[] titleImages = new int[] {
            R.drawable.title1,
            R.drawable.title2,
    };

    /**
     * Frames offered as the title item's background, turned into a JSON array of drawable ids by
     * toIdList.
     */
    public static final int[] titleImageSet = new int[] {
            R.drawable.title1,
            R.drawable.title1_4,
            R.drawable.title1_3,
            R.drawable.title1_2,
            R.drawable.title1_1,
    };

    /**
     * One entry per speech bubble item: index i supplies that item's thumbnail (BACK_IMG) and
     * pairs with the frame list bubble(i+1)Frames. bubbleBackgrounds below refers to this same
     * array object, so a write through either name shows in both.
     */
    public static final int[] bubbleImages = new int[] {
            R.drawable.bubble1,
            R.drawable.bubble2,
            R.drawable.bubble3,
            R.drawable.bubble4,
    };

    /** Backgrounds of speech bubbles, shown at bubble width. */
    public static final int[] bubbleBackgrounds = bubbleImages;
    /** Backgrounds of titles, shown almost across the screen. */
    public static final int[] chatBackgrounds = titleImages;

    /**
     * Frames for the first bubble, starting with its own thumbnail drawable; the lists for bubbles
     * 2 to 4 follow the same pattern.
     */
    public static final int[] bubble1Frames = new int[] {
            R.drawable.bubble1,
            R.drawable.bubble1_1,
            R.drawable.bubble1_2,
            R.drawable.bubble1_3,
            R.drawable.bubble1_4,
    };

    public static final int[] bubble2Frames = new int[] {
            R.drawable.bubble2,
            R.drawable.bubble2_1,
            R.drawable.bubble2_2,
            R.drawable.bubble2_3,
            R.drawable.bubble2_4,
    };

    public static final int[] bubble3Frames = new int[] {
            R.drawable.bubble3,
            R.drawable.bubble3_1,
            R.drawable.bubble3_2,
            R.drawable.bubble3_3,
            R.drawable.bubble3_4,
    };

    public static final int[] bubble4Frames = new int[] {
            R.drawable.bubble4,
            R.drawable.bubble4_1,
            R.drawable.bubble4_2,
            R.drawable.bubble4_3,
            R.drawable.bubble4_4,
    };

    /**
     * Color resource ids, stored as numbers rather than hex strings.
     */
    private static final int[] fontColorIds = new int[] {
            R.color.white,
            R.color.gray,
    };

    /**
     * Hex color choices that toStringList serializes, in this order, into each title and bubble
     * item's font-color array.
     */
    private static final String[] presetColors = new String[] {
            "#000000",
            "#cf2424",
            "#ffba00",
            "#6b851d",
            "#0b2d73",
            "#5700a9",
            "#b4016a",
            "#ffffff",
    };

    /**
     * Only index 0 is read, and it goes into font-shadowcolor as a numeric color resource id,
     * unlike the "#00000000" hex string the first text style uses.
     */
    private static final int[] shadowColorIds = new int[] {
            R.color.white,
            R.color.black,
    };

    /**
     * Filled by createEmoticonTabs with one item list per panel, in the same order as the
     * fragments it returns; null until that method first runs.
     */
    public static ArrayList<ArrayList<JsonObject>> itemLists = null;

    /**
     * -1 marks "not yet measured"; ensureSizes fills this and smallSize once, and being static
     * they are shared by every instance for the life of the process.
     */
    private static int tileSize = -1;
    private static int smallSize = -1;

    /**
     * Holds the list from the last createTabs call.
     */
    private ArrayList<Fragment> fragments;

    /**
     * Wraps items in a WidgetPanelFragment; the flag is passed on to onLoadStateChanged, and every
     * caller in this class passes false.
     */
    private WidgetPanelFragment createPanel(
            ArrayList<JsonObject> items,
            boolean allowParentScrolling
    ) {
        // Tells a tap from a drag so that a tap on the panel toggles video playback while a drag
        // does not. Every branch returns false, so the event is never consumed and the panel's own
        // scrolling and item handling still receive it.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            boolean moved = false;
            float startX = 0f;
            float startY = 0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates keep the start point independent of where the touched
                // view sits during the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getRawX();
                    startY = event.getRawY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Once the finger strays past the threshold of 2 from the down point the
                    // gesture counts as a drag until it ends; returning here skips the reset
                    // below.
                    if (BaseElement.hasMovedBeyond(
                            startX,
                            startY,
                            event.getRawX(),
                            event.getRawY(),
                            2
                    )) {
                        moved = true;
                    }
                    return false;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A gesture that never moved is a tap; nothing happens if CreatorMediaFragment
                    // has no player set.
                    if (!moved) {
                        AndroidPlayer p = CreatorMediaFragment.videoPlayer;
                        if (p != null) {
                            p.togglePlayPause();
                        }
                    }
                } else {
                    // Other actions, such as ACTION_CANCEL, return without clearing moved; the
                    // next ACTION_DOWN clears it.
                    return false;
                }
                // Reached only after DOWN or UP, so each new gesture starts out as a tap.
                moved = false;
                return false;
            }
        };
        WidgetPanelFragment result = new WidgetPanelFragment(touchListener);
        result.setItems(items);
        result.onLoadStateChanged(allowParentScrolling);
        return result;
    }

    /**
     * Returns null rather than an empty array for null or empty input, so a caller that adds the
     * result to a JsonObject stores a JSON null; ids {7, 9} give [7,9].
     */
    private JsonArray toIdList(int[] ids) {
        JsonArray result = new JsonArray();

        if (ids == null || ids.length <= 0) {
            result = null;
        } else {
            for (int id : ids) {
                result.add(new JsonPrimitive(Integer.valueOf(id)));
            }
        }

        return result;
    }

    /**
     * Same null rule as toIdList; presetColors becomes an eight-element array of hex strings.
     */
    private JsonArray toStringList(String[] items) {
        JsonArray result = new JsonArray();

        if (items == null || items.length <= 0) {
            result = null;
        } else {
            for (String current : items) {
                result.add(new JsonPrimitive(current));
            }
        }

        return result;
    }

    /**
     * Builds one item per bundled track, music_18 to music_27, ten items in all; each item's
     * display name and icon come from resources chosen by its index, and EXTRA_MSG equals the
     * index. It reads the static tileSize without calling ensureSizes, so the caller must size
     * first, as addContentTabs does.
     */
    private ArrayList<JsonObject> buildMusicItems() {
        ArrayList<JsonObject> musicFiles = new ArrayList<JsonObject>();
        // now create a dictionary to use in creatr tab for displaying
        JsonObject property = new JsonObject();
        // This first object only fills the PROPERTY slot until each iteration replaces it with a
        // snapshot of the item itself.
        property.addProperty("title", "Type Your Text");
        property.addProperty("dim", tileSize + "x" + tileSize);
        // For i = 20: background, MUSIC_FILE_PATH and FILE_ID are all "music_20", FILE_NAME is the
        // inspirational string and EXTRA_MSG is 20.
        for (int i = 18; i < 28; i++) {
            JsonObject musicDict = new JsonObject();
            musicDict.add("PROPERTY", property);
            musicDict.addProperty("BACK_IMG", "dummy");
            musicDict.addProperty("LAYOUT_TYPE", Integer.valueOf(2));
            musicDict.addProperty("WIDGET_TYPE", Integer.valueOf(1));
            musicDict.addProperty("background", "music_" + i);
            musicDict.addProperty("MUSIC_FILE_PATH", "music_" + i);
            musicDict.addProperty("IS_CONSTANT", "true");
            if (i == 1) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.happy));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_happy));
                musicDict.addProperty("EXTRA_MSG", 1);
            } else if (i == 2) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.steady));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_steady));
                musicDict.addProperty("EXTRA_MSG", 2);
            } else if (i == 3) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.country));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_country));
                musicDict.addProperty("EXTRA_MSG", 3);
            } else if (i == 4) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.sadness));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_sad));
                musicDict.addProperty("EXTRA_MSG", 4);
            } else if (i == 5) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.playful));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_playful));
                musicDict.addProperty("EXTRA_MSG", 5);
            } else if (i == 6) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.gallery));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_gallery_new));
                musicDict.addProperty("EXTRA_MSG", 5);
            } else if (i == 18) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.cinematic));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_cinematic));
                musicDict.addProperty("EXTRA_MSG", 18);
            } else if (i == 19) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.happy));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_happy));
                musicDict.addProperty("EXTRA_MSG", 19);
            } else if (i == 20) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.inspirational));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_country));
                musicDict.addProperty("EXTRA_MSG", 20);
            } else if (i == 21) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.uplifting));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_uplifting));
                musicDict.addProperty("EXTRA_MSG", 21);
            } else if (i == 22) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.hiphop));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_hiphop));
                musicDict.addProperty("EXTRA_MSG", 22);
            } else if (i == 23) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.floating_in_space));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_space_shuttle));
                musicDict.addProperty("EXTRA_MSG", 23);
            } else if (i == 24) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.creeping_death));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_fear2));
                musicDict.addProperty("EXTRA_MSG", 24);
            } else if (i == 25) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.introspection));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_introspection));
                musicDict.addProperty("EXTRA_MSG", 25);
            } else if (i == 26) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.salsa_nites));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_dance));
                musicDict.addProperty("EXTRA_MSG", 26);
            } else if (i == 27) {
                musicDict.addProperty("FILE_NAME",
                        CreatorActivity.cameraController.getActivity()
                                .getResources()
                                .getString(R.string.mountains));
                musicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_up_arrow));
                musicDict.addProperty("EXTRA_MSG", 27);
            }
            // Added before the snapshot below so that FILE_ID also ends up inside PROPERTY.
            musicDict.addProperty("FILE_ID", "music_" + i);
            // PROPERTY becomes a flat copy of this item's keys except PROPERTY itself, plus dim,
            // so the element built from it sees the same path, name, icon and message; Gson add
            // stores the same JsonElement objects rather than deep copies. TAB_SUB_TYPE is added
            // after the copy and so appears only on the outer item.
            property = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : musicDict.entrySet()) {
                if (!entry.getKey().equals("PROPERTY")) {
                    property.add(entry.getKey(), entry.getValue());
                }
            }
            // A square tile: tileSize 211 gives "211x211".
            property.addProperty("dim", tileSize + "x" + tileSize);
            musicDict.addProperty("TAB_SUB_TYPE", CreatorActivity.cameraController.getActivity()
                    .getResources()
                    .getString(R.string.background));
            // Same key, so Gson replaces the earlier PROPERTY entry instead of adding a second
            // one.
            musicDict.add("PROPERTY", property);
            musicFiles.add(musicDict);
        }
        return musicFiles;
    }

    /**
     * Builds the text-style list: one plain text item, one framed title item and four speech
     * bubble items, six in that order. tileSize is a parameter so createTabs can pass the cached
     * size and createEmoticonTabs a freshly computed one.
     */
    private ArrayList<JsonObject> buildFontItems(int tileSize) {
        ArrayList<JsonObject> items = new ArrayList<JsonObject>();

        int h = CreatorActivity.cameraController.getScreenSize()[1];
        // Runs once, for i = 0, giving a white size-26 Bree Serif style on a transparent
        // background.
        for (int i = 0; i <= 0; i++) {
            JsonObject dict;
            int img;
            dict = new JsonObject();
            //now create a dictionary to use in creatr tab for listviewscroll
            JsonObject property = new JsonObject();
            property.addProperty("font-shadowcolor", "#00000000");
            if (i == 0) {
                property.addProperty("font-color", "#ffffff");
                property.addProperty("font-type", "fonts/BreeSerifRegular.ttf");
                property.addProperty("font-size", 26);
                img = R.drawable.bree_serif_regular;
            } else if (i == 1) {
                property.addProperty("font-color", "#271d66");
                property.addProperty("font-type", "fonts/UbuntuBold.ttf");
                property.addProperty("font-size", 26);
                img = R.drawable.luckiestguy;
            } else if (i == 2) {
                property.addProperty("font-color", "#595959");
                property.addProperty("font-type", "fonts/UbuntuLight.ttf");
                property.addProperty("font-size", 22);
                img = R.drawable.amaticscbold;
            } else if (i == 3) {
                property.addProperty("font-color", "#0b2d73");
                property.addProperty("font-type", "fonts/BreeSerifRegular.ttf");
                property.addProperty("font-size", 26);
                img = R.drawable.hollh;
            } else {
                property.addProperty("font-color", "#b4016a");
                property.addProperty("font-type", "fonts/luckiestGuy.ttf");
                property.addProperty("font-size", 26);
                img = R.drawable.luckiestguy;
            }
            // BACK_IMG here is the numeric drawable id of the preview image.
            dict.addProperty("BACK_IMG", Integer.valueOf(img));
            property.addProperty("CHNGFONTCOLOR", Boolean.valueOf(true));
            property.addProperty("background", "#00000000");
            // Tiles are 80 wider than tall: tileSize 211 gives "291x211".
            property.addProperty("dim", (tileSize + 80) + "x" + tileSize);
            // Four values joined with "x": this item uses 20 for each, the title uses 20x10x20x10.
            property.addProperty("TEXT_PADDING", "20x20x20x20");
            property.addProperty("title", "Add Text Title");

            // PROPERTY is stored as a JSON string, not a nested object, so later changes to
            // property would not reach the item.
            dict.addProperty("PROPERTY", property.toString());
            dict.addProperty("WIDGET_TYPE", Integer.valueOf(2));
            dict.addProperty("LAYOUT_TYPE", Integer.valueOf(1));

            items.add(dict);
        }

        // Starts at 1, so with two title images this yields one item, taking the i == 1 branch:
        // the preset color list, the title frame set and the tile-shaped dim.
        for (int i = 1; i < titleImages.length; i++) {
            JsonObject dict =  new JsonObject();
            JsonObject property = new JsonObject();

            String dim;
            if (i == 0) {
                property.add("font-color", toStringList(presetColors));
                property.addProperty("font-shadowcolor", shadowColorIds[0]);
                property.add("background", toIdList(titleImageSet));
                dim = "-2x-2";
            } else if (i == 1) {
                property.add("font-color", toStringList(presetColors));
                property.addProperty("font-shadowcolor", shadowColorIds[0]);
                property.add("background", toIdList(titleImageSet));
                dim = (tileSize + 80) + "x" + tileSize;
            } else {
                property.addProperty("font-color", Integer.valueOf(fontColorIds[0]));
                property.addProperty("font-shadowcolor", shadowColorIds[0]);
                property.addProperty("background", Integer.valueOf(titleImages[i]));
                dim = "-2x-2";
            }

            property.addProperty("dim", dim);
            property.addProperty("font-size", 22);
            property.addProperty("font-type", "fonts/BreeSerifRegular.ttf");
            property.addProperty("TEXT_PADDING", "20x10x20x10");
            property.addProperty("title", "Add Text Title");
            property.addProperty("elem_scalesize", 1.0);

            dict.addProperty("PROPERTY", property.toString());
            dict.addProperty("BACK_IMG", Integer.valueOf(titleImages[i]));
            dict.addProperty("WIDGET_TYPE", Integer.valueOf(2));
            dict.addProperty("LAYOUT_TYPE", Integer.valueOf(1));
            // The item-level background holds the drawable id as a string, while BACK_IMG holds it
            // as a number.
            dict.addProperty("background", String.valueOf(titleImages[i]));
            items.add(dict);
        }

        // One item per bubbleImages entry; branch i attaches frame list bubble(i+1)Frames, so each
        // of the four gets the preset color list and its own list of frame ids.
        for (int i = 0; i < bubbleImages.length; i++) {
            JsonObject dict =  new JsonObject();
            JsonObject property = new JsonObject();

            JsonArray background;
            if (i == 0) {
                property.add("font-color", toStringList(presetColors));
                property.addProperty("font-shadowcolor", shadowColorIds[0]);
                background = toIdList(bubble1Frames);
                property.add("background", background);
            } else if (i == 1) {
                property.add("font-color", toStringList(presetColors));
                property.addProperty("font-shadowcolor",shadowColorIds[0]);
                background = toIdList(bubble2Frames);
                property.add("background", background);
            } else if (i == 2) {
                property.add("font-color", toStringList(presetColors));
                property.addProperty("font-shadowcolor", shadowColorIds[0]);
                background = toIdList(bubble3Frames);
                property.add("background", background);
            } else if (i == 3) {
                property.add("font-color", toStringList(presetColors));
                property.addProperty("font-shadowcolor", shadowColorIds[0]);
                background = toIdList(bubble4Frames);
                property.add("background", background);
            } else {
                property.addProperty("font-color", Integer.valueOf(fontColorIds[0]));
                property.addProperty("font-shadowcolor", shadowColorIds[0]);
                property.addProperty("background", Integer.valueOf(bubbleImages[i]));
            }

            // All bubbles share the tile-shaped dim and size-20 text.
            property.addProperty("dim", (tileSize + 80) + "x" + tileSize);
            property.addProperty("font-type", "fonts/BreeSerifRegular.ttf");
            property.addProperty("title", "Type Your Text");
            property.addProperty("font-size", 20);
            property.addProperty("elem_scalesize", 1.0);

            dict.addProperty("PROPERTY", property.toString());
            dict.addProperty("BACK_IMG", Integer.valueOf(bubbleImages[i]));
            dict.addProperty("WIDGET_TYPE", Integer.valueOf(2));
            dict.addProperty("LAYOUT_TYPE", Integer.valueOf(1));
            dict.addProperty("background", String.valueOf(bubbleImages[i]));
            items.add(dict);
        }

        return items;
    }

    /**
     * Builds the single music tab and appends it to result in place, returning the same list. Its
     * items run in order: the ten tracks, mute, record, then a gallery entry.
     */
    private ArrayList<Fragment> addContentTabs(ArrayList<Fragment> result) {
        // Must run first: buildMusicItems reads the static tileSize and would otherwise write
        // "-1x-1" dims on a first call.
        ensureSizes();
        ArrayList<JsonObject> musicFiles = buildMusicItems();
        ArrayList<JsonObject> noMusicItems = buildNoMusicItems();
        musicFiles.addAll(noMusicItems);
        // The gallery entry has only two keys, and its WIDGET_TYPE is the localized gallery string
        // rather than a number like the other items.
        JsonObject musicDict = new JsonObject();
        musicDict.addProperty(
                "WIDGET_TYPE",
                CreatorActivity.cameraController.getActivity()
                        .getResources()
                        .getString(R.string.gallery)
        );
        musicDict.addProperty(
                "TAB_SUB_TYPE",
                CreatorActivity.cameraController.getActivity()
                        .getResources()
                        .getString(R.string.gallery)
        );

        musicFiles.add(musicDict);
        WidgetPanelFragment galleryFragment = createPanel(musicFiles, false);
        galleryFragment.setTabbed(true);
        result.add(galleryFragment);
        return result;
    }

    /**
     * Returns two fixed entries, mute first and then record. Both use background "NoMusic" and
     * EXTRA_MSG -1; they differ in MUSIC_FILE_PATH ("NoMusic" versus "Record.aac"), FILE_ID, name
     * and icon.
     */
    private ArrayList<JsonObject> buildNoMusicItems()  {
        // Called here too so the dim below is measured even when this method runs on its own.
        ensureSizes();
        ArrayList<JsonObject> recList = new ArrayList<JsonObject>();
        // now create a dictionary to use in creatr tab for displaying
        JsonObject property = new JsonObject();
        property.addProperty("title", "Type Your Text");
        property.addProperty("dim", tileSize + "x" + tileSize);

        JsonObject recNoMusicDict = new JsonObject();
        recNoMusicDict.add("PROPERTY", property);
        recNoMusicDict.addProperty("BACK_IMG", "dummy");
        recNoMusicDict.addProperty("WIDGET_TYPE", Integer.valueOf(1));
        recNoMusicDict.addProperty("background", "NoMusic");
        recNoMusicDict.addProperty("MUSIC_FILE_PATH", "NoMusic");
        recNoMusicDict.addProperty("LAYOUT_TYPE", Integer.valueOf(2));
        recNoMusicDict.addProperty("IS_CONSTANT", "true");
        recNoMusicDict.addProperty(
                "FILE_NAME",
                CreatorActivity.cameraController.getActivity()
                        .getResources()
                        .getString(R.string.mute_normal)
        );
        recNoMusicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_mute));
        recNoMusicDict.addProperty("FILE_ID", "NoMusic");
        recNoMusicDict.addProperty("EXTRA_MSG", Integer.valueOf(-1));
        recNoMusicDict.addProperty(
                "TAB_SUB_TYPE",
                CreatorActivity.cameraController.getActivity()
                        .getResources()
                        .getString(R.string.background)
        );

        recList.add(recNoMusicDict);

        JsonObject recMusicDict = new JsonObject();
        // The same property instance goes into both items, so a change to one item's PROPERTY
        // shows in the other.
        recMusicDict.add("PROPERTY", property);
        recMusicDict.addProperty("BACK_IMG", "dummy");
        recMusicDict.addProperty("WIDGET_TYPE", Integer.valueOf(1));
        recMusicDict.addProperty("background", "NoMusic");
        recMusicDict.addProperty("LAYOUT_TYPE", Integer.valueOf(2));
        recMusicDict.addProperty("MUSIC_FILE_PATH", "Record.aac");
        recMusicDict.addProperty("IS_CONSTANT", "true");
        recMusicDict.addProperty(
                "FILE_NAME",
                CreatorActivity.cameraController.getActivity()
                        .getResources()
                        .getString(R.string.record)
        );
        recMusicDict.addProperty("MUSIC_ICON", Integer.valueOf(R.string.icon_record1));
        recMusicDict.addProperty("FILE_ID", "Record");
        recMusicDict.addProperty("EXTRA_MSG", Integer.valueOf(-1));
        recMusicDict.addProperty(
                "TAB_SUB_TYPE",
                CreatorActivity.cameraController.getActivity()
                        .getResources()
                        .getString(R.string.background)
        );
        recList.add(recMusicDict);

        return recList;
    }

    /**
     * Returns two panels: text styles at the cached tileSize, then 17 emoji items for i = 1..17.
     * Each emoji shows a .webp thumbnail while its background and PROPERTY point at the matching
     * .gif under emojis/, e.g. emo_5.webp and emo_5.gif.
     */
    private ArrayList<Fragment> buildEmojiTabs(EditBarBase parent) {
        ensureSizes();

        ArrayList<Fragment> result = new ArrayList<Fragment>();
        result.add(createPanel(buildFontItems(tileSize), false));

        int h = CreatorActivity.cameraController.getScreenSize()[1];

        ArrayList<JsonObject> emojiDictList = new ArrayList<JsonObject>();

        for (int i = 1; i < 18;  i++) {
            JsonObject dict =  new JsonObject();
            JsonObject property = new JsonObject();

            property.addProperty("background","emojis/emo_" + i + ".gif");
            property.addProperty("TEXT_PADDING", "20x20x20x20");
            property.addProperty("title", "Add Smiley");
            // FILE_ID exists only inside PROPERTY, named by the emoji number, e.g. "emo_5".
            property.addProperty("FILE_ID", "emo_" + i);
            property.addProperty("elem_scalesize", 1.0);
            property.addProperty("dim", "-2x-2");

            dict.addProperty("PROPERTY", property.toString());
            dict.addProperty("BACK_IMG", "emojis/emo_" + i + ".webp");
            dict.addProperty("WIDGET_TYPE", Integer.valueOf(3));
            dict.addProperty("LAYOUT_TYPE", Integer.valueOf(1));
            dict.addProperty("background", "emojis/emo_" + i + ".gif");

            emojiDictList.add(dict);
        }

        JsonObject dict = new JsonObject();
        JsonObject property = new JsonObject();
        property.addProperty("background", "emoticons/ic_launcher.png");
        property.addProperty("title", "Add Smiley");
        property.addProperty("FILE_ID", "emoticon_36.png");
        property.addProperty("width", "" + (smallSize+20));
        property.addProperty("height", "" + (smallSize+20));
        property.addProperty("title", "Add Smiley");
        property.addProperty("ADD_PADDING", Boolean.valueOf(true));
        property.addProperty("elem_scalesize", 1.0);

        dict.addProperty("PROPERTY", property.toString());
        dict.addProperty("BACK_IMG", "emoticons/ic_launcher.png");
        dict.addProperty("WIDGET_TYPE", Integer.valueOf(7));
        dict.addProperty("LAYOUT_TYPE", Integer.valueOf(1));
        dict.addProperty("background", "emoticons/ic_launcher.png");

        result.add(createPanel(emojiDictList, false));

        // setEditorHost is a static call, so it is not tied to one panel; createEmoticonTabs makes
        // the same call with its own parent.
        WidgetPanelFragment.setEditorHost(parent);

        return result;
    }

    /**
     * Measures once and caches: smallSize is 15% of the width in either orientation, tileSize 29%
     * of the shorter side. Portrait 730x1500 gives smallSize 109 and tileSize 211; landscape
     * 1510x730 gives 226 and 211. Later calls return the cached pair even after the display
     * changes.
     */
    private static int[] ensureSizes() {
        if (tileSize < 0) {
            final DisplayMetrics d = CreatorActivity.cameraController.getActivity().getResources()
                    .getDisplayMetrics();
            final int sw = d.widthPixels;
            final int sh = d.heightPixels;

            if (sw < sh) {
                smallSize = (int) (sw * 0.150);
                tileSize = (int) (sw * 0.290);
            } else {
                smallSize = (int) (sw * 0.150);
                tileSize = (int) (sh * 0.290);
            }
        }

        return new int[] { tileSize, smallSize };
    }

    /**
     * Builds the full creator tab set in order: text styles, emoji, music, then a GalleryFragment
     * that reports to parent. addContentTabs appends to fragments in place, so its return value is
     * not needed here.
     */
    public ArrayList<Fragment> createTabs(EditBarBase parent) {
        fragments = buildEmojiTabs(parent);
        addContentTabs(fragments);
        GalleryFragment galleryFragment = new GalleryFragment(0, false);
        galleryFragment.setListener(parent);
        fragments.add(galleryFragment);
        return fragments;
    }

    /**
     * Builds a two-panel set, text styles and 13 emoticons, and records each panel's item list in
     * itemLists. It computes tileSize locally, 29% of the shorter side (211 on a 730x1500 screen),
     * and leaves the static cached sizes untouched.
     */
    public ArrayList<Fragment> createEmoticonTabs(EditBarBase parent) {
        final DisplayMetrics d = CreatorActivity.cameraController.getActivity().getResources()
                .getDisplayMetrics();
        final int sw = d.widthPixels;
        final int sh = d.heightPixels;

        int tileSize = (int) (sw < sh ? sw * 0.290 : sh * 0.290);

        ArrayList<Fragment> result = new ArrayList<Fragment>();
        // A new list replaces any earlier one, so itemLists always matches the most recent call.
        itemLists = new ArrayList<ArrayList<JsonObject>>();

        ArrayList<JsonObject> fontItems = buildFontItems(tileSize);
        itemLists.add(fontItems);
        result.add(createPanel(fontItems, false));

        int h = CreatorActivity.cameraController.getScreenSize()[1];

        // append emoticons
        ArrayList<JsonObject> emoticonDictList = new ArrayList<JsonObject>();

        // i = 1..13; the preview comes from drawable/ic_i.xml while background names
        // emoticons/emoticon_i.png, e.g. ic_3.xml and emoticon_3.png.
        for (int i = 1; i < 14; i++) {
            JsonObject dict = new JsonObject();
            JsonObject property = new JsonObject();
            property.addProperty("background", "drawable/ic_" + i + ".xml");
            property.addProperty("title", "Emoticons");
            property.addProperty("FILE_ID", "emoticon_" + i);
            property.addProperty("elem_scalesize", 1.0);
            // Overwrites the "Emoticons" title set above, so PROPERTY ends up with "Add Smiley".
            property.addProperty("title", "Add Smiley");
            property.addProperty("ADD_PADDING", Boolean.valueOf(true));

            dict.addProperty("PROPERTY", property.toString());
            dict.addProperty("BACK_IMG", "drawable/ic_" + i + ".xml");
            dict.addProperty("WIDGET_TYPE", Integer.valueOf(4));
            dict.addProperty("LAYOUT_TYPE", Integer.valueOf(1));
            dict.addProperty("background", "emoticons/emoticon_" + i + ".png");

            emoticonDictList.add(dict);
        }

        JsonObject dict = new JsonObject();
        JsonObject property = new JsonObject();
        property.addProperty("background", "emoticons/ic_launcher.png");
        property.addProperty("title", "Emoticons");
        property.addProperty("FILE_ID", "emoticon_36.png");
        property.addProperty("elem_scalesize", 1.0);
        property.addProperty("title", "Add Smiley");
        property.addProperty("ADD_PADDING", Boolean.valueOf(true));
        dict.addProperty("PROPERTY", property.toString());
        dict.addProperty("BACK_IMG", "emoticons/ic_launcher.png");
        dict.addProperty("WIDGET_TYPE", Integer.valueOf(7));
        dict.addProperty("LAYOUT_TYPE", Integer.valueOf(1));
        dict.addProperty("background", "emoticons/ic_launcher.png");
        // Added after the font list, so itemLists index 0 holds text styles and index 1 emoticons,
        // matching the order of result.
        itemLists.add(emoticonDictList);
        result.add(createPanel(emoticonDictList, false));

        WidgetPanelFragment.setEditorHost(parent);

        return result;
    }
}
