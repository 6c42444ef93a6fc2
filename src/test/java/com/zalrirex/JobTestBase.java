package com.zalrirex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.haulerhub.HaulerHub;
import com.zalrirex.activities.MainActivity;
import com.zalrirex.activities.login.LogInActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in once for the run and points the app at it (before JsonClient is
 * loaded), then helps the jobs' tests drive the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected static final String DRIVER_EMAIL = "driver@haulerhub.example";
    protected static final String DRIVER_PASSWORD = "driver123";
    protected static final HaulerHub server = startServer();

    private static HaulerHub startServer() {
        try {
            HaulerHub hub = HaulerHub.start(0);
            System.setProperty("haulerhub.url", "http://localhost:" + hub.port());
            System.setProperty("internet.check.host", "localhost");
            return hub;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, letting background work finish, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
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

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the activity an intent names, as the system would. */
    protected static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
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

    /** The next activity the app started, waiting for it. */
    protected static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
