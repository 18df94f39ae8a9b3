/*
 * Shows the user's bookings in a WebView and shows a loading view while pages load. The booking
 * page is loaded with the value stored under the "myBookings" preference as its tnos query
 * parameter. Back presses step through the WebView's history first. When there is no history and
 * the screen was opened with isFromResult, MainUi is started with the "search" extra.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.UiUtils;

public class AccountMyBookings extends Activity {
    private WebView wv_account_my_bookings;
    /**
     * Read once from the launching intent; false when the extra is absent.
     */
    private boolean isFromResult;
    private LinearLayout mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_my_bookings);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.orange));
        }
        mLoading = (LinearLayout) findViewById(R.id.loading);

        isFromResult = getIntent().getBooleanExtra("isFromResult", false);

        TextView tv_title_content = (TextView) findViewById(R.id.tv_title_content);
        tv_title_content.setText(UiUtils.getString(R.string.my_bookings));
        ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setVisibility(View.VISIBLE);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        wv_account_my_bookings = (WebView) findViewById(R.id.wv_account_my_bookings);
        WebSettings webSettings = wv_account_my_bookings.getSettings();
        webSettings.setJavaScriptEnabled(true);
        String myBookings = (String) SPHelp.get(AccountMyBookings.this,
                "myBookings", "");
        // An empty stored value still loads the page, just with an empty tnos parameter.
        wv_account_my_bookings.loadUrl("https://service.example/booking/show.aspx?tnos=" + myBookings);
        wv_account_my_bookings.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView, not in another app; returning true tells the
                // WebView that this code handled the load.
                view.loadUrl(url);
                mLoading.setVisibility(View.GONE);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mLoading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // History is checked before isFromResult, so MainUi is only launched once the WebView
        // cannot go back any further.
        if (wv_account_my_bookings.canGoBack()
                && keyCode == KeyEvent.KEYCODE_BACK) {
            wv_account_my_bookings.goBack();
            return true;
        } else if (isFromResult && keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(AccountMyBookings.this, MainUi.class);
            intent.putExtra("MainUi", "search");
            startActivity(intent);
            finish();
        }
        // Also reached after the MainUi launch, so the default back handling runs then too.
        return super.onKeyDown(keyCode, event);
    }
}
