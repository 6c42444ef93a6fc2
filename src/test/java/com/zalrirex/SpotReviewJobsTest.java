/*
 * Drives the spot screen and the review screens under Robolectric and checks what they show
 * against the server's JSON, read through serverGet. A test signs in, opens a screen by building
 * it from an intent or by tapping a row or view and opening the intent that tap starts, then waits
 * for async loads with waitFor and reviewsShown before reading views. Expected values come from
 * serverSpot and serverReviews, whose review order is taken as newest first, so the list
 * comparisons are order-sensitive. Some tests touch state shared with the app: the static
 * Constants.choosenSpot and MainScreenListFragment.listView, the server session ended by
 * /api/logout, and the AsyncTask executor override, which must be reset.
 */
package com.zalrirex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrirex.activities.MainActivity;
import com.zalrirex.activities.profil.MyProfileActivity;
import com.zalrirex.activities.profil.ProfileActivity;
import com.zalrirex.activities.review.CreateReviewActivity;
import com.zalrirex.activities.review.EditReview;
import com.zalrirex.activities.review.ReviewActivity;
import com.zalrirex.activities.spot.SpotActivity;
import com.zalrirex.fragments.MainScreenListFragment;
import com.zalrirex.model.Review;
import com.zalrirex.model.Spot;
import com.zalrirex.rest.client.JsonClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A spot's details, adding, editing and reading reviews, a user's and one's own reviews. */
public class SpotReviewJobsTest extends JobTestBase {
    /**
     * Id of the author of rev05, whose profile the read-only review screen links to.
     */
    private static final String RITA_ID = "usr2";
    /**
     * Id of the account DRIVER_EMAIL signs in as; reviews saved by that account carry it in
     * _user._id.
     */
    private static final String DRIVER_ID = "usr1";

    // ---- spot details ----

    @Test
    public void spotDetailsFromTheListShowTheSpotItsAveragesAndReviewsNewestFirst() {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        // The spot is reached by tapping its row in the main list, the way a user gets there.
        SpotActivity spot = (SpotActivity) open(tapSpotInList(main, "spt15"));
        ListView list = reviewsShown(spot);
        View header = header(list);

        // The count and averages are read from the server rather than fixed, and compared with the
        // header as text.
        JsonObject stored = serverSpot("spt15");
        assertEquals("Lakefront Brewing Supply", text(header, R.id.textViewCompanyName));
        assertEquals("1200 S 1st St, Milwaukee, WI 53204", text(header, R.id.adress));
        assertEquals("4145550115", text(header, R.id.phone));
        assertEquals("www.lakefrontsupply.example", text(header, R.id.webPage));
        assertEquals(stored.get("_reviews").getAsString(), text(header, R.id.review_count));
        // Averages are shown cut to three characters; see oneDecimal.
        assertEquals(oneDecimal(stored, "_avRateRecommend"), text(header, R.id.overallIndex));
        assertEquals(oneDecimal(stored, "_avRateDelay"), text(header, R.id.timeIndex));
        assertEquals(oneDecimal(stored, "_avRateStaff"), text(header, R.id.staffIndex));
        // Row 0 is the header, so comments start at row 1 and must match the server's newest-first
        // order.
        assertEquals(newestFirstComments("spt15"), shownComments(list));

        // Each tap only records the intent it starts; the next started activity is read back and
        // checked.
        tap(header, R.id.phone_linear);
        Intent dial = shadowOf(spot).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4145550115", dial.getDataString());
        tap(header, R.id.site_linear);
        Intent site = shadowOf(spot).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.lakefrontsupply.example", site.getDataString());
        tap(header, R.id.address_linear);
        Intent map = shadowOf(spot).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The address opens a geo URI with the spot's latitude,longitude both as the position and
        // as the query.
        assertEquals("geo:43.018,-87.912?q=43.018,-87.912", map.getDataString());
    }

    @Test
    public void spotWithoutReviewsOffersWantInfoWhoseMailReachesTheServerButNotOffline() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        SpotActivity spot = spotScreen("spt17").get();
        View header = header(reviewsShown(spot));
        assertEquals("Menomonee Valley Cold Storage", text(header, R.id.textViewCompanyName));
        assertEquals("0", text(header, R.id.review_count));
        // With no reviews the site row and the rel1 block are hidden and the empty-info block with
        // the want-info button is shown.
        assertEquals(View.GONE, header.findViewById(R.id.site_linear).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.rel1).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.relativeLayoutEmptyInfo).getVisibility());

        // The mail count before the taps, so only mails sent by this test are looked at.
        int mails = server.mails().size();
        withoutNetwork(() -> tap(header, R.id.wantInfo));
        // Offline, the tap shows the connection toast instead of sending.
        assertEquals("Check your internet connection", lastToast());
        // One poll lets any pending send run before showing that no mail arrived.
        waitFor(() -> true);
        assertEquals(mails, server.mails().size());

        tap(header, R.id.wantInfo);
        // The mail is sent asynchronously; once it arrives it sits at the index of the old count.
        waitFor(() -> server.mails().size() > mails);
        JsonObject mail = server.mails().get(mails);
        assertEquals("Zalrirex Company Ping", mail.get("template").getAsString());
        String variables = mail.get("variables").toString();
        // The variables must name the spot id, the signed-in email and the signed-in user's full
        // name.
        assertTrue(variables.contains("\"spt17\"") && variables.contains(DRIVER_EMAIL) && variables.contains("Dale Morgan"));
        waitFor(() -> lastToast().startsWith("Thank you."));
    }

    @Test
    public void tapsWhileTheReviewsReloadUseThisSpotAndTheRowTapped() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        ActivityController<SpotActivity> screen = spotScreen("spt06");
        ListView list = reviewsShown(screen.get());
        String phone = text(header(list), R.id.phone);
        // Row 1 is the first review, below the header.
        String first = ((Review) list.getAdapter().getItem(1)).getId();
        // The static chosen spot now points at another spot while this screen is open, so a reload
        // that read it would show the wrong spot.
        Constants.choosenSpot = JsonClient.loadSpot("spt15"); // as the profile screens choose another spot
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask is held in the list instead of run, so the test decides which loads
        // finish.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            // Pausing and resuming queues the screen's reload.
            screen.pause().resume();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(held.remove(0)); // the spot; its reviews stay pending
            // Running the spot load queues the reviews load, which then sits unrun in held.
            waitFor(() -> !held.isEmpty());
            // Lets the screen's delayed UI work run while the reviews are still loading.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
            // The phone must still be this spot's, not the chosen spot's set above.
            tap(header(list), R.id.phone_linear);
            assertEquals("tel:" + phone, shadowOf(screen.get()).getNextStartedActivity().getDataString());
            // The tapped row must open the review it showed before the reload, passed as rId.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            assertEquals(first, shadowOf(screen.get()).getNextStartedActivity().getStringExtra("rId"));
        } finally {
            // Restores normal AsyncTask execution so later tests are not left with held tasks.
            ShadowPausedAsyncTask.reset();
        }
    }

    // ---- add a review ----

    @Test
    public void addReviewStoresItOnTheServerAndTheSpotsAveragesChange() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        ActivityController<SpotActivity> screen = spotScreen("spt20");
        ListView list = reviewsShown(screen.get());
        // Counted on the server; the header must agree before the new review is added.
        int before = serverReviews("_spot", "spt20").size();
        assertEquals("" + before, text(header(list), R.id.review_count));
        // Kept as one string to show later that at least one average moved.
        String averagesBefore = averages(header(list));

        // Whether spt20 already has reviews decides which add button is shown; addReview taps
        // whichever one is.
        CreateReviewActivity create = addReview(screen.get(), list);
        assertEquals("Des Plaines River Recycling", text(create.getWindow().getDecorView(), R.id.textViewCompanyName));
        // The order is overall, staff, time; the stored check below maps them to rateRecommend,
        // rateStaff and rateDelay.
        rate(create, 4, 3, 2);
        click(create, R.id.b_waiting_time);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np_hours)).setValue(1);
        ((NumberPicker) dialog.findViewById(R.id.np_minutes)).setValue(2);
        // The hour picker set to 1 and the minute picker set to 2 are expected to read 01h : 30m
        // and be stored as 90 minutes, so the minute picker's value is not a count of minutes.
        dialog.findViewById(R.id.b_set_time).performClick();
        // Setting the time closes the dialog.
        assertFalse(dialog.isShowing());
        assertEquals("01h : 30m", text(create.getWindow().getDecorView(), R.id.b_waiting_time));
        select(create, R.id.s_lumper_service, "Yes");
        // Lumper Yes with price 120 is expected back as true and the string 120.
        type(create, R.id.et_lumper_service, "120");
        select(create, R.id.s_overnight, "No");
        select(create, R.id.spinner_location_specifics, "FCFS");
        // nanoTime makes the comment unique, so it can be told apart from reviews added by earlier
        // runs.
        String comment = "Scale house is quick " + System.nanoTime();
        type(create, R.id.commentReviewCreate, comment);
        type(create, R.id.floatinEditTextDirections, "Gate B");
        submit(create);
        // A saved review closes the form.
        assertTrue(create.isFinishing());

        JsonArray reviews = serverReviews("_spot", "spt20");
        assertEquals(before + 1, reviews.size());
        // Index 0 is the new review, since serverReviews is taken as newest first.
        JsonObject stored = reviews.get(0).getAsJsonObject();
        assertEquals(comment, stored.get("comment").getAsString());
        assertEquals("Gate B", stored.get("directions").getAsString());
        assertEquals(DRIVER_ID, stored.getAsJsonObject("_user").get("_id").getAsString());
        // The three ratings are joined into one string so one assert checks all three and their
        // order.
        assertEquals("4 3 2", stored.get("rateRecommend") + " " + stored.get("rateStaff") + " " + stored.get("rateDelay"));
        assertEquals(90, stored.get("waitingTime").getAsInt());
        assertTrue(stored.get("lumperServiceAvailable").getAsBoolean());
        assertEquals("120", stored.get("lumperServicePrice").getAsString());
        assertFalse(stored.get("overnightParkingAvailable").getAsBoolean());
        assertEquals("FCFS", stored.get("locationSpecifics").getAsString());

        // Back on the spot screen the reviews and averages are fetched again.
        screen.pause().resume();
        // The reload is asynchronous, so the test waits for the count to grow by one.
        waitFor(() -> text(header(list), R.id.review_count).equals("" + (before + 1)));
        JsonObject spot = serverSpot("spt20");
        assertEquals(oneDecimal(spot, "_avRateRecommend"), text(header(list), R.id.overallIndex));
        assertEquals(oneDecimal(spot, "_avRateStaff"), text(header(list), R.id.staffIndex));
        assertEquals(oneDecimal(spot, "_avRateDelay"), text(header(list), R.id.timeIndex));
        // The test expects the new ratings to shift at least one shown average.
        assertFalse(averagesBefore.equals(averages(header(list))));
        assertEquals(comment, shownComments(list).get(0));
        // With a review present, the empty-info block is gone and the floating add button is
        // shown.
        assertEquals(View.GONE, header(list).findViewById(R.id.relativeLayoutEmptyInfo).getVisibility());
        assertTrue(screen.get().findViewById(R.id.buttonAddReview).isShown());
    }

    @Test
    public void addReviewRefusesMissingRatingsNoConnectionAndUnconfirmedAccounts() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        int before = serverReviews("_spot", "spt20").size();
        CreateReviewActivity create = createReviewScreen("spt20");
        // A time rating of 0 counts as a missing rating and keeps the form open.
        rate(create, 4, 3, 0);
        submit(create);
        assertEquals("Please, rate the company", lastToast());
        assertFalse(create.isFinishing());

        rate(create, 4, 3, 5);
        // Offline, nothing is sent and the form stays open.
        withoutNetwork(() -> submit(create));
        assertEquals("Check your internet connection", lastToast());
        assertFalse(create.isFinishing());
        assertEquals(before, serverReviews("_spot", "spt20").size());

        serverGet("/api/logout"); // the session ends meanwhile
        submit(create);
        // The server's refusal shows a generic toast and keeps the form open.
        assertEquals("Review was not saved", lastToast());
        assertFalse(create.isFinishing());

        // Signing in as the unconfirmed account replaces the session for the rest of the test.
        signIn("pending@haulerhub.example", "pending123");
        CreateReviewActivity unconfirmed = createReviewScreen("spt20");
        rate(unconfirmed, 5, 5, 5);
        submit(unconfirmed);
        // Only the start of the message is fixed.
        assertTrue(lastToast().startsWith("You need to confirm your email"));
        assertFalse(unconfirmed.isFinishing());
        // Neither the refused account nor the spot gains a stored review.
        assertEquals(0, serverReviews("_user", "usr3").size());
        assertEquals(before, serverReviews("_spot", "spt20").size());
    }

    // ---- edit a review ----

    @Test
    public void ownReviewOnTheSpotScreenOpensPrefilledInTheEditorAndIsSaved() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        SpotActivity spot = spotScreen("spt06").get();
        ListView list = reviewsShown(spot);
        // rev04 is the signed-in account's own review, so tapping it opens EditReview, not the
        // read-only screen.
        EditReview edit = (EditReview) open(tapReview(spot, list, "rev04"));

        JsonObject old = serverReview("spt06", "rev04");
        // Every field of the form must hold the stored values before anything is changed.
        assertPrefilled(edit, old);

        String comment = "Afternoon crew got faster " + System.nanoTime();
        type(edit, R.id.commentReviewCreate, comment);
        ((RatingBar) edit.findViewById(R.id.ratingBarStaffReviewCreate)).setRating(4);
        // Only the comment and the staff rating change; the waiting time must come through the
        // save unchanged.
        submit(edit);
        assertEquals("Review was saved", lastToast());
        assertTrue(edit.isFinishing());
        JsonObject saved = serverReview("spt06", "rev04");
        assertEquals(comment, saved.get("comment").getAsString());
        assertEquals(4, saved.get("rateStaff").getAsInt());
        assertEquals(old.get("waitingTime"), saved.get("waitingTime"));
        // The saved review still belongs to the signed-in account.
        assertEquals(DRIVER_ID, saved.getAsJsonObject("_user").get("_id").getAsString());
    }

    @Test
    public void editorRefusesAZeroRatingAMissingWaitingTimeAndNoConnection() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        SpotActivity spot = spotScreen("spt08").get();
        EditReview edit = (EditReview) open(tapReview(spot, reviewsShown(spot), "rev08"));
        String before = serverReview("spt08", "rev08").toString();
        // Saving rev08 untouched reports a missing waiting time for it as stored.
        submit(edit);
        assertEquals("Set waiting time", lastToast());

        ((RatingBar) edit.findViewById(R.id.ratingBarTimeReviewCreate)).setRating(0);
        // With the waiting time still unset, a zero rating is what the last toast reports, so
        // ratings are checked before the waiting time.
        submit(edit);
        assertEquals("You have to rate all items", lastToast());

        // With both still invalid, the offline attempt's last toast is the connection one, so the
        // connection is checked first.
        withoutNetwork(() -> submit(edit));
        assertEquals("Check your internet connection", lastToast());
        assertFalse(edit.isFinishing());
        // The stored review, compared as JSON text, must be unchanged by all three attempts.
        assertEquals(before, serverReview("spt08", "rev08").toString());
    }

    @Test
    public void aFailedUpdateKeepsTheEditorOpen() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        SpotActivity spot = spotScreen("spt06").get();
        EditReview edit = (EditReview) open(tapReview(spot, reviewsShown(spot), "rev04"));
        String before = serverReview("spt06", "rev04").toString();
        type(edit, R.id.commentReviewCreate, "Never stored");
        serverGet("/api/logout"); // the session ends meanwhile
        submit(edit);
        assertEquals("Review was not saved", lastToast());
        assertFalse(edit.isFinishing());
        // The session ended above, so the account signs in again before the server is read.
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        assertEquals(before, serverReview("spt06", "rev04").toString());
    }

    // ---- read a review ----

    @Test
    public void anotherUsersReviewOpensReadOnlyWithAuthorAndSpotLinks() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        SpotActivity spot = spotScreen("spt06").get();
        // rev05 belongs to another user, so it opens the read-only ReviewActivity.
        ReviewActivity review = (ReviewActivity) open(tapReview(spot, reviewsShown(spot), "rev05"));

        JsonObject stored = serverReview("spt06", "rev05");
        View screen = review.getWindow().getDecorView();
        assertEquals("Rita Alvarez", text(screen, R.id.tv_review_author));
        // The timestamp is the server's sysCreated shown in the device zone in short format; see
        // shortDate.
        assertEquals(shortDate(stored.get("sysCreated").getAsString()), text(screen, R.id.tv_review_timestamp));
        assertEquals(stored.get("rateStaff").getAsString(), text(screen, R.id.tv_staff_value));
        assertEquals(stored.get("rateDelay").getAsString(), text(screen, R.id.tv_time_value));
        // rateRecommend is shown in the rating bar, the other two ratings as text.
        assertEquals(stored.get("rateRecommend").getAsFloat(), rating(review, R.id.rb_review_rating), 0);
        assertEquals(stored.get("comment").getAsString(), text(screen, R.id.tv_review_text));
        assertEquals("Joliet Steel Supply", text(screen, R.id.textViewCompanyName));

        // The author block opens ProfileActivity with the author's id as userId.
        click(review, R.id.relativeLayoutUserInfo);
        Intent author = shadowOf(review).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), author.getComponent().getClassName());
        assertEquals(RITA_ID, author.getStringExtra("userId"));

        // The spot name opens SpotActivity with its id as spotID, and that screen must show the
        // same spot.
        click(review, R.id.textViewCompanyName);
        Intent spotScreen = shadowOf(review).getNextStartedActivity();
        assertEquals("spt06", spotScreen.getStringExtra("spotID"));
        SpotActivity company = (SpotActivity) open(spotScreen);
        assertEquals("Joliet Steel Supply", text(header(reviewsShown(company)), R.id.textViewCompanyName));
    }

    @Test
    public void ratingsWrittenWithADecimalAreShown() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        SpotActivity spot = spotScreen("spt06").get();
        Intent read = tapReview(spot, reviewsShown(spot), "rev05");
        // as a stop review sends them (the rating bar's value, e.g. "4.0")
        View screen = open(read.putExtra("rAvStaff", "4.0").putExtra("rAvDelay", "3.0")).getWindow().getDecorView();
        // putExtra replaces any value under the same key, and the screen is expected to drop the
        // decimal part when it shows them.
        assertEquals("4", text(screen, R.id.tv_staff_value));
        assertEquals("3", text(screen, R.id.tv_time_value));
    }

    @Test
    public void spotScreenKeepsItsSpotAfterADetourToAReviewOfAnotherSpot() {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        // Built from the tapped intent so the controller can pause and resume this screen later.
        ActivityController<SpotActivity> screen =
                Robolectric.buildActivity(SpotActivity.class, tapSpotInList(main, "spt06")).setup();
        reviewsShown(screen.get());
        // Drawer item 6 opens MyProfileActivity.
        pickDrawerItem(screen.get(), 6);
        MyProfileActivity mine = (MyProfileActivity) open(nextStarted(screen.get()));
        waitFor(() -> text(mine.getWindow().getDecorView(), R.id.textViewReviews).startsWith("Reviews: "));
        ListView reviews = mine.findViewById(R.id.listViewReviews);
        List<String> names = shownSpotNames(reviews);
        // Finds the first own review of another spot; at least one is needed, or the loop runs
        // past the end of the list.
        int other = 0;
        while (names.get(other).equals("Joliet Steel Supply")) {
            other++;
        }
        // Opening that review is the detour through another spot.
        reviews.performItemClick(null, other, other);
        open(nextStarted(mine));

        // On return the screen must still show its own spot and dial its own phone.
        screen.pause().resume();
        View header = header(reviewsShown(screen.get()));
        assertEquals("Joliet Steel Supply", text(header, R.id.textViewCompanyName));
        tap(header, R.id.phone_linear);
        assertEquals("tel:" + text(header, R.id.phone), shadowOf(screen.get()).getNextStartedActivity().getDataString());
    }

    // ---- a user's reviews ----

    @Test
    public void authorsProfileShowsTheirNameCountAndReviews() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        SpotActivity spot = spotScreen("spt06").get();
        ReviewActivity review = (ReviewActivity) open(tapReview(spot, reviewsShown(spot), "rev05"));
        click(review, R.id.relativeLayoutUserInfo);
        ProfileActivity profile = (ProfileActivity) open(nextStarted(review));

        JsonArray stored = serverReviews("_user", RITA_ID);
        View screen = profile.getWindow().getDecorView();
        // The count label is filled once the reviews have loaded, so the test waits for its
        // prefix.
        waitFor(() -> text(screen, R.id.textViewReviews).startsWith("Reviews: "));
        // Another user's profile is titled User reviews.
        assertEquals("User reviews", profile.getTitle().toString());
        assertEquals("Rita Alvarez", text(screen, R.id.textViewUserName));
        assertEquals("Reviews: " + stored.size(), text(screen, R.id.textViewReviews));
        ListView list = profile.findViewById(R.id.listViewReviews);
        // The rows' spot names must follow the server's order.
        assertEquals(spotNames(stored), shownSpotNames(list));

        // The first row opens ReviewActivity with the first stored review's id as rId.
        list.performItemClick(null, 0, 0);
        Intent opened = nextStarted(profile);
        assertEquals(ReviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(stored.get(0).getAsJsonObject().get("_id").getAsString(), opened.getStringExtra("rId"));
    }

    @Test
    public void profileWithoutAUserReportsTheError() {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        // No userId extra is given, so the profile has no user to load.
        open(new Intent(main, ProfileActivity.class));
        assertEquals("An error occurred. Try again", lastToast());
    }

    @Test
    public void readingAnotherUsersProfileKeepsTheSignedInUser() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        SpotActivity spot = spotScreen("spt06").get();
        ReviewActivity review = (ReviewActivity) open(tapReview(spot, reviewsShown(spot), "rev05"));
        click(review, R.id.relativeLayoutUserInfo);
        ProfileActivity profile = (ProfileActivity) open(nextStarted(review));
        // The drawer header keeps the signed-in user's name while another user's profile is shown.
        assertEquals("Dale Morgan", text(drawer(profile).getHeader(), R.id.textViewUserName));

        pickDrawerItem(profile, 6);
        MyProfileActivity mine = (MyProfileActivity) open(nextStarted(profile));
        // My reviews then lists the signed-in account's reviews, not those of the author just
        // viewed.
        assertEquals(spotNames(serverReviews("_user", DRIVER_ID)), shownSpotNames(mine.findViewById(R.id.listViewReviews)));
    }

    @Test
    public void ownProfileIsThePersonalAccountWhoseReviewsOpenInTheEditor() {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        ProfileActivity profile = (ProfileActivity) open(
                new Intent(main, ProfileActivity.class).putExtra("userId", DRIVER_ID));
        View screen = profile.getWindow().getDecorView();
        waitFor(() -> text(screen, R.id.textViewReviews).startsWith("Reviews: "));
        // The own id gives the Personal account title instead of User reviews.
        assertEquals("Personal account", profile.getTitle().toString());
        assertEquals("Dale Morgan", text(screen, R.id.textViewUserName));

        JsonArray stored = serverReviews("_user", DRIVER_ID);
        ListView list = profile.findViewById(R.id.listViewReviews);
        assertEquals(spotNames(stored), shownSpotNames(list));
        int row = 0;
        // Finds the row of rev01 in the stored list, whose order the list was just shown to
        // follow; rev01 must be among them.
        while (!stored.get(row).getAsJsonObject().get("_id").getAsString().equals("rev01")) {
            row++;
        }
        list.performItemClick(null, row, row);
        // Own reviews open in EditReview here too.
        EditReview edit = (EditReview) open(nextStarted(profile));
        assertPrefilled(edit, stored.get(row).getAsJsonObject());
    }

    // ---- my reviews ----

    @Test
    public void drawerEditReviewsListsOwnReviewsNewestFirstForEditing() {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        // Drawer item 6 opens the own reviews screen.
        pickDrawerItem(main, 6);
        MyProfileActivity mine = (MyProfileActivity) open(nextStarted(main));

        JsonArray stored = serverReviews("_user", DRIVER_ID);
        View screen = mine.getWindow().getDecorView();
        waitFor(() -> text(screen, R.id.textViewReviews).startsWith("Reviews: "));
        // Reached from the drawer, the screen is titled My reviews.
        assertEquals("My reviews", mine.getTitle().toString());
        assertEquals("Dale Morgan", text(screen, R.id.textViewUserName));
        assertEquals("Reviews: " + stored.size(), text(screen, R.id.textViewReviews));
        ListView list = mine.findViewById(R.id.listViewReviews);
        assertEquals(spotNames(stored), shownSpotNames(list));

        // The first row is the newest review and opens the editor prefilled with it.
        list.performItemClick(null, 0, 0);
        EditReview edit = (EditReview) open(nextStarted(mine));
        JsonObject first = stored.get(0).getAsJsonObject();
        assertPrefilled(edit, first);
        JsonObject address = first.getAsJsonObject("_spot").getAsJsonObject("address");
        // The address line joins street, city, state and zip with a comma and a space.
        assertEquals(address.get("street").getAsString() + ", " + address.get("city").getAsString() + ", "
                + address.get("state").getAsString() + ", " + address.get("zip").getAsString(),
                text(edit.getWindow().getDecorView(), R.id.tv_review_address));
    }

    // ---- helpers ----

    /** SpotActivity opened with a "spotID" extra, as the delivery review screen opens it. */
    private static ActivityController<SpotActivity> spotScreen(String spotId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpotActivity.class).putExtra("spotID", spotId);
        // setup runs the lifecycle through resume, so the screen's loads start at once.
        return Robolectric.buildActivity(SpotActivity.class, intent).setup();
    }

    private static CreateReviewActivity createReviewScreen(String spotId) {
        SpotActivity spot = spotScreen(spotId).get();
        // Waits for the spot's reviews before looking for the add button, since which one is shown
        // depends on them.
        return addReview(spot, reviewsShown(spot));
    }

    /** Taps the add button the spot screen shows: "Write a review" while it has no reviews, else the floating one. */
    private static CreateReviewActivity addReview(SpotActivity spot, ListView list) {
        if (header(list).findViewById(R.id.addReview).isShown()) {
            tap(header(list), R.id.addReview);
        } else {
            tap(spot.getWindow().getDecorView(), R.id.buttonAddReview);
        }
        // Either button starts CreateReviewActivity; the started intent is opened and cast.
        return (CreateReviewActivity) open(nextStarted(spot));
    }

    /** Taps the row of that review on the spot screen and returns the intent it starts. */
    private static Intent tapReview(Activity spot, ListView list, String reviewId) {
        // Starts at 1 to skip the header row at position 0; an unlisted review fails the test.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (((Review) list.getAdapter().getItem(i)).getId().equals(reviewId)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return nextStarted(spot);
            }
        }
        throw new AssertionError(reviewId + " is not on the spot screen");
    }

    /**
     * The same bar ids serve CreateReviewActivity and EditReview, in the order overall, staff,
     * time.
     */
    private static void rate(Activity form, int overall, int staff, int time) {
        ((RatingBar) form.findViewById(R.id.ratingBarOverallReviewCreate)).setRating(overall);
        ((RatingBar) form.findViewById(R.id.ratingBarStaffReviewCreate)).setRating(staff);
        ((RatingBar) form.findViewById(R.id.ratingBarTimeReviewCreate)).setRating(time);
    }

    private static float rating(Activity activity, int id) {
        return ((RatingBar) activity.findViewById(id)).getRating();
    }

    private static void select(Activity form, int id, String label) {
        Spinner spinner = form.findViewById(id);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Matches the label with equals against each adapter item; a label not offered fails
            // the test.
            if (spinner.getAdapter().getItem(i).equals(label)) {
                spinner.setSelection(i);
                // Idles so any selection callback posted to the main looper has run before the
                // next step.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(label + " is not offered");
    }

    private static void submit(Activity form) {
        // The save action is the submitCompany menu item; clickMenuItem must report it handled,
        // and the idle lets its main-thread results, such as toasts, arrive.
        assertTrue(shadowOf(form).clickMenuItem(R.id.submitCompany));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The editor shows the review's comment, directions, ratings and waiting time. */
    private static void assertPrefilled(EditReview edit, JsonObject review) {
        View form = edit.getWindow().getDecorView();
        assertEquals(review.get("comment").getAsString(), text(form, R.id.commentReviewCreate));
        assertEquals(review.get("directions").getAsString(), text(form, R.id.floatinEditTextDirections));
        assertEquals(review.get("rateRecommend").getAsFloat(), rating(edit, R.id.ratingBarOverallReviewCreate), 0);
        assertEquals(review.get("rateStaff").getAsFloat(), rating(edit, R.id.ratingBarStaffReviewCreate), 0);
        assertEquals(review.get("rateDelay").getAsFloat(), rating(edit, R.id.ratingBarTimeReviewCreate), 0);
        // Fields absent from the JSON mean 0 minutes, no lumper service with an empty price, and
        // no overnight parking.
        int minutes = review.has("waitingTime") ? review.get("waitingTime").getAsInt() : 0;
        // Uses the app's own formatter, so the time format itself is not checked here.
        assertEquals(EditReview.formatHoursAndMinutes(minutes), text(form, R.id.b_waiting_time));
        boolean lumper = review.has("lumperServiceAvailable") && review.get("lumperServiceAvailable").getAsBoolean();
        assertEquals(lumper ? "Yes" : "No", selected(edit, R.id.s_lumper_service));
        assertEquals(lumper ? review.get("lumperServicePrice").getAsString() : "", text(form, R.id.et_lumper_service));
        boolean overnight = review.has("overnightParkingAvailable") && review.get("overnightParkingAvailable").getAsBoolean();
        assertEquals(overnight ? "Yes" : "No", selected(edit, R.id.s_overnight));
        String specifics = review.has("locationSpecifics") ? review.get("locationSpecifics").getAsString() : "";
        // Select is expected when locationSpecifics is missing or is not one of the three offered
        // values.
        assertEquals(List.of("FCFS", "Appointment Only", "Don't know").contains(specifics) ? specifics : "Select",
                selected(edit, R.id.spinner_location_specifics));
    }

    private static String selected(Activity form, int id) {
        return ((Spinner) form.findViewById(id)).getSelectedItem().toString();
    }

    private static List<String> shownSpotNames(ListView list) {
        // Waits only for the adapter; rows are then read from it whether or not they are on
        // screen.
        waitFor(() -> list.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's company_user text holds the spot's name.
            names.add(text(list.getAdapter().getView(i, null, list), R.id.company_user));
        }
        return names;
    }

    private static List<String> spotNames(JsonArray reviews) {
        List<String> names = new ArrayList<>();
        for (JsonElement review : reviews) {
            // Each review's embedded _spot object supplies the name.
            names.add(review.getAsJsonObject().getAsJsonObject("_spot").get("name").getAsString());
        }
        return names;
    }

    /** The server's UTC time as the review screen shows it, in the device's zone. */
    private static String shortDate(String date) {
        // Instant.parse needs ISO-8601 instant text ending in Z; the short date and time format
        // uses the default locale and zone, as the screen does.
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT,
                Locale.getDefault()).format(java.util.Date.from(java.time.Instant.parse(date)));
    }

    private static JsonObject serverReview(String spotId, String reviewId) {
        // A linear search of the spot's reviews; an unknown id fails the test.
        for (JsonElement review : serverReviews("_spot", spotId)) {
            if (review.getAsJsonObject().get("_id").getAsString().equals(reviewId)) {
                return review.getAsJsonObject();
            }
        }
        throw new AssertionError(reviewId + " is not on the server");
    }


    /** Taps the row of the spot in MainActivity's list and returns the intent it starts. */
    private static Intent tapSpotInList(MainActivity main, String spotId) {
        // The main list is a static field of MainScreenListFragment; waits until it has rows.
        waitFor(() -> MainScreenListFragment.listView.getAdapter() != null
                && MainScreenListFragment.listView.getAdapter().getCount() > 0);
        ListView list = MainScreenListFragment.listView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Spot) list.getAdapter().getItem(i)).getId().equals(spotId)) {
                // Rows are matched by Spot id, not by name.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return nextStarted(main);
            }
        }
        throw new AssertionError(spotId + " is not in the list");
    }

    /** Waits for the spot screen's reviews and the end of its spinner; returns the reviews list. */
    private static ListView reviewsShown(Activity spot) {
        ListView list = spot.findViewById(R.id.listSpotReviews);
        waitFor(() -> list.getAdapter() != null);
        // The adapter can be set before the spinner ends; the extra clock time lets that delayed
        // step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return list;
    }

    /** Taps a view the screen shows. */
    private static void tap(View root, int id) {
        View view = root.findViewById(id);
        // Asserting isShown makes a hidden view fail with its description instead of being clicked
        // anyway.
        assertTrue("not shown: " + view, view.isShown());
        assertTrue(view.performClick());
        // Idles so the click's main-thread work has run when tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The spot screen's header (name, address, phone, site, averages), row 0 of its list. */
    private static View header(ListView list) {
        // A new view built by the adapter, so it reflects the data at the time of the call; tests
        // call it again after each reload.
        return list.getAdapter().getView(0, null, list);
    }

    private static List<String> shownComments(ListView list) {
        List<String> comments = new ArrayList<>();
        // Starts at 1 to skip the header row.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            comments.add(text(list.getAdapter().getView(i, null, list), R.id.commentReviewSpinner));
        }
        return comments;
    }

    private static List<String> newestFirstComments(String spotId) {
        List<String> comments = new ArrayList<>();
        // Keeps the server's order, which serverReviews is taken to give newest first.
        for (JsonElement review : serverReviews("_spot", spotId)) {
            comments.add(review.getAsJsonObject().get("comment").getAsString());
        }
        return comments;
    }

    private static String averages(View header) {
        // Joined into one string so the before and after values compare in one step.
        return text(header, R.id.overallIndex) + " " + text(header, R.id.staffIndex) + " " + text(header, R.id.timeIndex);
    }

    /** The average as the spot screen shows it: its first three characters. */
    private static String oneDecimal(JsonObject spot, String field) {
        // Cuts rather than rounds: 3.46 gives 3.4, and a whole 4.0 stays 4.0.
        return Double.toString(spot.get(field).getAsDouble()).substring(0, 3);
    }

    private static JsonObject serverSpot(String spotId) {
        // Fetches one spot by id and parses it as a JSON object.
        return JsonParser.parseString(serverGet("/api/spot/" + spotId)).getAsJsonObject();
    }

    /** The server's reviews with that field, newest first. */
    private static JsonArray serverReviews(String field, String value) {
        // The filter is JSON encoded into q, for example {"_spot":"spt20"} for the reviews of spot
        // spt20.
        return JsonParser.parseString(serverGet("/api/review?q=" + encode("{\"" + field + "\":\"" + value + "\"}")))
                .getAsJsonArray();
    }
}
