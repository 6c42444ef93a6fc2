/*
 * Shows one spot as a list: the header holds the spot's address, phone, website, hint, facts and
 * three average ratings, and the rows are the spot's reviews, newest first. loadSpot picks the
 * spot, either by fetching the "spotID" extra or from the intent and Constants.choosenSpot, stores
 * it in the static field spot and calls setupSpot, which binds the header and starts ReviewsAsync.
 * ReviewsAsync fetches the reviews, averages their ratings back into spot, publishes it again in
 * Constants.choosenSpot and installs MyAdapter over the sorted reviewsList. A spinner covers the
 * list until 1.5 seconds after a spot is bound, and onResume repeats the whole load, so changes
 * made on other screens appear on return. Taps on header rows open the dialer, browser or map, and
 * taps on review rows open the edit or read screen depending on who wrote the review.
 */
package com.zalrirex.activities.spot;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFloat;
import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.activities.BaseActivity;
import com.zalrirex.activities.review.CreateReviewActivity;
import com.zalrirex.activities.review.EditReview;
import com.zalrirex.activities.review.ReviewActivity;
import com.zalrirex.model.Review;
import com.zalrirex.model.Spot;
import com.zalrirex.model.User;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.FontStylizer;
import com.zalrirex.utils.SPrefs;
import com.zalrirex.utils.Utils;
import com.material.widget.CircularProgress;
import com.material.widget.PaperButton;
import com.splunk.mint.Mint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click listener for the floating add-review button and its own item
 * listener for the review list.
 */
public class SpotActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Static so that the static SendMail task can show its toast; it holds whichever instance ran
     * onCreate last.
     */
    private static Activity activity;
    private ListView listSpotReviews;
    private String url;
    private String address;
    private View listHeader;
    private Intent intent;
    private SimpleDateFormat dateFormatter;
    private TextView address1;
    private TextView phone1;
    private TextView webPage;
    private TextView reviews1;
    private TextView overal;
    private TextView overalI;
    private TextView time;
    private TextView timeI;
    private TextView staf;
    private TextView stafI;
    private LinearLayout llPhoneContainer;
    private LinearLayout llUrlContainer;
    private LinearLayout llAddressContainer;
    private LinearLayout linearLayoutSpotHint;
    private RelativeLayout relativeLayoutEmptyInfo;
    private RelativeLayout relativeLayoutCompanyInfo;
    private RelativeLayout rel1;
    /**
     * Replaced by each ReviewsAsync result. MyAdapter reads rows from this field by position, so
     * it must stay the very list handed to the adapter.
     */
    private List<Review> reviewsList;
    /**
     * Static, so it is shared by every instance and by SendMail. loadSpot, onRestoreInstanceState
     * and ReviewsAsync all overwrite it, and the header, click handlers and menu read whatever it
     * holds at that moment.
     */
    private static Spot spot;
    private Review review;
    private RatingBar recommendBar;
    private RatingBar raitStaffBar;
    private RatingBar raitDelayBar;
    private PaperButton addReview;
    private PaperButton wantInfo;
    private ReviewsAsync async;
    private TextView addressField;
    private TextView phone;
    private TextView tvLumper;
    private TextView tvOverNight;
    private TextView tvLocationSpecifics;
    private TextView tvWaitingTime;
    private TextView textViewCompanyName;
    private TextView textViewHintSubTitle;
    private TextView textViewInfo;
    private View headerView;
    private CircularProgress circularProgress;
    private ButtonFloat buttonAddReview;
    private View splitLine2;
    /**
     * Scratch field reused for each rating bar's layered progress drawable, both in setupSpot and
     * in every adapter row.
     */
    private LayerDrawable stars;

    /**
     * createHeader already starts the first load, so the header exists and is bound before it is
     * attached to the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts a Mint crash-reporting session with the key from resources before any view work.
        Mint.initAndStartSession(this, getString(R.string.mint_id));
        setContentView(R.layout.activity_spot);
        // The toolbar is optional in the layout; back navigation is set up only when it exists.
        if (findViewById(R.id.toolbar) != null) {
            toolBarInitialize(R.id.toolbar);
            setBackButton();
        }

        activity = this;

        listSpotReviews = (ListView) findViewById(R.id.listSpotReviews);
        // Item clicks include the header at position 0, which onItemClick ignores.
        listSpotReviews.setOnItemClickListener(this);
        listHeader = createHeader();
        listSpotReviews.addHeaderView(listHeader);

        buttonAddReview = (ButtonFloat) findViewById(R.id.buttonAddReview);
        buttonAddReview.setBackgroundColor(getResources().getColor(R.color.transparent));
        buttonAddReview.setOnClickListener(this);

        circularProgress = (CircularProgress) findViewById(R.id.circularProgress);
    }

    /**
     * Inflating with a null parent fits a view that becomes a list header. headerView must be
     * assigned before loadSpot, because loadSpot and setupSpot look up all their views inside it.
     */
    private View createHeader() {
        headerView = getLayoutInflater().inflate(R.layout.activity_spot_header, null);
        loadSpot();
        return headerView;
    }

    // ------------------------------------- 1 Activity Lifecycle --------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ------------------------------------- 2 Instance state --------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the spot saved below; the loadSpot call in onResume may still replace it.
        spot = savedInstanceState.getParcelable(Spot.class.getCanonicalName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is the Spot class's canonical name, matching the read in onRestoreInstanceState.
        outState.putParcelable(Spot.class.getCanonicalName(), spot);
    }

    /////////////////////////    3 Lifecycle
    @Override
    protected void onResume() {
        // Hides the list behind the spinner again until the delayed runnable in loadSpot reveals
        // it.
        super.onResume();
        if (circularProgress != null) {
            circularProgress.setVisibility(View.VISIBLE);
        }
        if (listSpotReviews != null) {
            listSpotReviews.setVisibility(View.GONE);
        }
        // Runs on every return to the screen, so the spot and its reviews are loaded again each
        // time.
        loadSpot();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return true;
    }

    /**
     * The editCompany item passes the current static spot to EditCompanyActivity as the "spot"
     * extra; every other item falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            case R.id.editCompany:
                intent = new Intent(getBaseContext(), EditCompanyActivity.class);
                intent.putExtra("spot", spot);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Called from both createHeader and onResume, so it runs at least twice on first start. A
     * "spotID" extra always causes a network fetch. Without it, the spot placed in Constants when
     * the screen opened is used; the intent keeps it while other screens choose other spots.
     */
    private void loadSpot() {
        textViewCompanyName = (TextView) headerView.findViewById(R.id.textViewCompanyName);
        intent = getIntent();
        // getIntent returns the intent that started this screen, so an extra written into it here
        // is still there on later loadSpot calls.
        final String sid = intent.getStringExtra("spotID");

        if (sid != null) {
            // The network call runs off the main thread, and onPostExecute binds the result on the
            // main thread.
            new AsyncTask<Void, Void, Spot>() {
                @Override protected Spot doInBackground(Void... params) {
                    return JsonClient.requestSpotWithRating(sid);
                }

                @Override protected void onPostExecute(Spot result) {
                    if (result != null) {
                        // The fetched spot replaces the static spot before setupSpot reads it.
                        spot = result;
                        setupSpot();
                        setTitle(spot.getName());
                        textViewCompanyName.setText(spot.getName());
                        // The list is revealed a fixed 1500 ms after binding, whether or not
                        // ReviewsAsync has finished by then.
                        new Handler().postDelayed(new Runnable() {
                            @Override public void run() {
                                circularProgress.setVisibility(View.GONE);
                                listSpotReviews.setVisibility(View.VISIBLE);
                            }
                        }, 1500);
                    } else {
                        // A failed fetch stops the spinner and says so. The list stays hidden.
                        Log.d("SpotActivity", "spot = null");
                        circularProgress.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Spot was not loaded", Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        } else if (Constants.choosenSpot != null) {
            // Only the first call copies Constants.choosenSpot into the intent. Later calls read
            // the intent's copy even if Constants.choosenSpot has changed since, but
            // Constants.choosenSpot must still be non-null to enter this branch.
            if (!intent.hasExtra("spot")) {
                intent.putExtra("spot", Constants.choosenSpot);
            }
            spot = intent.getParcelableExtra("spot");
            setupSpot();
            setTitle(spot.getName());
            textViewCompanyName.setText(spot.getName());
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    circularProgress.setVisibility(View.GONE);
                    listSpotReviews.setVisibility(View.VISIBLE);
                }
            }, 1500);
        }
    }

    /**
     * Runs after every load, so it rebinds all listeners and refills the header each time. It
     * needs spot to be non-null and headerView to be inflated. It ends by starting a fresh
     * ReviewsAsync, so every load also fetches the reviews again.
     */
    private void setupSpot() {
        llAddressContainer = (LinearLayout) headerView.findViewById(R.id.address_linear);
        llPhoneContainer = (LinearLayout) headerView.findViewById(R.id.phone_linear);
        llUrlContainer = (LinearLayout) headerView.findViewById(R.id.site_linear);
        linearLayoutSpotHint = (LinearLayout) headerView.findViewById(R.id.linearLayoutSpotHint);
        textViewHintSubTitle = (TextView) headerView.findViewById(R.id.textViewHintSubTitle);
        rel1 = (RelativeLayout) headerView.findViewById(R.id.rel1);
        relativeLayoutEmptyInfo = (RelativeLayout) headerView.findViewById(R.id.relativeLayoutEmptyInfo);
        relativeLayoutCompanyInfo = (RelativeLayout) headerView.findViewById(R.id.relativeLayoutCompanyInfo);
        textViewInfo = (TextView) headerView.findViewById(R.id.textViewInfo);
        splitLine2 = headerView.findViewById(R.id.splitLine2);

        llPhoneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneCall();
            }
        });
        llUrlContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHomePage();
            }
        });

        // The header's add-review button and the floating button both lead to createReview.
        addReview = (PaperButton) headerView.findViewById(R.id.addReview);
        addReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createReview();
            }
        });
        wantInfo = (PaperButton) headerView.findViewById(R.id.wantInfo);
        wantInfo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The connection is checked before SendMail starts; without one, only a toast
                // appears.
                if (Utils.checkConnectionOnClickButton(getApplicationContext())) {
                    new SendMail().execute();
                } else {
                    Toast.makeText(getApplicationContext(), "Check your internet connection", Toast.LENGTH_LONG).show();
                }
            }
        });

        tvLumper = (TextView) headerView.findViewById(R.id.tv_review_lumper_value);
        tvOverNight = (TextView) headerView.findViewById(R.id.tv_review_overnigth_value);
        tvLocationSpecifics = (TextView) headerView.findViewById(R.id.tv_review_location_specifics_value);
        tvWaitingTime = (TextView) headerView.findViewById(R.id.tv_review_waiting_time_value);

        textViewCompanyName = (TextView) headerView.findViewById(R.id.textViewCompanyName);
        address1 = (TextView) headerView.findViewById(R.id.adress);
        // The address row opens the map only when both coordinates exist. Otherwise its listener
        // is removed and the text is drawn in black.
        if (spot.getLat() != null && spot.getLng() != null) {
            llAddressContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap();
                }
            });
        } else {
            llAddressContainer.setOnClickListener(null);
            address1.setTextColor(getResources().getColor(R.color.black));
        }
        phone1 = (TextView) headerView.findViewById(R.id.phone);
        webPage = (TextView) headerView.findViewById(R.id.webPage);
        reviews1 = (TextView) headerView.findViewById(R.id.reviews);
        overal = (TextView) headerView.findViewById(R.id.overallLabel);
        overalI = (TextView) headerView.findViewById(R.id.overallIndex);
        time = (TextView) headerView.findViewById(R.id.timeLabel);
        timeI = (TextView) headerView.findViewById(R.id.timeIndex);
        staf = (TextView) headerView.findViewById(R.id.staffLabel);
        stafI = (TextView) headerView.findViewById(R.id.staffIndex);

        address1.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
        phone1.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
        webPage.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
        overal.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
        overalI.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
        time.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
        timeI.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
        staf.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
        stafI.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
        textViewHintSubTitle.setTypeface(FontStylizer.getRobotoRegularTypeface(this));

        addressField = (TextView) headerView.findViewById(R.id.adress);
        // Joins street, city and state with ", ", and puts a single space before the zip.
        address = spot.getStreet() + ", " + spot.getCity() + ", " + spot.getState() + " " + spot.getZip();
        addressField.setText(address);

        phone = (TextView) headerView.findViewById(R.id.phone);
        phone.setText(spot.getPhone());

        webPage.setText(spot.getWebsite());
        // The hint block is shown for any non-null hint, including an empty one.
        if (spot.getHint() != null) {
            linearLayoutSpotHint.setVisibility(View.VISIBLE);
            textViewHintSubTitle.setText(spot.getHint());
        } else {
            linearLayoutSpotHint.setVisibility(View.GONE);
        }

        // Missing facts show "n/a". ReviewsAsync later checks the overnight text for "n/a" to
        // choose the empty-state layout.
        if (spot.getLumperServiceAvailable() == null)
            tvLumper.setText("n/a");
        else
            tvLumper.setText(spot.getLumperServiceAvailable());

        if (spot.getOvernightParkingAvailable() == null)
            tvOverNight.setText("n/a");
        else
            tvOverNight.setText(spot.getOvernightParkingAvailable());

        if (spot.getLocationSpecifics() == null)
            tvLocationSpecifics.setText("n/a");
        else
            tvLocationSpecifics.setText(spot.getLocationSpecifics());

        // The waiting time is in minutes and is shown as two-digit hours and minutes. For 135, 135
        // / 60 = 2 and 135 % 60 = 15, giving "02h : 15m". Zero is shown as "n/a".
        if (spot.getWaitingTime() == 0)
            tvWaitingTime.setText("n/a");
        else
            tvWaitingTime.setText(String.format("%02d", spot.getWaitingTime() / 60) + "h : " + String.format("%02d", spot.getWaitingTime() % 60) + "m");

        // The website and phone rows are hidden for null or empty values; nothing in this method
        // makes them visible again.
        if (spot.getWebsite() == null || spot.getWebsite().equals(""))
            headerView.findViewById(R.id.site_linear).setVisibility(View.GONE);
        if (spot.getPhone() == null || spot.getPhone().equals(""))
            headerView.findViewById(R.id.phone_linear).setVisibility(View.GONE);
        // The info block is shown only for non-empty info, with each "<br>" turned into a line
        // break, so "Gate 3<br>Dock B" shows on two lines.
        if (spot.getInfo() != null && !spot.getInfo().equals("")) {
            relativeLayoutCompanyInfo.setVisibility(View.VISIBLE);
            textViewInfo.setText(spot.getInfo().replaceAll("<br>", "\n"));
        }

        recommendBar = (RatingBar) headerView.findViewById(R.id.recommendBar);
        raitStaffBar = (RatingBar) headerView.findViewById(R.id.raitStaffBar);
        raitDelayBar = (RatingBar) headerView.findViewById(R.id.raitDelayBar);

        // Layers 2, 1 and 0 of a RatingBar's progress drawable draw the filled, partly filled and
        // empty stars. SRC_ATOP tints only the pixels each layer already draws.
        stars = (LayerDrawable) recommendBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);
        stars = (LayerDrawable) raitStaffBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);
        stars = (LayerDrawable) raitDelayBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);

        // An empty list stands in until ReviewsAsync replaces it.
        reviewsList = new ArrayList<Review>();
        async = new ReviewsAsync(this);
        async.execute();
    }

    public void showMap() {
        try {
            // Puts the same coordinates in the q parameter, as in "geo:40.1,-75.2?q=40.1,-75.2",
            // so map apps mark that point. With no map app installed, the catch shows a toast
            // instead.
            intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("geo:" + spot.getLat() + "," + spot.getLng() + "?q=" + spot.getLat() + "," + spot.getLng()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(SpotActivity.this,
                    "Not found applications to work with the map",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void phoneCall(){
        // Dials this screen's own spot, the one its header shows, as showMap does.
        if (spot.getPhone() != null) {
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + spot.getPhone()));
            startActivity(intent);
        }
    }

    /**
     * Reads the URL from the website text shown in the header, not from spot; an empty text does
     * nothing.
     */
    public void openHomePage() {
        url = webPage.getText().toString();
        if (url != null && url.length() > 0) {
            if (!url.startsWith("http"))
                url = "http://" + url;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonAddReview: {
                createReview();
                break;
            }
        }
    }


    public void createReview(){
        // Hands the spot to CreateReviewActivity through Constants.choosenSpot rather than as an
        // intent extra.
        Constants.choosenSpot = spot;
        intent = new Intent(getBaseContext(), CreateReviewActivity.class);
        startActivity(intent);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the header view
        if (position < 1) {
            return;
        }

        // The tapped row's review is read from the list's adapter (which counts the header), so it
        // is the row shown even while a reload has not yet filled reviewsList.
        review = (Review) parent.getItemAtPosition(position);
        // The current user comes from the saved login state, read again on every tap.
        User user = SPrefs.restoreLoginState(this);

        // A review written by the current user opens EditReview with its editable fields. Anyone
        // else's review opens ReviewActivity with "fromAct" set to 1 and the fields it displays.
        if (review.getUserId().equals(user.getId())) {
            intent = new Intent(getBaseContext(), EditReview.class);

            intent.putExtra("rId", review.getId());
            intent.putExtra("rWaitingTime", review.getWaitingTime());
            intent.putExtra("rText", review.getComment());
            intent.putExtra("rDirections", review.getDirections());
            intent.putExtra("rAvDelay", review.getAvRateDelay());
            intent.putExtra("rAvRecommend", review.getAvRateRecommend());
            intent.putExtra("rAvStaff", review.getAvRateStaff());
            intent.putExtra("rLumperServiceAvailable", review.isLumperServiceAvailable());
            intent.putExtra("rLumperServicePrice", review.getLumperServicePrice());
            intent.putExtra("rOvernightParkingAvailable", review.isOvernightParkingAvailable());
            intent.putExtra("rLocationSpecifics", review.getLocationSpecifics());

            startActivity(intent);
        } else {
            intent = new Intent(this, ReviewActivity.class);
            intent.putExtra("fromAct", 1);

            intent.putExtra("rId", review.getId());
            intent.putExtra("rUserId", review.getUserId());
            intent.putExtra("rSpotName", review.getSpotName());
            intent.putExtra("rSpotId", review.getSpotId());

            // The timestamp is sent as text. SimpleDateFormat uses the default locale and time
            // zone, and the quoted T and Z are written as literal letters.
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            intent.putExtra("rTimeStamp", dateFormatter.format(review.getCreatedTimeStamp()));
            intent.putExtra("rText", review.getComment());
            intent.putExtra("rAvDelay", review.getAvRateDelay());
            intent.putExtra("rAvRecommend", review.getAvRateRecommend());
            intent.putExtra("rAvStaff", review.getAvRateStaff());
            startActivity(intent);
        }
    }

    /**
     * Loads the spot's reviews in the background. Then, on the main thread, it computes the
     * average ratings, fills the header's bars, indexes and count, chooses the empty or filled
     * layout, and sets the list adapter. It reads and writes the outer spot and reviewsList.
     */
    public class ReviewsAsync extends AsyncTask<Void, Void, ArrayList<Review>> {

        private Activity context;
        private TextView overallIndex;
        private TextView staffIndex;
        private TextView timeIndex;
        private TextView reviewsCount;
        private String[] values;

        public ReviewsAsync(Activity context1) {
            context = context1;

        }

        @Override
        protected ArrayList<Review> doInBackground(Void... params) {
            // Copies the result into a new ArrayList, so the later in-place sort does not touch
            // the list JsonClient returned.
            return new ArrayList<Review>(JsonClient.getSpotReviews(spot));
        }

        @Override
        protected void onPostExecute(ArrayList<Review> reviews) {
            reviewsList = reviews;

            double delayAverage = 0;
            double recommendAverage = 0;
            double staffAverage = 0;

            // Each rating is a numeric string; the strings are summed and divided by the count.
            // Delay ratings "4", "5" and "3" give 12 / 3 = 4.0. With no reviews, all three
            // averages stay 0.
            if (reviews != null && reviews.size() > 0) {
                for (int i = 0; i < reviews.size(); i++) {
                    delayAverage += Double.parseDouble(reviews.get(i).getAvRateDelay());
                    recommendAverage += Double.parseDouble(reviews.get(i).getAvRateRecommend());
                    staffAverage += Double.parseDouble(reviews.get(i).getAvRateStaff());
                    Log.d("qwerty", i+ ". " + reviews.get(i).toString());
                }

                delayAverage = delayAverage / reviews.size();
                recommendAverage = recommendAverage / reviews.size();
                staffAverage = staffAverage / reviews.size();
            }


            // Averages are written back onto spot as strings, such as "4.0" or
            // "3.6666666666666665".
            spot.setAvRateDelay("" + delayAverage);
            spot.setAvRateRecommend("" + recommendAverage);
            spot.setAvRateStaff("" + staffAverage);
            // Publishes the spot with fresh averages so that the review screens read the same
            // object this screen shows.
            Constants.choosenSpot = spot;

            // Each bar gets its average parsed to a float.
            if (spot.getAvRateRecommend() != null)
                recommendBar.setRating(new Float(spot.getAvRateRecommend()));
            if (spot.getAvRateStaff() != null)
                raitStaffBar.setRating(new Float(spot.getAvRateStaff()));
            if (spot.getAvRateDelay() != null)
                raitDelayBar.setRating(new Float(spot.getAvRateDelay()));

            overallIndex = (TextView) context.findViewById(R.id.overallIndex);
            timeIndex = (TextView) context.findViewById(R.id.timeIndex);
            staffIndex = (TextView) context.findViewById(R.id.staffIndex);
            // Null ratings become "0.0000" before the text below parses them.
            if (spot.getAvRateRecommend() == null)
                spot.setAvRateRecommend("0.0000");
            if (spot.getAvRateDelay() == null)
                spot.setAvRateDelay("0.0000");
            if (spot.getAvRateStaff() == null)
                spot.setAvRateStaff("0.0000");

            // Keeps the first three characters of the double's text, which truncates instead of
            // rounding: 3.6666666666666665 shows "3.6", and 4.0 shows "4.0".
            overallIndex.setText((new Double(spot.getAvRateRecommend())).toString().substring(0, 3));
            timeIndex.setText((new Double(spot.getAvRateDelay())).toString().substring(0, 3));
            staffIndex.setText((new Double(spot.getAvRateStaff())).toString().substring(0, 3));

            reviewsCount = (TextView) context.findViewById(R.id.review_count);
            // The count shown is the number of reviews fetched.
            reviewsCount.setText("" + reviews.size());
            // With no reviews, the rating section, divider and floating button are hidden and the
            // empty-info block is shown, but only when the location specifics are empty text or
            // the overnight fact reads "n/a". Otherwise the rating section, divider and button
            // stay visible.
            if (reviews.size() == 0) {
                if (((spot.getLocationSpecifics() != null && spot.getLocationSpecifics().equals("")) ||
                        tvOverNight.getText().toString().equals("n/a"))) {
                    rel1.setVisibility(View.GONE);
                    splitLine2.setVisibility(View.GONE);
                    buttonAddReview.setVisibility(View.GONE);
                    relativeLayoutEmptyInfo.setVisibility(View.VISIBLE);
                } else {
                    rel1.setVisibility(View.VISIBLE);
                    splitLine2.setVisibility(View.VISIBLE);
                    buttonAddReview.setVisibility(View.VISIBLE);
                }
            } else {
                buttonAddReview.setVisibility(View.VISIBLE);
                rel1.setVisibility(View.VISIBLE);
                // With reviews present, the divider is shown again (an earlier load without
                // reviews hid it) and painted white.
                splitLine2.setVisibility(View.VISIBLE);
                splitLine2.setBackgroundColor(getResources().getColor(R.color.white));
                relativeLayoutEmptyInfo.setVisibility(View.GONE);
            }
            // ...fill the adapter
            listSpotReviews = (ListView) context.findViewById(R.id.listSpotReviews);

            // =============== Adapter =================
            values = new String[reviews.size()];
            int i = 0;

            for (Review review1 : reviews) {
                values[i++] = review1.getSpotName();
            }

            // Sorts newest first. The sort works in place on reviewsList, which is the same list
            // the adapter receives, so the rows and the items onItemClick reads stay aligned.
            Collections.sort(reviewsList, new Comparator<Review>() {
                @Override
                public int compare(Review lhs, Review rhs) {
                    return rhs.getCreatedTimeStamp().compareTo(lhs.getCreatedTimeStamp());
                }
            });

            // The adapter receives reviewsList itself, now sorted, and MyAdapter reads its rows
            // back from that same field.
            listSpotReviews.setAdapter(new MyAdapter(context, R.layout.spot_review_item, reviewsList));
        }
    }

    /**
     * Static, so it reaches the screen only through the static activity and spot fields. It sends
     * the logged-in user's name and email with the spot's name and id, then thanks the user in a
     * toast.
     */
    private static class SendMail extends AsyncTask<Void, Void, Void> {
        @Override protected void onPreExecute() {super.onPreExecute();}
        @Override protected Void doInBackground(Void... params) {
            // Needs Constants.user to be set. The name is the first and last name joined by a
            // space, and the third argument is always empty.
            JsonClient.sendEmail(Constants.user.getFirstName() + " " + Constants.user.getLastName(), Constants.user.getEmail(), "",
                    spot.getName(), spot.getId());
            return null;
        }
        @Override protected void onPostExecute(Void result) {
            Toast.makeText(activity, "Thank you. We will let you know when we find helpful data.", Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Builds each review row from reviewsList by position. The list view has already subtracted
     * the header, so position 0 here is the newest review.
     */
    public class MyAdapter extends ArrayAdapter<Review> {
        private LayoutInflater inflater;
        private View mySpinner;
        private TextView company_user;
        private TextView timestamp;
        private TextView commentText;
        private TextView timeValueSpinner;
        private TextView staffValueSpinner;
        private RatingBar ratingBarItem;
        private String comment;
        private String name;

        public MyAdapter(Context context, int textViewResourceId,
                         List<Review> objects) {

            // getCustomView inflates spot_review_item itself, so ArrayAdapter's own view creation
            // is never used.
            super(context, textViewResourceId, objects);
        }

        /**
         * Drop-down rows and normal rows are built the same way.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        // Called for each row
        @SuppressWarnings("deprecation")
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on each call; convertView is not reused.
            inflater = getLayoutInflater();
            mySpinner = inflater.inflate(R.layout.spot_review_item, parent, false);

            company_user = (TextView) mySpinner.findViewById(R.id.company_user);
            // The row is filled only when reviews exist; an empty list gives the adapter no rows
            // to request anyway.
            if (reviewsList.size() > 0) {
                name = reviewsList.get(position).getUserFName() + " "
                        + reviewsList.get(position).getUserLName();

                company_user.setText(name);

                timestamp = (TextView) mySpinner.findViewById(R.id.timestamp);
                // Uses the short date and time style of the device's locale, unlike the fixed
                // pattern sent to ReviewActivity.
                DateFormat dateFormatter = DateFormat
                        .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

                timestamp.setText(dateFormatter.format(reviewsList.get(position)
                        .getCreatedTimeStamp()));

                comment = reviewsList.get(position).getComment();
                commentText = (TextView) mySpinner.findViewById(R.id.commentReviewSpinner);

                // A null comment shows "No comment"; an empty comment shows blank.
                if (comment != null)
                    commentText.setText(comment);
                else
                    commentText.setText("No comment");

                timeValueSpinner = (TextView) mySpinner.findViewById(R.id.timeValueSpinner);
                // The delay and staff ratings are shown as their raw strings; only the recommend
                // rating is drawn as stars.
                timeValueSpinner.setText(reviewsList.get(position)
                        .getAvRateDelay());
                staffValueSpinner = (TextView) mySpinner.findViewById(R.id.staffValueSpinner);
                staffValueSpinner.setText(reviewsList.get(position)
                        .getAvRateStaff());

                timestamp.setTypeface(FontStylizer
                        .getRobotoRegularTypeface(SpotActivity.this));
                commentText.setTypeface(FontStylizer
                        .getRobotoRegularTypeface(SpotActivity.this));
                company_user.setTypeface(FontStylizer
                        .getRobotoMediumTypeface(SpotActivity.this));

                ratingBarItem = (RatingBar) mySpinner
                        .findViewById(R.id.sub_raitingBar_item);

                stars = (LayerDrawable) ratingBarItem.getProgressDrawable();
                stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);

                // The star colours are tinted the same way as the header bars, reusing the shared
                // stars field.
                ratingBarItem.setRating(new Float(reviewsList.get(position).getAvRateRecommend()));
            }
            return mySpinner;
        }
    }

}
