package com.dalnevio.chinatrainsV2.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Preferences: get, set and remove on "config"; the station table (name -> code) on
 * "trainStation", which SplashActivity writes.
 */
public class SPHelp {
    private static final String CONFIG = "config";
    private static final String TRAIN_STATION = "trainStation";

    private static SharedPreferences getSP(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void set(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getSP(context, CONFIG).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    /**
     * Reads the value with the type of the default (String for a null default).
     */
    public static Object get(Context context, String key, Object defValue) {
        SharedPreferences sp = getSP(context, CONFIG);
        if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        }
        return sp.getString(key, (String) defValue);
    }

    public static void remove(Context context, String key) {
        getSP(context, CONFIG).edit().remove(key).commit();
    }

    /**
     * The whole station table, station name -> station code.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getAll(Context context) {
        return (Map<String, String>) getSP(context, TRAIN_STATION).getAll();
    }

    /**
     * The code of a station name, or defValue.
     */
    public static String getTrainStation(Context context, String key, String defValue) {
        return getSP(context, TRAIN_STATION).getString(key, defValue);
    }
}
