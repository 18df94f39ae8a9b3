/*
 * Shows the installed version, checks a server for a newer one, and offers buttons to rate the
 * app, update it and contact support. onCreate hides the update button, records the installed
 * version code and starts getNewVersion. Its callback shows the button only when the server
 * reports a higher code. Failed requests are retried through the shared retryCount field.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.utils.UiUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSetting extends Activity implements View.OnClickListener {

    private TextView tv_version;
    private TextView tv_rate;
    private Button bt_update_app;
    /**
     * Installed version code, or 0 when the package lookup fails.
     */
    private int version_code_Current;
    private int version_code_New;
    /**
     * Counts retries across the recursive getNewVersion calls; it is never reset, so the limit
     * holds for the whole life of the activity.
     */
    private int retryCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setting);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.orange));
        }
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_rate = (TextView) findViewById(R.id.tv_rate);
        TextView tv_contact_us = (TextView) findViewById(R.id.tv_contact_us);
        bt_update_app = (Button) findViewById(R.id.bt_update_app);

        TextView tv_title_content = (TextView) findViewById(R.id.tv_title_content);
        tv_title_content.setText(UiUtils
                .getString(R.string.tv_setting_header));
        ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setVisibility(View.VISIBLE);
        ib_back.setOnClickListener(this);
        bt_update_app.setOnClickListener(this);
        tv_contact_us.setOnClickListener(this);
        tv_rate.setOnClickListener(this);
        // Stays hidden until onResponse finds a newer version.
        bt_update_app.setVisibility(View.GONE);

        version_code_Current = getVersionCode();
        String versionName = Tools.getVersionName(this);
        tv_version.setText("Version: " + versionName);
        getNewVersion("http://service.example/default.aspx?v=1");

    }

    /**
     * 获取版本信息
     *
     * @param url
     */
    private void getNewVersion(String url) {
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed check is tried again at most three times.
                if (retryCount++ < 3) {
                    getNewVersion("http://service.example/default.aspx?v=1");
                }
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject object = new JSONObject(response);
                    // optInt gives 0 when versionCode is missing or not numeric, so with an
                    // installed code of 0 or more such a reply never counts as newer.
                    version_code_New = object.optInt("versionCode");
                    if (version_code_New > version_code_Current) {
                        // Appends to the label set in onCreate, so the text becomes "Version: "
                        // plus the installed name, then " (New Version:" plus the server's
                        // versionName, then ")".
                        tv_version.setText(UiUtils.getText(tv_version) + " (New Version:" + object.optString("versionName") + ")");
                        bt_update_app.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A reply that is not a JSON object is only logged, and the update button
                    // stays hidden.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the installed package's versionCode; the Integer result is unboxed into
     * version_code_Current, and a failed lookup yields 0.
     */
    private Integer getVersionCode() {
        PackageInfo info = null;
        try {
            info = AccountSetting.this.getPackageManager().getPackageInfo(
                    AccountSetting.this.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            // Rate and update both open the same store page through an ACTION_VIEW intent, which
            // hands the link to whatever app handles it.
            case R.id.tv_rate:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("https://play.google.com/store/apps/details?id=com.dalnevio.chinatrainsV2"));
                startActivity(intent);
                break;
            case R.id.bt_update_app:
                Uri uri = Uri
                        .parse("https://play.google.com/store/apps/details?id=com.dalnevio.chinatrainsV2");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            case R.id.tv_contact_us:
                Intent intent2 = new Intent(this, AccountSettingContactUs.class);
                startActivity(intent2);
                break;
            default:
                break;
        }
    }

}
