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

/**
 * Shows the guide page at the "url" extra in a WebView with JavaScript enabled.
 */
public class QGDetail extends Activity {
    private WebView wv_qg_detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qg_detail);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.orange));
        }

        // title
        TextView tv_title_content = (TextView) this.findViewById(R.id.tv_title_content);
        tv_title_content.setText("Quick Guide");

        ImageButton ib_back = (ImageButton) this.findViewById(R.id.ib_back);
        ib_back.setVisibility(View.VISIBLE);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        wv_qg_detail = (WebView) findViewById(R.id.wv_qg_detail);
        WebSettings webSettings = wv_qg_detail.getSettings();
        webSettings.setJavaScriptEnabled(true);

        wv_qg_detail.loadUrl(getIntent().getStringExtra("url"));
        // Link taps inside the page are cancelled, as on the terms screen.
        wv_qg_detail.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first.
        if ((wv_qg_detail.canGoBack()) && keyCode == KeyEvent.KEYCODE_BACK) {
            wv_qg_detail.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
