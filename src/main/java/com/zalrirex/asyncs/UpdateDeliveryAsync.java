/*
 * Marks a delivery as accepted in the background, sending the id given as the first parameter
 * together with the current UTC time. When the reply is "successful" the accept button is hidden;
 * any other reply shows an error toast.
 */
package com.zalrirex.asyncs;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.Utils;
import com.material.widget.PaperButton;

public class UpdateDeliveryAsync extends AsyncTask<String, Void, String> {

    private Activity act;
    private PaperButton bAccept;

    public UpdateDeliveryAsync(Activity act, PaperButton bAccept) {
        this.act = act;
        this.bAccept = bAccept;
    }

    @Override
    protected String doInBackground(String... params) {
        // The timestamp uses the same pattern that DeliveryAcceptAdapter parses planned dates
        // with, formatted in UTC.
        return JsonClient.updateDeliveryAccept(act, params[0], Utils.getUTCDateTimeAsString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
    }

    @Override
    protected void onPostExecute(String s) {
        if (s.equals("successful")) {
            bAccept.setVisibility(View.GONE);
        } else {
            Toast.makeText(act, "Error while accepting delivery", Toast.LENGTH_LONG).show();
        }
    }
}
