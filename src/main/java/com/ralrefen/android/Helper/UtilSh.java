/*
 * Wraps the app's default SharedPreferences in static methods that share one editor. init must run
 * before any other call, or the null fields throw, and later init calls are ignored. putValue and
 * clear only stage changes until save commits them synchronously, while remove commits at once,
 * together with anything already staged.
 */
package com.ralrefen.android.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Map;

public class UtilSh {
    private static SharedPreferences sp;
    private static SharedPreferences.Editor editor;

    public static void init(Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
            // One editor is kept for the whole process, so values staged by any caller build up
            // until the next commit.
            editor = sp.edit();
            editor.apply();
        }
    }

    public static void putValue(String key, String value) {
        editor.putString(key, value);
    }

    public static void putValue(String key, int value) {
        editor.putInt(key, value);
    }

    public static void putValue(String key, long value) {
        editor.putLong(key, value);
    }

    public static void putValue(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public static void save() {
        editor.commit();
    }

    public static String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    public static boolean contains(String key) {
        return sp.contains(key);
    }

    public static void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    public static Map<String, ?> getAll() {
        return sp.getAll();
    }

    public static void clear() {
        editor.clear();
    }

}
