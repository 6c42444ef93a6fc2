package com.zalrirex.activities.review;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.activities.BaseActivity;
import com.zalrirex.activities.profil.ProfileActivity;
import com.zalrirex.activities.spot.SpotActivity;
import com.zalrirex.model.Review;
import com.zalrirex.model.User;
import com.zalrirex.rest.client.JsonClient;
import com.splunk.mint.Mint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows information about one review. It's presented in full
 * size of the screen, with text, date of creation, user author of
 * review and ranks.
 */
public class ReviewActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Parses timestamps like "2000-01-01T12:00:00.000Z". The 'Z' is matched as literal text, so
	 * the time is read in the device's default time zone.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	private TextView tvReviewAuthor, tvReviewTimeStamp, tvReviewText, tvReviewStaffValue, tvReviewTimeValue, textViewCompanyName;
	private RatingBar ratingBar;
	private Review review;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Mint.initAndStartSession(this, getString(R.string.mint_id));
		setContentView(R.layout.activity_full_review);
		setTitle("Review");
		// Read the review parameters passed in the starting intent.
		intent = getIntent();
		review = new Review();
		review.setId(intent.getStringExtra("rId"));
		review.setUserId(intent.getStringExtra("rUserId"));
		review.setSpotId(intent.getStringExtra("rSpotId"));
		review.setSpotName(intent.getStringExtra("rSpotName"));
		try {
			// On a parse failure the stack trace is printed and the timestamp stays unset.
			// Formatting it in setupViews then fails, and that exception is swallowed in onResume.
			review.setCreatedTimeStamp(dateFormatter.parse(intent.getStringExtra("rTimeStamp")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		review.setComment(intent.getStringExtra("rText"));
		review.setAvRateDelay(intent.getStringExtra("rAvDelay"));
		review.setAvRateRecommend(intent.getStringExtra("rAvRecommend"));
		review.setAvRateStaff(intent.getStringExtra("rAvStaff"));
		toolBarInitialize(R.id.toolbar);
		setBackButton();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Views are looked up and filled on every resume. A NullPointerException from missing
		// extras or data is swallowed, which can leave the screen partly filled.
		try
		{
			initViews();
			setupViews();
		}
		catch (NullPointerException e)
		{
		}
	}
	/**
	 * Local intent
	 */
	private Intent intent;
	private RelativeLayout relativeLayoutUserInfo;
	/**
	 * The method for initialisation views
	 */
	private void initViews()
	{
		// TextView name in review.
		tvReviewAuthor = findViewById(R.id.tv_review_author);
		// TextView dateTime in review.
		tvReviewTimeStamp = findViewById(R.id.tv_review_timestamp);
		// TextView text of review.
		tvReviewText = findViewById(R.id.tv_review_text);
		// TextView average ranks of staff in the
		// review
		tvReviewStaffValue = findViewById(R.id.tv_staff_value);
		// TextView average ranks of waiting time in the
		// review
		tvReviewTimeValue = findViewById(R.id.tv_time_value);
		// Rating bar with value of overall rank
		ratingBar = findViewById(R.id.rb_review_rating);
		textViewCompanyName = findViewById(R.id.textViewCompanyName);
		textViewCompanyName.setOnClickListener(this);
		relativeLayoutUserInfo = findViewById(R.id.relativeLayoutUserInfo);
		relativeLayoutUserInfo.setOnClickListener(this);
		textViewCompanyName.setVisibility(View.VISIBLE);
		textViewCompanyName.setText(review.getSpotName());
	}

	/**
	 * The method presets all components on
	 * review
	 */
	private void setupViews()
	{
		// Set review author.
		if (review.getUserId().equals(Constants.user.getId()))
			tvReviewAuthor.setText(review.getSpotName());
		else
		{
			// Blocking network request on the UI thread; a null result throws here and is caught
			// in onResume.
			user = JsonClient.requestUser(review.getUserId());
			tvReviewAuthor.setText(user.getFirstName() + " " + user.getLastName());
		}
		DateFormat dateFormatter;
		dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
		tvReviewTimeStamp.setText(dateFormatter.format(review.getCreatedTimeStamp()));
		// A rating may come as "4" or as "4.0"; both are shown as the whole number 4.
		tvReviewStaffValue.setText("" + Math.round(Float.parseFloat(review.getAvRateStaff())));
		tvReviewTimeValue.setText("" + Math.round(Float.parseFloat(review.getAvRateDelay())));
		LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
		stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);
		ratingBar.setRating(new Float(review.getAvRateRecommend()));
		// Set text of review.
		if (review.getComment() != null)
			tvReviewText.setText(review.getComment());
		else
			tvReviewText.setText("No comment");
	}

	@SuppressWarnings ("deprecation")
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.textViewCompanyName :
				intent = new Intent(this, SpotActivity.class);
				intent.putExtra("spotID", review.getSpotId());
				startActivity(intent);
				break;
			case R.id.relativeLayoutUserInfo :
				intent = new Intent(this, ProfileActivity.class);
				intent.putExtra("userId", review.getUserId());
				startActivity(intent);
				break;
		}
	}
}
