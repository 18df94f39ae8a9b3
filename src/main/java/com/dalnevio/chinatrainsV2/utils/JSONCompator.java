package com.dalnevio.chinatrainsV2.utils;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders JSON objects by the value under a key: numbers as numbers, dates written
 * "MMM. dd, yyyy EEEE" as dates, anything else as text. "asc" sorts ascending, any other order
 * descending.
 */
public class JSONCompator implements Comparator<JSONObject> {
    private String key;
    private String order;

    public JSONCompator(String key, String order) {
        this.key = key;
        this.order = order;
    }

    @Override
    public int compare(JSONObject o1, JSONObject o2) {
        int result = compareValues(o1.optString(key), o2.optString(key));
        return "asc".equals(order) ? result : -result;
    }

    private int compareValues(String s1, String s2) {
        try {
            return Double.compare(Double.parseDouble(s1), Double.parseDouble(s2));
        } catch (NumberFormatException e) {
            // not both numbers
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.ENGLISH);
            return sdf.parse(s1).compareTo(sdf.parse(s2));
        } catch (ParseException e) {
            // not both dates
        }
        return s1.compareTo(s2);
    }
}
