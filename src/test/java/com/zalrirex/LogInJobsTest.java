/*
 * Runs the screens a signed-out user reaches from the launcher, namely log in, sign up, password
 * reset and the terms and privacy links, against the test server. Each test builds a fresh
 * LogInActivity through Robolectric, fills fields by view id and clicks, then checks field errors,
 * toasts, started intents and the mails the server recorded. Client-side checks are asserted
 * straight after a click. Requests are awaited through settle, which waits until the progress
 * dialog is gone, or through nextStarted. Offline cases run inside withoutNetwork, and mail checks
 * compare counts or filter by template and recipient because the shared server keeps mails from
 * earlier tests.
 */
package com.zalrirex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalrirex.activities.MainActivity;
import com.zalrirex.activities.ResetPassActivity;
import com.zalrirex.activities.login.LogInActivity;
import com.zalrirex.activities.login.SignUpActivity;
import com.zalrirex.model.User;
import com.zalrirex.utils.SPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogInJobsTest extends JobTestBase {

    /**
     * With nothing stored, the launcher stays on its form: email and password fields, a Log in
     * button and a sign-up link.
     */
    @Test
    public void launcherShowsTheLogInForm() {
        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.companyName).isShown());
        assertTrue(activity.findViewById(R.id.passwordSignUp).isShown());
        assertEquals("Log in", text(activity.getWindow().getDecorView(), R.id.logIn));
        assertTrue(activity.findViewById(R.id.signUp).isShown());
    }

    /**
     * A successful log in stores the user and the credentials, and a later launch signs in by
     * itself from them.
     */
    @Test
    public void logInOpensMainStoresCredentialsAndSignsInAgainOnNextStart() {
        MainActivity main = signIn(DRIVER_EMAIL, DRIVER_PASSWORD);
        assertEquals("usr1", Constants.user.getId());
        User stored = SPrefs.restoreLoginState(main);
        assertEquals("usr1", stored.getId());
        assertEquals(DRIVER_EMAIL, stored.getEmail());
        assertTrue(stored.getCookie().startsWith("connect.sid="));
        // The restored User carries no password, while the SpotSettings preferences below keep the
        // email and password as typed.
        assertNull(stored.getPassword());
        SharedPreferences settings = main.getSharedPreferences("SpotSettings", Context.MODE_PRIVATE);
        assertEquals(DRIVER_EMAIL, settings.getString("user_email", ""));
        assertEquals(DRIVER_PASSWORD, settings.getString("user_password", ""));

        // Clearing the in-memory user and building a fresh launcher shows the automatic log in
        // from the stored settings starts MainActivity and sets Constants.user again.
        Constants.user = null;
        LogInActivity nextStart = Robolectric.buildActivity(LogInActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(nextStart).getComponent().getClassName());
        assertEquals("usr1", Constants.user.getId());
    }

    /**
     * Email is checked before password: with both empty, only the email error is set, and no
     * progress dialog appears until both pass.
     */
    @Test
    public void logInRefusesEmptyFieldsAndShowsTheServersMessage() {
        LogInActivity login = startLogIn();
        View form = login.getWindow().getDecorView();
        click(login, R.id.logIn);
        assertEquals("Email is not valid", error(form, R.id.companyName));
        type(login, R.id.companyName, DRIVER_EMAIL);
        click(login, R.id.logIn);
        assertEquals("The password field is empty", error(form, R.id.passwordSignUp));
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.passwordSignUp, "wrong-password");
        click(login, R.id.logIn);
        // The wrong password passes the device checks, so a request is made and the server's
        // refusal text is shown as a toast.
        settle();
        assertEquals("Invalid password", lastToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        withoutNetwork(() -> {
            LogInActivity offline = Robolectric.buildActivity(LogInActivity.class).setup().get();
            // Offline, the launcher adds its connection dialog fragment and shows no progress
            // dialog, so no log in is attempted.
            assertTrue(offline.getFragmentManager().findFragmentByTag("connectionDialog").isAdded());
            assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        });
    }

    /**
     * An unconfirmed account is still let into MainActivity, with a toast asking to confirm the
     * email.
     */
    @Test
    public void logInOfAnUnconfirmedAccountAsksToConfirmTheEmail() {
        LogInActivity login = startLogIn();
        type(login, R.id.companyName, "pending@haulerhub.example");
        type(login, R.id.passwordSignUp, "pending123");
        click(login, R.id.logIn);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(lastToast().startsWith("You haven't confirmed your email pending@haulerhub.example yet."));
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() {
        String email = freshEmail("login");
        SignUpActivity signUp = openSignUp();
        fillSignUp(signUp, "Lena", "Hart", email, "secret1", "secret1");
        click(signUp, R.id.createAccount);
        MainActivity main = (MainActivity) open(nextStarted(signUp));
        assertTrue(signUp.isFinishing());
        assertEquals(email, Constants.user.getEmail());
        assertEquals("Lena", Constants.user.getFirstName());
        assertTrue(Constants.user.isLogedId());
        assertEquals(Constants.user.getId(), SPrefs.restoreLoginState(main).getId());
        // The email is fresh, so exactly one confirmation mail can match it.
        assertEquals(1, mailsTo("Confirm Email", email).size());
    }

    /**
     * Each invalid sign-up form is refused with its own field error and nothing sent; an existing
     * email is refused by the server; offline nothing is sent.
     */
    @Test
    public void signUpChecksRefuseEachCase() {
        SignUpActivity signUp = openSignUp();
        String email = freshEmail("login");
        refused(signUp, R.id.passwordSignUp, "Password length must be at least 6 characters!",
                "Lena", "Hart", email, "short", "short");
        refused(signUp, R.id.passwordConfirm, "The confirmed password does not match",
                "Lena", "Hart", email, "secret1", "secret2");
        refused(signUp, R.id.companyName, "First Name is mandatory", "", "Hart", email, "secret1", "secret1");
        refused(signUp, R.id.lastName, "Last Name is mandatory", "Lena", "", email, "secret1", "secret1");
        refused(signUp, R.id.emailSignUp, "Email is mandatory", "Lena", "Hart", "", "secret1", "secret1");
        refused(signUp, R.id.emailSignUp, "Email is not valid", "Lena", "Hart", "lena.example", "secret1", "secret1");
        // No refused case reached the server, so no confirmation mail exists for the fresh email.
        assertTrue(mailsTo("Confirm Email", email).isEmpty());

        // The driver's email already has an account, so every device check passes and the server's
        // refusal comes back as the toast asserted below.
        fillSignUp(signUp, "Dale", "Morgan", DRIVER_EMAIL, "secret1", "secret1");
        click(signUp, R.id.createAccount);
        settle();
        assertEquals("Server response is null", lastToast());
        assertNull(shadowOf(signUp).getNextStartedActivity());

        withoutNetwork(() -> {
            fillSignUp(signUp, "Lena", "Hart", email, "secret1", "secret1");
            click(signUp, R.id.createAccount);
            assertEquals("Check your internet connection", lastToast());
            assertTrue(mailsTo("Confirm Email", email).isEmpty());
        });
    }

    @Test
    public void resetPasswordForAKnownEmailSendsTheMailAndCloses() {
        ResetPassActivity reset = openResetPass();
        // The count is taken first because the server keeps mails from other tests, so only the
        // increase by one is checked.
        int before = mailsTo("Reset Password", "rita@haulerhub.example").size();
        type(reset, R.id.textViewEmail, "rita@haulerhub.example");
        click(reset, R.id.buttonConfirm);
        assertEquals("Please check your email for password recovery instructions", lastToast());
        assertTrue(reset.isFinishing());
        assertEquals(before + 1, mailsTo("Reset Password", "rita@haulerhub.example").size());
    }

    /**
     * A malformed email is refused on the device, while an unknown one is refused by the server;
     * both leave the screen open and no mail sent.
     */
    @Test
    public void resetPasswordRefusesABadFormatAndAnUnknownEmail() {
        ResetPassActivity reset = openResetPass();
        int before = server.mails().size();
        type(reset, R.id.textViewEmail, "rita.example");
        click(reset, R.id.buttonConfirm);
        assertEquals("Email is not valid", error(reset.getWindow().getDecorView(), R.id.textViewEmail));
        assertEquals(before, server.mails().size());

        type(reset, R.id.textViewEmail, freshEmail("login"));
        click(reset, R.id.buttonConfirm);
        assertEquals("An error occurred. Try again", lastToast());
        assertFalse(reset.isFinishing());
        assertEquals(before, server.mails().size());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheBrowser() {
        LogInActivity login = startLogIn();
        click(login, R.id.button2);
        // getNextStartedActivity removes the intent it returns, so the second call below yields
        // the privacy intent, not the terms one again.
        Intent terms = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://freight-site.example/about/terms-of-service", terms.getDataString());
        click(login, R.id.button3);
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://freight-site.example/about/privacy-policy", privacy.getDataString());
    }

    /** The launcher screen, which makes no automatic log in attempt while nothing is stored. */
    private static LogInActivity startLogIn() {
        return Robolectric.buildActivity(LogInActivity.class).setup().get();
    }

    private static SignUpActivity openSignUp() {
        LogInActivity login = startLogIn();
        click(login, R.id.signUp);
        // Read without waiting, as the click starts the next screen synchronously.
        return (SignUpActivity) open(shadowOf(login).getNextStartedActivity());
    }

    private static ResetPassActivity openResetPass() {
        LogInActivity login = startLogIn();
        click(login, R.id.passwordForgot);
        return (ResetPassActivity) open(shadowOf(login).getNextStartedActivity());
    }

    /** Waits until the progress dialog of the last request is gone. */
    private static void settle() {
        // Needs a dialog shown since the test began; getLatestDialog returns null when none was.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * All five fields are overwritten on every call, so values from an earlier case never carry
     * into the next.
     */
    private static void fillSignUp(Activity signUp, String first, String last, String email,
                                   String password, String confirm) {
        type(signUp, R.id.companyName, first);
        type(signUp, R.id.lastName, last);
        type(signUp, R.id.emailSignUp, email);
        type(signUp, R.id.passwordSignUp, password);
        type(signUp, R.id.passwordConfirm, confirm);
    }

    /**
     * The field's error is cleared before the click, so a message left by an earlier case cannot
     * make the assertion pass; no started activity shows the form went nowhere.
     */
    private static void refused(Activity signUp, int field, String message, String first, String last,
                                String email, String password, String confirm) {
        fillSignUp(signUp, first, last, email, password, confirm);
        ((TextView) signUp.findViewById(field)).setError(null);
        click(signUp, R.id.createAccount);
        assertEquals(message, error(signUp.getWindow().getDecorView(), field));
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    /**
     * Filters every recorded mail on an exact match of both template name and recipient.
     */
    private static List<JsonObject> mailsTo(String template, String email) {
        return server.mails().stream()
                .filter(m -> m.get("template").getAsString().equals(template)
                        && m.get("email").getAsString().equals(email))
                .collect(Collectors.toList());
    }
}
