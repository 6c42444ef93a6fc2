/*
 * Lets the logged-in user change their first and last name and sends the change to the server.
 * onCreate loads the user from the saved login state and prefills the two fields. save validates
 * the fields and calls JsonClient.updateProfile synchronously on the main thread. On a
 * "successful" reply it copies the names into Constants.user and the saved login state. The screen
 * closes after any server reply.
 */
package com.zalrirex.activities.profil;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.activities.BaseActivity;
import com.zalrirex.model.User;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.SPrefs;
import com.zalrirex.utils.Utils;
import com.material.widget.FloatingEditText;
import com.splunk.mint.Mint;

public class EditProfileActivity extends BaseActivity {

    private User user;
    private FloatingEditText firstName;
    private FloatingEditText lastName;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, getString(R.string.mint_id));
        setContentView(R.layout.activity_edit_profile);

        // restoreLoginState must return a user here, since its names are read right below.
        user = SPrefs.restoreLoginState(this);


        setTitle("Edit profile");
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();

        StrictMode.setThreadPolicy(policy);

        //Find views
        firstName = (FloatingEditText)findViewById(R.id.companyName);
        // The last-name field uses the companyStreet id.
        lastName = (FloatingEditText)findViewById(R.id.companyStreet);
        //initialize fields
        if (user.getFirstName()!=null) {
            // A null name leaves the field as the layout defines it.
            firstName.setText(user.getFirstName());
        }
        if (user.getLastName()!=null) {
            lastName.setText(user.getLastName());
        }

        toolBarInitialize(R.id.toolbar);
        setBackButton();

    }

    public void save(View view) {
        //Check internet connection
        if (!Utils.checkConnectionOnClickButton(this)) {
            Toast.makeText(this.getApplicationContext(),
                    "Check your internet connection",
                    Toast.LENGTH_LONG).show();
        } else {
            //Find views
            firstName = (FloatingEditText)findViewById(R.id.companyName);
            lastName = (FloatingEditText)findViewById(R.id.companyStreet);

            // Each field is checked on its own, so both can show an error in one click; a
            // non-empty value is copied into user even when the other field fails.
            if (firstName.getText().toString().isEmpty()) {
                firstName.setValidateResult(false, "The First name field is empty");
            } else {
                user.setFirstName(firstName.getText().toString());
            }
            if (lastName.getText().toString().isEmpty()) {
                lastName.setValidateResult(false, "The Last name field is empty");
            } else {
                user.setLastName(lastName.getText().toString());
            }
            // The request is sent only when both fields have text; the thread policy set in
            // onCreate lets it run on the main thread.
            if (!lastName.getText().toString().isEmpty() && !firstName.getText().toString().isEmpty()) {
                if ("successful".equals(JsonClient.updateProfile(user))) {
                    // Constants.user is updated as well, so other screens reading the shared user
                    // see the new names.
                    Constants.user.setFirstName(user.getFirstName());
                    Constants.user.setLastName(user.getLastName());
                    SPrefs.saveLoginState(user, this);
                    Toast.makeText(getApplicationContext(),
                            "Changes saved",
                            Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getApplicationContext(),
                            "Changes were not saved",
                            Toast.LENGTH_LONG).show();
                }
                // Closes the screen after success and after failure; a validation error keeps it
                // open.
                this.finish();
            }
        }
    }
}
