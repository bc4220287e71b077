/*
 * Holds one shared SharedPreferences handle and reads and writes integer counters whose keys end
 * in a community's index, so each saved community keeps its own baseline; an absent key reads as
 * 0. MD5 builds the sig value that ParsingUser appends to a signed request.
 */
package ru.elratec;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.MessageDigest;

import ru.elratec.classes.App;

/**
 * Shared helpers: the request signature and the per-group counters that the feed and ServiceOn
 * keep in the "settingsapp" file. setmSettings must run before any getter.
 */
public class Func {
    public static final String SET_RINGTONE = "ringtone";
    /**
     * The single instance is created eagerly; mSettings stays null until setmSettings is called,
     * so a getter called earlier throws NullPointerException.
     */
    private static final Func instance = new Func();
    public SharedPreferences mSettings;

    public static Func getInstance() {
        return instance;
    }

    public void setmSettings(Context context) {
        mSettings = context.getSharedPreferences(App.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    // Lower-case hex MD5, as VK expects in sig
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger with signum 1 treats the 16 digest bytes as a positive number, and %032x
            // pads with leading zeros, so a digest whose first byte is 0x0a still gives 32
            // characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Newest post id the feed has read for the group at index q
    public int getLastIDNews(String q) {
        return mSettings.getInt("LastIDNews_" + q, 0);
    }

    public void saveLastIDNews(int id, String q) {
        // apply writes to disk in the background but updates the in-memory values at once, so the
        // next get already sees the new id.
        mSettings.edit().putInt("LastIDNews_" + q, id).apply();
    }

    // Newest post id ServiceOn has seen for the group at index q
    public int getLastIDNewsNotify(String q) {
        return mSettings.getInt("LastIDNewsNotify_" + q, 0);
    }

    public void saveLastIDNewsNotify(int id, String q) {
        mSettings.edit().putInt("LastIDNewsNotify_" + q, id).apply();
    }

    // The wall's post total at ServiceOn's last pass
    public int getCountPost(String q) {
        return mSettings.getInt("CountPost_" + q, 0);
    }

    public void saveCountPost(int count, String q) {
        mSettings.edit().putInt("CountPost_" + q, count).apply();
    }

    // The notification sound the user picked, or null for the system's
    public String getRingtone() {
        return mSettings.getString(SET_RINGTONE, null);
    }
}
