package com.dalnevio.chinatrainsV2.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;

/**
 * Shows the guide page at the "url" extra, as the terms screen shows its page.
 */
public class QGDetail extends SearchBookingFormPolicy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_title_content)).setText("Quick Guide");
    }
}
