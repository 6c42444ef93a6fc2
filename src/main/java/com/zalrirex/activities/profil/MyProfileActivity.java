/*
 * Shows a user's name, review count and list of reviews, and opens EditReview for a tapped review.
 * onCreate picks the user from the "userId" extra, reusing the saved login when the id matches and
 * fetching the user from the server otherwise. Each onResume reloads the reviews synchronously,
 * fetches the count in an AsyncTask, sorts the reviews newest first and binds them to MyAdapter.
 * The static reviewsList is read by both the click listener and the adapter, which index into the
 * same sorted list, so list positions match.
 */
package com.zalrirex.activities.profil;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.activities.BaseActivity;
import com.zalrirex.activities.review.EditReview;
import com.zalrirex.model.Review;
import com.zalrirex.model.Spot;
import com.zalrirex.model.User;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.FontStylizer;
import com.zalrirex.utils.SPrefs;
import com.material.widget.CircularProgress;
import com.splunk.mint.Mint;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyProfileActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance; onResume replaces it, and the positions used by
     * the item listener and MyAdapter refer to this list.
     */
    private static List<Review> reviewsList;
    private User user;
    private Intent intent;
    private TextView textViewUserName;
    private TextView textViewReviews;
    private CircularProgress circularProgress;
    private RelativeLayout relativeList;
    private LinearLayout linearLayout2;
    /**
     * Stays "0" unless the "profile" extra is present.
     */
    private String profile = "0";
    private ListView listViewReviews;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, getString(R.string.mint_id));
        setContentView(R.layout.activity_profile);
        setTitle("My reviews");

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        intent = getIntent();
        String userId = intent.getStringExtra("userId");
        if(intent.getStringExtra("profile")!=null){
            profile = intent.getStringExtra("profile");
        }
        // Without a "userId" extra, user stays null, while onResume reads it directly, so the
        // extra is required.
        if(userId!=null){
            User savedUser = SPrefs.restoreLoginState(this);
            // For the signed-in user's own id the saved login is used without a server request;
            // any other id is loaded through JsonClient.requestUser.
            if (savedUser !=null && userId.equals(savedUser.getId())) {
                user = savedUser;
            } else {
                user = JsonClient.requestUser(userId);
            }
        }
        // init tool bar
        toolBarInitialize(R.id.toolbar);
        setBackButton();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Synchronous request on the main thread, allowed by the policy set in onCreate; it runs
        // on every resume, so the list is rebuilt each time the screen returns to the foreground.
        reviewsList = JsonClient.getUserReviews(user);

        // Built before the task starts; a missing name part appears as the text "null" through
        // string concatenation.
        final String name = user.getFirstName() + " " + user.getLastName();

        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return JsonClient.getUserReviewsCount(user.getId());
            }

            @Override
            protected void onPostExecute(String s) {
                // A null count is shown as 0.
                if (s == null) {
                    s = "0";
                }
                textViewUserName.setText(name);
                textViewReviews.setText("Reviews: " + s);
                // The spinner stays up for 1500 ms after the count arrives, then the list is
                // revealed.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        circularProgress.setVisibility(View.GONE);
                        relativeList.setVisibility(View.VISIBLE);
                    }
                }, 1500);
            }
        };
        // The views used in onPostExecute are looked up after this call; that is enough, because
        // onPostExecute is posted to the main thread and cannot run before onResume returns.
        asyncTask.execute();

        textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        textViewReviews = (TextView) findViewById(R.id.textViewReviews);
        circularProgress = (CircularProgress) findViewById(R.id.circularProgress);
        relativeList = (RelativeLayout) findViewById(R.id.relativeList);
        listViewReviews = (ListView) findViewById(R.id.listViewReviews);
        // Loads the tapped review's spot synchronously into Constants.choosenSpot, then opens
        // EditReview with the review's fields as extras whose keys start with "r".
        listViewReviews.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    int mPosition;

                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {
                        mPosition = position;
                        Spot choosenSpot = JsonClient.loadSpot(reviewsList.get(mPosition).getSpotId());
                        Constants.choosenSpot = choosenSpot;
                        Review review = reviewsList.get(mPosition);

                        Intent intent = new Intent(getBaseContext(), EditReview.class);
                        intent.putExtra("rId", review.getId());
                        intent.putExtra("rWaitingTime", review.getWaitingTime());
                        intent.putExtra("rText", review.getComment());
                        intent.putExtra("rAddress", review.getSpotAddress());
                        intent.putExtra("rDirections", review.getDirections());
                        intent.putExtra("rAvDelay", review.getAvRateDelay());
                        intent.putExtra("rAvRecommend", review.getAvRateRecommend());
                        intent.putExtra("rAvStaff", review.getAvRateStaff());
                        intent.putExtra("rLumperServiceAvailable", review.isLumperServiceAvailable());
                        intent.putExtra("rLumperServicePrice", review.getLumperServicePrice());
                        intent.putExtra("rOvernightParkingAvailable", review.isOvernightParkingAvailable());
                        intent.putExtra("rLocationSpecifics", review.getLocationSpecifics());
                        startActivity(intent);
                    }

                });
        String[] values = new String[reviewsList.size()];
        int i = 0;
        for (Review review : reviewsList) {
            String reviewName = review.getSpotName();
            values[i] = reviewName;
            i++;
        }

        //Sort reviews, newest first, before adding to adapter
        Collections.sort(reviewsList, new Comparator<Review>() {
                    @Override
                    public int compare(Review lhs, Review rhs) {
                        // Comparing rhs to lhs gives descending order: a review stamped 20 sorts
                        // before one stamped 10. Sorting reviewsList in place keeps the adapter
                        // and the click listener on the same order.
                        return rhs.getCreatedTimeStamp().compareTo(lhs.getCreatedTimeStamp());
                    }
                }
        );

        // A new adapter on each resume, backed by the same list object as reviewsList.
        listViewReviews.setAdapter(new MyAdapter(this, R.layout.spot_review_item, reviewsList));
    }

    /**
     * Builds each row from reviewsList by position, so it depends on the adapter's list and
     * reviewsList being the same object.
     */
    public class MyAdapter extends ArrayAdapter<Review> {

        public MyAdapter(Context ctx, int txtViewResourceId,
                         List<Review> objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            // Drop-down rows and normal rows share one layout through getCustomView.
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);


        }

        /**
         * Builds the row view for the review at the given position
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused; the fields below
            // are overwritten on each call and hold only the last row built.
            inflater = getLayoutInflater();
            mySpinner = inflater.inflate(R.layout.user_spot_review_item, parent, false);


            company_user = (TextView) mySpinner.findViewById(R.id.company_user);
            name = reviewsList.get(position).getSpotName();
            company_user.setText(name);
            timestamp = (TextView) mySpinner.findViewById(R.id.timestamp);
            // Two-digit day and month, four-digit year, then 24-hour hours and minutes.
            dateFormatter = new SimpleDateFormat(
                    "dd.MM.yyyy HH:mm");
            timestamp.setText(dateFormatter.format(reviewsList.get(position).getCreatedTimeStamp()));
            comment = reviewsList.get(position).getComment();
            commentText = (TextView) mySpinner
                    .findViewById(R.id.commentReviewSpinner);
            timestamp.setTypeface(FontStylizer
                    .getRobotoRegularTypeface(MyProfileActivity.this));
            commentText.setTypeface(FontStylizer
                    .getRobotoRegularTypeface(MyProfileActivity.this));
            commentText.setText(comment);
            // An empty comment is shown as "No comment".
            if (commentText.getText().equals("")) {
                commentText.setText("No comment");
            } else {
                commentText.setText(comment);
            }
            timeValueSpinner = (TextView) mySpinner
                    .findViewById(R.id.timeValueSpinner);
            textViewAddress = (TextView) mySpinner.findViewById(R.id.textViewAddress);
            // Set visible explicitly for every row.
            textViewAddress.setVisibility(View.VISIBLE);
            timeValueSpinner.setText(reviewsList.get(position).getAvRateDelay());
            textViewAddress.setText(reviewsList.get(position).getSpotAddress());
            staffValueSpinner = (TextView) mySpinner
                    .findViewById(R.id.staffValueSpinner);
            staffValueSpinner.setText(reviewsList.get(position).getAvRateStaff());
            ratingBarItem = (RatingBar) mySpinner
                    .findViewById(R.id.sub_raitingBar_item);
            // Tints the rating bar's three progress layers: index 2 with the fully-selected color,
            // 1 with the partially-selected color and 0 with the not-selected color.
            stars = (LayerDrawable) ratingBarItem.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);
            // The star rating comes from the review's recommend score, converted through a Float.
            ratingBarItem.setRating(new Float(reviewsList.get(position).getAvRateRecommend()));

            return mySpinner;
        }

        private TextView company_user;
        private String name;
        private TextView timestamp;
        private TextView commentText;
        private String comment;
        private TextView textViewAddress;
        private SimpleDateFormat dateFormatter;
        private TextView timeValueSpinner;
        private TextView staffValueSpinner;
        private View mySpinner;
        private LayoutInflater inflater;
        private RatingBar ratingBarItem;
        private LayerDrawable stars;
    }
}
