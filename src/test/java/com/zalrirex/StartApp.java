/*
 * Runs the app's launcher activity under Robolectric with native graphics, prints the text of each
 * visible TextView and renders the window into a 480x800 PNG. If the start.login property is set,
 * it fills the two form fields, taps the log-in view, opens the activity started next and captures
 * that screen the same way.
 */
package com.zalrirex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (see README): the backend stand-in and the manifest's launcher activity under
 * Robolectric. Prints the texts the first screen shows and saves it to target/start.png. With
 * -Dstart.login=EMAIL/PASSWORD it logs in on that screen and does the same for the screen it lands on
 * (target/start-2.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends JobTestBase {

    @Test
    public void start() throws Exception {
        // The activity is looked up by the manifest's launcher entry, not named by class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = open(launch);
        waitFor(() -> true);
        show(activity, "target/start.png");
        String login = System.getProperty("start.login");
        if (login != null) {
            type(activity, R.id.companyName, login.split("/")[0]);
            type(activity, R.id.passwordSignUp, login.split("/")[1]);
            click(activity, R.id.logIn);
            Activity landed = open(nextStarted(activity));
            waitFor(() -> true);
            Thread.sleep(1000);
            waitFor(() -> true);
            show(landed, "target/start-2.png");
        }
    }

    private static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        printTexts(root);
        // Measuring and laying out at exactly 480x800 matches the bitmap, so draw fills the whole
        // image whatever size the window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }

    private static void printTexts(View view) {
        // Invisible or gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView prints its hint instead; a missing hint prints "(hint) null".
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(hint) " + text.getHint();
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
