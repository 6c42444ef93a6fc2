package com.zalrirex;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrirex.activities.CompanyLocationChooseOnMap;
import com.zalrirex.activities.MainActivity;
import com.zalrirex.activities.profil.EditProfileActivity;
import com.zalrirex.activities.spot.CreateCompanyActivity;
import com.zalrirex.activities.spot.EditCompanyActivity;
import com.zalrirex.activities.spot.SpotActivity;
import com.zalrirex.model.Spot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the profile, adding a company and editing a company. */
public class CompanyProfileJobsTest extends JobTestBase {

    private static final String EDIT_TEMPLATE = "Zalrirex Company Edit Request";

    @Test
    public void addCompanyFromTheDrawerCreatesTheSpotAndOpensIt() {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        pickDrawerItem(main, 1);
        CreateCompanyActivity create = (CreateCompanyActivity) open(nextStarted(main));
        Spinner states = waitForStates(create);
        assertEquals("Illinois - USA", states.getAdapter().getItem(0));
        assertEquals("Wisconsin - USA", states.getAdapter().getItem(5));
        assertEquals("Select state", states.getSelectedItem());

        String name = "Tollway Test Freight " + System.nanoTime();
        type(create, R.id.companyName, name);
        type(create, R.id.companyStreet, "12 Test Rd");
        type(create, R.id.companyZip, "46402");
        assertEquals("Gary", text(create.getWindow().getDecorView(), R.id.companyCity));
        assertEquals("Indiana - USA", states.getSelectedItem());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(create, R.id.saveCompany);

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        SpotActivity spot = (SpotActivity) open(nextStarted(create));
        assertEquals(name, text(spot.getWindow().getDecorView(), R.id.textViewCompanyName));
        assertTrue(create.isFinishing());

        JsonArray found = JsonParser.parseString(serverGet("/api/v2/spot?q=" + encode(name))).getAsJsonArray();
        assertEquals(1, found.size());
        JsonObject address = found.get(0).getAsJsonObject().getAsJsonObject("address");
        assertEquals("12 Test Rd", address.get("street").getAsString());
        assertEquals("Gary", address.get("city").getAsString());
        assertEquals("IN", address.get("state").getAsString());
        assertEquals("46402", address.get("zip").getAsString());
        // the spot lists read it too (they skip a spot lacking any address part)
        assertEquals(1, new MainActivity().fillTheList(found.toString(), 1).size());
    }

    @Test
    public void touchingTheStatesAgainKeepsTheStateTheZipChose() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        CreateCompanyActivity create = Robolectric.buildActivity(CreateCompanyActivity.class).setup().get();
        Spinner states = waitForStates(create);
        states.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("Illinois - USA", states.getSelectedItem()); // the hint gives way to the first state
        type(create, R.id.companyZip, "46402");
        states.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("Indiana - USA", states.getSelectedItem());
    }

    @Test
    public void anExistingNameAtTheZipShowsTheDuplicateWhichOpensThatSpot() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        CreateCompanyActivity create = Robolectric.buildActivity(CreateCompanyActivity.class).setup().get();
        waitForStates(create);
        type(create, R.id.companyName, "Acme Foods Distribution Center");
        type(create, R.id.companyStreet, "4100 S Halsted St");
        type(create, R.id.companyZip, "60609");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(create, R.id.saveCompany);

        waitFor(() -> create.findViewById(R.id.relativeDuplicate).getVisibility() == View.VISIBLE);
        View root = create.getWindow().getDecorView();
        assertEquals("Acme Foods Distribution Center", text(root, R.id.textViewSpotName));
        assertEquals(View.GONE, create.findViewById(R.id.saveCompany).getVisibility());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, JsonParser.parseString(serverGet("/api/v2/spot?q=" + encode("Acme Foods Distribution Center")))
                .getAsJsonArray().size());

        click(create, R.id.addCompany);
        Intent next = nextStarted(create);
        assertEquals("spt01", next.getStringExtra("spotID"));
        SpotActivity spot = (SpotActivity) open(next);
        waitFor(() -> "Acme Foods Distribution Center".equals(text(spot.getWindow().getDecorView(), R.id.textViewCompanyName)));
    }

    @Test
    public void createCompanyRefusesEachIncompleteFormAndWhenOffline() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        CreateCompanyActivity create = Robolectric.buildActivity(CreateCompanyActivity.class).setup().get();
        Spinner states = waitForStates(create);
        View form = create.getWindow().getDecorView();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        click(create, R.id.saveCompany);
        assertEquals("Enter company name", error(form, R.id.companyName));
        type(create, R.id.companyName, "Nowhere Test Depot");
        click(create, R.id.saveCompany);
        assertEquals("Enter street", error(form, R.id.companyStreet));
        type(create, R.id.companyStreet, "1 Test St");
        click(create, R.id.saveCompany);
        assertEquals("Enter city", error(form, R.id.companyCity));
        type(create, R.id.companyCity, "Joliet");
        click(create, R.id.saveCompany);
        assertEquals("Choose state", lastToast());
        states.setSelection(0);
        type(create, R.id.companyZip, "604");
        click(create, R.id.saveCompany);
        assertEquals("Wrong zip code", error(form, R.id.companyZip));

        type(create, R.id.companyZip, "60436");
        withoutNetwork(() -> {
            click(create, R.id.saveCompany);
            assertEquals("Check your internet connection", lastToast());
        });

        assertEquals(View.VISIBLE, create.findViewById(R.id.scrollViewContent).getVisibility());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(create.isFinishing());
        assertEquals(0, JsonParser.parseString(serverGet("/api/v2/spot?q=" + encode("Nowhere Test Depot"))).getAsJsonArray().size());
    }

    @Test
    public void editCompanyFromTheSpotMenuMailsTheOldAndNewValuesWithThePickedLocation() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        SpotActivity spot = (SpotActivity) open(new Intent(Intent.ACTION_VIEW)
                .setClassName("com.zalrirex", SpotActivity.class.getName()).putExtra("spotID", "spt03"));
        waitFor(() -> "Midway Paper Warehouse".equals(text(spot.getWindow().getDecorView(), R.id.textViewCompanyName)));
        assertTrue(spot.onOptionsItemSelected(new RoboMenuItem(R.id.editCompany)));
        EditCompanyActivity edit = (EditCompanyActivity) open(nextStarted(spot));
        View root = edit.getWindow().getDecorView();
        assertEquals("Midway Paper Warehouse", text(root, R.id.companyName));
        assertEquals("5600 W 65th St", text(root, R.id.companyStreet));
        assertEquals("60638", text(root, R.id.companyZip));
        assertEquals("41.7745, -87.7652", text(root, R.id.textViewLocation));

        String location = pickLocation(edit, new LatLng(41.7745, -87.7652), new LatLng(41.78, -87.77));
        assertEquals("41.78, -87.77", location);
        assertEquals(location, text(root, R.id.textViewLocation));

        type(edit, R.id.companyName, "Midway Paper & Packaging");
        Map<String, String> mail = submitEdit(edit);
        assertEquals("spt03", mail.get("uid"));
        assertEquals("Midway Paper Warehouse", mail.get("name_o"));
        assertEquals("Midway Paper & Packaging", mail.get("name_u"));
        assertEquals("5600 W 65th St", mail.get("street_o"));
        assertEquals("5600 W 65th St", mail.get("street_u"));
        assertEquals("41.7745, -87.7652", mail.get("locationGeo_o"));
        assertEquals("41.78, -87.77", mail.get("locationGeo_u"));
        assertEquals("Dale Morgan", mail.get("yourName"));
        assertEquals(DRIVER_EMAIL, mail.get("yourEmail"));
    }

    @Test
    public void editCompanyOfASpotWithoutLocationStartsAtTheDefaultPointAndIsRefusedOffline() {
        signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        Spot spot = new Spot();
        spot.setId("spt99");
        spot.setName("Unplaced Test Dock");
        spot.setStreet("9 Nowhere Ln");
        EditCompanyActivity edit = (EditCompanyActivity) open(new Intent(Intent.ACTION_VIEW)
                .setClassName("com.zalrirex", EditCompanyActivity.class.getName()).putExtra("spot", spot));
        assertEquals("No location", text(edit.getWindow().getDecorView(), R.id.textViewLocation));

        assertEquals("39.833333, -98.583333", pickLocation(edit, new LatLng(39.833333, -98.583333), null));

        int mails = server.mails().size();
        withoutNetwork(() -> {
            assertTrue(edit.onOptionsItemSelected(new RoboMenuItem(R.id.submitCompany)));
            assertEquals("Check your internet connection", lastToast());
        });
        assertEquals(mails, server.mails().size());

        Map<String, String> mail = submitEdit(edit);
        assertEquals("", mail.get("locationGeo_o"));
        assertEquals("39.833333, -98.583333", mail.get("locationGeo_u"));
    }

    @Test
    public void editProfileSavesTheNamesOnTheServerAndInTheDrawer() {
        String email = freshEmail("profile.edit");
        String id = signUpOnServer(email);
        ActivityController<MainActivity> main = signInKeepingMain(email, "secret1");
        assertEquals("Fresh Driver", text(main.get().getWindow().getDecorView(), R.id.textViewUserName));
        pickDrawerItem(main.get(), 7);
        Intent next = nextStarted(main.get());
        main.pause().stop();
        EditProfileActivity edit = (EditProfileActivity) open(next);
        assertEquals("Fresh", text(edit.getWindow().getDecorView(), R.id.companyName));
        assertEquals("Driver", text(edit.getWindow().getDecorView(), R.id.companyStreet));

        type(edit, R.id.companyName, "Renamed");
        type(edit, R.id.companyStreet, "Trucker");
        click(edit, R.id.buttonSave);
        assertEquals("Changes saved", lastToast());
        assertTrue(edit.isFinishing());
        JsonObject user = JsonParser.parseString(serverGet("/api/user/" + id)).getAsJsonObject();
        assertEquals("Renamed", user.get("fName").getAsString());
        assertEquals("Trucker", user.get("lName").getAsString());

        main.restart().start().resume();
        assertEquals("Renamed Trucker", text(main.get().getWindow().getDecorView(), R.id.textViewUserName));
        pickDrawerItem(main.get(), 7);
        EditProfileActivity again = (EditProfileActivity) open(nextStarted(main.get()));
        assertEquals("Renamed", text(again.getWindow().getDecorView(), R.id.companyName));
        assertEquals("Trucker", text(again.getWindow().getDecorView(), R.id.companyStreet));
    }

    @Test
    public void editProfileRefusesAnEmptyFirstOrLastName() {
        String email = freshEmail("profile.empty");
        String id = signUpOnServer(email);
        signInKeepingMain(email, "secret1");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        View form = edit.getWindow().getDecorView();

        type(edit, R.id.companyName, "");
        click(edit, R.id.buttonSave);
        assertEquals("The First name field is empty", error(form, R.id.companyName));
        assertFalse(edit.isFinishing());

        type(edit, R.id.companyName, "Other");
        type(edit, R.id.companyStreet, "");
        click(edit, R.id.buttonSave);
        assertEquals("The Last name field is empty", error(form, R.id.companyStreet));
        assertFalse(edit.isFinishing());

        JsonObject user = JsonParser.parseString(serverGet("/api/user/" + id)).getAsJsonObject();
        assertEquals("Fresh", user.get("fName").getAsString());
        assertEquals("Driver", user.get("lName").getAsString());
    }

    @Test
    public void editProfileReportsANameTheServerRefuses() {
        String email = freshEmail("profile.blank");
        String id = signUpOnServer(email);
        signInKeepingMain(email, "secret1");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        type(edit, R.id.companyName, " ");
        click(edit, R.id.buttonSave);
        assertEquals("Changes were not saved", lastToast());
        JsonObject user = JsonParser.parseString(serverGet("/api/user/" + id)).getAsJsonObject();
        assertEquals("Fresh", user.get("fName").getAsString());
    }

    // ---- helpers ----

    /** Waits for the server's states in CreateCompanyActivity's spinner and the form to show. */
    private static Spinner waitForStates(CreateCompanyActivity create) {
        Spinner states = (Spinner) create.findViewById(R.id.companyState);
        waitFor(() -> states.getAdapter() != null && states.getAdapter().getCount() == 6
                && create.findViewById(R.id.scrollViewContent).getVisibility() == View.VISIBLE);
        return states;
    }

    /**
     * Presses EditCompanyActivity's location button, checks the map starts with one marker at start,
     * taps the map at tap (unless null), submits and hands the result back; returns the text shown.
     */
    private static String pickLocation(EditCompanyActivity edit, LatLng start, LatLng tap) {
        click(edit, R.id.chooseLocation);
        Intent request = nextStarted(edit);
        CompanyLocationChooseOnMap chooser = (CompanyLocationChooseOnMap) open(request);
        GoogleMap map = ((MapFragment) chooser.getFragmentManager().findFragmentById(R.id.supportMapFragment)).getMap();
        assertEquals(1, map.getMarkers().size());
        assertEquals(start.latitude, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(start.longitude, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        if (tap != null) {
            map.performMapClick(tap);
            assertEquals(1, map.getMarkers().size());
            assertEquals(tap.latitude, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        }
        click(chooser, R.id.buttonFloatSubmit);
        assertTrue(chooser.isFinishing());
        shadowOf(edit).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return text(edit.getWindow().getDecorView(), R.id.textViewLocation);
    }

    /** Picks the submit menu item and returns the variables of the edit request mail it sends. */
    private static Map<String, String> submitEdit(EditCompanyActivity edit) {
        int before = server.mails().size();
        assertTrue(edit.onOptionsItemSelected(new RoboMenuItem(R.id.submitCompany)));
        waitFor(edit::isFinishing);
        assertEquals("Thank you! Your changes were sent for review.", lastToast());
        JsonObject mail = null;
        for (JsonObject m : server.mails().subList(before, server.mails().size())) {
            if (EDIT_TEMPLATE.equals(m.get("template").getAsString())) {
                mail = m;
            }
        }
        Map<String, String> variables = new HashMap<>();
        for (JsonElement v : mail.getAsJsonArray("variables")) {
            variables.put(v.getAsJsonObject().get("name").getAsString(), v.getAsJsonObject().get("content").getAsString());
        }
        return variables;
    }

    /** Signs up "Fresh Driver" with this email on the server; returns the new user's id. */
    private static String signUpOnServer(String email) {
        String form = "email=" + encode(email) + "&password=secret1&fName=Fresh&lName=Driver";
        return JsonParser.parseString(serverPost("/api/signup", form)).getAsJsonObject().get("_id").getAsString();
    }

    /** Logs in as signIn does, keeping MainActivity's controller. */}
