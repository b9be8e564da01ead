package com.welderex.utils;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.welderex.custom.loader.UserCallback;
import com.welderex.model.UsersDTO;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads a user from a login URL (the server answers with the user as JSON) and hands it to the
 * callback on the main thread: onUserLoaded(user), or onFailure() when nothing could be read.
 */
public class UserFetchTask extends AsyncTask<String, Void, UsersDTO> {

    private final UserCallback callback;

    public UserFetchTask(UserCallback callback) {
        this.callback = callback;
    }

    @Override
    protected UsersDTO doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return null;
        }
        Request request = new Request.Builder().url(urls[0]).build();
        try (Response response = Application.getHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return null;
            }
            return new Gson().fromJson(body.string(), UsersDTO.class);
        } catch (Exception e) {
            AppLog.verboseWithThrowable("UserFetchTask", "user load failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(UsersDTO user) {
        if (callback == null) {
            return;
        }
        if (user != null) {
            callback.onUserLoaded(user);
        } else {
            callback.onFailure();
        }
    }
}
