/*
 * Exercises the main screen under Robolectric against the server reached through serverGet: the
 * paged spot list, the search dialog, the map's location listener, circle and markers, and the
 * push token sent at start. Each test signs in to get a MainActivity, reads the expected spots
 * straight from the server, then drives the UI and polls with settle until the list or map
 * matches. settle moves the main looper's clock forward on every poll, which delayed work such as
 * paging needs before it can run. Constants.userPosition is static state shared with the app, so
 * tests that need no distance column clear it before signing in.
 */
package com.zalrirex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zalrirex.activities.MainActivity;
import com.zalrirex.activities.spot.SpotActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenJobsTest extends JobTestBase {

    /**
     * Point where the simulated location fix puts the user; the list and markers there are
     * compared with the server's spots within 15000 m of it.
     */
    private static final LatLng STOCKYARDS = new LatLng(41.8205, -87.6466);
    /**
     * Point tapped on the map; results there are compared with the server's spots within 5000 m,
     * and the tap is expected to remove the user marker.
     */
    private static final LatLng JOLIET = new LatLng(41.4990, -88.1360);

    @Test
    public void spotListShowsTwentyThenMoreAtTheEndAndOpensTheTappedSpot() throws Exception {
        // Cleared so the list is built with no user position, which the check below expects to
        // hide each row's distance view.
        Constants.userPosition = null;
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        // Expected order: the server's active spots, newest first by creation time (-sysCreated);
        // the list must show the same names in the same order.
        JSONArray all = new JSONArray(serverGet("/api/spot/random?active=1&sort=-sysCreated"));
        ListView list = list(main);

        firstPage(list);
        assertEquals(all.getJSONObject(0).getString("name"), rowName(list, 0));
        // A fresh view for row 0 is built from the adapter, so the check does not depend on what
        // is on screen.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.distance).getVisibility());

        // Each poll re-selects the last row, so every page that arrives moves the end down and
        // asks for the next page, until the list holds all server spots.
        settle(() -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            return list.getAdapter().getCount() == all.length();
        });
        assertEquals(all.getJSONObject(all.length() - 1).getString("name"), rowName(list, all.length() - 1));

        // Row 2 is tapped, so the screen that opens must be titled with the third spot's name from
        // the server.
        shadowOf(list).performItemClick(2);
        Activity spot = open(nextStarted(main));
        assertEquals(SpotActivity.class, spot.getClass());
        assertEquals(all.getJSONObject(2).getString("name"), spot.getTitle().toString());
    }

    @Test
    public void searchMenuItemListsTheMatches() throws Exception {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        // The query the dialog is expected to send for name acme near Chicago; limit 100 sets the
        // most matches compared.
        JSONArray matches = new JSONArray(serverGet("/api/v2/spot?q=acme&near=Chicago&limit=100"));
        ListView list = list(main);
        firstPage(list);

        // The search menu item shows the dialog that search then fills in and confirms.
        shadowOf(main).clickMenuItem(R.id.action_search);
        search(main, "acme", "Chicago");
        settle(() -> list.getAdapter().getCount() == matches.length());
        assertTrue(list.isShown());
        assertEquals(names(matches), rowNames(list));
    }

    @Test
    public void drawerSearchOpensTheDialogAndNoMatchSaysSo() throws Exception {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        // Drawer item 0 starts another activity rather than showing the dialog here; that intent
        // is opened and the dialog is looked up on the new screen.
        pickDrawerItem(main, 0);
        Activity again = open(nextStarted(main));

        search(again, "no such company", "");
        View noResult = again.findViewById(R.id.textViewNoResult);
        // The no-result text appears only after the search returns, so the test polls for it.
        settle(noResult::isShown);
        assertEquals("No results found", ((TextView) noResult).getText().toString());
        // While the no-result text shows, the list is hidden.
        assertFalse(list(again).isShown());
    }

    @Test
    public void searchSendsSpacesAndAnEmptyNearAsTheServerReadsThem() throws Exception {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        // The space is sent as %20 and the empty near field adds no near parameter; more than one
        // match makes the order comparison below mean something.
        JSONArray matches = new JSONArray(serverGet("/api/v2/spot?q=cold%20storage&limit=100"));
        // With a single match a wrong order could not be detected.
        assertTrue(matches.length() > 1);
        ListView list = list(main);
        firstPage(list);

        shadowOf(main).clickMenuItem(R.id.action_search);
        search(main, "cold storage", "");
        // The list must equal the server's matches in the server's order.
        settle(() -> rowNames(list).equals(names(matches)));
    }

    @Test
    public void searchKeepsAnAmpersandInTheName() throws Exception {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        ListView list = list(main);
        firstPage(list);

        // No spot is named "Gary & Sons"; cut at the "&", the search would list "Gary Harbor Bulk Terminal".
        shadowOf(main).clickMenuItem(R.id.action_search);
        search(main, "Gary & Sons", "");
        View noResult = main.findViewById(R.id.textViewNoResult);
        settle(noResult::isShown);
        assertEquals("No results found", ((TextView) noResult).getText().toString());
    }

    @Test
    public void mapListensForLocationOnlyWhileResumed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> main = signInKeepingMain(DRIVER_EMAIL, DRIVER_PASSWORD);
        Fragment mapFragment = main.get().getSupportFragmentManager().findFragmentById(R.id.mainScreenMapFragment);
        // Location updates are expected once the private task mapLoading, read by reflection, has
        // FINISHED; settle polls until then.
        BooleanSupplier registered = () -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(mapFragment, "mapLoading")
                .getStatus() == AsyncTask.Status.FINISHED;
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // Two rounds show the listener is added again after each resume and removed on each pause,
        // with exactly one registered while resumed.
        for (int i = 0; i < 2; i++) {
            settle(registered);
            assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
            main.pause();
            assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());
            main.resume();
        }
    }

    @Test
    public void locationFixAndMapTapShowTheSpotsAroundAndOpenThem() throws Exception {
        MainActivity main = mainWithLocation();
        GoogleMap map = map(main);
        ListView list = list(main);
        firstPage(list);

        // The fix should make the list and the markers show the spots within 15 km, in the
        // server's nearest-first order, with the user marker drawn.
        fix(main, STOCKYARDS);
        // The list and the user marker update asynchronously, so both are polled together.
        settle(() -> userMarker(map) != null && rowNames(list).equals(near(STOCKYARDS, 15000)));
        assertEquals(near(STOCKYARDS, 15000), visibleSpotNames(map));
        assertInsideTheCircle(map);

        // A map tap searches around the tapped point with a 5 km radius instead of the fix.
        map.performMapClick(JOLIET);
        settle(() -> rowNames(list).equals(near(JOLIET, 5000)));
        assertEquals(near(JOLIET, 5000), visibleSpotNames(map));
        assertInsideTheCircle(map);
        // After a tap the user marker is gone.
        assertNull(userMarker(map));

        // The first visible spot marker's info window opens that spot.
        Marker first = visibleSpotMarkers(map).get(0);
        map.performInfoWindowClick(first);
        Activity spot = open(nextStarted(main));
        assertEquals(SpotActivity.class, spot.getClass());
        // The spot's title may arrive after the screen opens, so it is polled.
        settle(() -> first.getTitle().equals(spot.getTitle().toString()));

        // The map button goes back to the user's fix: the 15 km list, the user marker and the
        // circle return.
        click(main, R.id.buttonResultFromMap);
        settle(() -> rowNames(list).equals(near(STOCKYARDS, 15000)));
        assertNotNull(userMarker(map));
        assertInsideTheCircle(map);
        // The nearest row reads 0.00 mi, so a spot lies within rounding of the fix point.
        assertEquals("0.00 mi", text(list.getAdapter().getView(0, null, list), R.id.distance));
    }

    @Test
    public void mapButtonWaitsForAFixAndATapFarFromAnySpotListsNone() throws Exception {
        Constants.userPosition = null;
        MainActivity main = mainWithLocation();
        GoogleMap map = map(main);
        ListView list = list(main);
        firstPage(list);

        // No fix has arrived, so the button is expected to leave the first page of 20 as it was.
        click(main, R.id.buttonResultFromMap);
        // One poll, which lets pending work run for 100 ms before the list is checked.
        settle(() -> true);
        assertEquals(20, list.getAdapter().getCount());
        assertTrue(list.isShown());

        // A tap at latitude and longitude 0 is far from every spot, so the search finds none.
        map.performMapClick(new LatLng(0, 0));
        View noResult = main.findViewById(R.id.textViewNoResult);
        settle(noResult::isShown);
        assertEquals("No results found", ((TextView) noResult).getText().toString());
        // No spot marker is left visible after an empty result.
        assertTrue(visibleSpotMarkers(map).isEmpty());
    }

    @Test
    public void startSendsThePushTokenToTheServer() throws Exception {
        // A unique address per run makes the signup create a fresh account whose token starts
        // empty.
        String email = "push" + System.nanoTime() + "@haulerhub.example";
        serverPost("/api/signup", "email=" + email + "&password=push123&fName=Push&lName=Token");
        assertEquals("", tokenOnServer(email));
        MainActivity main = signIn(email, "push123");
        // The token is sent after sign-in with no UI step, so the test polls the server until one
        // is stored.
        settle(() -> tokenOnServer(email).length() > 0);
        // The stored token must equal the id saved under PROPERTY_REG_ID in the private
        // preferences named after MainActivity.
        assertEquals(main.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE)
                .getString(Constants.PROPERTY_REG_ID, ""), tokenOnServer(email));
    }

    // ---- helpers ----

    /** Like waitFor, but also lets the clock run so delayed work (the list's paging) comes due. */
    private static void settle(BooleanSupplier condition) {
        // Each poll first advances the main looper by 100 ms, then checks the condition.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Waits until the list shows its first page of 20 and has finished loading it. */
    private static void firstPage(ListView list) {
        // One page is 20 rows; the null check keeps the supplier from failing before the adapter
        // is set.
        settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20 && list.isEnabled());
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    private static String rowName(ListView list, int position) {
        // Builds a new row view for the position, so rows that are not on screen can be read too.
        return text(list.getAdapter().getView(position, null, list), R.id.text_main_seen);
    }

    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        // The adapter is read again on each step; with no adapter the result is an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(rowName(list, i));
        }
        return names;
    }

    private static List<String> names(JSONArray spots) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spots.length(); i++) {
            // Reads the name field of each server spot in order, for comparing with rowNames.
            names.add(spots.optJSONObject(i).optString("name"));
        }
        return names;
    }

    /** Every spot marker shown lies inside the circle drawn on the map, the farthest on its edge. */
    private static void assertInsideTheCircle(GoogleMap map) {
        // Exactly one circle must be drawn.
        assertEquals(1, map.getCircles().size());
        Circle circle = map.getCircles().get(0);
        float farthest = 0;
        for (Marker marker : visibleSpotMarkers(map)) {
            float[] distance = new float[1];
            // distanceBetween writes the distance in metres into distance[0].
            Location.distanceBetween(marker.getPosition().latitude, marker.getPosition().longitude,
                    circle.getCenter().latitude, circle.getCenter().longitude, distance);
            assertTrue(marker.getTitle() + " outside the circle", distance[0] <= circle.getRadius());
            farthest = Math.max(farthest, distance[0]);
        }
        // A tolerance of 1 m; with no spot markers, farthest stays 0, so the radius must then be
        // within 1 m of 0.
        assertEquals(farthest, circle.getRadius(), 1);
    }

    private static void search(Activity activity, String name, String near) {
        // Idles first so the dialog fragment that the click committed is attached before it is
        // looked up by its tag dlg1.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("dlg1");
        assertNotNull(dialog);
        View view = dialog.getView();
        ((TextView) view.findViewById(R.id.companyName)).setText(name);
        ((TextView) view.findViewById(R.id.companyNearby)).setText(near);
        // performClick returns true only when the confirm button has a click listener.
        assertTrue(view.findViewById(R.id.btnYes).performClick());
    }

    private static MainActivity mainWithLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before signIn creates the activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
    }

    private static GoogleMap map(Activity activity) {
        // The map lives in a framework MapFragment, so it is found through the framework fragment
        // manager, not the support one.
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.supportMapFragment)).getMap();
    }

    private static void fix(Activity activity, LatLng at) {
        // A network-provider fix stamped with the current time; simulateLocation delivers it to
        // the listeners registered on the shadow location manager.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(at.latitude);
        location.setLongitude(at.longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static Marker userMarker(GoogleMap map) {
        for (Marker marker : map.getMarkers()) {
            // The user marker is told apart from spot markers only by its icon resource; returns
            // null when none is drawn.
            if (marker.getIcon().getResourceId() == R.drawable.ic_marker_user) {
                return marker;
            }
        }
        return null;
    }

    private static List<Marker> visibleSpotMarkers(GoogleMap map) {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Hidden markers and markers with any other icon are left out.
            if (marker.isVisible() && marker.getIcon().getResourceId() == R.drawable.ic_marker) {
                markers.add(marker);
            }
        }
        return markers;
    }

    private static List<String> visibleSpotNames(GoogleMap map) {
        List<String> names = new ArrayList<>();
        for (Marker marker : visibleSpotMarkers(map)) {
            names.add(marker.getTitle());
        }
        return names;
    }

    /** Names of the spots the server finds nearest the point, those within the radius, nearest first. */
    private static List<String> near(LatLng at, double meters) {
        try {
            // The q filter gives locationGeo as [longitude, latitude], the same order the results
            // use, so index 0 below is longitude and 1 is latitude; only the first 100 results are
            // checked.
            JSONArray spots = new JSONArray(serverGet("/api/spot?q="
                    + encode("{\"locationGeo\":[" + at.longitude + "," + at.latitude + "]}") + "&limit=100"));
            List<String> names = new ArrayList<>();
            for (int i = 0; i < spots.length(); i++) {
                JSONArray geo = spots.getJSONObject(i).getJSONArray("locationGeo");
                float[] distance = new float[1];
                Location.distanceBetween(geo.getDouble(1), geo.getDouble(0), at.latitude, at.longitude, distance);
                // Filtering keeps the server's order, so the result can be compared with the list
                // as it stands.
                if (distance[0] <= meters) {
                    names.add(spots.getJSONObject(i).getString("name"));
                }
            }
            return names;
        } catch (Exception e) {
            // Checked JSON and server exceptions are wrapped so this can be called inside settle
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static String tokenOnServer(String email) {
        try {
            // Logs in as the account to read its stored androidTokenId; the password is fixed to
            // the one the push test signs up with.
            JSONObject local = new JSONObject(serverPost("/api/login", "email=" + email + "&password=push123"))
                    .getJSONObject("local");
            // Empty string when no token is stored yet, which the first assert of the push test
            // relies on.
            return local.optString("androidTokenId", "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
