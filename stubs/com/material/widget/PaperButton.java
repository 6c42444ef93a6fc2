/* Stand-in for com.material.widget.PaperButton (not served by any registry): a plain Button. */
package com.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PaperButton extends Button {

    public PaperButton(Context context) {
        super(context);
    }

    public PaperButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
