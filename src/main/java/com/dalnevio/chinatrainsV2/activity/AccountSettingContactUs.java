package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.Urls;

/**
 * Shows the contact / about us page in a WebView with JavaScript enabled.
 */
public class AccountSettingContactUs extends Activity {
    private WebView wv_account_setting_contactus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setting_contactus);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.orange));
        }

        // title
        TextView tv_title_content = (TextView) this.findViewById(R.id.tv_title_content);
        tv_title_content.setText("Contact Us");

        ImageButton ib_back = (ImageButton) this.findViewById(R.id.ib_back);
        ib_back.setVisibility(View.VISIBLE);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        wv_account_setting_contactus = (WebView) findViewById(R.id.wv_account_setting_contactus);
        WebSettings webSettings = wv_account_setting_contactus.getSettings();
        webSettings.setJavaScriptEnabled(true);

        wv_account_setting_contactus.loadUrl(Urls.ABOUT_US);
        // Link taps inside the page are cancelled, as on the terms screen.
        wv_account_setting_contactus.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first.
        if ((wv_account_setting_contactus.canGoBack()) && keyCode == KeyEvent.KEYCODE_BACK) {
            wv_account_setting_contactus.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
