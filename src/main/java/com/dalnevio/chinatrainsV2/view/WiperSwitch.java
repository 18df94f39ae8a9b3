/*
 * Draws a pill-shaped switch with a white knob and keeps its on or off state in isChecked. A tap
 * goes through performClick, which flips the state, redraws and then calls the listener.
 * setChecked only redraws with no listener call, so code can set the state without a callback
 * loop.
 */
package com.dalnevio.chinatrainsV2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalnevio.chinatrainsV2.R;

/**
 * An on/off switch drawn with Paint. A tap toggles it and tells the OnChangedListener;
 * setChecked only sets the state.
 */
public class WiperSwitch extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();
    private boolean isChecked;
    private OnChangedListener listener;

    public interface OnChangedListener {
        void OnChanged(WiperSwitch wiperSwitch, boolean checkState);
    }

    public WiperSwitch(Context context) {
        super(context);
        setClickable(true);
    }

    public WiperSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
        invalidate();
    }

    @Override
    public boolean performClick() {
        // The state flips before the listener runs, so checkState is the new value.
        isChecked = !isChecked;
        invalidate();
        if (listener != null) {
            listener.OnChanged(this, isChecked);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getResources().getDimensionPixelSize(R.dimen.dp_56);
        // The width asks for 56 dp and the height for half of that, within what the parent allows.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(width / 2, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        // A radius of half the height rounds the ends fully; at 56 by 28 dp the knob center sits
        // 14 dp in from one end with an 11.2 dp radius.
        float radius = getHeight() / 2f;
        rect.set(0, 0, width, getHeight());
        paint.setColor(getResources().getColor(isChecked ? R.color.orange : R.color.gray));
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(getResources().getColor(R.color.white));
        canvas.drawCircle(isChecked ? width - radius : radius, radius, radius * 0.8f, paint);
    }
}
