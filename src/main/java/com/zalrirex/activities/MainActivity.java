package com.zalrirex.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.fragments.MainScreenListFragment;
import com.zalrirex.fragments.SearchDialogFragment;
import com.zalrirex.model.Spot;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.SPrefs;
import com.splunk.mint.Mint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the map above the list of spots, both declared as fragments in activity_main.
 * The fragments also create instances of this class with new, only to call fillTheList, so it
 * must not rely on activity state.
 */
public class MainActivity extends BaseActivity {

    /**
     * "1" asks the next resume to open the search dialog; it is reset once the dialog is shown.
     */
    public static String search_tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, getString(R.string.mint_id));
        Constants.mainActivity = this;

        // Inflating the layout creates both fragments and their views.
        setContentView(R.layout.activity_main);
        toolBarInitialize(R.id.toolbar);

        MainScreenListFragment listFragment = (MainScreenListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mainScreenListFragment);
        listFragment.loadInitial();

        if (Constants.user != null) {
            new RegisterPushToken(getApplicationContext()).execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ("1".equals(search_tag)) {
            search_tag = "0";
            DialogFragment searchDialog = new SearchDialogFragment();
            searchDialog.show(getSupportFragmentManager(), "dlg1");
        }
    }

    /**
     * Turns a JSON array of spots into Spots; a reply that is no array gives an empty list. The
     * search flag only tells a search result (1) from the plain lists (0) in the log.
     */
    public List<Spot> fillTheList(String json, int search) {
        List<Spot> spots = new ArrayList<Spot>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject rec = array.getJSONObject(i);
                Spot spot = new Spot();
                try {
                    spot.setId(rec.getString("_id"));
                    spot.setName(rec.getString("name"));
                    if (rec.has("web")) {
                        spot.setWebsite(rec.getString("web"));
                    }
                    if (rec.has("phone")) {
                        spot.setPhone(rec.getString("phone"));
                    }
                    if (rec.has("_avRateRecommend")) {
                        spot.setAvRateRecommend(rec.getString("_avRateRecommend"));
                        spot.setAvRateStaff(rec.getString("_avRateStaff"));
                        spot.setAvRateDelay(rec.getString("_avRateDelay"));
                        spot.setReviews(rec.getString("_reviews"));
                    }
                    // locationGeo is [lng, lat]
                    if (rec.has("locationGeo")) {
                        JSONArray location = rec.getJSONArray("locationGeo");
                        spot.setLng(location.getString(0));
                        spot.setLat(location.getString(1));
                    }
                    JSONObject address = rec.getJSONObject("address");
                    spot.setStreet(address.getString("street"));
                    spot.setCity(address.getString("city"));
                    spot.setState(address.getString("state"));
                    spot.setZip(address.getString("zip"));
                    spot.setCountry(address.getString("country"));
                    spots.add(spot);
                } catch (JSONException e) {
                    Log.d(Constants.TAG, "spot skipped: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.d(Constants.TAG, "no spots in reply: " + e.getMessage());
        }
        Log.d(Constants.TAG, (search == 1 ? "search" : "list") + " spots: " + spots.size());
        return spots;
    }

    /**
     * Registers with GCM once per app version (the token is kept in this activity's preferences)
     * and sends the token to the server for the signed-in user on every start.
     */
    private static class RegisterPushToken extends AsyncTask<Void, Void, String> {

        private final Context context;

        RegisterPushToken(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            String regId = getRegistrationId(context);
            if (regId.equals("")) {
                try {
                    regId = GoogleCloudMessaging.getInstance(context).register(Constants.SENDER_ID);
                } catch (IOException e) {
                    Log.d(Constants.TAG, "GCM registration failed: " + e.getMessage());
                    return null;
                }
                storeRegistrationId(context, regId);
            }
            Constants.user.setAndroidTokenId(regId);
            String result = JsonClient.updateAndroidTokenId(Constants.user);
            if (result != null) {
                SPrefs.saveLoginState(Constants.user, context);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(Constants.TAG, "push token sent: " + result);
        }
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * The stored token, or "" when there is none or it was made by another app version.
     */
    private static String getRegistrationId(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(Constants.PROPERTY_REG_ID, "");
        if (registrationId.equals("")) {
            return "";
        }
        int registeredVersion = prefs.getInt(Constants.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != getAppVersion(context)) {
            return "";
        }
        return registrationId;
    }

    private static void storeRegistrationId(Context context, String regId) {
        SharedPreferences.Editor editor = getGCMPreferences(context).edit();
        editor.putString(Constants.PROPERTY_REG_ID, regId);
        editor.putInt(Constants.PROPERTY_APP_VERSION, getAppVersion(context));
        editor.commit();
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
