/*
 * Splash screen that checks the network on each resume and, when offline, offers a dialog to open
 * wireless settings or exit. When online it sends three GET requests at once: the station table,
 * which replaces the "trainStation" preferences and then opens MainUi, plus a country list and a
 * text value saved under "country_list" and "spical_time". Only the station request decides
 * navigation; its failure or a JSON error closes the splash without opening the main screen.
 * Opening the main screen also bumps a launch counter kept in preferences.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.MyToast;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Iterator;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Network work lives in onResume rather than here so it reruns when the user returns from
        // the settings screen.
        setContentView(R.layout.activity_splash);
    }

    private void init() {
        // A second answer, after onResume asked again, opens nothing more.
        if (isFinishing()) {
            return;
        }
        // The counter is stored as text and must parse as an int; with the default "0" the first
        // launch stores "1".
        String number = (String)SPHelp.get(SplashActivity.this, "number", "0");
        int numberTmp = Integer.parseInt(number);
        numberTmp++;
        SPHelp.set(SplashActivity.this, "number", String.valueOf(numberTmp));
        startActivity(new Intent(SplashActivity.this, MainUi.class));
        finish();
    }

    /**
     * Wipes the whole "trainStation" file, the same file the station response is written into.
     */
    private void clear(Context context){
        SharedPreferences preferences = context.getSharedPreferences("trainStation", Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!Tools.isNetworkConnected(this)) {

            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle("Network needed");
            ab.setMessage("Network needed. Press OK to open it, or press Cancel to exit");
            ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // OK opens settings without finishing, so the splash stays and onResume
                    // repeats the check on return.
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivity(intent);

                }
            });
            ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int whichButton) {
                    dialog.dismiss();
                    // Cancel closes the splash without ever opening the main screen.
                    finish();
                }
            });
            ab.show();

        } else {
            OkHttpUtils.get()
                    .url("https://data.app-host.example/app/chinatrain/trainStation.txt")
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            if (!TextUtils.isEmpty(response)) {
                                // Old data is cleared only once a body has arrived and parsed. An
                                // empty body keeps the stored table and stays on this screen.
                                try {
                                    SharedPreferences.Editor editor = getSharedPreferences("trainStation",
                                            Context.MODE_PRIVATE).edit();
                                    // Parsing happens before clear, so malformed JSON throws
                                    // before any stored station is removed.
                                    JSONObject jb =  new JSONObject(response);
                                    // The clear is applied before the editor's puts, so afterwards
                                    // only keys from this response remain.
                                    clear(SplashActivity.this);
                                    Iterator<String> it = jb.keys();
                                    String key;
                                    while (it.hasNext()){
                                        key = it.next();
                                        // Each top-level key of the response becomes one string
                                        // entry.
                                        editor.putString(key, jb.getString(key));
                                    }
                                    editor.apply();

                                    // The main screen opens only after the station table has been
                                    // written. A JSON error keeps the stored table and closes the
                                    // splash as a failed request does.
                                    init();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    MyToast.showShort(SplashActivity.this, "Network requests failed.");
                                    finish();
                                }
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            MyToast.showShort(SplashActivity.this, "Network requests failed.");
                            finish();
                        }
                    });

            // Fetched alongside the station table; its outcome never affects navigation and errors
            // leave the old value in place.
            OkHttpUtils.get()
                    .url("http://service.app-host.example/appTrain/getCountryList")
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            // The old value is removed before checking the body, so an empty
                            // response leaves no "country_list" entry at all.
                            SPHelp.remove(SplashActivity.this, "country_list");
                            if (!TextUtils.isEmpty(response)) {
                                SPHelp.set(SplashActivity.this, "country_list", response);
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }
                    });

            OkHttpUtils.get()
                    .url("http://service.app-host.example/appTrain/spical.htm")
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            // Same pattern as the country list: an empty body leaves no
                            // "spical_time" entry, and an error keeps the old one.
                            SPHelp.remove(SplashActivity.this, "spical_time");
                            if (!TextUtils.isEmpty(response)) {
                                SPHelp.set(SplashActivity.this, "spical_time", response);
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }
                    });
        }
    }
}
