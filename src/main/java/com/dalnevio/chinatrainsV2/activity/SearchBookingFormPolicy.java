/*
 * Displays a terms page inside a WebView with JavaScript enabled; the page address arrives in the
 * "url" intent extra. The WebViewClient consumes link taps inside the page. The back key steps
 * back through the WebView history first and falls back to the normal activity behaviour when
 * there is none.
 */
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
import com.dalnevio.chinatrainsV2.utils.UiUtils;

public class SearchBookingFormPolicy extends Activity {
    private WebView wv_search_bookingform_policy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_bookingform_policy);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.orange));
        }

        // title
        TextView tv_title_content = (TextView) this.findViewById(R.id.tv_title_content);
        tv_title_content.setText(UiUtils.getString(R.string.terms_and_conditions));

        ImageButton ib_back = (ImageButton) this.findViewById(R.id.ib_back);
        ib_back.setVisibility(View.VISIBLE);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        wv_search_bookingform_policy = (WebView) findViewById(R.id.wv_search_bookingform_policy);
        WebSettings webSettings = wv_search_bookingform_policy.getSettings();
        // Enabled before loadUrl so that scripts on the first page run.
        webSettings.setJavaScriptEnabled(true);

        String url = getIntent().getStringExtra("url");
        // The address comes straight from the intent; no check is made before loading it.
        wv_search_bookingform_policy.loadUrl(url);
        // Returning true tells the WebView that the app has handled the navigation. Since nothing
        // else is done, tapped links do not load.
        wv_search_bookingform_policy.setWebViewClient(new WebViewClient() {
                                                  @Override
                                                  public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                      return true;
                                                  }
                                              }
        );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; with no history, the key reaches the default
        // handling, which closes the screen.
        if ((wv_search_bookingform_policy.canGoBack()) && keyCode == KeyEvent.KEYCODE_BACK) {
            wv_search_bookingform_policy.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
