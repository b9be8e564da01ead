package com.welderex.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns ids into the opaque tokens used in share links, deep links and upload file names, and
 * back. AES/CBC/PKCS5 with the app's fixed key and IV, so one id always gives the same token;
 * the token is URL-safe Base64 on one line. decrypt(encrypt(s)) equals s; decrypt returns null
 * for text that encrypt did not make.
 */
public final class AesCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;
    private static final SecretKeySpec KEY;
    private static final IvParameterSpec IV;

    static {
        byte[] digest = sha256("com.live.hootout.links");
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        System.arraycopy(digest, 0, key, 0, 16);
        System.arraycopy(digest, 16, iv, 0, 16);
        KEY = new SecretKeySpec(key, "AES");
        IV = new IvParameterSpec(iv);
    }

    private AesCipher() {
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, IV);
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, FLAGS);
        } catch (Exception e) {
            throw new IllegalStateException("AES encrypt failed", e);
        }
    }

    public static String decrypt(String token) {
        if (token == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY, IV);
            byte[] plain = cipher.doFinal(Base64.decode(token.trim(), FLAGS));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            AppLog.verboseWithThrowable("AesCipher", "not a link token: " + token, e);
            return null;
        }
    }
}
