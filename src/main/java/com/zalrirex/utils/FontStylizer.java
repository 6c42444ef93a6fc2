package com.zalrirex.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Roboto faces taken from the system's sans-serif families, so no font file is bundled.
 */
public class FontStylizer {

    public static Typeface getRobotoRegularTypeface(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getRobotoMediumTypeface(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }
}
