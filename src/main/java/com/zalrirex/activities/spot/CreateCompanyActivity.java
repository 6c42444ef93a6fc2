/*
 * A form screen for registering a new company spot: it loads the list of states in the background,
 * fills city and state from a zip lookup as the user types, checks the required fields, asks the
 * server whether the spot already exists, and creates it only when it does not. Control runs from
 * onCreate to FillState, which builds the state maps and the spinner. A save click then runs
 * validate and SpotsCheckDuplicate, whose result either shows the duplicate panel or calls
 * saveCompany. The states, statesReverse and statesIds maps are built once by fillState and read
 * later by the zip lookup and by spot building, so those paths assume FillState has already
 * finished.
 */
package com.zalrirex.activities.spot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.activities.BaseActivity;
import com.zalrirex.model.Spot;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.FontStylizer;
import com.zalrirex.utils.Utils;
import com.material.widget.CircularProgress;
import com.material.widget.FloatingEditText;
import com.material.widget.PaperButton;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The {@link android.app.Activity} used to create new spot
 */
public class CreateCompanyActivity extends BaseActivity implements TextWatcher,
        View.OnClickListener {

    /**
     * Application context, set in onCreate before FillState starts; fillState hands it to the
     * spinner adapter.
     */
    private static Context context;
    //Used in progress
    private CircularProgress circularProgress;
    private ScrollView scrollViewContent;
    private FloatingEditText companyName, companyStreet, companyOffice,
            companyCity, companyZip;
    private Spinner stateSpinner;
    private PaperButton createCompany, saveCompany;
    private ButtonFlat addCompany;
    private HintAdapter adapter;
    private ArrayList<String> values;
    /**
     * states maps a server key to a display name, statesReverse maps the name back to the key, and
     * statesIds maps a name to its position in the sorted spinner list.
     */
    private HashMap<String, String> states, statesReverse;
    private HashMap<String, Integer> statesIds;
    private String state;
    private Spot spot;
    private RelativeLayout relativeDuplicate;
    private TextView textViewSpotName, textViewSpotAddress;
    /**
     * Server reply from the duplicate check, written in the background and read in onPostExecute;
     * "successful" means a matching spot was found.
     */
    private String duplicateResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Initialize crash analytics mint
        Mint.initAndStartSession(this, getString(R.string.mint_id));
        setContentView(R.layout.activity_new_company);

        // Without permitAll, network calls made on the main thread (the zip lookup in
        // onTextChanged and saveCompany called from onPostExecute) would throw
        // NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setTitle(getString(R.string.title_activity_new_company));

        //initializing toolbar
        if (findViewById(R.id.toolbar) != null) {
            toolBarInitialize(R.id.toolbar);
            setBackButton();
        }


        circularProgress = (CircularProgress) findViewById(R.id.circularProgress);
        scrollViewContent = (ScrollView) findViewById(R.id.scrollViewContent);

        saveCompany = (PaperButton) findViewById(R.id.saveCompany);
        saveCompany.setOnClickListener(this);
        addCompany = (ButtonFlat) findViewById(R.id.addCompany);
        addCompany.setOnClickListener(this);
        relativeDuplicate = (RelativeLayout) findViewById(R.id.relativeDuplicate);

        textViewSpotName = (TextView) findViewById(R.id.textViewSpotName);
        textViewSpotAddress = (TextView) findViewById(R.id.textViewSpotAddress);

        companyName = (FloatingEditText) findViewById(R.id.companyName);
        companyStreet = (FloatingEditText) findViewById(R.id.companyStreet);
        companyOffice = (FloatingEditText) findViewById(R.id.companyOffice);
        companyCity = (FloatingEditText) findViewById(R.id.companyCity);
        companyZip = (FloatingEditText) findViewById(R.id.companyZip);
        stateSpinner = (Spinner) findViewById(R.id.companyState);

        // Looks up the same view id as saveCompany, so both fields refer to one button.
        createCompany = (PaperButton) findViewById(R.id.saveCompany);

        //Select font style
        companyName.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
        companyStreet.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
        companyOffice.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
        companyCity.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
        companyZip.setTypeface(FontStylizer.getRobotoRegularTypeface(this));

        context = getApplicationContext();

        // Fills the state spinner and its maps; the spinner stays on the hint until this finishes.
        new FillState().execute();

        // Only the zip field is watched, so typing there is what triggers the city and state
        // autofill.
        companyZip.addTextChangedListener(this);

    }

    /**
     * Adapter class to add hint to spinner
     */
    public class HintAdapter extends ArrayAdapter<String> {

        public HintAdapter(Context theContext, List<String> objects) {
            super(theContext, R.layout.item_spinner, objects);
        }

        @Override
        public int getCount() {
            // the last item is the hint and is not shown in the list
            int count = super.getCount();
            // Hides the trailing hint item from the dropdown: with 50 states plus the hint the
            // adapter holds 51 items but reports 50, while setSelection(50) can still show the
            // hint in the closed spinner.
            return count > 0 ? count - 1 : count;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveCompany:
                // Without a connection, the click stops here and no progress view is shown.
                if (!Utils.checkConnectionOnClickButton(this)) {
                    Toast.makeText(getApplicationContext(),
                            "Check your internet connection", Toast.LENGTH_LONG)
                            .show();
                    break;
                }
                if (validate()) {
                    //save called inside
                    circularProgress.setVisibility(View.VISIBLE);
                    scrollViewContent.setVisibility(View.GONE);
                    // Creation is not started here; SpotsCheckDuplicate decides in onPostExecute
                    // whether saveCompany runs.
                    new SpotsCheckDuplicate().execute();
                }
                break;
            case R.id.addCompany:
                Intent intent = new Intent(CreateCompanyActivity.this,
                        SpotActivity.class);

                // Opens SpotActivity for the spot id held in Constants.spotId, which is the spot
                // shown in the duplicate panel.
                intent.putExtra("spotID", Constants.spotId);
                startActivity(intent);
                break;

            default:
                break;
        }
    }


    /**
     * Rebuilds the spot from the form, validates again, and sends it with createSpot on the
     * calling thread. On success a non-cancelable dialog leads to SpotActivity; on any other
     * reply, including null, the screen closes.
     */
    public void saveCompany() {
        //Spot
        spot = new Spot();
        spot.setName(companyName.getText().toString());
        spot.setStreet(companyStreet.getText().toString());
        spot.setOffice(companyOffice.getText().toString());
        spot.setCity(companyCity.getText().toString());
        spot.setZip(companyZip.getText().toString());
        // A new spot starts with all three average ratings set to zero, sent as strings.
        spot.setAvRateRecommend("0.000");
        spot.setAvRateDelay("0.000");
        spot.setAvRateStaff("0.000");

        state = stateSpinner.getSelectedItem().toString();
        // The spot stores the server key, not the display name; picking the hint has no reverse
        // entry, so the lookup gives null.
        spot.setState(statesReverse.get(state));


        if (validate()) {

            String createResult = JsonClient.createSpot(spot);

            if (createResult != null && createResult.equals("successful")) {
                Toast.makeText(getApplicationContext(), "Company Created",
                        Toast.LENGTH_LONG).show();

                //Building dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        this);

                alertDialogBuilder.setTitle("Company added");

                // set dialog message
                alertDialogBuilder
                        .setMessage("Write a review")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Unlike the addCompany path, this intent carries no
                                        // spotID extra.
                                        Intent intent = new Intent(
                                                CreateCompanyActivity.this,
                                                SpotActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            } else {
                Toast.makeText(getApplicationContext(), "Spot was not saved",
                        Toast.LENGTH_LONG).show();
                this.finish();
            }
        }
    }

    /**
     * Checks the fields in a fixed order and reports only the first failure, so a blank name hides
     * errors in later fields. Returns true only when every check passes.
     */
    private boolean validate() {
        boolean valid = false;

        if (companyName.getText().toString().length() == 0) {
            companyName.setValidateResult(false, "Enter company name");
        } else if (companyStreet.getText().toString().length() == 0) {
            companyStreet.setValidateResult(false, "Enter street");
        } else if (companyCity.getText().toString().length() == 0) {
            companyCity.setValidateResult(false, "Enter city");
        } else if (stateSpinner.getSelectedItem().toString().equals("Select state")) {
            Toast.makeText(getApplicationContext(), "Choose state",
                    Toast.LENGTH_LONG).show();
        } else if (companyZip.getText().toString().length() < 5) {
            companyZip.setValidateResult(false, "Wrong zip code");
        } else {
            valid = true;
        }

        return valid;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A lookup runs once the text reaches 5 or 6 characters, on the UI thread, and runs again
        // on each edit while the length stays 5 or 6.
        if (s.length() == 5 || s.length() == 6) {
            String[] cityState = JsonClient
                    .requestStateAndCityByZip(s.toString().replaceAll(" ", "%20"));
            if (cityState != null && cityState[0] != null && cityState[1] != null) {
                companyCity.setText(cityState[0]);
                try {
                    // Maps the returned state key to its name and then to its spinner position; an
                    // unknown key gives a null Integer, and unboxing it throws the
                    // NullPointerException caught below, which leaves the selection as it was.
                    stateSpinner.setSelection(statesIds.get(states.get(cityState[1])));
                } catch (NullPointerException e) {
                }
            }
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Runs from FillState.doInBackground. The spinner positions come from the sorted name list, so
     * statesIds gives the index used by setSelection; for example, with names sorted as Alabama,
     * Alaska, the name Alaska maps to 1.
     */
    private void fillState() {
        states = JsonClient.requestStates();
        statesReverse = new HashMap<String, String>();
        Iterator it = states.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Entries are inverted so that the display name chosen in the spinner can be turned
            // back into the key the server expects.
            statesReverse.put(entry.getValue().toString(), entry.getKey().toString());

        }

        values = new ArrayList<String>(states.values());

        Collections.sort(values);

        statesIds = new HashMap<String, Integer>();
        for (int i = 0; i < values.size(); i++) {
            statesIds.put(values.get(i), i);
        }

        // The hint goes last after sorting, so every real state keeps the index stored in
        // statesIds and HintAdapter can drop the last item.
        values.add(getString(R.string.new_company_select_state));

        adapter = new HintAdapter(context, values);
        adapter.setDropDownViewResource(R.layout.drop_down_spinner_item);
        stateSpinner.setAdapter(adapter);
        // Starts on the hint, the last position.
        stateSpinner.setSelection(values.size() - 1);

        stateSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the spinner moves the selection from the hint to the first real state; a
                // state already chosen (by hand or from the zip) is kept. Returning false lets the
                // dropdown still open.
                if (stateSpinner.getSelectedItemPosition() == values.size() - 1)
                    stateSpinner.setSelection(0);
                return false;
            }
        });
    }

    /**
     * Hides the form behind the progress indicator while states load and shows it again when
     * loading completes.
     */
    private class FillState extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            circularProgress.setVisibility(View.VISIBLE);
            scrollViewContent.setVisibility(View.GONE);

        }

        @Override
        protected Void doInBackground(Void... params) {
            fillState();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            circularProgress.setVisibility(View.GONE);
            scrollViewContent.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Builds the spot on the UI thread in onPreExecute, because that step reads the form views;
     * only the network check runs in the background.
     */
    private class SpotsCheckDuplicate extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Spot
            spot = new Spot();
            spot.setName(companyName.getText().toString());
            spot.setStreet(companyStreet.getText().toString());
            spot.setOffice(companyOffice.getText().toString());
            spot.setCity(companyCity.getText().toString());
            spot.setZip(companyZip.getText().toString());
            spot.setAvRateRecommend("0.000");
            spot.setAvRateDelay("0.000");
            spot.setAvRateStaff("0.000");

            state = stateSpinner.getSelectedItem().toString();
            // Same key conversion as in saveCompany; validate has already rejected the hint, so a
            // real state name is selected here.
            spot.setState(statesReverse.get(state));

        }

        @Override
        protected Void doInBackground(Void... params) {
            duplicateResult = JsonClient.duplicateSpot(spot);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            circularProgress.setVisibility(View.GONE);
            scrollViewContent.setVisibility(View.VISIBLE);
            // On a duplicate, the existing spot's name comes from Constants.spotName, while the
            // address line comes from the form. Hiding the save button leaves addCompany as the
            // way forward.
            if (duplicateResult != null && duplicateResult.equals("successful")) {
                relativeDuplicate.setVisibility(View.VISIBLE);
                textViewSpotName.setText(Constants.spotName);
                textViewSpotAddress.setText(spot.getStreet()+ ", " + spot.getCity() + ", " + spot.getState() + " " + spot.getZip());
                saveCompany.setVisibility(View.GONE);
            } else {
                // Any other reply, including null, falls through to creation, and saveCompany
                // rebuilds the spot from the current form values.
                saveCompany();
            }
        }
    }

}
