/*
 * Stores an install referrer string in the private "REF_SETTING" preferences and reads it back
 * once as a JsonObject. It also fetches a template by key over HTTP and passes the response body
 * to a TemplateCallback. The referrer methods are static, while template fetching needs an
 * instance, which the task holds only weakly.
 */
package com.welderex.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welderex.utils.AppUtils;
import com.welderex.utils.HttpClient;

import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;

public class ReferrerStore {

    public static enum ReferrerAction {
        OPEN_TEMPLATE
    }

    /**
     * Overwrites any earlier referrer. commit writes it synchronously.
     */
    public static void saveReferrer(Context context, String referrer) {
        Context applicationContext = AppUtils.getAppContext(context);
        SharedPreferences settings = applicationContext.getSharedPreferences("REF_SETTING", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("referrer", referrer);

        editor.commit();
    }

    /**
     * The key is appended to the query string as given. The callback runs on the main thread only
     * for a non-empty response; a failed fetch gives no callback.
     */
    public void fetchTemplate(TemplateCallback templateCallback, String value) {
        new TemplateFetchTask(this, templateCallback).execute("https://service.example/api/eventApi/template?client=Android&key=" + value);
    }

    /**
     * Reading consumes the value: the key is removed after parsing, even if parsing yields
     * nothing. The result is null when nothing is stored, and an empty object when there are fewer
     * than four parts. For "a:HOOTOUTAPP:b:HOOTOUTAPP:c:HOOTOUTAPP:d", REF_KEY is a, REF_ACTION is
     * b, REF_SELECTED_EVNT is c, REF_ORIENTATION is d and rId is 0. With exactly five parts, rId
     * is the fifth string.
     */
    public static JsonObject getReferrer(Context context) {

        Context applicationContext = AppUtils.getAppContext(context);
        SharedPreferences settings = applicationContext.getSharedPreferences("REF_SETTING", Context.MODE_PRIVATE);
        JsonObject data = null;
        if (settings != null) {
            String referrer = settings.getString("referrer", null);
            if (referrer != null) {

                data = new JsonObject();
                try {
                    String[] parts = referrer.split(":HOOTOUTAPP:");
                    if (parts != null) {
                        if (parts.length >= 4) {
                            data.addProperty("REF_KEY", parts[0]);
                            data.addProperty("REF_ACTION", parts[1]);
                            data.addProperty("REF_SELECTED_EVNT", parts[2]);
                            data.addProperty("REF_ORIENTATION", parts[3]);
                            if (parts.length == 5) {
                                data.addProperty("rId", parts[4]);
                            } else {
                                data.addProperty("rId", Integer.valueOf(0));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                SharedPreferences.Editor editor = settings.edit();
                editor.remove("referrer");

                editor.apply();
            }
        }
        return data;
    }

    /**
     * The callback is held strongly and the store weakly. Once the store is collected, neither the
     * fetch nor the callback runs.
     */
    private static class TemplateFetchTask extends AsyncTask<String, String, String> {
        private TemplateCallback callback;
        private WeakReference<ReferrerStore> managerRef;

        TemplateFetchTask(ReferrerStore manager, TemplateCallback callback) {
            managerRef = new WeakReference<ReferrerStore>(manager);
            this.callback = callback;
        }

        @Override
        protected String doInBackground(final String... refKey) {
            if (managerRef.get() == null) {
                return null;
            }

            final String url = refKey[0];
            HttpClient client = new HttpClient();

            return client.fetch(url, true);
        }

        @Override
        protected void onPostExecute(final String jsonString) {
            if (managerRef.get() == null) {
                return;
            }

            if (!TextUtils.isEmpty(jsonString)) {
                if (jsonString != null) {
                    callback.onTemplateLoaded(jsonString);
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

}
