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
        getSP(context, CONFIG).edit().putString(key, (String) value).commit();
    }

    public static Object get(Context context, String key, Object defValue) {
        return getSP(context, CONFIG).getString(key, (String) defValue);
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
