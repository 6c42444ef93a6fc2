/*
 * Shows one stop of a delivery, either the shipper or a receiver, which arrives as JSON in the
 * intent. The user rates it with three star bars, sets the overnight and lumper switches, picks
 * sign-in and sign-out times and adds a comment. The review is then sent to the server, or stored
 * on the device when there is no network. onCreate reads the intent extras once. onResume rebuilds
 * and wires the views on every resume, loads the stop's aggregate rating, and then either starts a
 * new review or shows an existing one read-only. The shared deliveryReview field is filled by the
 * pickers and by saveClicked, then passed to saveReview, and an offline save also writes the new
 * review id back into the stored delivery list.
 */
package com.zalrirex.activities.delivery;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.activities.BaseActivity;
import com.zalrirex.activities.spot.SpotActivity;
import com.zalrirex.model.Spot;
import com.zalrirex.model.delivery.Delivery;
import com.zalrirex.model.delivery.DeliveryReview;
import com.zalrirex.model.delivery.ShipperReceiver;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.FontStylizer;
import com.zalrirex.utils.SPrefs;
import com.zalrirex.utils.Utils;
import com.material.widget.PaperButton;
import com.splunk.mint.Mint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

/**
 * A single onClick handles every button and routes by view id: save, the spot name, and the two
 * sign-date buttons.
 */
public class DeliveryReviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds this activity so the anonymous listeners and async callbacks can show toasts and read
     * resources.
     */
    private Context context;

    /**
     * Set only by getSpot's callback; it stays null when the request returns nothing or the device
     * is offline.
     */
    private Spot spot;

    private LinearLayout llSpotReviewsContainer;
    private TextView tvSpotName, tvAppointment, tvAddress, tvComment, tvReviewsNum;
    private ScrollView svGlobal;
    private Switch sOvernight, sLumper;
    private EditText etLumperService, etComment;
    private Button bSignedIn, bSignedOut;
    private PaperButton saveReviewDelivery;
    private RatingBar ratingBarTotalReviews, ratingBarTimeReview, ratingBarStaffReview, ratingBarOverallReview;

    /**
     * Parsed from the "shipperReceiver" extra; when that extra is absent it stays null and
     * setupViews leaves the header as the layout defines it.
     */
    private ShipperReceiver shipperReceiver;
    /**
     * Kept across resumes, so sign times chosen in the pickers survive until Save builds the rest
     * of the review.
     */
    private DeliveryReview deliveryReview;
    private String deliveryID, reviewID;
    /**
     * Defaults to -1 when the extra is absent; 0 means the shipper, and n > 0 means receiver n - 1
     * in the delivery's receiver list, as updateDeliveries uses it.
     */
    private int reviewPos;

    /**
     * True from the moment a date is chosen until a time is set or the time picker is cancelled.
     */
    private boolean isShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the crash-reporting session before the layout is inflated.
        Mint.initAndStartSession(this, getString(R.string.mint_id));
        setContentView(R.layout.activity_delivery_review);

        context = this;

        Intent intent = getIntent();
        String jsonSR = intent.getStringExtra("shipperReceiver");
        deliveryID = intent.getStringExtra("deliveryID");
        reviewID = intent.getStringExtra("reviewID");
        reviewPos = intent.getIntExtra("reviewPos", -1);

        // Example: reviewPos 0 gives "Shipper" and reviewPos 2 gives "Receiver"; -1 keeps the
        // default title.
        if (reviewPos != -1) {
            if (reviewPos == 0) {
                setTitle("Shipper");
            } else if (reviewPos > 0) {
                setTitle("Receiver");
            }
        }

        if (jsonSR != null) {
            Gson gson = new Gson();
            shipperReceiver = gson.fromJson(jsonSR, ShipperReceiver.class);
        }

        // Must follow setContentView, because the toolbar is looked up by id in the inflated
        // layout.
        toolBarInitialize(R.id.toolbar);
        setBackButton();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views are looked up again and listeners set again on each resume, and the star tints are
        // reapplied too.
        initViews();
        setupViews();

        // Offline, the aggregate-rating block is hidden; online, getSpot shows or hides it once
        // its result arrives.
        if (Utils.isNetworkConnected(context)) {
            getSpot();
        } else {
            llSpotReviewsContainer.setVisibility(View.GONE);
        }

        // The review id selects the source. No id means a new, editable review, created on the
        // first resume and kept on later ones with the sign times already chosen. An "id-" prefix
        // marks a review saved on the device while offline. Any other id is fetched from the
        // server and shown read-only.
        if (reviewID == null) {
            if (deliveryReview == null) {
                deliveryReview = new DeliveryReview();
            }
            // Only the new-review branch makes the comment field focusable; in the other branches
            // setupReview later disables it.
            etComment.setFocusableInTouchMode(true);
            etComment.setFocusable(true);
        } else if (reviewID.startsWith("id-")) {
            deliveryReview = SPrefs.restoreReviewById(reviewID, context);
            setupReview();
        } else {
            getDeliveryReview();
        }
    }

    private void initViews() {
        llSpotReviewsContainer = (LinearLayout) findViewById(R.id.ll_spot_reviews_container);
        tvSpotName = (TextView) findViewById(R.id.tv_delivery_review_spot_name);
        tvAppointment = (TextView) findViewById(R.id.tv_delivery_review_appointment);
        tvAddress = (TextView) findViewById(R.id.tv_delivery_review_address);
        tvComment = (TextView) findViewById(R.id.tv_delivery_review_comment);
        tvReviewsNum = (TextView) findViewById(R.id.tv_delivery_review_reviews_num);
        svGlobal = (ScrollView) findViewById(R.id.sv_delivery_review_global);
        sOvernight = (Switch) findViewById(R.id.s_overnight);
        sLumper = (Switch) findViewById(R.id.s_lumper_service);
        etLumperService = (EditText) findViewById(R.id.et_lumper_service);
        bSignedIn = (Button) findViewById(R.id.b_signed_in_date);
        bSignedOut = (Button) findViewById(R.id.b_signed_out_date);
        saveReviewDelivery = (PaperButton) findViewById(R.id.saveReviewDelivery);
        saveReviewDelivery.setOnClickListener(this);
        ratingBarTotalReviews = (RatingBar) findViewById(R.id.rb_delivery_review_rating);
        ratingBarTimeReview = (RatingBar) findViewById(R.id.rb_delivery_review_time);
        ratingBarStaffReview = (RatingBar) findViewById(R.id.rb_delivery_review_staff);
        ratingBarOverallReview = (RatingBar) findViewById(R.id.rb_delivery_review_overall);
        etComment = (EditText) findViewById(R.id.et_delivery_review_comment);
    }

    private void setupViews() {
        if (shipperReceiver != null) {
            tvSpotName.setText(shipperReceiver.getId().name);

            // The quoted 'Z' is matched as literal text, so the timestamp is read in the device's
            // default time zone and not as UTC.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // Parsing "0530" with this pattern gives a Date whose hour is 5 and minute is 30; only
            // those two fields are used.
            SimpleDateFormat offsetFormatter = new SimpleDateFormat("HHmm");
            try {

                Date plannedDate = dateFormatter.parse(shipperReceiver.getPlannedDate());

                Log.d("qwerty", "d1=" + plannedDate);

                String stringOffset = shipperReceiver.getTimeZoneOffset();
                if (stringOffset != null && stringOffset.length() > 0) {
                    String sign = "";

                    // Only a five-character offset yields a sign; the first character is removed
                    // in every case before the digits are parsed.
                    if (stringOffset.length() == 5) {
                        sign = stringOffset.substring(0, 1);
                    }

                    stringOffset = stringOffset.substring(1);

                    Date offset = offsetFormatter.parse(stringOffset);

                    // shift the planned date by the time zone offset (e.g. "+0500", "-0800")
                    if (!sign.equals("+") && sign.length() != 0) {
                        // Example: a planned time of 10:00 with "-0800" becomes 02:00, and with
                        // "+0530" it becomes 15:30 through the else branch, which also handles an
                        // empty sign.
                        plannedDate = DateUtils.addHours(plannedDate, -offset.getHours());
                        plannedDate = DateUtils.addMinutes(plannedDate, -offset.getMinutes());
                    } else {
                        plannedDate = DateUtils.addHours(plannedDate, offset.getHours());
                        plannedDate = DateUtils.addMinutes(plannedDate, offset.getMinutes());
                    }
                }

                // The appointment is shown in the device locale, for example month abbreviation,
                // day, then 24-hour time.
                DateFormat df = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
                tvAppointment.setText(df.format(plannedDate));

            } catch (ParseException e) {
                // If parsing fails, the appointment text stays as the layout sets it, while the
                // address and comment below are still filled in.
                Log.d("qwerty", "e=" + e.getMessage());
                e.printStackTrace();
            }

            tvAddress.setText(shipperReceiver.getId().address.street + ", " + shipperReceiver.getId().address.city + ", " + shipperReceiver.getId().address.zip);

            // The laid-out comment text is replaced only by a non-empty comment.
            if (shipperReceiver.getComment() != null && shipperReceiver.getComment().length() > 0) {
                tvComment.setText(shipperReceiver.getComment());
            }
        }

        // SRC_ATOP recolours each layer only where its star pixels are drawn, keeping the star
        // shapes. The total-rating bar is tinted separately in getSpot once its data arrives.
        LayerDrawable overallStars = (LayerDrawable) ratingBarOverallReview.getProgressDrawable();
        overallStars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP); // for filled stars
        overallStars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP); // for half filled stars
        overallStars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP); // for empty stars

        LayerDrawable staffStars = (LayerDrawable) ratingBarStaffReview.getProgressDrawable();
        staffStars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP); // for filled stars
        staffStars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP); // for half filled stars
        staffStars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP); // for empty stars

        LayerDrawable timeStars = (LayerDrawable) ratingBarTimeReview.getProgressDrawable();
        timeStars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP); // for filled stars
        timeStars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP); // for half filled stars
        timeStars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP); // for empty stars

        // When the switch is turned off, the price is cleared, because saveClicked stores the
        // field's text whether or not the switch is on.
        sLumper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etLumperService.setEnabled(true);
                    etLumperService.setFocusableInTouchMode(true);
                    etLumperService.setFocusable(true);
                    etLumperService.requestFocus();
                } else {
                    etLumperService.setText("");
                    etLumperService.setEnabled(false);
                    etLumperService.setFocusable(false);
                }

            }
        });

        // Taps on the spot name and the two date buttons all reach onClick.
        tvSpotName.setOnClickListener(this);
        bSignedIn.setOnClickListener(this);
        bSignedIn.setTypeface(FontStylizer.getRobotoMediumTypeface(this));
        bSignedOut.setOnClickListener(this);
        bSignedOut.setTypeface(FontStylizer.getRobotoMediumTypeface(this));
    }

    /**
     * Fills the widgets from deliveryReview for a review loaded from the device or the server,
     * then locks them through disableAll.
     */
    private void setupReview() {
        Log.d("qwerty", "deliveryReview.getRateDelay()=" + deliveryReview.getRateDelay());
        // Ratings are stored as strings; new Float parses them, so "4.0" gives 4.0, and a
        // non-numeric string would throw NumberFormatException.
        ratingBarTimeReview.setRating(new Float(deliveryReview.getRateDelay()));
        ratingBarStaffReview.setRating(new Float(deliveryReview.getRateStaff()));
        ratingBarOverallReview.setRating(new Float(deliveryReview.getRateRecommend()));

        sOvernight.setChecked(deliveryReview.isOvernightParkingAvailable());
        // Checking the switch fires the listener registered in setupViews, so the price is written
        // after it; turning the switch off would clear the field.
        sLumper.setChecked(deliveryReview.isLumperServiceAvailable());
        if (deliveryReview.isLumperServiceAvailable()) {
            etLumperService.setText(deliveryReview.getLumperServicePrice());
        }

        String signedIn = deliveryReview.getSignedIn();
        String signedOut = deliveryReview.getSignedOut();

        // The formatted values are assigned only after both parses succeed, so if either fails,
        // both buttons show the raw stored strings.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        try {
            Date signedInD = dateFormatter.parse(signedIn);
            Date signedOutD = dateFormatter.parse(signedOut);
            DateFormat df = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
            signedIn = df.format(signedInD);
            signedOut = df.format(signedOutD);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        bSignedIn.setText(signedIn);
        bSignedOut.setText(signedOut);

        if (deliveryReview.getComment() != null && deliveryReview.getComment().length() > 0) {
            etComment.setText(deliveryReview.getComment());
        } else {
            // The hint is cleared so the read-only field shows nothing rather than an input
            // prompt.
            etComment.setHint("");
        }

        disableAll();
    }

    /**
     * Rating bars become indicators only, so they still display values but ignore touches. The
     * save button is disabled too, so a review shown read-only is not stored again.
     */
    private void disableAll() {
        ratingBarTimeReview.setIsIndicator(true);
        ratingBarStaffReview.setIsIndicator(true);
        ratingBarOverallReview.setIsIndicator(true);
        sOvernight.setEnabled(false);
        sLumper.setEnabled(false);
        etLumperService.setEnabled(false);
        bSignedIn.setEnabled(false);
        bSignedOut.setEnabled(false);
        etComment.setEnabled(false);
        saveReviewDelivery.setEnabled(false);
    }

    /**
     * Fetches the stop's spot and its averages off the main thread; a null spot id skips the
     * request and hides the block.
     */
    private void getSpot() {
        try {
            new AsyncTask<Void, Void, Spot>() {

                @Override
                protected Spot doInBackground(Void... params) {
                    return shipperReceiver.getId()._id != null ? JsonClient.requestSpotWithRating(shipperReceiver.getId()._id) : null;
                }

                @Override
                protected void onPostExecute(Spot result) {
                    spot = result;

                    if (spot != null) {
                        LayerDrawable totalStars = (LayerDrawable) ratingBarTotalReviews.getProgressDrawable();
                        totalStars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP); // for filled stars
                        totalStars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP); // for half filled stars
                        totalStars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP); // for empty stars

                        // The total is the plain mean of the three averages: for example 4, 5 and
                        // 3 give 12 / 3 = 4.0.
                        float rating = (new Float(spot.getAvRateDelay()) + new Float(spot.getAvRateRecommend()) + new Float(spot.getAvRateStaff())) / 3.0f;
                        ratingBarTotalReviews.setRating(rating);
                        tvReviewsNum.setText(spot.getReviews());

                        llSpotReviewsContainer.setVisibility(View.VISIBLE);
                    } else {
                        llSpotReviewsContainer.setVisibility(View.GONE);
                    }

                }
            }.execute();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Fetches the review by the id stored on shipperReceiver, not by the reviewID extra. On a null
     * result only a toast is shown, and the widgets stay empty and editable.
     */
    private void getDeliveryReview() {
        new AsyncTask<Void, Void, DeliveryReview>() {

            @Override
            protected DeliveryReview doInBackground(Void... params) {
                // Runs off the main thread; the result is applied to the views only in
                // onPostExecute, on the UI thread.
                return JsonClient.requestReview(shipperReceiver.getReview());
            }

            @Override
            protected void onPostExecute(DeliveryReview result) {
                deliveryReview = result;

                if (deliveryReview != null) {
                    setupReview();
                } else {
                    Toast.makeText(context, "Server response is null", Toast.LENGTH_LONG).show();
                }

            }
        }.execute();
    }

    /**
     * Checks run in order and stop at the first failure with one toast, so nothing is saved: every
     * rating must be non-zero, a price is needed when lumper is on, and both date buttons must
     * differ from their set_date placeholder.
     */
    private void saveClicked() {
        if (ratingBarTimeReview.getRating() == 0) {
            Toast.makeText(context, "Rate all items", Toast.LENGTH_LONG).show();
        } else if (ratingBarStaffReview.getRating() == 0) {
            Toast.makeText(context, "Rate all items", Toast.LENGTH_LONG).show();
        } else if (ratingBarOverallReview.getRating() == 0) {
            Toast.makeText(context, "Rate all items", Toast.LENGTH_LONG).show();
        } else if (sLumper.isChecked() && etLumperService.getText().toString().length() == 0) {
            etLumperService.requestFocus();
            Toast.makeText(context, "Empty field", Toast.LENGTH_LONG).show();
        } else if (bSignedIn.getText().equals(context.getResources().getString(R.string.set_date)) || bSignedOut.getText().equals(context.getResources().getString(R.string.set_date))) {
            Toast.makeText(context, "Set date", Toast.LENGTH_LONG).show();
        } else {
            if (!Utils.isNetworkConnected(context)) {
                // Offline, the review gets a generated id here, which identifies it in storage and
                // is written into the delivery list; online, the id is left as it was.
                deliveryReview.set_id(Utils.getGUID());
            }

            deliveryReview.set_user(Constants.user.getId());
            deliveryReview.set_spot(shipperReceiver.getId()._id);
            deliveryReview.set_delivery(deliveryID);
            // Ratings are stored as text, so 3.5 stars become "3.5".
            deliveryReview.setRateDelay(ratingBarTimeReview.getRating() + "");
            deliveryReview.setRateStaff(ratingBarStaffReview.getRating() + "");
            deliveryReview.setRateRecommend(ratingBarOverallReview.getRating() + "");
            deliveryReview.setOvernightParkingAvailable(sOvernight.isChecked());
            deliveryReview.setLumperServiceAvailable(sLumper.isChecked());
            // When the switch is off, this stores an empty string, because the switch listener
            // cleared the field.
            deliveryReview.setLumperServicePrice(etLumperService.getText().toString());

            // An empty comment field leaves any comment already on the review unchanged.
            if (etComment.getText().toString().length() > 0) {
                deliveryReview.setComment(etComment.getText().toString());
            }

            // Inputs are locked before the save starts, so the values being sent cannot change
            // and the review is not sent twice. After a failed online save they stay locked, but
            // Save is enabled again so the same review can be sent once more.
            disableAll();

            saveReview();

            if (deliveryReview.get_id() != null) {
                // attach the offline review id to the stored delivery
                Log.d("qwerty", "upd dels");
                // finish() in the offline branch of saveReview does not stop this method, so the
                // delivery list is still updated before the screen closes.
                updateDeliveries(deliveryReview.get_id());
            }

        }
    }

    /**
     * Online, the review is sent in the background and the screen closes only on a "successful"
     * reply. Offline, it is written to local storage as JSON and the screen closes at once.
     */
    private void saveReview() {

        if (Utils.isNetworkConnected(context)) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String s = JsonClient.saveReview(deliveryReview);
                    if (s != null && s.equals("successful")) {
                        // The delivery list is refreshed on the background thread before
                        // onPostExecute runs, so it is requested before finish() closes the
                        // screen.
                        JsonClient.requestDeliveries(DeliveryReviewActivity.this);
                    }
                    return s;
                }

                @Override
                protected void onPostExecute(String result) {
                    if (result != null && result.equals("successful")) {
                        finish();
                    } else {
                        Toast.makeText(context, "Error while saving review", Toast.LENGTH_LONG).show();
                        // Only Save is re-enabled; the inputs stay locked by disableAll from
                        // saveClicked.
                        saveReviewDelivery.setEnabled(true);
                    }
                }
            }.execute();
        } else {
            //save review offline
            Gson gson = new Gson();
            Log.d("qwerty", "saving offline " + deliveryReview.toString());
            SPrefs.saveReviewJSON(gson.toJson(deliveryReview, DeliveryReview.class), context);
            finish();
        }
    }

    /**
     * Offline only: loads the stored deliveries, finds the one whose id equals deliveryID, and
     * sets the review id on the shipper or on a receiver. For example, reviewPos 2 updates
     * receiver index 1. The list is then written back.
     */
    private void updateDeliveries(String reviewID) {
        Log.d("qwerty", "rewID=" + reviewID);
        Log.d("qwerty", "deliveryID=" + deliveryID);
        Log.d("qwerty", "reviewPos=" + reviewPos);

        if (!Utils.isNetworkConnected(context)) {
            ArrayList<Delivery> deliveries = Utils.parseJSONDeliveries(SPrefs.restoreDeliveriesJSON(context), this);
            for (int i = 0, size = deliveries.size(); i < size; i++) {
                // The loop stops at the first match; if no delivery matches, the list is written
                // back unchanged.
                if (deliveries.get(i).getId().equals(deliveryID)) {

                    if (reviewPos == 0) {
                        Log.d("qwerty", "rp=0");
                        deliveries.get(i).getShipper().setReview(reviewID);
                    } else if (reviewPos > 0) {
                        Log.d("qwerty", "rp>0");
                        deliveries.get(i).getReceiver().get(reviewPos - 1).setReview(reviewID);
                    }

                    break;
                } else {
                    Log.d("qwerty", "else eee");
                }
            }

            // Writes the updated list back to storage; the re-parse on the next line does not keep
            // its result.
            Utils.convertToJSONDeliveries(deliveries, context);
            Utils.parseJSONDeliveries(SPrefs.restoreDeliveriesJSON(context), this);

        } else {
            Log.d("qwerty", "dels will be updated automatically");
        }
    }

    /**
     * Opens a date picker at today's date; choosing a date chains to the time picker, which writes
     * the result into the given button and the review.
     */
    private void datePickerDialog(final Button dateButton) {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                // Only the date fields are set here; the hour, minute, second and millisecond stay
                // at the current time until the time picker replaces the hour and minute.
                c.set(year, monthOfYear, dayOfMonth);

                // The flag stops a second date callback from opening another time picker while one
                // is pending. It is cleared when a time is set or the time picker is cancelled.
                if (!isShowing) {
                    timePickerDialog(c, dateButton);
                }

                isShowing = true;
            }
        }, mYear, mMonth, mDay);
        dpd.setTitle("Choose Date");
        dpd.show();
    }

    private void timePickerDialog(final Calendar calendar, final Button dateButton) {
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // The picker starts at the current hour and minute in 24-hour mode.
        TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                DateFormat df = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
                String formattedDate = df.format(calendar.getTime());
                dateButton.setText(formattedDate);

                dateButton.setTextColor(context.getResources().getColor(R.color.black));

                // Uses the same pattern that setupReview parses, so a stored sign time can be
                // shown again; the local time is written with a literal 'Z'.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                // The button's id decides which sign time is written, so one pair of pickers
                // serves both buttons.
                if (dateButton.getId() == R.id.b_signed_in_date) {
                    deliveryReview.setSignedIn(dateFormatter.format(calendar.getTime()));
                } else if (dateButton.getId() == R.id.b_signed_out_date) {
                    deliveryReview.setSignedOut(dateFormatter.format(calendar.getTime()));
                }

                isShowing = false;
            }
        }, hour, minute, true);
        tpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the time picker must also clear the flag, or later date choices would
                // never open a time picker.
                isShowing = false;
            }
        });
        tpd.setTitle("Choose Time");
        tpd.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveReviewDelivery: {
                saveClicked();
                break;
            }

            case R.id.tv_delivery_review_spot_name: {
                Intent intent = new Intent(context, SpotActivity.class);
                // Passes the spot id so the spot screen can show this stop.
                intent.putExtra("spotID", shipperReceiver.getId()._id);
                startActivity(intent);
                break;
            }

            case R.id.b_signed_in_date: {
                datePickerDialog(bSignedIn);
                break;
            }

            case R.id.b_signed_out_date: {
                datePickerDialog(bSignedOut);
                break;
            }
            default:
        }
    }

}
