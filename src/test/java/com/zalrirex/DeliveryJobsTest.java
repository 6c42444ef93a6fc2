/*
 * Robolectric tests drive the driver's delivery screens against a fake server: a push notice, the
 * delivery list with its actual, future and past sections, accepting a delivery, its ordered stop
 * list, and writing or viewing a stop review. Each test signs in first, then opens screens by
 * tapping rows and feeding the captured started intent to the next activity, so every screen gets
 * the same extras the app itself would pass. The server's delivery list is shared with other
 * tests, so any test that edits it in place puts it back in a finally block. withoutInternet
 * checks offline behaviour, including reads of the copy stored in SPrefs.
 */
package com.zalrirex;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrirex.activities.delivery.AcceptDeliveryActivity;
import com.zalrirex.activities.delivery.DeliveryActivity;
import com.zalrirex.activities.delivery.DeliveryReviewActivity;
import com.zalrirex.activities.spot.SpotActivity;
import com.zalrirex.model.delivery.Delivery;
import com.zalrirex.notifications.DeliveriesIntentService;
import com.zalrirex.utils.SPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeliveryJobsTest extends JobTestBase {

    // ---- delivery push ----

    @Test
    public void pushNoticeOpensDeliveriesAfterARestartAndIsCleared() {
        // The driver account is needed because the notice and the later list load both depend on a
        // signed-in user.
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        // A broadcast with the push receive action reaches the app's receiver, which must start
        // DeliveriesIntentService rather than post the notice itself.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", "New load assigned: Joliet to Gary");
        app.sendBroadcast(push);
        waitFor(() -> true);

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the receiver starts the service", started);
        assertEquals(DeliveriesIntentService.class.getName(), started.getComponent().getClassName());
        // The service is run synchronously here on the captured intent, so the notification exists
        // as soon as handleIntent returns.
        Robolectric.buildIntentService(DeliveriesIntentService.class, started).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(manager).getNotification(DeliveriesIntentService.NOTIFICATION_ID);
        assertNotNull(notice);
        assertEquals("Loading Spot", shadowOf(notice).getContentTitle().toString());
        assertEquals("New load assigned: Joliet to Gary", shadowOf(notice).getContentText().toString());

        // The pending intent stores the intent a tap would send; opening that intent directly
        // stands in for the user's tap.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(DeliveryActivity.class.getName(), tap.getComponent().getClassName());
        Constants.user = null; // the app's process was not running; only the stored login is left
        DeliveryActivity screen = (DeliveryActivity) open(tap);
        // Opening the delivery screen must cancel the notice under the same NOTIFICATION_ID it was
        // posted with.
        assertNull(shadowOf(manager).getNotification(DeliveriesIntentService.NOTIFICATION_ID));
        waitFor(() -> screen.findViewById(R.id.ll_deliveries_actual_container).isShown());
        // del2 appears although Constants.user was cleared, which shows the list loads using the
        // stored login alone.
        assertEquals(List.of("del2"), ids(screen, R.id.lv_deliveries_actual));
    }

    // ---- deliveries ----

    @Test
    public void deliveriesFillActualFutureAndPastFromServerThenFromStoredCopy() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        DeliveryActivity online = openDeliveries();
        // With the fixture data del2 is current, del3 and del4 lie ahead and del1 is finished;
        // each section keeps the order listed.
        assertEquals(List.of("del2"), ids(online, R.id.lv_deliveries_actual));
        assertEquals(List.of("del3", "del4"), ids(online, R.id.lv_deliveries_future));
        assertEquals(List.of("del1"), ids(online, R.id.lv_deliveries_past));
        // Position 0 of the actual section is del2, and its row lists one line per stop in this
        // order.
        assertEquals(List.of("Great Lakes Cold Storage", "Lakefront Brewing Supply", "Badger Dairy Cooperative"),
                rowNames(online, R.id.lv_deliveries_actual, 0));
        // The progress bar has to be hidden once loading completes; a visible bar would mean the
        // load never finished.
        assertFalse(online.findViewById(R.id.pb_delivery).isShown());

        // Offline, a newly built screen must fill all three sections from the copy saved during
        // the online load, with the same split.
        withoutInternet(() -> {
            DeliveryActivity stored = Robolectric.buildActivity(DeliveryActivity.class).setup().get();
            assertEquals(List.of("del2"), ids(stored, R.id.lv_deliveries_actual));
            assertEquals(List.of("del3", "del4"), ids(stored, R.id.lv_deliveries_future));
            assertEquals(List.of("del1"), ids(stored, R.id.lv_deliveries_past));
        });
    }

    @Test
    public void deliveriesSplitByUtcTimesInAnyZoneAndKeepAStopLessOne() throws Exception {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // Reading the fake server's private list lets the test change fixture data in place; every
        // later request sees the change until the finally block restores it.
        List<JsonObject> onServer = ReflectionHelpers.getField(server, "deliveries");
        // This is del1's second receiver, its last stop. Moving its plannedDate to three hours ago
        // keeps del1 in the past section relative to the current clock.
        JsonObject lastStop = onServer.get(0).getAsJsonArray("receiver").get(1).getAsJsonObject();
        String planned = lastStop.get("plannedDate").getAsString();
        lastStop.addProperty("plannedDate", utc.format(new Date(now - 3 * 3600_000L))); // del1 ended 3 h ago
        // del5 has no receivers and a shipper planned 30 hours ahead, so only the shipper can
        // place it; the expected result is the future section.
        JsonObject noReceiver = JsonParser.parseString("{'_id': 'del5', 'driver': 'usr1', 'status': 'assigned',"
                + " 'sysCreated': '" + utc.format(new Date(now - 200 * 3600_000L)) + "', 'acceptedByDriverDate': '', 'receiver': [],"
                + " 'shipper': {'id': 'spt06', 'plannedDate': '" + utc.format(new Date(now + 30 * 3600_000L)) + "'}}")
                .getAsJsonObject();
        onServer.add(noReceiver);
        TimeZone zone = TimeZone.getDefault();
        // With a non-UTC default zone the split must still follow the UTC instants; a split based
        // on local wall-clock digits would shift the five-hour boundary and could move deliveries
        // between sections.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            DeliveryActivity screen = openDeliveries();
            assertEquals(List.of("del2"), ids(screen, R.id.lv_deliveries_actual));
            // del5 is listed before del3 and del4 in the future section.
            assertEquals(List.of("del5", "del3", "del4"), ids(screen, R.id.lv_deliveries_future));
            assertEquals(List.of("del1"), ids(screen, R.id.lv_deliveries_past));

            // A stored delivery without a shipper is left out, the others still show.
            JSONArray stored = new JSONArray(SPrefs.restoreDeliveriesJSON(screen));
            // Index 1 is del3 because the stored array keeps the server's order.
            stored.getJSONObject(1).remove("shipper"); // del3, as the server sorts by -sysCreated
            SPrefs.saveDeliveriesJSON(stored.toString(), screen);
            // Offline the list is rebuilt from the edited copy: del3 is dropped while del5 and
            // del4 still appear, so one bad entry does not empty the section.
            withoutInternet(() -> assertEquals(List.of("del5", "del4"), ids(
                    Robolectric.buildActivity(DeliveryActivity.class).setup().get(), R.id.lv_deliveries_future)));
        } finally {
            // The default zone, del1's date and the extra delivery are all restored, since other
            // tests share the JVM and the server data.
            TimeZone.setDefault(zone);
            lastStop.addProperty("plannedDate", planned);
            onServer.remove(noReceiver);
        }
    }

    @Test
    public void refreshLoadsAgain() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        ConnectivityManager connectivity =
                (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before the refresh.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // No network and nothing stored yet: every section stays hidden.
        DeliveryActivity screen = Robolectric.buildActivity(DeliveryActivity.class).setup().get();
        assertFalse(screen.findViewById(R.id.ll_deliveries_actual_container).isShown());
        assertFalse(screen.findViewById(R.id.ll_deliveries_past_container).isShown());

        // The refresh button must load again on the same screen instance; no new activity is
        // created.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(screen, R.id.buttonFloatRefresh);
        waitFor(() -> screen.findViewById(R.id.ll_deliveries_actual_container).isShown());
        assertEquals(List.of("del2"), ids(screen, R.id.lv_deliveries_actual));
        assertEquals(List.of("del1"), ids(screen, R.id.lv_deliveries_past));
    }

    @Test
    public void tapAfterAReloadOpensTheDeliveryShown() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        DeliveryActivity screen = openDeliveries();
        openDelivery(screen, R.id.lv_deliveries_actual);
        List<JsonObject> onServer = ReflectionHelpers.getField(server, "deliveries");
        // Index 1 of the server list holds del2. After it is removed and the list refreshed, del3
        // becomes the only actual delivery.
        JsonObject del2 = onServer.remove(1);
        try {
            click(screen, R.id.buttonFloatRefresh);
            waitFor(() -> ids(screen, R.id.lv_deliveries_actual).equals(List.of("del3")));
            ListView actual = screen.findViewById(R.id.lv_deliveries_actual);
            // Tapping position 0 has to start del3, the delivery now shown; an id taken from the
            // list loaded before the refresh would give del2.
            actual.performItemClick(row(actual, 0), 0, 0);
            assertEquals("del3", nextStarted(screen).getStringExtra("deliveryID"));
        } finally {
            // del2 goes back at index 1 so the server order stays as other tests expect.
            onServer.add(1, del2);
        }
    }

    // ---- accept a delivery ----

    @Test
    public void acceptActualDeliveryStoresDateAndHidesButton() throws Exception {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        AcceptDeliveryActivity accept = openDelivery(openDeliveries(), R.id.lv_deliveries_actual);
        View button = accept.findViewById(R.id.b_accept_delivery);
        assertTrue(button.isShown());

        // Offline the accept button only shows a toast, and the server's acceptedByDriverDate
        // stays the empty string.
        withoutInternet(() -> {
            click(accept, R.id.b_accept_delivery);
            assertEquals("Internet connection required", lastToast());
        });
        assertEquals("", serverDelivery("del2").getString("acceptedByDriverDate"));

        click(accept, R.id.b_accept_delivery);
        // Online the button hides only after the server call completes, hence the wait.
        waitFor(() -> !button.isShown());
        assertTrue(serverDelivery("del2").getString("acceptedByDriverDate").length() > 0);
        // Reopening with the same intent must also hide the button, so the accepted state comes
        // from the stored date and not from the earlier screen.
        assertFalse(open(accept.getIntent()).findViewById(R.id.b_accept_delivery).isShown());
    }

    @Test
    public void stopsListShipperFirstWithShiftedTimesAndReviewMarkers() throws Exception {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        AcceptDeliveryActivity past = openDelivery(openDeliveries(), R.id.lv_deliveries_past);
        // A past delivery offers no accept button.
        assertFalse(past.findViewById(R.id.b_accept_delivery).isShown());

        JSONObject del1 = serverDelivery("del1");
        ListView stops = past.findViewById(R.id.lv_accept_delivery);
        // The three rows are the shipper followed by del1's two receivers.
        assertEquals(3, stops.getAdapter().getCount());
        View shipper = row(stops, 0);
        assertEquals("Acme Foods Distribution Center", text(shipper, R.id.tv_delivery_accept_name));
        assertEquals("Shipper", text(shipper, R.id.tv_delivery_accept_shipper));
        // Shown times are the server times moved by −5 hours; see shifted for how the expected
        // text is built.
        assertEquals(shifted(del1.getJSONObject("shipper").getString("plannedDate"), -5),
                text(shipper, R.id.tv_delivery_accept_date));
        View reviewed = row(stops, 1);
        assertEquals("Bolingbrook Retail DC", text(reviewed, R.id.tv_delivery_accept_name));
        assertEquals("Receiver", text(reviewed, R.id.tv_delivery_accept_shipper));
        // Row 1 is the receiver that already has a review, so its marker is visible while row 2's
        // stays gone.
        assertEquals(View.VISIBLE, reviewed.findViewById(R.id.iv_delivery_with_review).getVisibility());
        View plain = row(stops, 2);
        assertEquals("Hoosier Produce Market", text(plain, R.id.tv_delivery_accept_name));
        assertEquals(shifted(del1.getJSONArray("receiver").getJSONObject(1).getString("plannedDate"), -5),
                text(plain, R.id.tv_delivery_accept_date));
        assertEquals(View.GONE, plain.findViewById(R.id.iv_delivery_with_review).getVisibility());
    }

    // ---- review a stop ----

    @Test
    public void reviewSavedOnlineReachesServerAndTheStop() throws Exception {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        AcceptDeliveryActivity accept = openDelivery(openDeliveries(), R.id.lv_deliveries_future);
        String deliveryId = accept.getIntent().getStringExtra("deliveryID");
        // Stop row 1 is the first receiver because the shipper takes row 0; this is why the server
        // check below reads receiver index 0.
        DeliveryReviewActivity review = openStop(accept, 1);
        fillReview(review, "Dock crew unloaded in an hour.");
        click(review, R.id.saveReviewDelivery);
        // Saving is asynchronous, and the screen finishes only after the server call succeeds.
        waitFor(review::isFinishing);

        JSONObject stop = serverDelivery(deliveryId).getJSONArray("receiver").getJSONObject(0);
        String reviewId = stop.getString("review");
        JSONObject saved = serverReview(reviewId);
        assertEquals(deliveryId, saved.getString("_delivery"));
        assertEquals(4, saved.getInt("rateDelay"));
        assertEquals("Dock crew unloaded in an hour.", saved.getString("comment"));
        // The lumper price is stored as the text typed, "85", not as a number.
        assertEquals("85", saved.getString("lumperServicePrice"));
        assertTrue(saved.getBoolean("overnightParkingAvailable"));
        // fillReview picks hours 8 and 10 with minute 15, so the saved signedIn and signedOut
        // strings carry those times.
        assertTrue(saved.getString("signedIn").contains("T08:15:"));
        assertTrue(saved.getString("signedOut").contains("T10:15:"));

        AcceptDeliveryActivity again = openDelivery(openDeliveries(), R.id.lv_deliveries_future, deliveryId);
        ListView stops = again.findViewById(R.id.lv_accept_delivery);
        assertEquals(View.VISIBLE, row(stops, 1).findViewById(R.id.iv_delivery_with_review).getVisibility());
        DeliveryReviewActivity reopened = openStop(again, 1);
        // The stored review loads asynchronously after the screen opens, so the test waits for the
        // time rating to reach 4 before checking read-only state.
        waitFor(() -> ((RatingBar) reopened.findViewById(R.id.rb_delivery_review_time)).getRating() == 4);
        assertReadOnly(reopened, "Dock crew unloaded in an hour.");
    }

    @Test
    public void reviewKeepsItsTimesAfterACancelledTimeAndADetourAndIsSentAgainAfterAFailure() throws Exception {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        AcceptDeliveryActivity accept = openDelivery(openDeliveries(), R.id.lv_deliveries_future, "del4");
        ListView stops = accept.findViewById(R.id.lv_accept_delivery);
        // Row 2 of del4 is its second receiver, which the server check at the end reads as
        // receiver index 1.
        stops.performItemClick(row(stops, 2), 2, 2);
        ActivityController<DeliveryReviewActivity> screen =
                Robolectric.buildActivity(DeliveryReviewActivity.class, nextStarted(accept)).setup();
        DeliveryReviewActivity review = screen.get();
        click(review, R.id.b_signed_in_date);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        fillReview(review, "Looked the spot up first.");
        click(review, R.id.tv_delivery_review_spot_name);
        // Tapping the spot name leaves the screen, and this lifecycle cycle simulates coming back;
        // the form has to keep its entered values across it.
        screen.pause().stop().restart().start().resume(); // back from the spot screen

        // Logging out on the server makes the first save fail. The save button must stay enabled
        // so the driver can send the review again.
        serverGet("/api/logout"); // the session ends before the first save
        click(review, R.id.saveReviewDelivery);
        waitFor(() -> "Error while saving review".equals(lastToast()));
        assertTrue(review.findViewById(R.id.saveReviewDelivery).isEnabled());
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        click(review, R.id.saveReviewDelivery);
        // After signing in again the same form saves successfully, and the times picked before the
        // detour are what reach the server.
        waitFor(review::isFinishing);
        JSONObject saved = serverReview(serverDelivery("del4").getJSONArray("receiver").getJSONObject(1).getString("review"));
        assertTrue(saved.getString("signedIn").contains("T08:15:"));
        assertTrue(saved.getString("signedOut").contains("T10:15:"));
    }

    @Test
    public void reviewSavedOfflineIsKeptOnDeviceAndReopensReadOnly() throws Exception {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        DeliveryActivity list = openDeliveries();
        withoutInternet(() -> {
            AcceptDeliveryActivity accept = openDelivery(list, R.id.lv_deliveries_actual);
            DeliveryReviewActivity review = openStop(accept, 2);
            fillReview(review, "Saved without signal.");
            click(review, R.id.saveReviewDelivery);
            // Offline saving finishes at once with no server call, so the test checks without
            // waiting.
            assertTrue(review.isFinishing());

            AcceptDeliveryActivity again = (AcceptDeliveryActivity) open(accept.getIntent());
            ListView stops = again.findViewById(R.id.lv_accept_delivery);
            // Only the reviewed stop, row 2, gets the marker; row 1 stays unmarked, which shows
            // the local review is attached to the correct stop.
            assertEquals(View.GONE, row(stops, 1).findViewById(R.id.iv_delivery_with_review).getVisibility());
            assertEquals(View.VISIBLE, row(stops, 2).findViewById(R.id.iv_delivery_with_review).getVisibility());
            DeliveryReviewActivity reopened = openStop(again, 2);
            // A review kept only on the device has an id starting with "id-" instead of a server
            // id.
            assertTrue(reopened.getIntent().getStringExtra("reviewID").startsWith("id-"));
            // The rating is available right after opening, with no wait, since it comes from the
            // device copy.
            assertEquals(4f, ((RatingBar) reopened.findViewById(R.id.rb_delivery_review_time)).getRating(), 0);
            assertReadOnly(reopened, "Saved without signal.");
        });
        // The stored stops keep their coordinates.
        JSONObject stop = new JSONArray(SPrefs.restoreDeliveriesJSON(list)).getJSONObject(0).getJSONObject("shipper");
        // After the offline save rewrote the stored deliveries, the shipper's spot still holds
        // both locationGeo values.
        assertEquals(2, stop.getJSONObject("id").getJSONArray("locationGeo").length());
    }

    @Test
    public void existingReviewOpensReadOnlyAndSpotNameOpensSpot() throws Exception {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        AcceptDeliveryActivity past = openDelivery(openDeliveries(), R.id.lv_deliveries_past);
        DeliveryReviewActivity review = openStop(past, 1);
        // Waiting for the staff rating covers the asynchronous load of del1's existing review.
        waitFor(() -> ((RatingBar) review.findViewById(R.id.rb_delivery_review_staff)).getRating() == 5);
        assertEquals(4f, ((RatingBar) review.findViewById(R.id.rb_delivery_review_time)).getRating(), 0);
        assertReadOnly(review, "Unloaded on time.");
        String planned = serverDelivery("del1").getJSONArray("receiver").getJSONObject(0).getString("plannedDate");
        // The appointment is the first receiver's planned time moved by −5 hours, matching the
        // stop list.
        assertEquals(shifted(planned, -5), text(review.getWindow().getDecorView(), R.id.tv_delivery_review_appointment));

        click(review, R.id.tv_delivery_review_spot_name);
        Intent spot = nextStarted(review);
        assertEquals(SpotActivity.class.getName(), spot.getComponent().getClassName());
        // The spot name opens SpotActivity for the stop's spot id.
        assertEquals("spt08", spot.getStringExtra("spotID"));

        withoutInternet(() -> {
            // The spot intent from the tap above is cleared first, so the null check below sees
            // only what the offline tap starts.
            shadowOf(past).clearNextStartedActivities();
            ListView stops = past.findViewById(R.id.lv_accept_delivery);
            stops.performItemClick(row(stops, 1), 1, 1);
            // Offline, a stop that already has a review cannot be opened, because the review would
            // have to be fetched.
            assertEquals("Internet connection required", lastToast());
            assertNull(shadowOf(past).getNextStartedActivity());
        });
    }

    @Test
    public void reviewChecksRefuseIncompleteForms() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        AcceptDeliveryActivity accept = openDelivery(openDeliveries(), R.id.lv_deliveries_future);
        DeliveryReviewActivity review = openStop(accept, 0);
        ((RatingBar) review.findViewById(R.id.rb_delivery_review_time)).setRating(3);
        ((RatingBar) review.findViewById(R.id.rb_delivery_review_staff)).setRating(3);
        click(review, R.id.saveReviewDelivery);
        assertEquals("Rate all items", lastToast());

        ((RatingBar) review.findViewById(R.id.rb_delivery_review_overall)).setRating(3);
        ((Switch) review.findViewById(R.id.s_lumper_service)).setChecked(true);
        click(review, R.id.saveReviewDelivery);
        // With the lumper switch on, an empty price is refused before any date check.
        assertEquals("Empty field", lastToast());

        type(review, R.id.et_lumper_service, "60");
        // Only the sign-in date is picked, so the missing sign-out date is what triggers the last
        // check.
        pickDate(review, R.id.b_signed_in_date, 9);
        click(review, R.id.saveReviewDelivery);
        assertEquals("Set date", lastToast());
        // A refused save keeps the screen open.
        assertFalse(review.isFinishing());
    }

    // ---- helpers ----

    private static DeliveryActivity openDeliveries() {
        DeliveryActivity screen = Robolectric.buildActivity(DeliveryActivity.class).setup().get();
        // The past section's container shows once a load has filled the list, so waiting on it
        // ensures all sections are ready.
        waitFor(() -> screen.findViewById(R.id.ll_deliveries_past_container).isShown());
        return screen;
    }

    private static AcceptDeliveryActivity openDelivery(DeliveryActivity list, int listId) {
        return openDelivery(list, listId, null);
    }

    /** Taps the delivery (the first of the section, or the one with that id) and opens its stops. */
    private static AcceptDeliveryActivity openDelivery(DeliveryActivity list, int listId, String deliveryId) {
        ListView deliveries = list.findViewById(listId);
        // With an id, the position comes from the adapter order; the id must be listed in that
        // section, because indexOf gives −1 otherwise.
        int position = deliveryId == null ? 0 : ids(list, listId).indexOf(deliveryId);
        deliveries.performItemClick(row(deliveries, position), position, position);
        // The activity started by the tap is taken from the list screen and opened with that exact
        // intent.
        return (AcceptDeliveryActivity) open(nextStarted(list));
    }

    private static DeliveryReviewActivity openStop(AcceptDeliveryActivity accept, int position) {
        ListView stops = accept.findViewById(R.id.lv_accept_delivery);
        // Row 0 is the shipper; receiver i is at row i + 1.
        stops.performItemClick(row(stops, position), position, position);
        return (DeliveryReviewActivity) open(nextStarted(accept));
    }

    /**
     * Sets values the save checks in reviewChecksRefuseIncompleteForms accept: all three ratings,
     * lumper on with a price, and both dates. The tests compare against the 4, 85 and 08:15/10:15
     * values.
     */
    private static void fillReview(DeliveryReviewActivity review, String comment) {
        ((RatingBar) review.findViewById(R.id.rb_delivery_review_time)).setRating(4);
        ((RatingBar) review.findViewById(R.id.rb_delivery_review_staff)).setRating(3);
        ((RatingBar) review.findViewById(R.id.rb_delivery_review_overall)).setRating(5);
        ((Switch) review.findViewById(R.id.s_overnight)).setChecked(true);
        ((Switch) review.findViewById(R.id.s_lumper_service)).setChecked(true);
        type(review, R.id.et_lumper_service, "85");
        pickDate(review, R.id.b_signed_in_date, 8);
        pickDate(review, R.id.b_signed_out_date, 10);
        type(review, R.id.et_delivery_review_comment, comment);
    }

    /** Presses the date button and answers the date and then the time dialog. */
    private static void pickDate(Activity activity, int buttonId, int hour) {
        click(activity, buttonId);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date dialog is accepted with its preset date; the test only controls the time.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time dialog opens after the date dialog is accepted, so the test waits for it to
        // become the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minute 15 is fixed; with hour 8 the button ends up holding 08:15.
        time.updateTime(hour, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button shows "Set date" until a date and time are chosen, so a changed label shows
        // both dialogs were applied.
        waitFor(() -> !text(activity.getWindow().getDecorView(), buttonId).equals("Set date"));
    }

    /**
     * Read-only means indicator-only rating bars and disabled switches, date button, comment and
     * save button, with the stored comment shown.
     */
    private static void assertReadOnly(DeliveryReviewActivity review, String comment) {
        assertTrue(((RatingBar) review.findViewById(R.id.rb_delivery_review_time)).isIndicator());
        assertTrue(((RatingBar) review.findViewById(R.id.rb_delivery_review_overall)).isIndicator());
        assertFalse(review.findViewById(R.id.s_lumper_service).isEnabled());
        assertFalse(review.findViewById(R.id.b_signed_in_date).isEnabled());
        assertFalse(review.findViewById(R.id.et_delivery_review_comment).isEnabled());
        assertFalse(review.findViewById(R.id.saveReviewDelivery).isEnabled());
        assertEquals(comment, text(review.getWindow().getDecorView(), R.id.et_delivery_review_comment));
    }

    private static List<String> ids(Activity screen, int listId) {
        ListAdapter adapter = ((ListView) screen.findViewById(listId)).getAdapter();
        List<String> ids = new ArrayList<>();
        // A list with no adapter yet gives an empty list instead of failing, which the offline
        // tests with nothing stored rely on.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(((Delivery) adapter.getItem(i)).getId());
        }
        return ids;
    }

    /** The stop names a delivery row shows, top to bottom. */
    private static List<String> rowNames(Activity screen, int listId, int position) {
        // Each child of the row's container is one stop line, so the names come back in display
        // order.
        ViewGroup lines = row(screen.findViewById(listId), position).findViewById(R.id.ll_deliveries_item_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            names.add(text(lines.getChildAt(i), R.id.tv_delivery_spot_name));
        }
        return names;
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView makes the adapter build a fresh row view, so this works for
        // rows that are not laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** A server date as the app shows it: the wall-clock time moved by the stop's offset. */
    private static String shifted(String serverDate, int hours) throws Exception {
        // Parsing and formatting both use the default zone, so the offset is applied to the clock
        // digits as written: a server time ending T14:30:00.000Z with −5 gives 09:30 in the shown
        // text.
        SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        SimpleDateFormat show = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
        return show.format(new Date(parse.parse(serverDate).getTime() + hours * 3600_000L));
    }

    private static JSONObject serverDelivery(String id) throws Exception {
        // The server is queried with the same driver filter the app uses, so Constants.user must
        // already be set by signIn.
        String q = encode("{\"driver\":\"" + Constants.user.getId() + "\"}");
        JSONArray all = new JSONArray(serverGet("/api/delivery?q=" + q));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("_id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        // An id that is not among the driver's deliveries fails the test right here with a clear
        // message.
        throw new AssertionError("no delivery " + id);
    }

    private static JSONObject serverReview(String id) throws Exception {
        // Reads one review by id straight from the server, bypassing the app, to check what was
        // actually stored.
        return new JSONObject(serverGet("/api/review/" + id));
    }
}
