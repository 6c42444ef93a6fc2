/*
 * Drives the drawer of a signed-in MainActivity against the test server and checks what each entry
 * does: Feedback opens a form, Job shows a dialog, Share starts a chooser and Log out returns to
 * the log-in screen. Each test signs in as the driver account through signIn, picks an entry by
 * position through pickDrawerItem, then asserts on field errors, toasts, started intents and the
 * mails the server recorded. Mails are found through mailWith by a nanoTime-unique message.
 * Session checks send raw HTTP requests carrying the cookie the app got at sign in.
 */
package com.zalrirex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrirex.activities.MainActivity;
import com.zalrirex.activities.login.LogInActivity;
import com.zalrirex.utils.SPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback, Job, Share and Log out, each picked from the drawer of a signed-in screen. */
public class DrawerJobsTest extends JobTestBase {
    /**
     * Positions as BaseActivity's drawer listener receives them; pickDrawerItem adds the list's
     * header count before clicking, so with one header view FEEDBACK (3) is clicked at row 4.
     */
    private static final int SHARE = 2;
    private static final int FEEDBACK = 3;
    private static final int JOB = 4;
    private static final int LOG_OUT = 8;

    /**
     * The feedback form opens with the signed-in user's name and email already filled in. An empty
     * send is refused on the device, and a filled one is sent as a mail carrying both.
     */
    @Test
    public void feedbackIsSentAndTheScreenCloses() {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        pickDrawerItem(main, FEEDBACK);
        Activity feedback = open(nextStarted(main));
        View root = feedback.getWindow().getDecorView();
        assertEquals("Dale Morgan", text(root, R.id.companyName));
        assertEquals(DRIVER_EMAIL, text(root, R.id.companyEmail));

        click(feedback, R.id.sendFeedback);
        // The refusal is a field error set on the device, and the screen stays open.
        assertEquals("The Feedback text field is empty", error(root, R.id.companyFeedbackText));
        assertFalse(feedback.isFinishing());

        // The server is one static instance whose recorded mails persist across tests, so the
        // nanoTime suffix lets mailWith pick out exactly this test's mail.
        String message = "Drawer feedback " + System.nanoTime();
        type(feedback, R.id.companyFeedbackText, message);
        click(feedback, R.id.sendFeedback);
        // The send completes asynchronously, so the main looper is idled repeatedly until the
        // screen closes, failing after 10 seconds.
        waitFor(feedback::isFinishing);
        assertEquals("Thank you for the feedback!", lastToast());
        // mailWith throws an AssertionError when no recorded mail has a variable equal to the
        // message.
        JsonObject mail = mailWith(message);
        assertEquals("Zalrirex Feedback", mail.get("template").getAsString());
        assertTrue(mail.toString().contains("Dale Morgan"));
        assertTrue(mail.toString().contains(DRIVER_EMAIL));
    }

    /**
     * The job dialog refuses an empty message and stays shown, then sends a filled one to a fixed
     * recipient and is dismissed.
     */
    @Test
    public void jobMessageReachesTheDeveloperAddress() {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        pickDrawerItem(main, JOB);
        // jobDialog also asserts the dialog is already showing, so the drawer pick must have
        // opened it synchronously.
        DialogFragment dialog = jobDialog(main);

        press(dialog, R.id.sendJob);
        assertEquals("The message field is empty", error(dialog.getView(), R.id.jobText));
        assertTrue(dialog.isAdded());

        String message = "Drawer job " + System.nanoTime();
        ((EditText) dialog.getView().findViewById(R.id.jobText)).setText(message);
        press(dialog, R.id.sendJob);
        // The toast is the only sign the send finished, so the loop waits on its text rather than
        // on the dialog.
        waitFor(() -> "Thank you! Your message was sent.".equals(lastToast()));
        assertFalse(dialog.isAdded());
        JsonObject mail = mailWith(message);
        // The mail's recipient is the fixed developer address, not the signed-in user, who appears
        // only in the mail's content.
        assertEquals("developer@mail.example", mail.get("email").getAsString());
        assertTrue(mail.toString().contains("Dale Morgan"));
    }

    @Test
    public void shareOpensAChooserForTheShareText() {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        pickDrawerItem(main, SHARE);
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent as its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hey, I encourage you to check out Dockfinder."));
    }

    /**
     * Log out must end the session on the server as well as on the device.
     */
    @Test
    public void logOutEndsTheSessionAndForgetsTheCredentials() throws IOException {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        // The cookie is kept before logging out: a 200 now and a 401 afterwards with the same
        // cookie shows the server ended the session.
        String cookie = Constants.user.getCookie();
        assertEquals(200, status(cookie));

        pickDrawerItem(main, LOG_OUT);
        Intent next = nextStarted(main);
        assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(401, status(cookie));
        // A null default would also come back for a missing key, so getting "" shows the stored
        // email was overwritten with an empty string.
        assertEquals("", main.getSharedPreferences("SpotSettings", Context.MODE_PRIVATE).getString("user_email", null));
        assertNull(SPrefs.restoreLoginState(main));

        // Toasts are cleared first, so a null toast and no started activity show the log-in screen
        // opened quietly and made no automatic sign in with leftover credentials.
        ShadowToast.reset();
        Activity login = open(next);
        assertNull(lastToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * With every network gone, the Feedback, Job and Log out entries each refuse at once and leave
     * the screen and the stored login as they were.
     */
    @Test
    public void offlineTheDrawerJobsSayWhyAndSendNothing() {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        pickDrawerItem(main, FEEDBACK);
        Activity feedback = open(nextStarted(main));
        pickDrawerItem(main, JOB);
        DialogFragment dialog = jobDialog(main);
        // Mail count taken before going offline; the equal count at the end shows none of the
        // three refused actions reached the server.
        int mails = server.mails().size();
        // withoutNetwork restores the active, Wi-Fi and mobile network infos in a finally block,
        // so a failed assertion here does not leave later tests offline.
        withoutNetwork(() -> {
            type(feedback, R.id.companyFeedbackText, "Offline feedback");
            click(feedback, R.id.sendFeedback);
            // Asserted right after the click with no waitFor: the connection check and its toast
            // happen synchronously on the main thread.
            assertEquals("Check your internet connection", lastToast());
            assertFalse(feedback.isFinishing());

            ((EditText) dialog.getView().findViewById(R.id.jobText)).setText("Offline job");
            press(dialog, R.id.sendJob);
            assertEquals("Check your internet connection", lastToast());
            assertTrue(dialog.isAdded());

            pickDrawerItem(main, LOG_OUT);
            assertEquals("You can't do this right now. Check your internet connection", lastToast());
            assertNull(shadowOf(main).getNextStartedActivity());
            assertNotNull(SPrefs.restoreLoginState(main));
            assertEquals(mails, server.mails().size());
        });
    }

    @Test
    public void jobRefusedByTheServerIsReportedAsNotSent() throws IOException {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        pickDrawerItem(main, JOB);
        DialogFragment dialog = jobDialog(main);
        // The session is ended on the server only; Constants.user keeps its now-dead cookie, so
        // the app's next request is refused by the server rather than blocked on the device.
        endSession(Constants.user.getCookie());

        ((EditText) dialog.getView().findViewById(R.id.jobText)).setText("Job after the session ended");
        press(dialog, R.id.sendJob);
        waitFor(() -> "The message was not sent".equals(lastToast()));
    }

    private static DialogFragment jobDialog(MainActivity main) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dlg1");
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * performClick returns false when the view has no click listener, failing the assert; idling
     * the main looper then runs what the click posted before the caller asserts.
     */
    private static void press(DialogFragment dialog, int id) {
        assertTrue(dialog.getView().findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every recorded mail in order and returns the first with any variable whose content
     * string equals the text exactly.
     */
    private static JsonObject mailWith(String content) {
        for (JsonObject mail : server.mails()) {
            for (JsonElement variable : mail.getAsJsonArray("variables")) {
                if (content.equals(variable.getAsJsonObject().get("content").getAsString())) {
                    return mail;
                }
            }
        }
        throw new AssertionError("no mail with " + content);
    }

    /** The server's answer to a signed-in request (the user's own record) made with this cookie. */
    private static int status(String cookie) throws IOException {
        // HttpURLConnection.getResponseCode returns error statuses such as 401 instead of
        // throwing, so callers can assert the code either way.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/api/user/"
                + Constants.user.getId()).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        return connection.getResponseCode();
    }

    /**
     * Sends a GET to the logout endpoint with the given cookie and fails unless the server answers
     * 200.
     */
    private static void endSession(String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/api/logout")
                .openConnection();
        connection.setRequestProperty("Cookie", cookie);
        assertEquals(200, connection.getResponseCode());
    }
}
