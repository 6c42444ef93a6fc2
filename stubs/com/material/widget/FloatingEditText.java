/* Stand-in for com.material.widget.FloatingEditText (not served by any registry): an EditText showing validation errors. */
package com.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FloatingEditText extends EditText {

    public FloatingEditText(Context context) {
        super(context);
    }

    public FloatingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** false shows message as the field's error; true clears it. */
    public void setValidateResult(boolean valid, String message) {
        setError(valid ? null : message);
    }
}
