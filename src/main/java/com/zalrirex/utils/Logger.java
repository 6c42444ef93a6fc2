package com.zalrirex.utils;

import android.util.Log;

/**
 * Debug logging under one shared tag.
 */
public class Logger {

    private static final String TAG = "Zalrirex";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
