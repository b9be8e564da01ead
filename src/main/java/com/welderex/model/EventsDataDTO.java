/*
 * Describes one piece of event content: ids, names, tags, file paths, template, filter and motion
 * settings, orientation, and widget data held both as a JSON string and as parsed Gson objects.
 * setSingleWidget parses the string into singleWidgetJSON and moves a non-null "info" entry out
 * into extraInfo. getExtraInfo and getSingleWidgetWithoutExtraInfo reparse the string when the
 * parsed form is missing. setExtraInfo goes the other way and writes the object back into the
 * string under "info", while writeObject and readObject carry extraInfo as text.
 */
package com.welderex.model;

import com.welderex.utils.AppHelper;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class EventsDataDTO implements Serializable {

    public final static String SETTING_BACKGROUND_VIDEO = "bv";
    public final static String SETTING_TTS_ALLOWED_IN_TEMPLATE = "ttsAllowedInTemplate";
    public final static String SETTING_TTS_VOICE = "tts_voice";
    public final static String SETTING_IS_FILTER_APPLIED = "fa";
    public final static String SETTING_FILTER_TYPE = "ft";
    public final static String SETTING_FILTER_ID = "fid";
    public final static String SETTING_IS_STORYVIDEO_APPLIED = "sa";
    public final static String SETTING_MOTION_SPEED = "md";
    public final static String SETTING_MOTION_START_TIME = "mt";
    public final static String SETTING_MOTION_END_TIME = "mp";

    public final static int FILTER_CHROMA = 0;
    public final static int FILTER_MOTION = 1;
    public final static int FILTER_REACTION = 2;
    public final static int FILTER_CHROMA_BACKGROUND = 4;
    public final static int FILTER_GL = 5;

    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;


    private String backgroundVideoPath;
    private int cameraMode;
    private String contentId;
    private long eventDataId;
    private String eventDesc;
    private long eventId;
    private String eventName;
    private String eventTags;
    /**
     * The widget's "info" object, set by setSingleWidget or setExtraInfo. It is not cleared when a
     * later widget string lacks "info".
     */
    private JsonObject extraInfo;
    private double motion_end_time;
    private double motion_start_time;
    private int filterType;
    private int type;
    private int templateType;
    private String imgPath;
    private Long ownerId;
    private Integer majorTemplateType;
    private String multipleWidgets;
    private String path;
    private String replyModeSetting;
    private String singleWidget;
    private double motion_speed;
    /**
     * The parsed widget without a non-null "info" entry. Because it is transient, both Java
     * serialization and Gson skip it, so it starts null after either and is rebuilt from
     * singleWidget.
     */
    private transient JsonObject singleWidgetJSON;
    private boolean isFilterApplied;
    /**
     * 0 means no orientation was set. setOrientation never writes 0, so once set the field stays 1
     * or 2.
     */
    private int orientation = 0;


    public int getCameraMode() {
        return this.cameraMode;
    }

    public String getContentId() {
        return this.contentId;
    }

    public String getDownloadedBackgroundVideoPath() {
        return this.backgroundVideoPath;
    }

    public long getEventDataId() {
        return this.eventDataId;
    }

    public String getEventDesc() {
        return this.eventDesc;
    }

    public long getEventId() {
        return this.eventId;
    }

    public String getEventName() {
        return this.eventName;
    }

    public String getEventTags() {
        return this.eventTags;
    }

    /**
     * Returns the cached object without touching singleWidget when one is present. Otherwise a
     * parse of singleWidget may fill it, so null comes back when there is no string, the string
     * cannot be parsed, or its "info" is missing or JSON null.
     */
    public JsonObject getExtraInfo() {

        if (extraInfo != null) {
            return extraInfo;
        } else if (singleWidget != null) {
            // This also refreshes singleWidgetJSON from the same string. extraInfo was null on
            // entry, so it stays null if parsing fails.
            setSingleWidget(singleWidget);
            return extraInfo;
        }

        return null;

    }

    public int getFilterType() {
        return filterType;
    }

    public String getImgPath() {
        return imgPath;
    }

    public Integer getMajorTemplateType() {
        return this.majorTemplateType;
    }

    public double getMotion_end_time() {
        return this.motion_end_time;
    }

    public double getMotion_speed() {
        return this.motion_speed;
    }

    public double getMotion_start_time() {
        return this.motion_start_time;
    }

    public String getMultipleWidgets() {
        return this.multipleWidgets;
    }

    public int getOrientation() {
        return orientation;
    }

    public Long getOwnerId() {
        return this.ownerId;
    }

    public String getPath() {
        return path;
    }

    public String getReplyModeSetting() {
        return this.replyModeSetting;
    }

    public String getSingleWidget() {
        return singleWidget;
    }

    /**
     * Returns null when neither a parsed object nor a widget string exists, or when the widget
     * string cannot be parsed. Otherwise it
     * returns the text of the parsed object after the same "info" handling that setSingleWidget
     * applies.
     */
    public String getSingleWidgetWithoutExtraInfo() {

        if (singleWidgetJSON != null) {
            // A JSON-null "info" is left in place, so a widget string {"a":1,"info":null} comes
            // back as {"a":1,"info":null}.
            if (singleWidgetJSON.has("info")&&!singleWidgetJSON.get("info").isJsonNull()) {
                singleWidgetJSON.remove("info");
            }
        } else if (singleWidget != null) {
            setSingleWidget(singleWidget);
        } else {
            return null;
        }

        // setSingleWidget leaves singleWidgetJSON null when parsing fails, and this turns that
        // into a null result.
        return singleWidgetJSON == null ? null : singleWidgetJSON.toString();
    }

    public int getTemplateType() {
        return templateType;
    }

    public int getType() {
        return type;
    }

    public boolean isFilterApplied() {
        return isFilterApplied;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setDownloadedBackgroundVideoPath(String path) {
        this.backgroundVideoPath = path;
    }

    public void setEventDataId(long eventDataId) {
        this.eventDataId = eventDataId;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventTags(String eventTags) {
        this.eventTags = eventTags;
    }


    public void setExtraInfo(JsonObject extraInfo) {

        this.extraInfo = extraInfo;

        // Builds on the string, not on singleWidgetJSON, so other keys in singleWidget are kept:
        // {"w":1} with extraInfo {"x":2} becomes {"w":1,"info":{"x":2}}. singleWidgetJSON is not
        // updated here.
        JsonObject jsonObject = singleWidget == null ? new JsonObject() : AppHelper.parseJsonObject(singleWidget);
        jsonObject.add("info",extraInfo);
        singleWidget = jsonObject.toString();


    }

    public void setFilterApplied(boolean filterApplied) {
        isFilterApplied = filterApplied;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public void setImgPath(String path) {
        this.imgPath = path;
    }

    public void setMajorTemplateType(Integer num) {
        this.majorTemplateType = num;
    }

    public void setMotion_end_time(double f) {
        this.motion_end_time = f;
    }

    public void setMotion_speed(double f) {
        this.motion_speed = f;
    }

    public void setMotion_start_time(double f) {
        this.motion_start_time = f;
    }

    public void setMultipleWidgets(String multipleWidgets) {
        this.multipleWidgets = multipleWidgets;
    }

    public void setOrientation(int orientation) {
        // Any other value is ignored, so setOrientation(3) leaves the current 0, 1 or 2 in place.
        if (orientation == ORIENTATION_PORTRAIT || orientation == ORIENTATION_LANDSCAPE) {
            this.orientation = orientation;
        }
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setReplyModeSetting(String replyModeSetting) {
        this.replyModeSetting = replyModeSetting;
    }

    /**
     * The raw string is assigned before parsing, so it is kept even when parsing throws. The
     * exception is printed and the parsed object is cleared; extraInfo is kept. extraInfo is
     * filled from the "info" entry only when that entry is not JSON null.
     */
    public void setSingleWidget(String singleWidget) {
        try {
            this.singleWidget = singleWidget;
            singleWidgetJSON = AppHelper.parseJsonObject(singleWidget);
            // A missing or JSON-null "info" leaves extraInfo untouched, so an object from an
            // earlier call or from setExtraInfo stays attached.
            if (singleWidgetJSON.has("info") && !singleWidgetJSON.get("info").isJsonNull()) {
                // getAsJsonObject throws when "info" is not an object, such as "info":"x". The
                // catch then drops the whole parsed widget, not just that entry.
                extraInfo = singleWidgetJSON.get("info").getAsJsonObject();
                // Removing the entry keeps singleWidgetJSON free of a usable "info", which
                // getSingleWidgetWithoutExtraInfo relies on when it returns this object's text.
                singleWidgetJSON.remove("info");
            }
        }

        catch (Exception ex)
        {
            singleWidgetJSON = null;
            ex.printStackTrace();
        }
    }

    // JsonObject is not Serializable: Java serialization carries extraInfo as JSON text, while
    // Gson keeps reading and writing the field itself.
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        JsonObject info = extraInfo;
        // The finally puts the object back even if writing fails, so serializing never leaves this
        // instance without its extraInfo.
        extraInfo = null;
        try {
            out.defaultWriteObject();
        } finally {
            extraInfo = info;
        }
        // Written after the default fields, so readObject must read it at the same position. A
        // null object is written as null.
        out.writeObject(info == null ? null : info.toString());
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        String info = (String) in.readObject();
        // singleWidgetJSON is transient and stays null here; the getters rebuild it from
        // singleWidget when first asked.
        extraInfo = info == null ? null : AppHelper.parseJsonObject(info);
    }


    public void setTemplateType(int templateType) {
        this.templateType = templateType;
    }

    public void setType(int type) {
        this.type = type;
    }


}
