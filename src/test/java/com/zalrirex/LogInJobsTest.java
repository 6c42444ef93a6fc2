package com.zalrirex;

import com.zalrirex.activities.login.LogInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogInJobsTest extends JobTestBase {

    @Test
    public void launcherShowsTheLogInForm() {
        LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.companyName).isShown());
        assertTrue(activity.findViewById(R.id.passwordSignUp).isShown());
        assertEquals("Log in", text(activity.getWindow().getDecorView(), R.id.logIn));
        assertTrue(activity.findViewById(R.id.signUp).isShown());
    }
}
