/*
 * Draws a rounded, semi-transparent dark pill with a white text label. It is built entirely in
 * code, yet can be placed in XML layouts through the (Context, AttributeSet) constructor.
 */
package org.jaltavia.commontools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The small "日志" button the feature screens show; tapping it opens LogView. Built in code.
 */
public class logLinearLayout extends LinearLayout {

    public logLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        setGravity(Gravity.CENTER);
        // Vertical padding is half the horizontal one: at density 3.0 this is 24 px left and right
        // and 12 px top and bottom.
        setPadding(padding, padding / 2, padding, padding / 2);
        setClickable(true);
        GradientDrawable background = new GradientDrawable();
        // ARGB color: alpha 0xCC is about 80% opaque over a dark grey.
        background.setColor(0xCC333333);
        background.setCornerRadius(12 * density);
        setBackground(background);
        TextView label = new TextView(context);
        label.setText("日志");
        label.setTextColor(Color.WHITE);
        label.setTextSize(13);
        addView(label);
    }
}
