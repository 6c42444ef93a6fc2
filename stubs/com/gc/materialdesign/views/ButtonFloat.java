/*
 * Stand-in for com.gc.materialdesign.views.ButtonFloat (not served by any registry): a Button on a
 * round coloured shape. The real button draws its icon over the shape, so the code sets the shape
 * transparent; here the text is the icon, so a transparent colour keeps the shape visible.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFloat extends Button {

    private final GradientDrawable shape = new GradientDrawable();

    public ButtonFloat(Context context) {
        this(context, null);
    }

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
        shape.setCornerRadius(100 * getResources().getDisplayMetrics().density);
        shape.setColor(0xFF00AFEF);
        setBackground(shape);
        setTextColor(Color.WHITE);
    }

    /**
     * Unlike View, this keeps the round shape and ignores alpha-0 colours.
     */
    @Override
    public void setBackgroundColor(int color) {
        if (Color.alpha(color) != 0) {
            shape.setColor(color);
        }
    }
}
