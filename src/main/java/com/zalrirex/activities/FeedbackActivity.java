/*
 * Feedback form that pre-fills the sender's name and email from Constants.user. Sending first
 * checks connectivity and that the text is not empty. It then passes the message to
 * JsonClient.sendEmail in a background AsyncTask, and afterwards thanks the user and closes.
 * Because the task is a static nested class, it reaches the text field and the activity through
 * static fields set in onCreate.
 */
package com.zalrirex.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.Utils;
import com.material.widget.FloatingEditText;
import com.material.widget.PaperButton;
import com.splunk.mint.Mint;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private FloatingEditText companyName;
    private FloatingEditText companyEmail;
    private PaperButton sendFeedback;
    /**
     * Static so the static SendMail task can read the text; set in each onCreate.
     */
    private static FloatingEditText companyFeedbackText;

    /**
     * The task uses this for its toast and finish(); it points at the most recently created
     * FeedbackActivity.
     */
    private static Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Mint.initAndStartSession(this, getString(R.string.mint_id));
        setContentView(R.layout.activity_feedback);
        setTitle("Feedback");
        // Repeats the permissive policy that BaseActivity.onCreate has already applied.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        companyFeedbackText = (FloatingEditText) findViewById(R.id.companyFeedbackText);
        companyName = (FloatingEditText) findViewById(R.id.companyName);
        // Relies on Constants.user being set; super.onCreate tries to restore it from the stored
        // login first.
        companyName.setText(Constants.user.getFirstName() + " " + Constants.user.getLastName());
        companyEmail = (FloatingEditText) findViewById(R.id.companyEmail);
        companyEmail.setText(Constants.user.getEmail());

        sendFeedback = (PaperButton) findViewById(R.id.sendFeedback);

        sendFeedback.setOnClickListener(this);

        // Called after setContentView so R.id.toolbar exists; setBackButton then depends on the
        // action bar this sets.
        toolBarInitialize(R.id.toolbar);
        setBackButton();
        activity = this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendFeedback:
                if (!Utils.checkConnectionOnClickButton(this)) {
                    Toast.makeText(getApplicationContext(), "Check your internet connection", Toast.LENGTH_LONG).show();
                } else if (companyFeedbackText.getText().toString().equals("")) {
                    companyFeedbackText.setValidateResult(false, "The Feedback text field is empty");
                } else {
                    new SendMail().execute();
                }
                break;
        }
    }

    private static class SendMail extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The name and email come from Constants.user, not from the editable fields, so edits
            // to those fields are not sent. The call's result is not checked.
            JsonClient.sendEmail(Constants.user.getFirstName() + " " + Constants.user.getLastName(), Constants.user.getEmail(), companyFeedbackText.getText().toString(), "", "");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the request finishes, whatever the request did.
            Toast.makeText(activity, "Thank you for the feedback!", Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
}
