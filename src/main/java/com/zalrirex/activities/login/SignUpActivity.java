/*
 * Collects first name, last name, email and a password with confirmation, marks the first invalid
 * field on the form, and when all pass hands a new User to SignUpAsync for registration.
 * createAccount is the only action and receives the clicked View, which it does not use. It checks
 * connectivity first and only shows a toast when offline. onCreate sets a thread policy that
 * permits network calls on the main thread.
 */
package com.zalrirex.activities.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import com.zalrirex.R;
import com.zalrirex.asyncs.SignUpAsync;
import com.zalrirex.model.User;
import com.zalrirex.utils.FontStylizer;
import com.zalrirex.utils.Utils;
import com.zalrirex.utils.Validator;
import com.material.widget.FloatingEditText;
import com.material.widget.PaperButton;
import com.splunk.mint.Mint;

public class SignUpActivity extends Activity {
    /**
     * Looked up afresh on every createAccount call rather than in onCreate.
     */
    private FloatingEditText confirmPassword, firstName, lastName, email,
            password;
    private PaperButton createAccount;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, getString(R.string.mint_id));
        setContentView(R.layout.activity_signup);

        createAccount = (PaperButton) findViewById(R
                .id.createAccount);

        //network in UI-thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

    }

    public void createAccount(View view) {

        //Check internet connection
        if (!Utils.checkConnectionOnClickButton(this)) {
            Toast.makeText(this.getApplicationContext(),
                    "Check your internet connection", Toast.LENGTH_LONG)
                    .show();
        } else {
            //Get params from fields
            //Get views
            firstName = (FloatingEditText) findViewById(R.id.companyName);
            lastName = (FloatingEditText) findViewById(R.id.lastName);
            email = (FloatingEditText) findViewById(R.id.emailSignUp);
            password = (FloatingEditText) findViewById(R.id.passwordSignUp);
            confirmPassword = (FloatingEditText) findViewById(R.id.passwordConfirm);

            //Set font
            firstName.setTypeface(FontStylizer
                    .getRobotoRegularTypeface(this));
            lastName.setTypeface(FontStylizer
                    .getRobotoRegularTypeface(this));
            email.setTypeface(FontStylizer
                    .getRobotoRegularTypeface(this));
            password.setTypeface(FontStylizer
                    .getRobotoRegularTypeface(this));
            confirmPassword.setTypeface(FontStylizer
                    .getRobotoRegularTypeface(this));

            //Validate fields
            if (password.getText().toString().length() < 6) {
                password.setValidateResult(false, "Password length must be at least 6 characters!");
            } else if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
                password.setValidateResult(false, "The confirmed password does not match");
                confirmPassword.setValidateResult(false, "The confirmed password does not match");
            } else if (firstName.getText().toString().length() < 1) {
                firstName.setValidateResult(false, "First Name is mandatory");
            } else if (lastName.getText().toString().length() < 1) {
                lastName.setValidateResult(false, "Last Name is mandatory");
            } else if (email.getText().toString().length() < 1) {
                email.setValidateResult(false, "Email is mandatory");
            } else if (!Validator.isValidEmail(email.getText().toString())) {
                email.setValidateResult(false, "Email is not valid");
            } else {
                user = new User();
                user.setEmail(email.getText().toString());
                user.setPassword(password.getText().toString());
                user.setFirstName(firstName.getText().toString());
                user.setLastName(lastName.getText().toString());
                // The task gets this activity as its context; the toast below appears as soon as
                // the task is started, before any server reply.
                SignUpAsync signUpAsync = new SignUpAsync(this);
                signUpAsync.execute(user);
                Toast.makeText(SignUpActivity.this, "Please confirm your email address - we've sent you a link", Toast.LENGTH_LONG).show();
            }
        }
    }
}
