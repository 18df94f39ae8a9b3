/*
 * Shows a toast with the given text; each call builds a new Toast and shows it at once.
 */
package com.dalnevio.chinatrainsV2.utils;

import android.content.Context;
import android.widget.Toast;

public class MyToast {

    public static void showShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
