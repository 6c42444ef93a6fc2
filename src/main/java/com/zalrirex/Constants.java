/*
 * Holds process-wide mutable state that the activities share: the signed-in user, the user's
 * position, the chosen spot and a reference to the main activity. It also holds fixed keys, a
 * request code and the server address. The mutable fields are plain statics, so they start null
 * and are empty again after a process restart.
 */
package com.zalrirex;

import com.google.android.gms.maps.model.LatLng;
import com.zalrirex.activities.MainActivity;
import com.zalrirex.model.Spot;
import com.zalrirex.model.User;

public class Constants {

    public static User user;
    public static LatLng userPosition;
    public static String spotName;
    public static String spotId;
    public static Spot choosenSpot;

    public static MainActivity mainActivity;

    public static final String TAG = "MainActivity";
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String server = "https://dockfinder.example";
}
