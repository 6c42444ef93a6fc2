/*
 * Stand-in for Google Play services' GoogleCloudMessaging (push service, not served by any registry):
 * a delivered push is a broadcast with the GCM RECEIVE action; register hands out a generated token.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private static GoogleCloudMessaging instance;
    private static String token;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** MESSAGE_TYPE_MESSAGE (or the intent's "message_type") for a RECEIVE broadcast, else null. */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** Returns this install's registration token, made once per process. */
    public synchronized String register(String... senderIds) throws IOException {
        // Made locally, 6 + 134 = 140 characters, unlike the real register, which asks Google's
        // servers.
        if (token == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder("APA91b");
            for (int i = 0; i < 134; i++) {
                sb.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
            }
            token = sb.toString();
        }
        Log.d("GoogleCloudMessaging", "registered for senders " + String.join(",", senderIds));
        return token;
    }
}
