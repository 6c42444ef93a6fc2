package com.zalrirex;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.haulerhub.HaulerHub;
import com.mikepenz.materialdrawer.Drawer;
import com.zalrirex.activities.BaseActivity;
import com.zalrirex.activities.MainActivity;
import com.zalrirex.activities.login.LogInActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in once for the run and points the app at it (before JsonClient is
 * loaded), then helps the tests drive the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected static final String DRIVER_EMAIL = "driver@haulerhub.example";
    protected static final String DRIVER_PASSWORD = "driver123";
    /**
     * Static, so one server serves every test in the run. It also starts during class
     * initialization, before any test touches the app.
     */
    protected static final HaulerHub server = startServer();

    private static HaulerHub startServer() {
        try {
            // The app's URL is built from hub.port(), so these properties can only be set after
            // start returns.
            HaulerHub hub = HaulerHub.start(0);
            System.setProperty("haulerhub.url", "http://localhost:" + hub.port());
            // withoutInternet swaps this host and puts localhost back afterwards.
            System.setProperty("internet.check.host", "localhost");
            return hub;
        } catch (IOException e) {
            // A static initializer cannot throw the checked exception. A failed start makes class
            // loading fail, so every test in the subclass errors.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, letting background work finish, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 10,000 ms. A condition that already holds returns after one idle,
        // without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a failed check, so one more check is always made
            // after the last idle.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // Gives background threads 20 ms to post their results to the main looper before
                // the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the wait instead of being ignored.
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The error the field shows, or null. */
    protected static String error(View root, int id) {
        CharSequence error = ((TextView) root.findViewById(id)).getError();
        // A null error means the field shows none.
        return error == null ? null : error.toString();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the activity an intent names, as the system would. */
    protected static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the new activity to resumed and visible, as a start by the system
            // would.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in on the launcher screen as a user would and opens the MainActivity it starts. */
    protected static MainActivity signIn(String email, String password) {
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        type(login, R.id.companyName, email);
        type(login, R.id.passwordSignUp, password);
        click(login, R.id.logIn);
        return (MainActivity) open(nextStarted(login));
    }

    /** Logs in as signIn does, keeping the MainActivity's controller to drive its lifecycle. */
    protected static ActivityController<MainActivity> signInKeepingMain(String email, String password) {
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        type(login, R.id.companyName, email);
        type(login, R.id.passwordSignUp, password);
        click(login, R.id.logIn);
        return Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup();
    }

    /** The next activity the app started, waiting for it. */
    protected static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is kept in the array. A lambda cannot
        // assign a local variable.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The drawer BaseActivity built for the screen. */
    protected static Drawer.Result drawer(BaseActivity activity) {
        // Reads BaseActivity's private field by name. Renaming drawerResult there breaks every
        // drawer test.
        return ReflectionHelpers.getField(activity, "drawerResult");
    }

    /** Taps the drawer item at the position BaseActivity's listener gets (the drawer's list also counts its header). */
    protected static void pickDrawerItem(BaseActivity activity, int position) {
        ListView list = drawer(activity).getListView();
        // With one header row, JOB (4) is list row 5.
        int row = position + list.getHeaderViewsCount();
        // performItemClick needs the row's view, so the adapter builds one. A true result means a
        // listener handled the click.
        assertTrue(list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the part with the device's networks gone (Android reports none), then gives them back. */
    protected static void withoutNetwork(Runnable part) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The current infos are saved so the finally block restores them even when an assertion
        // inside part throws.
        NetworkInfo active = cm.getActiveNetworkInfo();
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        try {
            part.run();
        } finally {
            shadowOf(cm).setActiveNetworkInfo(active);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        }
    }

    /** Runs the part with the device's network up but the internet check failing, then lets it pass again. */
    protected static void withoutInternet(Runnable part) {
        // A .invalid name never resolves, so the internet check fails while the device still
        // reports a network.
        System.setProperty("internet.check.host", "offline.invalid");
        try {
            part.run();
        } finally {
            System.setProperty("internet.check.host", "localhost");
        }
    }

    /** A unique email no account has yet. */
    protected static String freshEmail(String name) {
        // The server keeps its accounts for the whole run, so the nanoTime suffix keeps each
        // call's email unused.
        return name + System.nanoTime() + "@test.example";
    }

    protected static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** The backend stand-in's answer to a GET, sent with the signed-in user's cookie if there is one. */
    protected static String serverGet(String path) {
        return serverRequest(path, null);
    }

    /** The backend stand-in's answer to a form POST. */
    protected static String serverPost(String path, String form) {
        return serverRequest(path, form);
    }

    private static String serverRequest(String path, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.port() + path).openConnection();
            // Only a GET carries the signed-in user's cookie. A form POST goes out without one.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            } else if (Constants.user != null && Constants.user.getCookie() != null) {
                connection.setRequestProperty("Cookie", Constants.user.getCookie());
            }
            // getInputStream throws on an error status, so a 4xx or 5xx answer fails the caller
            // with an IllegalStateException.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
