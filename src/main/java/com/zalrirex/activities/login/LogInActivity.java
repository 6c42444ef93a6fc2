/*
 * Shows the sign-in screen and logs the user in, either from a typed email and password or
 * automatically from credentials kept in the "SpotSettings" preferences. onCreate wires every
 * button to onClick. LogInTask is started from onResume, when the device is online and an email is
 * stored, or from the login button. The task shows a blocking progress dialog, writes any
 * non-empty typed credentials into preferences, sends the resulting pair to JsonClient.logIn and
 * fills the shared Constants.user. On a "successful" reply it saves the login state and replaces
 * this screen with MainActivity; any other reply is shown as a toast.
 */
package com.zalrirex.activities.login;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.activities.MainActivity;
import com.zalrirex.activities.ResetPassActivity;
import com.zalrirex.fragments.ConnectionDialogFragment;
import com.zalrirex.model.User;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.SPrefs;
import com.zalrirex.utils.Utils;
import com.material.widget.FloatingEditText;
import com.material.widget.PaperButton;
import com.splunk.mint.Mint;

public class LogInActivity extends Activity implements View.OnClickListener {

    /**
     * Name of the private preference file; the two keys below hold the remembered email and
     * password, and a non-empty stored email is what triggers automatic login in onResume.
     */
    private final String APP_PREFERENCES = "SpotSettings";
    private final String USER_EMAIL = "user_email";
    private final String USER_PASSWORD = "user_password";
    /**
     * Created once in onCreate; isAdded is checked before every show and dismiss, so the same
     * fragment is not shown twice or dismissed when it is not on screen.
     */
    private DialogFragment dialogConnection;
    /**
     * Shown for the whole login request and dismissed at the end of onPostExecute, whatever the
     * outcome.
     */
    private ProgressDialog pd;
    //Find views
    private FloatingEditText editTextUserName;
    private FloatingEditText editTextPassword;
    private PaperButton buttonSign;
    private PaperButton buttonLogin;
    private ButtonFlat buttonPassForgot;
    private ButtonFlat buttonTerm;
    private ButtonFlat buttonPrivacy;
    /**
     * This activity, kept for use as a Context inside LogInTask.
     */
    private Activity logActiity;
    /**
     * Reused for every navigation in onClick and onPostExecute.
     */
    private Intent intent;
    private SharedPreferences spotPreferences;
    /**
     * Opened anew by each LogInTask run.
     */
    private SharedPreferences.Editor ed;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, getString(R.string.mint_id));
        setContentView(R.layout.activity_login);

        //Build connection dialog
        dialogConnection = new ConnectionDialogFragment();

        spotPreferences = getSharedPreferences(APP_PREFERENCES, this.MODE_PRIVATE);
        logActiity = this;
        //find all views on Login Activity
        editTextUserName = (FloatingEditText) findViewById(R.id.companyName);
        editTextPassword = (FloatingEditText) findViewById(R.id.passwordSignUp);
        buttonSign = (PaperButton) findViewById(R.id.signUp);
        buttonSign.setOnClickListener(this);
        buttonLogin = (PaperButton) findViewById(R.id.logIn);
        buttonLogin.setOnClickListener(this);
        buttonPassForgot = (ButtonFlat) findViewById(R.id.passwordForgot);
        buttonPassForgot.setOnClickListener(this);
        buttonTerm = (ButtonFlat) findViewById(R.id.button2);
        buttonTerm.setOnClickListener(this);
        buttonPrivacy = (ButtonFlat) findViewById(R.id.button3);
        buttonPrivacy.setOnClickListener(this);

        //network in UI-thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // Permits everything on the main thread, so network calls made there do not trigger
        // StrictMode penalties.
        StrictMode.setThreadPolicy(policy);
        //Progress bar label
        pd = new ProgressDialog(this);
        pd.setMessage("Logging in ...");
        // Not cancelable, so the user cannot dismiss it with back while a request is running.
        pd.setCancelable(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        //Check internet connection
        if (!Utils.checkConnectionOnClickButton(this)) {
            // When offline, the connection dialog is shown instead of logging in; the isAdded
            // check stops repeated resumes from adding it again.
            if (!dialogConnection.isAdded()) {
                dialogConnection.show(getFragmentManager(), "connectionDialog");
            }
        } else if (!spotPreferences.getString(USER_EMAIL, "").equals("")) {
            // Online with a remembered email, login starts without a click; typed fields are used
            // only when they hold text, so empty fields fall back to the stored pair.
            new LogInTask().execute();

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signUp:
                intent = new Intent(this.getBaseContext(), SignUpActivity.class);
                startActivity(intent);
                break;
            case R.id.logIn:
                // Email is checked before password, so with both empty only the email field is
                // marked; the request starts only when both contain text, and the email format is
                // not checked here.
                if (editTextUserName.getText().toString().equals("")) {
                    editTextUserName.setValidateResult(false, "Email is not valid");
                } else {
                    if (editTextPassword.getText().toString().equals("")) {
                        editTextPassword.setValidateResult(false, "The password field is empty");
                    } else {
                        new LogInTask().execute();
                    }
                }
                break;
            case R.id.passwordForgot:
                intent = new Intent(this, ResetPassActivity.class);
                startActivity(intent);
                break;
            case R.id.button2:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://freight-site.example/about/terms-of-service"));
                startActivity(intent);
                break;
            case R.id.button3:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://freight-site.example/about/privacy-policy"));
                startActivity(intent);
                break;
        }
    }

    //Log the user in with the entered or stored credentials
    private class LogInTask extends AsyncTask<String, Void, String> {

        /**
         * Runs on the main thread before the request: closes a connection dialog left open by
         * onResume, then shows the progress dialog.
         */
        @Override
        protected void onPreExecute() {
            //Close connection dialog
            if (dialogConnection.isAdded()) {
                dialogConnection.dismiss();
            }
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Non-empty typed values overwrite the remembered ones before the request, so a typed
            // email replaces the stored one even if this login then fails; an empty field leaves
            // its stored value as it was.
            ed = spotPreferences.edit();
            if (!editTextPassword.getText().toString().equals("")) {
                ed.putString(USER_PASSWORD, editTextPassword.getText().toString());
            }
            if (!editTextUserName.getText().toString().equals("")) {
                ed.putString(USER_EMAIL, editTextUserName.getText().toString());
            }

            ed.commit();

            if (spotPreferences.getString(USER_EMAIL, "").equals("")) {
                // Both branches replace Constants.user with a fresh User holding the credentials
                // actually sent, which onPostExecute later saves.
                Constants.user = new User();
                Constants.user.setEmail(editTextUserName.getText().toString());
                Constants.user.setPassword(editTextPassword.getText().toString());

                return JsonClient.logIn(editTextUserName.getText().toString(), editTextPassword.getText().toString(), logActiity);
            } else {
                Constants.user = new User();
                Constants.user.setEmail(spotPreferences.getString(USER_EMAIL, ""));
                Constants.user.setPassword(spotPreferences.getString(USER_PASSWORD, ""));
                return JsonClient.logIn(spotPreferences.getString(USER_EMAIL, ""), spotPreferences.getString(USER_PASSWORD, ""), logActiity);
            }

        }

        @Override
        protected void onPostExecute(String response) {
            // Three outcomes: null gives a fixed message, any text other than "successful" is
            // shown as the server's own message, and only "successful" goes on to navigation.
            if (response == null) {
                Toast.makeText(logActiity, "Server response is null", Toast.LENGTH_LONG).show();
            } else if (!response.equals("successful")) {
                Toast.makeText(logActiity, response, Toast.LENGTH_LONG).show();
            } else {
                // Persists Constants.user, then opens MainActivity and finishes this activity so
                // back does not return to the login screen.
                SPrefs.saveLoginState(Constants.user, logActiity);
                intent = new Intent(logActiity, MainActivity.class);
                startActivity(intent);
                finish();
                try {
                    // An email confirmation flag of 0 on Constants.user shows a reminder toast
                    // naming the email.
                    if (Constants.user.getEmailConfirmation() == 0) {
                        Toast.makeText(logActiity, "You haven't confirmed your email " + Constants.user.getEmail() + " yet. Please do it now. We sent you a link.", Toast.LENGTH_LONG).show();
                    }
                } catch (NullPointerException e) {
                    // nothing, global variable Constants.user does not exist
                }

            }
            // Reached on every branch, after the toast or the navigation.
            pd.dismiss();
        }
    }

}
