package com.welderex;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welderex.model.SettingDTO;
import com.welderex.model.SocialInfo;
import com.welderex.model.UsersDTO;
import com.welderex.social.SocialAccountStore;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: makes a phone-verified user on the backend stand-in and stores it as the logged-in
 * account, as LoginNew does after a login, so that the app's start routes to the logged-in screens.
 */
public final class SignedInUser {
    private static int next = (int) (System.nanoTime() % 100000);

    public final String id;
    public final UsersDTO user;

    private SignedInUser(UsersDTO user) {
        this.user = user;
        this.id = String.valueOf(user.getTokenTableDTO().getProfileId());
    }

    /** A new user on the backend, not logged in on the device. */
    public static SignedInUser create(String name) throws Exception {
        String phone = "555" + (next++);
        post("registerusernew", "email=" + phone + "&password=secret12&regMode=2&name=" + URLEncoder.encode(name, "UTF-8"));
        JsonObject reply = post("verifynew", "email=" + phone + "&regMode=2");
        return new SignedInUser(new Gson().fromJson(reply.get("msg").getAsString(), UsersDTO.class));
    }

    /** A new user, logged in on the device (account and settings stored as LoginNew stores them). */
    public static SignedInUser login(Context context, String name) throws Exception {
        SignedInUser signedIn = create(name);
        SocialInfo info = new SocialInfo();
        info.setuId(signedIn.id);
        info.setDisplayName(signedIn.user.getDisplayName());
        info.setSocialAccName(signedIn.user.getDisplayName() + "HOOTMAINACC");
        SocialAccountStore.replaceSocialInfo("loginmain", info, context);
        SettingDTO settings = WelderexHelper.getSettings(context);
        settings.setUserName(signedIn.user.getUniqueName());
        settings.setProfileName(signedIn.user.getDisplayName());
        settings.setIsProUser(signedIn.user.isProUser());
        settings.setProfPicURL(signedIn.user.getImgUrl());
        WelderexHelper.saveSettings(settings, context);
        AppUtils.userPrefix = null;
        return signedIn;
    }

    private static JsonObject post(String call, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.example/api/profileapi/" + call).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write((form + "&client=Android").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        return new Gson().fromJson(body.toString("UTF-8"), JsonObject.class);
    }
}
