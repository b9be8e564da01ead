/*
 * Serializes the editor's pages into an event JSON string, and separately posts template
 * parameters to a server. buildEventJson reads the pages and widgets held statically by
 * PageManager. It turns each widget's stored CSS JSON into a PROPERTY object, with sizes and
 * positions rewritten as percent strings of the camera frame. The result is wrapped with an
 * extraInfo block in an EventsDataDTO, and Gson turns that into the returned string. While it runs
 * it collects elements of WIDGET_TYPE 9, whose file paths it swaps for placeholders, into
 * pendingUploads, and getPendingUploads exposes that list afterwards. createTemplate sends
 * caller-built parameters with Volley, reports the outcome by toast and then runs the caller's
 * callback.
 */
package com.welderex.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.welderex.CreatorActivity;
import com.welderex.creator.PageManager;
import com.welderex.model.EventsDataDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.CreatorHelper;
import com.welderex.utils.GsonRequest;
import com.welderex.element2.MusicWidget;

import app.api.response.ApiResponse;
import app.profile.model.FormSetDto;
import app.profile.model.Property;
import app.profile.model.SlideElementDto;
import app.profile.model.SlideHolderDto;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Each buildEventJson call clears and refills pendingUploads, so the list always belongs to this
 * instance's latest build.
 */
public class TemplateSaver {
    /**
     * Elements of WIDGET_TYPE 9 rewritten during the last build outside mode "t". Each one's cssId
     * equals the timestamp inside its "###<timestamp>###" src placeholder, and the file name of
     * its original path is listed in extraInfo.file_path.
     */
    private ArrayList<SlideElementDto> pendingUploads = new ArrayList<>();
    /**
     * Used only by toWidgetValue to turn non-JSON objects into trees; the final DTO serialization
     * creates its own Gson instance.
     */
    private Gson serializer = new Gson();

    /**
     * Normalizes a value from CreatorHelper.getJsonValues into a JsonElement. Primitives come back
     * unchanged, other JsonElements pass through, and any other object goes through Gson's
     * toJsonTree. A null argument reaches toJsonTree and becomes JsonNull, so a caller that then
     * calls getAsJsonPrimitive gets an IllegalStateException for a missing value.
     */
    private JsonElement toWidgetValue(Object raw) {
        if (raw instanceof JsonPrimitive) {
            return (JsonPrimitive) raw;
        }
        JsonElement wv = raw instanceof JsonElement ? (JsonElement) raw : serializer.toJsonTree(raw);
        // getAsJsonPrimitive returns the same object, so this only narrows the type; the element
        // returned is unchanged.
        if (wv.isJsonPrimitive()) {
            wv = wv.getAsJsonPrimitive();
        }
        return wv;
    }

    /**
     * Builds the whole event JSON from PageManager state and the arguments. Mode "t" serializes
     * only the pending page's element into singleWidget; any other mode walks the session pages
     * and fills singleWidget or multipleWidgets plus extraInfo. Per-widget failures are printed
     * and skipped, and null is returned only if the final Gson serialization throws. mode must be
     * non-null, because mode.equals runs outside any try block.
     */
    public String buildEventJson(int type, String path, int orientation, int cameraMode, int templateType, String mode, String parentEventName, Context context, String templateHashtags, String ttsVoice, boolean ttsAllowed) {
        String result = null;
        // When the first page has a sound, widget 0 is taken to be the MusicWidget. It is released
        // and removed from the widget list before anything is serialized. The cast fails if a
        // different widget sits at index 0.
        if (PageManager.getFirstPage().getFormSetDTO().getSoundDTO() != null && PageManager.getWidgets().size() > 0) {
            MusicWidget widget = PageManager.getWidgets().get(0);
            widget.releasePlayer();
            PageManager.removeWidget(widget);
        }
        // Reset before any page is read, so the list names only elements rewritten by this call;
        // in mode "t" it stays empty.
        this.pendingUploads.clear();
        CreatorHelper.createRandomTempName(context);
        EventsDataDTO eventsDataDTO = new EventsDataDTO();
        // The request arguments are copied onto the DTO in both modes, before any widget work.
        eventsDataDTO.setType(type);
        eventsDataDTO.setPath(path);
        eventsDataDTO.setOrientation(orientation);
        eventsDataDTO.setCameraMode(cameraMode);
        eventsDataDTO.setTemplateType(templateType);
        // The frame size is converted through its string form, so an int or a float field gives
        // the same float. These two values are the bases for every percent conversion below.
        float frameWidth = Float.parseFloat("" + CreatorMediaFragment.cameraWidth);
        float frameHeight = Float.parseFloat("" + CreatorMediaFragment.cameraHeight);
        // Mode "t" builds one widget from the pending page's element and stores it as
        // singleWidget; extraInfo and multipleWidgets are never set on this path.
        if (mode.equals("t")) {
            SlideElementDto element = PageManager.getPendingPage().getElement();
            String css = element.getCssSetting();
            JsonObject eventPageObject = new JsonObject();
            // The indexes below assume the result follows this key order (0 height, 1 width, 2
            // vert-align, and so on to 21 placeholderMeta), so adding or reordering a key means
            // renumbering every index that uses it.
            Object[] jsonValues = CreatorHelper.getJsonValues(css, "height", "width", "vert-align", "background", "font-size", "font-color", "horz-Align", "font-shadowcolor", "TEXT_PADDING", "font-type", "DEFAULT_TEXT", "isReplacable", "replaceWith", "isVar", "opc", "isBandW", "isLim", "isVar1", "isVar2", "isVar3", "isVar4", "placeholderMeta");
            try {
                JsonObject eventJsonObject = new JsonObject();
                JsonElement wv = toWidgetValue(jsonValues[0]);
                // Height and width are required here. A missing value becomes JsonNull and
                // getAsJsonPrimitive throws, and a non-numeric string fails parseFloat; either way
                // control jumps to the catch and singleWidget is never set. A string primitive is
                // read with getAsString so its JSON quotes are not included. For example, a stored
                // "540" with a frame height of 1920 passes 1920f and 540f to
                // CreatorHelper.percentage, and the result gets a "%" suffix.
                eventJsonObject.addProperty("height", "" + CreatorHelper.percentage(frameHeight, Float.parseFloat("" + (wv.getAsJsonPrimitive().isString() ? wv.getAsString() : wv.toString()))) + "%");
                wv = toWidgetValue(jsonValues[1]);
                // Width goes the same way, against the frame width.
                eventJsonObject.addProperty("width", "" + CreatorHelper.percentage(frameWidth, Float.parseFloat("" + (wv.getAsJsonPrimitive().isString() ? wv.getAsString() : wv.toString()))) + "%");
                // Optional style values are copied only when present, and keep their JSON type
                // through toWidgetValue.
                if (jsonValues[2] != null) {
                    eventJsonObject.add("vert-align", toWidgetValue(jsonValues[2]));
                }
                if (jsonValues[3] != null) {
                    eventJsonObject.add("background", toWidgetValue(jsonValues[3]));
                }
                if (jsonValues[4] != null) {
                    eventJsonObject.add("font-size", toWidgetValue(jsonValues[4]));
                }
                if (jsonValues[5] != null) {
                    eventJsonObject.add("font-color", toWidgetValue(jsonValues[5]));
                }
                if (jsonValues[6] != null) {
                    eventJsonObject.add("horz-Align", toWidgetValue(jsonValues[6]));
                }
                if (jsonValues[7] != null) {
                    eventJsonObject.add("font-shadowcolor", toWidgetValue(jsonValues[7]));
                }
                if (jsonValues[8] != null) {
                    eventJsonObject.add("TEXT_PADDING", toWidgetValue(jsonValues[8]));
                }
                if (jsonValues[9] != null) {
                    eventJsonObject.add("font-type", toWidgetValue(jsonValues[9]));
                }
                if (jsonValues[10] != null) {
                    eventJsonObject.add("DEFAULT_TEXT", toWidgetValue(jsonValues[10]));
                }
                // Style keys sit inside PROPERTY, while WIDGET_TYPE and the flags below sit at the
                // top level of the widget object.
                eventPageObject.add("PROPERTY", eventJsonObject);
                eventPageObject.addProperty("WIDGET_TYPE", element.getId());
                // Flags are stored as strings through concatenation, whatever their original JSON
                // type.
                if (jsonValues[11] != null) {
                    eventPageObject.addProperty("isReplacable", jsonValues[11] + "");
                }
                if (jsonValues[12] != null) {
                    eventPageObject.addProperty("replaceWith", jsonValues[12] + "");
                }
                if (jsonValues[13] != null) {
                    eventPageObject.addProperty("isVar", jsonValues[13] + "");
                }
                if (jsonValues[14] != null) {
                    eventPageObject.addProperty("opc", jsonValues[14] + "");
                }
                if (jsonValues[15] != null) {
                    eventPageObject.addProperty("isBandW", jsonValues[15] + "");
                }
                if (jsonValues[16] != null) {
                    eventPageObject.addProperty("isLim", jsonValues[16] + "");
                }
                if (jsonValues[17] != null) {
                    eventPageObject.addProperty("isVar1", jsonValues[17] + "");
                }
                if (jsonValues[18] != null) {
                    eventPageObject.addProperty("isVar2", jsonValues[18] + "");
                }
                if (jsonValues[19] != null) {
                    eventPageObject.addProperty("isVar3", jsonValues[19] + "");
                }
                if (jsonValues[20] != null) {
                    eventPageObject.addProperty("isVar4", jsonValues[20] + "");
                }
                if (jsonValues[21] != null) {
                    eventPageObject.addProperty("placeholderMeta", jsonValues[21] + "");
                }
                // Reached only if every step above succeeded; an exception leaves singleWidget
                // unset, but the method still returns the DTO JSON.
                eventsDataDTO.setSingleWidget(eventPageObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // widgetArray stays null unless there are more than four pages, in which case it
            // collects widgets for multipleWidgets. filePaths gathers the file names of rewritten
            // type-9 widgets.
            JsonArray widgetArray = null;
            JsonArray filePaths = new JsonArray();
            List<SlideHolderDto> pages = PageManager.getSession().getHolderBaseDTO();
            int size = pages.size();
            // Pages before index 3 are never serialized. With size 5, pages 3 and 4 go into
            // widgetArray. With size 4, only page 3 is built and it becomes singleWidget. With 3
            // or fewer pages the loop does not run, and neither widget field is set.
            for (int i = 3; i < size; i++) {
                JsonObject widgetJson;
                SlideElementDto element = pages.get(i).getElement();
                String css = element.getCssSetting();
                try {
                    // An unparsable CSS string is printed and treated as null, which skips the
                    // page below.
                    widgetJson = CreatorHelper.parseJsonObject(css);
                } catch (Exception e) {
                    e.printStackTrace();
                    widgetJson = null;
                }
                // Both the type-9 rewrite and the later serialization need parsed JSON; a null
                // here skips both.
                if (widgetJson != null) {
                    try {
                        // Type-9 widgets are rewritten in place on the element, so the change
                        // persists in the session. The local path moves from background to
                        // ori-path, src becomes a "###<timestamp>###" placeholder, cssId gets the
                        // same timestamp, and the element id becomes 3 for a .gif path or 4
                        // otherwise. A missing or null WIDGET_TYPE skips this, and a non-numeric
                        // one throws and is caught.
                        if (widgetJson.has("WIDGET_TYPE") && !widgetJson.get("WIDGET_TYPE").isJsonNull() && widgetJson.get("WIDGET_TYPE").getAsInt() == 9) {
                            String background = CreatorHelper.jsonElementToString(widgetJson.get("background"));
                            this.pendingUploads.add(element);
                            StringBuilder sb = new StringBuilder();
                            sb.append("");
                            // Milliseconds since the epoch; a timestamp T yields src "###T###" and
                            // cssId "T".
                            Date date = new Date();
                            sb.append(date.getTime());
                            String timestamp = sb.toString();
                            widgetJson.addProperty("ori-path", "" + background);
                            widgetJson.remove("background");
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("###");
                            sb2.append(timestamp);
                            sb2.append("###");
                            widgetJson.addProperty("src", sb2.toString());
                            element.setCssSetting(widgetJson.toString());
                            element.setCssId(timestamp);
                            element.setId(Integer.valueOf(background.endsWith(".gif") ? 3 : 4));
                            // Only the file name is listed, so a background of /sdcard/clip/a.gif
                            // adds "a.gif", and the element id became 3 just above.
                            filePaths.add(new JsonPrimitive(new File(background).getName()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Created before the null check, so with more than four pages multipleWidgets is
                // set even when every widget fails to parse, as "[]".
                if (widgetArray == null && size > 4) {
                    widgetArray = new JsonArray();
                }
                if (widgetJson == null) {
                    continue;
                }
                // Values are read from the JSON after any rewrite, so a type-9 widget serializes
                // its placeholder src and no background.
                String widgetString = widgetJson.toString();
                JsonObject widgetObject = new JsonObject();
                // Same key-order contract as in mode "t": values[i] matches the i-th key, and
                // there are 47 keys, from x_cord at 0 to placeholderMeta at 46.
                Object[] values = CreatorHelper.getJsonValues(widgetString, "x_cord", "y_cord", "st", "ht", "elem_height", "elem_width", "is_animated", "is_instantshow", "is_vid", "src", "background", "color", "font-type", "font-color", "font-shadowcolor", "TEXT_PADDING", "font-size", "MAXLINE", "GRAVITY", "ADD_PADDING", "FILE_ID", "bottom", "DEFAULT_TEXT", "sf", "hf", "CHNGFONTCOLOR", "elem_scalesize", "elem_rotate", "MUSIC_FILE_PATH", "isInst", "zty", "mxz", "miz", "isReplacable", "replaceWith", "isPause", "LAYOUT_TYPE", "isVar", "extra_anim", "opc", "isBandW", "isLim", "isVar1", "isVar2", "isVar3", "isVar4", "placeholderMeta");
                // Template type 3 writes a reduced set: no x_cord, y_cord or ht, and values[2]
                // (st) is written under the key vert-align. Every value is stored as its string
                // form through concatenation instead of keeping its JSON type, and width and
                // height are converted only when present.
                if (templateType == 3) {
                    try {
                        JsonObject property = new JsonObject();
                        if (values[4] != null) {
                            JsonElement wv2 = toWidgetValue(values[4]);
                            property.addProperty("height", "" + CreatorHelper.percentage(frameHeight, Float.parseFloat("" + (wv2.getAsJsonPrimitive().isString() ? wv2.getAsString() : wv2.toString()))) + "%");
                        }
                        if (values[5] != null) {
                            JsonElement wv3 = toWidgetValue(values[5]);
                            property.addProperty("width", "" + CreatorHelper.percentage(frameWidth, Float.parseFloat("" + (wv3.getAsJsonPrimitive().isString() ? wv3.getAsString() : wv3.toString()))) + "%");
                        }
                        if (values[2] != null) {
                            property.addProperty("vert-align", "" + values[2]);
                        }
                        if (values[9] != null) {
                            property.addProperty("src", "" + values[9]);
                        }
                        if (values[10] != null) {
                            property.addProperty("background", "" + values[10]);
                        }
                        if (values[16] != null) {
                            property.addProperty("font-size", "" + values[16]);
                        }
                        if (values[11] != null) {
                            property.addProperty("color", "" + values[11]);
                        }
                        if (values[12] != null) {
                            property.addProperty("font-type", "" + values[12]);
                        }
                        if (values[13] != null) {
                            property.addProperty("font-color", "" + values[13]);
                        }
                        if (values[14] != null) {
                            property.addProperty("font-shadowcolor", "" + values[14]);
                        }
                        if (values[15] != null) {
                            property.addProperty("TEXT_PADDING", "" + values[15]);
                        }
                        if (values[22] != null) {
                            property.addProperty("DEFAULT_TEXT", "" + values[22]);
                        }
                        if (values[25] != null) {
                            property.addProperty("CHNGFONTCOLOR", "" + values[25]);
                        }
                        if (values[26] != null) {
                            property.addProperty("elem_scalesize", "" + values[26]);
                        }
                        if (values[27] != null) {
                            property.addProperty("elem_rotate", "" + values[27]);
                        }
                        if (values[29] != null) {
                            property.addProperty("isInst", "" + values[29]);
                        }
                        if (values[30] != null) {
                            property.addProperty("zty", "" + values[30]);
                        }
                        if (values[31] != null) {
                            property.addProperty("mxz", "" + values[31]);
                        }
                        if (values[32] != null) {
                            property.addProperty("miz", "" + values[32]);
                        }
                        if (values[33] != null) {
                            widgetObject.addProperty("isReplacable", "" + values[33]);
                        }
                        if (values[34] != null) {
                            widgetObject.addProperty("replaceWith", "" + values[34]);
                        }
                        if (values[35] != null) {
                            property.addProperty("isPause", "" + values[35]);
                        }
                        if (values[36] != null) {
                            property.addProperty("LAYOUT_TYPE", "" + values[36]);
                        }
                        if (values[37] != null) {
                            property.addProperty("isVar", "" + values[37]);
                        }
                        if (values[38] != null) {
                            property.addProperty("extra_anim", "" + values[38]);
                        }
                        if (values[39] != null) {
                            property.addProperty("opc", "" + values[39]);
                        }
                        if (values[40] != null) {
                            property.addProperty("isBandW", "" + values[40]);
                        }
                        if (values[41] != null) {
                            property.addProperty("isLim", "" + values[41]);
                        }
                        if (values[42] != null) {
                            property.addProperty("isVar1", "" + values[42]);
                        }
                        if (values[43] != null) {
                            property.addProperty("isVar2", "" + values[43]);
                        }
                        if (values[44] != null) {
                            property.addProperty("isVar3", "" + values[44]);
                        }
                        if (values[45] != null) {
                            property.addProperty("isVar4", "" + values[45]);
                        }
                        if (values[46] != null) {
                            property.addProperty("placeholderMeta", "" + values[46]);
                        }
                        widgetObject.add("PROPERTY", property);
                        widgetObject.addProperty("WIDGET_TYPE", element.getId());
                        // Inside the try, so a widget whose property building throws is left out
                        // entirely. With exactly four pages, the single visited page becomes
                        // singleWidget.
                        if (size > 4) {
                            widgetArray.add(widgetObject);
                        } else {
                            eventsDataDTO.setSingleWidget(widgetObject.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Other template types keep each value's JSON type through toWidgetValue, and
                    // convert positions as well as sizes to percents.
                    try {
                        JsonObject property = new JsonObject();
                        String valueText;
                        // x_cord is taken against the frame width and y_cord against the frame
                        // height. For example, a stored 270 in a frame 1080 wide passes 1080f and
                        // 270f to CreatorHelper.percentage, and the result gets a "%" suffix.
                        if (values[0] != null) {
                            JsonElement wv4 = toWidgetValue(values[0]);
                            if (wv4.isJsonPrimitive() && wv4.getAsJsonPrimitive().isString()) {
                                valueText = wv4.getAsString();
                            } else {
                                valueText = wv4.toString();
                            }
                            property.addProperty("x_cord", "" + CreatorHelper.percentage(frameWidth, Float.parseFloat("" + valueText)) + "%");
                        }
                        if (values[1] != null) {
                            JsonElement wv5 = toWidgetValue(values[1]);
                            if (!wv5.isJsonPrimitive() || !wv5.getAsJsonPrimitive().isString()) {
                                valueText = wv5.toString();
                            } else {
                                valueText = wv5.getAsString();
                            }
                            property.addProperty("y_cord", "" + CreatorHelper.percentage(frameHeight, Float.parseFloat("" + valueText)) + "%");
                        }
                        // st and ht are always added: a missing value becomes JsonNull, so the key
                        // is present with a JSON null instead of being left out.
                        property.add("st", toWidgetValue(values[2]));
                        property.add("ht", toWidgetValue(values[3]));
                        // Element id 2 gets no height or width; for every other id they are
                        // converted when present.
                        if (2 != element.getId().intValue()) {
                            if (values[4] != null) {
                                JsonElement wv6 = toWidgetValue(values[4]);
                                if (wv6.isJsonPrimitive() && wv6.getAsJsonPrimitive().isString()) {
                                    valueText = wv6.getAsString();
                                } else {
                                    valueText = wv6.toString();
                                }
                                property.addProperty("height", "" + CreatorHelper.percentage(frameHeight, Float.parseFloat("" + valueText)) + "%");
                            }
                            if (values[5] != null) {
                                JsonElement wv7 = toWidgetValue(values[5]);
                                if (wv7.isJsonPrimitive() && wv7.getAsJsonPrimitive().isString()) {
                                    valueText = wv7.getAsString();
                                } else {
                                    valueText = wv7.toString();
                                }
                                property.addProperty("width", "" + CreatorHelper.percentage(frameWidth, Float.parseFloat("" + valueText)) + "%");
                            }
                        }
                        if (values[8] != null) {
                            property.add("is_vid", toWidgetValue(values[8]));
                        }
                        if (values[9] != null) {
                            property.add("src", toWidgetValue(values[9]));
                        }
                        if (values[10] != null) {
                            property.add("background", toWidgetValue(values[10]));
                        }
                        if (values[11] != null) {
                            property.add("color", toWidgetValue(values[11]));
                        }
                        if (values[12] != null) {
                            property.add("font-type", toWidgetValue(values[12]));
                        }
                        if (values[13] != null) {
                            property.add("font-color", toWidgetValue(values[13]));
                        }
                        if (values[14] != null) {
                            property.add("font-shadowcolor", toWidgetValue(values[14]));
                        }
                        if (values[15] != null) {
                            property.add("TEXT_PADDING", toWidgetValue(values[15]));
                        }
                        if (values[16] != null) {
                            property.add("font-size", toWidgetValue(values[16]));
                        }
                        if (values[17] != null) {
                            property.add("MAXLINE", toWidgetValue(values[17]));
                        }
                        if (values[18] != null) {
                            property.add("GRAVITY", toWidgetValue(values[18]));
                        }
                        if (values[19] != null) {
                            property.add("ADD_PADDING", toWidgetValue(values[19]));
                        }
                        if (values[20] != null) {
                            property.add("FILE_ID", toWidgetValue(values[20]));
                        }
                        if (values[21] != null) {
                            property.add("bottom", toWidgetValue(values[21]));
                        }
                        if (values[22] != null) {
                            property.add("DEFAULT_TEXT", toWidgetValue(values[22]));
                        }
                        if (values[23] != null) {
                            property.add("sf", toWidgetValue(values[23]));
                        }
                        if (values[24] != null) {
                            property.add("hf", toWidgetValue(values[24]));
                        }
                        if (values[25] != null) {
                            property.add("CHNGFONTCOLOR", toWidgetValue(values[25]));
                        }
                        if (values[26] != null) {
                            property.add("elem_scalesize", toWidgetValue(values[26]));
                        }
                        if (values[27] != null) {
                            property.add("elem_rotate", toWidgetValue(values[27]));
                        }
                        if (values[28] != null) {
                            property.add("MUSIC_FILE_PATH", toWidgetValue(values[28]));
                        }
                        if (values[29] != null) {
                            property.add("isInst", toWidgetValue(values[29]));
                        }
                        if (values[30] != null) {
                            property.add("zty", toWidgetValue(values[30]));
                        }
                        if (values[31] != null) {
                            property.add("mxz", toWidgetValue(values[31]));
                        }
                        if (values[32] != null) {
                            property.add("miz", toWidgetValue(values[32]));
                        }
                        // As in the type-3 branch, these two flags go on the widget object rather
                        // than into PROPERTY, and always as strings.
                        if (values[33] != null) {
                            widgetObject.addProperty("isReplacable", "" + values[33]);
                        }
                        if (values[34] != null) {
                            widgetObject.addProperty("replaceWith", "" + values[34]);
                        }
                        if (values[35] != null) {
                            property.add("isPause", toWidgetValue(values[35]));
                        }
                        if (values[36] != null) {
                            property.add("LAYOUT_TYPE", toWidgetValue(values[36]));
                        }
                        if (values[37] != null) {
                            property.add("isVar", toWidgetValue(values[37]));
                        }
                        if (values[38] != null) {
                            property.add("extra_anim", toWidgetValue(values[38]));
                        }
                        if (values[39] != null) {
                            property.add("opc", toWidgetValue(values[39]));
                        }
                        if (values[40] != null) {
                            property.add("isBandW", toWidgetValue(values[40]));
                        }
                        if (values[41] != null) {
                            property.add("isLim", toWidgetValue(values[41]));
                        }
                        if (values[42] != null) {
                            property.add("isVar1", toWidgetValue(values[42]));
                        }
                        if (values[43] != null) {
                            property.add("isVar2", toWidgetValue(values[43]));
                        }
                        if (values[44] != null) {
                            property.add("isVar3", toWidgetValue(values[44]));
                        }
                        if (values[45] != null) {
                            property.add("isVar4", toWidgetValue(values[45]));
                        }
                        if (values[46] != null) {
                            property.add("placeholderMeta", toWidgetValue(values[46]));
                        }
                        // DEFAULT_TEXT was already added above; adding the same key again replaces
                        // that entry, so it appears once with the same value.
                        if (values[22] != null) {
                            property.add("DEFAULT_TEXT", toWidgetValue(values[22]));
                        }
                        widgetObject.add("PROPERTY", property);
                        widgetObject.addProperty("WIDGET_TYPE", element.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Outside the try, so a widget whose building threw is still stored with
                    // whatever was added before the failure, possibly as an empty object.
                    if (size > 4) {
                        widgetArray.add(widgetObject);
                    } else {
                        eventsDataDTO.setSingleWidget(widgetObject.toString());
                    }
                }
            }
            // extraInfo is built only outside mode "t", after all widgets, so file_path holds
            // every name gathered by the loop.
            JsonObject extraInfo = new JsonObject();
            extraInfo.add("file_path", filePaths);
            extraInfo.addProperty("parent_event_name", parentEventName);
            // Float division of preview-size entries 1 and 3, boxed as a Double; for example 1080
            // and 1920 give 0.5625.
            extraInfo.addProperty("aspect_ratio", Double.valueOf((double) (((float) CreatorActivity.cameraController.getPreviewSize()[1]) / ((float) CreatorActivity.cameraController.getPreviewSize()[3]))));
            extraInfo.addProperty("vr", AppUtils.getAppVersionName(CreatorActivity.cameraController.getContext()));
            // Null or empty voice and hashtag strings leave their keys out rather than sending
            // empty values.
            if (!TextUtils.isEmpty(ttsVoice)) {
                extraInfo.addProperty("tts_voice", ttsVoice);
            }
            if (!TextUtils.isEmpty(templateHashtags)) {
                extraInfo.addProperty("template_hashtags", templateHashtags);
            }
            extraInfo.addProperty("ttsAllowedInTemplate", Boolean.valueOf(ttsAllowed));
            // Everything derived from the first page's form set is skipped when there is no first
            // page.
            SlideHolderDto firstPage = PageManager.getFirstPage();
            if (firstPage != null) {
                FormSetDto formSetDTO = firstPage.getFormSetDTO();
                if (formSetDTO.getSoundDTO() != null) {
                    // Added only when the first page has a sound, as the JSON that
                    // getProperties(null) returns for PageManager's first widget.
                    extraInfo.add("background_music", PageManager.getFirstWidget().getProperties(null));
                }
                Integer playerTimer = formSetDTO.getPlayerTimer();
                // A null or zero timer leaves video_length out.
                if (playerTimer != null && playerTimer.intValue() != 0) {
                    extraInfo.addProperty("video_length", playerTimer);
                }
                Boolean forDirectOneToOnePost = formSetDTO.getForDirectOneToOnePost();
                if (forDirectOneToOnePost != null) {
                    // Only a true value is sent; false and null both leave the key out.
                    if (forDirectOneToOnePost.booleanValue()) {
                        extraInfo.addProperty("forDirectOneToOnePost", Boolean.valueOf(forDirectOneToOnePost.booleanValue()));
                    }
                }
                List<Property> properties = formSetDTO.getProperties();
                if (properties != null) {
                    // Recognized property names are copied through and any other name is ignored.
                    // A later entry with the same name replaces an earlier one, and bv also sets
                    // sa to true.
                    for (int i2 = 0; i2 < properties.size(); i2++) {
                        Property property = properties.get(i2);
                        String propertyName = property.getPropertyName();
                        String propertyValue = property.getPropertyValue();
                        if ("bv".equals(propertyName)) {
                            extraInfo.addProperty("bv", propertyValue);
                            extraInfo.addProperty("sa", Boolean.valueOf(true));
                        } else if ("ft".equals(propertyName)) {
                            extraInfo.addProperty("ft", propertyValue);
                        } else if ("mp".equals(propertyName)) {
                            extraInfo.addProperty("mp", propertyValue);
                        } else if ("md".equals(propertyName)) {
                            extraInfo.addProperty("md", propertyValue);
                        } else if ("mt".equals(propertyName)) {
                            extraInfo.addProperty("mt", propertyValue);
                        } else if ("fa".equals(propertyName)) {
                            extraInfo.addProperty("fa", propertyValue);
                        }
                    }
                }
            }
            eventsDataDTO.setExtraInfo(extraInfo);
            // Null when there are four or fewer pages, in which case only singleWidget, if it was
            // set, carries a widget.
            if (widgetArray != null) {
                eventsDataDTO.setMultipleWidgets(widgetArray.toString());
            }
        }
        try {
            // Serialized with a fresh Gson; if that throws, result, which is still null, is
            // returned.
            return new Gson().toJson(eventsDataDTO);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Returns the field itself, not a copy, so the caller sees and can change the elements queued
     * by the last build.
     */
    public ArrayList<SlideElementDto> getPendingUploads() {
        return pendingUploads;
    }

    /**
     * Posts the given parameters and runs onFinish once the request ends, whether it succeeded,
     * failed, or threw while showing the toast. Toasts use the context of
     * CreatorActivity.cameraController, so that controller must still be set when the response
     * arrives.
     */
    public void createTemplate(HashMap<String, String> params, final Runnable onFinish) {
        Collection<String> values = params.values();
        // Removing through the values view deletes the matching entries from the caller's own map,
        // so every key whose value is null or the literal string "null" is dropped before sending.
        values.removeAll(Collections.singleton(null));
        values.removeAll(Collections.singleton("null"));
        GsonRequest<ApiResponse> request = new GsonRequest<>("https://app.example/api/eventApi/newCreateTemplate?", Request.Method.POST, params, ApiResponse.class,
                null,
                new Response.Listener<ApiResponse>() {
                    @Override
                    public void onResponse(ApiResponse returnCode) {
                        Toast toast;
                        // A null response makes getMsg throw; the catch logs it, no toast is
                        // shown, and finally still runs onFinish.
                        try {
                            // Success is judged only by a non-null message. Success also sets
                            // Application.templatesChanged.
                            if (returnCode.getMsg() != null) {
                                Application.templatesChanged = true;
                                toast = Toast.makeText(CreatorActivity.cameraController.getContext(), "Template added successfully.", Toast.LENGTH_LONG);
                            } else {
                                toast = Toast.makeText(CreatorActivity.cameraController.getContext(), "Some error occured while adding template.", Toast.LENGTH_SHORT);
                            }
                            toast.show();
                        } catch (Exception e) {
                            AppLog.debugWithThrowable("EVENT_SAVE_ERROR", "Exception occurred in sendEventData() onResponse(ReturnCode)", e);
                        } finally {
                            onFinish.run();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any network or server error shows the same message as a response with a null
                // msg, then runs onFinish.
                Toast.makeText(CreatorActivity.cameraController.getContext(), "Some error occured while adding template.", Toast.LENGTH_SHORT).show();
                onFinish.run();
            }
        });
        // Ten-minute initial timeout with one retry; with a backoff multiplier of 1.0, Volley
        // doubles the timeout to twenty minutes for the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(600000, 1, 1.0f));
        // Volley delivers the result asynchronously, so this method returns before either
        // listener, and so before onFinish, runs.
        Application.addRequest(request);
    }
}
