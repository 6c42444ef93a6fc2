/*
 * Shows a user's reviews and, when the viewer is that user, lets them open each review for
 * editing. onCreate picks the user from the "userId" extra: it uses the saved login user when the
 * ids match and marks the screen as the owner's, and otherwise fetches the user through
 * JsonClient. Each onResume reloads the static reviewsList, starts a background count for the
 * header, binds the views and fills the list through MyAdapter, whose rows read reviewsList by
 * position. Tapping a row stores the review's spot in Constants.choosenSpot, then opens a
 * read-only review screen or an editor, chosen by the current title.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.activities.BaseActivity;
import com.zalrirex.activities.review.EditReview;
import com.zalrirex.activities.review.ReviewActivity;
import com.zalrirex.model.Review;
import com.zalrirex.model.Spot;
import com.zalrirex.model.User;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.FontStylizer;
import com.zalrirex.utils.SPrefs;
import com.material.widget.CircularProgress;
import com.splunk.mint.Mint;

import java.text.SimpleDateFormat;
import java.util.List;

public class ProfileActivity extends BaseActivity {

    /**
     * Shared by the click listener and MyAdapter, and replaced on every onResume; list positions
     * index straight into it, so adapter rows and click positions stay in step.
     */
    private static List<Review> reviewsList ;
    private ListView listViewReviews;
    private RelativeLayout relativeList;
    private CircularProgress circularProgress;
    private Intent intent;
    private String name;
    private User user;
    private TextView textViewUserName ;
    private TextView textViewReviews ;
    /**
     * "1" means the viewer is looking at their own profile, "0" anyone else's; it is set only in
     * onCreate and read in onResume to pick the title, which in turn picks the click target.
     */
    private String profile = "0";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts a Splunk Mint session using the id stored in string resources.
        Mint.initAndStartSession(this, getString(R.string.mint_id));

        setContentView(R.layout.activity_profile);
        setTitle("User reviews");

        // Enabling Strict Mode
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lifts StrictMode checks for this thread, so the synchronous JsonClient calls
        // made on the main thread in onCreate, onResume and the click handler are not flagged.
        StrictMode.setThreadPolicy(policy);

        // take userId that was sent with the intent
        intent = getIntent();
        String uid = intent.getStringExtra("userId");

        // Without the extra, user stays null and profile stays "0"; onResume then falls back to an
        // empty name and its catch blocks.
        if (uid != null) {
            // restoring user infromation
            User logedInUser = SPrefs.restoreLoginState(this);
            // own profile if the logged in user matches, otherwise get user by uid
            if ((logedInUser != null) && (uid.equals(logedInUser.getId()))) {
                user = logedInUser;
                profile = "1";
            } else {
                user = JsonClient.requestUser(uid);
            }
        }


        // Setting up Toolbar
        toolBarInitialize(R.id.toolbar);

        setBackButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // collect user reviews list
            reviewsList = JsonClient.getUserReviews(user);

            // collect user name
            try {
                // A null user makes getFirstName throw, which is caught here to show an empty
                // name.
                name = user.getFirstName() + " " + user.getLastName();
            } catch (NullPointerException e){
                name = "";
            }

            // collect user review counting
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    return JsonClient.getUserReviewsCount(user.getId());
                }

                @Override
                protected void onPostExecute(String ans) {
                    // if no reviews availible
                    if (ans == null) {
                        // A null answer is shown as "Reviews: 0".
                        ans = "0";
                    }

                    // fill the text
                    textViewUserName.setText(name);
                    textViewReviews.setText("Reviews: " + ans);

                    // Keeps the progress indicator up for another 1500 ms (1.5 s) after the texts
                    // are filled, then hides it and shows the list container.
                    new Handler().postDelayed(new Runnable() {

                        // Using handler with postDelayed called runnable run method
                        @Override
                        public void run() {
                            //close the progress bar dialog
                            circularProgress.setVisibility(View.GONE);
                            relativeList.setVisibility(View.VISIBLE);


                        } // This is the delay in milliseconds
                    }, 1500);

                }
            }.execute();


            // find objects on the activity_profile
            textViewUserName = (TextView) findViewById(R.id.textViewUserName);
            textViewReviews = (TextView) findViewById(R.id.textViewReviews);

            // The title doubles as the mode flag that the row click handler compares against.
            if (profile.equals("1")) {
                // own profile
                setTitle("Personal account");
            }

            circularProgress = (CircularProgress) findViewById(R.id.circularProgress);
            relativeList = (RelativeLayout) findViewById(R.id.relativeList);

            listViewReviews = (ListView) findViewById(R.id.listViewReviews);

            listViewReviews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {

                    // Compares the exact title string; this class sets only "User reviews" and
                    // "Personal account", so one branch runs per click, and both read reviewsList
                    // at the same position the adapter used for the row.
                    if (getTitle().equals("User reviews")) {
                        Spot spot = JsonClient.loadSpot(reviewsList.get(position).getSpotId());
                        Constants.choosenSpot = spot;

                        Review review = reviewsList.get(position);
                        Intent intent = new Intent(getBaseContext(), ReviewActivity.class);

                        // send intent with 2 to ensure that it's ProfileActivity
                        intent.putExtra("fromAct", 2);

                        intent.putExtra("rId", review.getId());
                        intent.putExtra("rUserId", review.getUserId());
                        intent.putExtra("rSpotName", review.getSpotName());
                        intent.putExtra("rSpotId", review.getSpotId());

                        // The timestamp travels as text; 'T' and 'Z' are literal characters, and
                        // the fields are formatted in the device's default time zone.
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        // just to send Date
                        String dateText = dateFormatter.format(review.getCreatedTimeStamp());
                        intent.putExtra("rTimeStamp", dateText);

                        intent.putExtra("rText", review.getComment());

                        intent.putExtra("rAvDelay", review.getAvRateDelay());
                        intent.putExtra("rAvRecommend", review.getAvRateRecommend());
                        intent.putExtra("rAvStaff", review.getAvRateStaff());

                        startActivity(intent);
                    }

                    if (getTitle().equals("Personal account")) {
                        Spot spot = JsonClient.loadSpot(reviewsList.get(position).getSpotId());
                        Constants.choosenSpot = spot;

                        Review review = reviewsList.get(position);
                        // Unlike the read-only branch, the editor gets every editable field,
                        // including lumper service, overnight parking and location details, but no
                        // timestamp or spot name.
                        Intent intent = new Intent(getBaseContext(), EditReview.class);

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
                    }

                }
            });
            // The array only has to match the list's size so the adapter reports the right count;
            // with three reviews values holds three spot names and cou ends at 3, while row
            // contents come from reviewsList.
            String[] values = new String[reviewsList.size()];
            int cou = 0;
            for (Review r : reviewsList) {
                values[cou++] = r.getSpotName();
            }
            MyAdapter adapter = new MyAdapter(this,
                    R.layout.spot_review_item, values);
            // set adapter
            listViewReviews.setAdapter(adapter);
        } catch (NullPointerException e) {
            showToastMessage("An error occurred. Try again");
        } catch (RuntimeException j) {
            showToastMessage("An error occurred. Try again");
        }
    }

    /**
     * Builds each review row for both the list and dropdown paths through the same getCustomView.
     */
    public class MyAdapter extends ArrayAdapter<String> {

        private SimpleDateFormat dateFormatter;
        private LayoutInflater inflater;
        private LayerDrawable stars;
        private View mySpinner;
        private RatingBar ratingBarItem;
        private TextView company_user, commentText, timestamp, timeValueSpinner;
        private String comment, name;

        public MyAdapter(Context ctx, int txtViewResourceId,
                         String[] objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        /**
         * Inflates a fresh user_spot_review_item row on each call without reusing convertView,
         * then fills spot name, date, comment, delay and staff averages and the recommend rating
         * from reviewsList at position.
         */
        public View getCustomView(int position, View convertView,
                                  ViewGroup parent) {

            inflater = getLayoutInflater();
            mySpinner = inflater.inflate(R.layout.user_spot_review_item,
                    parent, false);

            company_user = (TextView) mySpinner
                    .findViewById(R.id.company_user);
            name = reviewsList.get(position).getSpotName();
            company_user.setText(name);

            timestamp = (TextView) mySpinner
                    .findViewById(R.id.timestamp);
            // Display format is day.month.year with 24-hour time, in the default time zone.
            dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            Log.d("qwerty", "reviewsList.get(position).getCreatedTimeStamp()=" + reviewsList.get(position).getCreatedTimeStamp());
            timestamp.setText(dateFormatter.format(reviewsList.get(position).getCreatedTimeStamp()));

            comment = reviewsList.get(position).getComment();

            commentText = (TextView) mySpinner
                    .findViewById(R.id.commentReviewSpinner);
            timestamp.setTypeface(FontStylizer.getRobotoRegularTypeface(ProfileActivity.this));
            commentText.setTypeface(FontStylizer.getRobotoRegularTypeface(ProfileActivity.this));

            commentText.setText(comment);
            // The comment is read back from the TextView; when it equals the empty string the row
            // shows "No comment", otherwise the comment is set again.
            if (commentText.getText().equals("")) {
                commentText.setText("No comment");
            } else {
                commentText.setText(comment);
            }
            timeValueSpinner = (TextView) mySpinner.findViewById(R.id.timeValueSpinner);
            timeValueSpinner.setText(reviewsList.get(position).getAvRateDelay());

            TextView staffValueSpinner = (TextView) mySpinner.findViewById(R.id.staffValueSpinner);
            staffValueSpinner.setText(reviewsList.get(position).getAvRateStaff());
            ratingBarItem = (RatingBar) mySpinner.findViewById(R.id.sub_raitingBar_item);
            // A RatingBar's progress drawable is a LayerDrawable; its layers 2, 1 and 0 are tinted
            // with the fully, partially and not-selected star colors, and SRC_ATOP keeps the color
            // inside the star shapes.
            stars = (LayerDrawable) ratingBarItem.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);
            // The recommend average is turned into a Float, since setRating takes a float number
            // of stars.
            ratingBarItem.setRating(new Float(reviewsList.get(position).getAvRateRecommend()));

            return mySpinner;
        }
    }

}
