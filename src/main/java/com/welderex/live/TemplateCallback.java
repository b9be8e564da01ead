/*
 * Receives the non-empty response body of a template fetch.
 */
package com.welderex.live;

public abstract class TemplateCallback {

    public abstract void onTemplateLoaded(String templateJson);
}
