/*
 * Password-recovery screen. It validates the typed email and sends it through JsonClient.resetPass
 * on the UI thread, which the permissive StrictMode policy in onCreate allows. The screen closes
 * only when the reply is "successful"; any other reply, including null, shows an error toast and
 * keeps the screen open. It extends plain Activity, so it gets no drawer and no restored user.
 */
package com.zalrirex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import com.zalrirex.R;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.Validator;
import com.material.widget.FloatingEditText;
import com.material.widget.PaperButton;
import com.splunk.mint.Mint;

public class ResetPassActivity extends Activity implements View.OnClickListener {
    private FloatingEditText textViewEmail;
    private PaperButton buttonConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Mint.initAndStartSession(this, this.getString(R.string.mint_id));

        setContentView(R.layout.activity_reset_pass);
        setTitle("Password recovery");
        //network in UI-thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // Needed here because this class extends Activity rather than BaseActivity, so the base
        // policy is never set.
        StrictMode.setThreadPolicy(policy);

        textViewEmail = (FloatingEditText) findViewById(R.id.textViewEmail);
        buttonConfirm = (PaperButton) findViewById(R.id.buttonConfirm);
        buttonConfirm.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonConfirm:
                // The only case, so the missing break has no effect.
                resetPass();
        }
    }

    private void resetPass() {
        // An invalid email only marks the field; no request is made.
        if (!Validator.isValidEmail(textViewEmail.getText().toString())) {
            textViewEmail.setValidateResult(false, "Email is not valid");
        } else {
            String res = JsonClient.resetPass(textViewEmail.getText().toString());
            // The null check comes first so that a null reply falls to the error toast instead of
            // throwing.
            if ((res != null) && res.equals("successful")){
                Toast.makeText(getApplicationContext(), "Please check your email for password recovery instructions", Toast.LENGTH_LONG).show();
                finish();
            }
            else {
                Toast.makeText(getApplicationContext(), "An error occurred. Try again", Toast.LENGTH_LONG).show();
            }
        }
    }
}
