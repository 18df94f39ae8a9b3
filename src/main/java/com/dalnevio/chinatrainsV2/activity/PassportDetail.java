/*
 * Shows a passport photo full screen: it decodes the image file whose path arrives in the "path"
 * extra and puts it in the image view. The title bar reads "Passport", and its back button closes
 * the screen.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;

/**
 * Shows the passport photo file at the "path" extra.
 */
public class PassportDetail extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passport_detail);

        // setStatusBarColor exists only from Lollipop (API 21) on, so older devices keep the
        // default status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.orange));
        }

        TextView tv_title_content = (TextView) this.findViewById(R.id.tv_title_content);
        tv_title_content.setText("Passport");

        ImageButton ib_back = (ImageButton) this.findViewById(R.id.ib_back);
        ib_back.setVisibility(View.VISIBLE);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView iv_passport_detail = (ImageView) findViewById(R.id.iv_passport_detail);
        // If the file is missing or can't be decoded, decodeFile returns null and the image view
        // stays empty.
        iv_passport_detail.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
    }
}
