package com.dalnevio.chinatrainsV2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The note text of the result, ticket collection and booking result screens.
 */
public class MyTextView extends TextView {

    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
