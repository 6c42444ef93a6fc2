package com.zalrirex.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.Utils;
import com.material.widget.FloatingEditText;
import com.material.widget.PaperButton;

/**
 * Dialog that sends the signed-in user's message about a job to the developer address.
 */
public class JobDialogFragment extends DialogFragment implements View.OnClickListener {

    private FloatingEditText jobText;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().setTitle("Job");

        View v = inflater.inflate(R.layout.dialog_job, null);

        jobText = (FloatingEditText) v.findViewById(R.id.jobText);

        PaperButton sendJob = (PaperButton) v.findViewById(R.id.sendJob);
        sendJob.setOnClickListener(this);

        return v;
    }

    public void onClick(View v) {
        if (!Utils.checkConnectionOnClickButton(getActivity())) {
            Toast.makeText(getActivity(), "Check your internet connection", Toast.LENGTH_LONG).show();
        } else if (jobText.getText().toString().equals("")) {
            jobText.setValidateResult(false, "The message field is empty");
        } else {
            new SendMail(getActivity().getApplicationContext(), jobText.getText().toString()).execute();
            dismiss();
        }
    }

    /**
     * Holds the application context, so the result toast still shows after the dialog is gone.
     */
    private static class SendMail extends AsyncTask<Void, Void, String> {

        private final Context context;
        private final String text;

        SendMail(Context context, String text) {
            this.context = context;
            this.text = text;
        }

        @Override
        protected String doInBackground(Void... params) {
            return JsonClient.sendDeveloperEmail(Constants.user.getFirstName() + " " + Constants.user.getLastName(),
                    Constants.user.getEmail(), text, "", "");
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && result.equals("successful")) {
                Toast.makeText(context, "Thank you! Your message was sent.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "The message was not sent", Toast.LENGTH_LONG).show();
            }
        }
    }
}
