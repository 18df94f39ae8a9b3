/*
 * Static shortcuts that read resources and inflate layouts through MyApplication.instance, so
 * every call except getText needs that instance set first.
 */
package com.dalnevio.chinatrainsV2.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.global.MyApplication;

/**
 * Resource and view helpers that use the application context.
 */
public class UiUtils {

    private static Context getContext() {
        return MyApplication.instance;
    }

    /**
     * The view's text, trimmed.
     */
    public static String getText(TextView textView) {
        return textView.getText().toString().trim();
    }

    public static String getString(int id) {
        return getContext().getResources().getString(id);
    }

    public static int getColor(int id) {
        return getContext().getResources().getColor(id);
    }

    /**
     * A dimension in pixels.
     */
    public static int getDimen(int id) {
        // getDimensionPixelSize rounds to whole pixels and turns any nonzero size into at least
        // one pixel.
        return getContext().getResources().getDimensionPixelSize(id);
    }

    public static View inflateView(int layoutId) {
        // With no parent given, the layout is inflated unattached.
        return View.inflate(getContext(), layoutId, null);
    }
}
