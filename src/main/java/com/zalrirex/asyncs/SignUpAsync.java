/*
 * Signs a user up and, when that succeeds, logs in with the same credentials before opening the
 * main screen. A progress dialog shown in onPreExecute is dismissed in onPostExecute. The
 * background step returns the login result, or null when sign-up did not report success. login
 * copies the user's details into the shared Constants.user, which onPostExecute saves as the login
 * state.
 */
package com.zalrirex.asyncs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zalrirex.Constants;
import com.zalrirex.activities.MainActivity;
import com.zalrirex.model.User;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.SPrefs;

public class SignUpAsync extends AsyncTask<User, Void, String> {

    private Activity act;
    private String resultSignUp;
    private String resultLogIn;
    private ProgressDialog dialog;

    public SignUpAsync(Activity act) {
        this.act = act;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(act);
        dialog.setMessage("Signing up ...");
        dialog.show();
    }

    @Override
    protected String doInBackground(User... params) {
        // Only params[0] is used, so callers pass a single User.
        resultSignUp = JsonClient.signUp(params[0], act);
        resultLogIn = null;
        if (resultSignUp != null && resultSignUp.equals("successful")) {
            // Toasts must be shown from the UI thread, so this one is posted from the background
            // step with runOnUiThread.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(act, "Account created", Toast.LENGTH_LONG).show();
                }
            });
            resultLogIn = login(params[0]);
        }
        // null covers both a failed sign-up and a null login reply, so onPostExecute shows the
        // same message for both.
        return resultLogIn;
    }

    @Override
    protected void onPostExecute(String response) {
        try {
            // If dismissing fails with IllegalArgumentException, the catch still lets the result
            // below be handled.
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (response == null) {
            Toast.makeText(act, "Server response is null", Toast.LENGTH_LONG).show();
        } else if (!response.equals("successful")) {
            Toast.makeText(act, response, Toast.LENGTH_LONG).show();
        } else {
            SPrefs.saveLoginState(Constants.user, act);
            Intent intent = new Intent(act, MainActivity.class);
            act.startActivity(intent);
            // finish removes this screen, so Back from MainActivity does not return to sign-up.
            act.finish();
        }
    }

    public String login(User user) {
        // These fields are set before the request, so Constants.user holds them even when login
        // fails.
        Constants.user.setEmail(user.getEmail());
        Constants.user.setPassword(user.getPassword());
        Constants.user.setFirstName(user.getFirstName());
        Constants.user.setLastName(user.getLastName());
        return JsonClient.logIn(user.getEmail(), user.getPassword(), act);
    }
}
