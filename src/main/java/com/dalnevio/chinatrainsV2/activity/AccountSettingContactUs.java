package com.dalnevio.chinatrainsV2.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.Urls;

/**
 * Shows the about-us page, as the terms screen shows its page.
 */
public class AccountSettingContactUs extends SearchBookingFormPolicy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url", Urls.ABOUT_US);
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_title_content)).setText("Contact Us");
    }
}
