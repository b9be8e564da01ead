/*
 * Maps integer widget type codes to BaseElement subclasses along two paths. createWidget builds a
 * bare widget for types 1 to 4. create and buildWidgetFromConfig read WIDGET_TYPE from a JSON
 * config, take an optional PROPERTY value and pass it to the constructor, supporting types 1 to 4
 * plus 10 and 11. Types 10 and 11 are also registered with PageManager, and any unknown type
 * yields null on both paths.
 */
package com.welderex.creator;

import android.content.Context;
import android.view.View;

import com.welderex.element.BaseElement;
import com.welderex.element2.ChromaVideoView;
import com.welderex.element2.DraggableGifView;
import com.welderex.element2.ImageElement;
import com.welderex.element2.MusicWidget;
import com.welderex.element2.SpeechBubbleView;
import com.welderex.element2.ZoomWidget;
import com.welderex.feed.callbacks.ViewCallbacks;
import com.welderex.utils.CommonHelper;

import com.google.gson.JsonObject;

public abstract class WidgetFactory implements View.OnClickListener {


    private static BaseElement buildWidgetOfType(int type, Context context, ViewCallbacks viewCallbacks, boolean isCreatorMode) {
        // Types 2 to 4 are built with false as the third constructor argument whatever
        // isCreatorMode is; type 1 takes only the context.
        if (type == 2) {
            return new SpeechBubbleView(context, viewCallbacks, false);
        }
        if (type == 3) {
            return new DraggableGifView(context, viewCallbacks, false);
        }
        if (type == 4) {
            return new ImageElement(context, viewCallbacks, false);
        }
        if (type == 1) {
            return new MusicWidget(context);
        }
        // Types 10 and 11 are not handled on this path, so they return null here.
        return null;
    }

    private static BaseElement buildConfiguredWidget(int type, Context context, ViewCallbacks viewCallbacks, boolean isCreatorMode, JsonObject configJson) {
        BaseElement widget = null;
        String savedProperty = null;
        try {
            // PROPERTY stays null when the key is absent or holds JSON null, and then the widget
            // is built without saved properties.
            if (configJson.has("PROPERTY") && !configJson.get("PROPERTY").isJsonNull())
                savedProperty = CommonHelper.jsonElementToString(configJson.get("PROPERTY"));
        } catch (Exception e) {
            // A conversion failure is printed and the widget is still built, with a null property.
            e.printStackTrace();
        }
        if (type == 2) {
            widget = new SpeechBubbleView(context, viewCallbacks, false, savedProperty);
        } else if (type == 3) {
            widget = new DraggableGifView(context, viewCallbacks, false, savedProperty);
        } else if (type == 4) {
            widget = new ImageElement(context, viewCallbacks, false, savedProperty);
        } else if (type == 1) {
            widget = new MusicWidget(context, savedProperty);
        } else if (type == 10) {
            // Only types 10 and 11 receive isCreatorMode; the new widget is also handed to
            // PageManager as its loader.
            ZoomWidget zoomWidget = new ZoomWidget(context, isCreatorMode, savedProperty);
            widget = zoomWidget;
            PageManager.setLoader(zoomWidget);
        } else if (type == 11) {
            ChromaVideoView chromaVideoView = new ChromaVideoView(context, isCreatorMode, savedProperty);
            widget = chromaVideoView;
            // The new chroma video view is handed to PageManager as its listener.
            PageManager.setListener(chromaVideoView);
        }
        return widget;
    }

    public static BaseElement buildWidgetFromConfig(JsonObject configJson, Context context, ViewCallbacks viewCallbacks, boolean isCreatorMode) {
        // WIDGET_TYPE must be present and numeric; a missing key makes the lookup return null and
        // the getAsInt call throw.
        int widgetType = configJson.get("WIDGET_TYPE").getAsInt();
        return buildConfiguredWidget(widgetType, context, viewCallbacks, isCreatorMode, configJson);
    }

    /** Builds a widget from its JSON config (see buildWidgetFromConfig). */
    public static BaseElement create(JsonObject configJson, Context context, ViewCallbacks viewCallbacks, boolean isCreatorMode) {
        return buildWidgetFromConfig(configJson, context, viewCallbacks, isCreatorMode);
    }

    public static BaseElement createWidget(int type, Context context, ViewCallbacks viewCallbacks, boolean isCreatorMode) {
        return buildWidgetOfType(type, context, viewCallbacks, isCreatorMode);
    }
}
