/*
 * Collects a review for the spot held in Constants.choosenSpot, namely three star ratings,
 * yes/no/unknown answers for lumper service and overnight parking, location specifics, a waiting
 * time, a comment and directions, and sends it with JsonClient.createReview. onResume rebuilds the
 * views and listeners each time, and the submit menu item leads to addReview. addReview validates
 * the ratings, fills a Review and finishes the activity when the server answers "successful". The
 * waiting time is chosen in a dialog and kept in minutes, and the spinners use HintAdapter so a
 * trailing "Select" entry shows as a placeholder.
 */
package com.zalrirex.activities.review;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.activities.BaseActivity;
import com.zalrirex.model.Review;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.FontStylizer;
import com.zalrirex.utils.Utils;
import com.material.widget.FloatingEditText;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;

public class CreateReviewActivity extends BaseActivity {
	
	private Intent intent;
	private RatingBar ratingBarOverallReviewCreate;
	private RatingBar ratingBarStaffReviewCreate;
	private RatingBar ratingBarTimeReviewCreate;
	private FloatingEditText etDirections;
	private FloatingEditText etComment;
	private FloatingEditText etLumperService;
	private Spinner spinnerLocationSpecifics;
	private Spinner sLumper;
	private Spinner sOvernight;
	/**
	 * Snapshots of the three ratings, written only by addReview and read by onOptionsItemSelected
	 * to decide whether submitting stays enabled.
	 */
	private float overallRating;
	private float staffRating;
	private float timeRating;
	/**
	 * Gates calls to addReview from the submit item; it starts true and is cleared after a submit
	 * that read three non-zero ratings.
	 */
	private boolean processClick=true;	
	/**
	 * Waiting time in whole minutes, 0 until the dialog sets it; the dialog also reads it back to
	 * preset its pickers.
	 */
	private int waitingTime;
	/**
	 * Two-digit minute label from the dialog, reused both to compute waitingTime and for the
	 * button text.
	 */
	private String minutes;

	private TextView textViewCompanyName;
	private TextView comp;
	private TextView staff;
	private TextView time;
	private Button bTime;
	private HintAdapter adapter;
	private HintAdapter adapterLumperOvernight;
	private LayerDrawable stars;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mint.initAndStartSession(this, getString(R.string.mint_id));
		setContentView(R.layout.activity_review_2);
		setTitle("Add review");
		
		// Permitting everything on the UI thread lets addReview call JsonClient.createReview
		// synchronously from the menu handler.
		StrictMode.ThreadPolicy policy = 
				new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// The toolbar is optional in the layout, so the back button is set up only when it exists.
		if(findViewById(R.id.toolbar)!=null){
			toolBarInitialize(R.id.toolbar);
			setBackButton();
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Running both steps on every resume reattaches adapters and listeners and puts every
		// spinner back on its "Select" hint, so spinner choices do not survive leaving and
		// returning.
		initViews();
		setupViews();
	}
	
	private void initViews() {
		comp = (TextView) findViewById(R.id.tv_review_overall);
		staff = (TextView) findViewById(R.id.tv_review_staff);
		time = (TextView) findViewById(R.id.tv_review_time);
		textViewCompanyName = (TextView) findViewById(R.id.textViewCompanyName);
		try {
			// If no spot has been chosen the NullPointerException is swallowed and the label keeps
			// its layout text.
			textViewCompanyName.setText(Constants.choosenSpot.getName()== null ? "" : Constants.choosenSpot.getName());
		} catch (NullPointerException npe){

		}
		sOvernight = (Spinner) findViewById(R.id.s_overnight);
		sLumper = (Spinner) findViewById(R.id.s_lumper_service);
		etLumperService =(FloatingEditText)findViewById(R.id.et_lumper_service);
		etComment = (FloatingEditText) findViewById(R.id.commentReviewCreate);
		etDirections=(FloatingEditText) findViewById(R.id.floatinEditTextDirections);
		spinnerLocationSpecifics=(Spinner) findViewById(R.id.spinner_location_specifics);
		ratingBarOverallReviewCreate = (RatingBar) findViewById(R.id.ratingBarOverallReviewCreate);
		ratingBarStaffReviewCreate = (RatingBar) findViewById(R.id.ratingBarStaffReviewCreate);
		ratingBarTimeReviewCreate = (RatingBar) findViewById(R.id.ratingBarTimeReviewCreate);
		bTime = (Button) findViewById(R.id.b_waiting_time);
	}
	
	/**
	 * Spinner entries are matched by their exact text in the listener and in addReview, so
	 * renaming an entry here means changing those comparisons too.
	 */
	private void setupViews() {
		ArrayList<String> values = new ArrayList<String>();
		values.add("FCFS");
		values.add("Appointment Only");
		values.add("Don't know");
		values.add("Select");

		ArrayList<String> valuesOvernightLumper = new ArrayList<String>();
		valuesOvernightLumper.add("Don't know");
		valuesOvernightLumper.add("Yes");
		valuesOvernightLumper.add("No");
		valuesOvernightLumper.add("Select");

		adapter= new HintAdapter(this,values);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerLocationSpecifics.setAdapter(adapter);
		// Selecting the index equal to the reduced count picks the hidden hint: with four entries
		// getCount returns 3, and position 3 is "Select".
		spinnerLocationSpecifics.setSelection(adapter.getCount());

		adapterLumperOvernight = new HintAdapter(this, valuesOvernightLumper);

		adapterLumperOvernight.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sOvernight.setAdapter(adapterLumperOvernight);
		sOvernight.setSelection(adapterLumperOvernight.getCount());

		// sLumper and sOvernight share one adapter instance, so both always list the same entries.
		sLumper.setAdapter(adapterLumperOvernight);
		sLumper.setSelection(adapterLumperOvernight.getCount());

		sLumper.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int arg2, long arg3) {

				// Only "Yes" enables the price field; every other entry, including the "Select"
				// hint shown at setup, clears and disables it, so a price can only be sent
				// together with "Yes".
				if(sLumper.getSelectedItem().toString().equals("Yes")){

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

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}});

		comp.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
		staff.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
		time.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
		
		// Layers 0, 1 and 2 of a RatingBar progress drawable are the empty, secondary and filled
		// stars, and each is tinted separately; the same LayerDrawable field is reused for all
		// three bars.
		stars = (LayerDrawable) ratingBarOverallReviewCreate
				.getProgressDrawable();
		stars.getDrawable(2).setColorFilter(
				getResources().getColor(R.color.starFullySelected),
				PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(1).setColorFilter(
				getResources().getColor(R.color.starPartiallySelected),
				PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(0).setColorFilter(
				getResources().getColor(R.color.starNotSelected),
				PorterDuff.Mode.SRC_ATOP);
		
		stars = (LayerDrawable) ratingBarStaffReviewCreate
				.getProgressDrawable();
		stars.getDrawable(2).setColorFilter(
				getResources().getColor(R.color.starFullySelected),
				PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(1).setColorFilter(
				getResources().getColor(R.color.starPartiallySelected),
				PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(0).setColorFilter(
				getResources().getColor(R.color.starNotSelected),
				PorterDuff.Mode.SRC_ATOP);

		stars = (LayerDrawable) ratingBarTimeReviewCreate
				.getProgressDrawable();
		stars.getDrawable(2).setColorFilter(
				getResources().getColor(R.color.starFullySelected),
				PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(1).setColorFilter(
				getResources().getColor(R.color.starPartiallySelected),
				PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(0).setColorFilter(
				getResources().getColor(R.color.starNotSelected),
				PorterDuff.Mode.SRC_ATOP);

		bTime.setTypeface(FontStylizer.getRobotoMediumTypeface(this));

		bTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showTimePickerDialog();
			}
		});
		
		// The comment and directions fields get focus and the soft keyboard only when tapped.
		etComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etComment.setFocusableInTouchMode(true);
				etComment.setFocusable(true);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		etDirections.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etDirections.setFocusableInTouchMode(true);
				etDirections.setFocusable(true);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(etDirections, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.submit_menu, menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		case R.id.submitCompany:
			// When offline the break skips both addReview and the processClick update below.
			if (!Utils.checkConnectionOnClickButton(this)) {
				Toast.makeText(
						getApplicationContext(),
						"Check your internet connection",
						Toast.LENGTH_LONG).show();
				break;
			} else {
                if(processClick){
                  try{
                    // The whole branch sits in a NullPointerException catch, which also swallows
                    // one thrown inside addReview, for example with no logged-in user; the tap
                    // then has no visible effect.
                    if(Constants.user.getEmailConfirmation()==1){
                      addReview();
                    }else{
                      Toast.makeText(this,"You need to confirm your email to be able to add reviews. We sent you a link when you signed up", Toast.LENGTH_LONG).show();
                    }
                  }catch (NullPointerException e){

                  }

				}
			}
			// The ratings checked here are those addReview just read. A failed rating check leaves
			// one at 0, so submitting stays enabled; once all three were non-zero, later taps skip
			// addReview.
			processClick=false;
			
			if(overallRating == 0){
				processClick = true;
				}
			if(staffRating == 0){
				processClick = true;
				}
			if(timeRating == 0){
				processClick = true;
				}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void addReview(){		
		Review newReview=new Review();
		// Each rating must be non-zero; the checks run in the order overall, staff, time and show
		// the same toast for any of them.
		overallRating = ratingBarOverallReviewCreate.getRating();
		staffRating = ratingBarStaffReviewCreate.getRating();
		timeRating = ratingBarTimeReviewCreate.getRating();
		
		if(overallRating == 0){
			Toast.makeText(getApplicationContext(), "Please, rate the company", Toast.LENGTH_LONG).show();		
			}else{
			if(staffRating == 0){
				Toast.makeText(getApplicationContext(), "Please, rate the company", Toast.LENGTH_LONG).show();
				}else{
				if(timeRating == 0){
					Toast.makeText(getApplicationContext(), "Please, rate the company", Toast.LENGTH_LONG).show();
					}else{
						etComment.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
						if(etComment.getText()!=null){
				newReview.setComment(etComment.getText().toString());
				} else{
					newReview.setComment("no comment"); 
				}
				
				if(etDirections.getText()!=null){
					newReview.setDirections(etDirections.getText().toString());
				}else{
					newReview.setDirections("no directions");
				}
	
				// Ratings are sent as float strings, for example 3.5 stars becomes "3.5".
				newReview.setAvRateRecommend(new Float(overallRating).toString());
				newReview.setAvRateStaff(new Float(staffRating).toString());
				newReview.setAvRateDelay(new Float(timeRating).toString());
				try{
					newReview.setSpotId(Constants.choosenSpot.getId());
				}
				catch(NullPointerException e){
					// Without a chosen spot the review is sent with an empty spot id instead of
					// failing.
					newReview.setSpotId("");
				}
								
				// Each answer sets an availability flag and a click flag. "Don't know" sends
				// clickFlag false with availability untouched, and the "Select" hint matches no
				// branch, so neither setter is called.
				if(sLumper.getSelectedItem().toString().equals("Yes")){
					newReview.setLumperServiceAvailable(true);
					newReview.setLumperClick(true);

				}

				if(sLumper.getSelectedItem().toString().equals("No")){
					newReview.setLumperServiceAvailable(false);
					newReview.setLumperClick(true);
				}

				if(sLumper.getSelectedItem().toString().equals("Don't know")){
					newReview.setLumperClick(false);
				}

				// The price text is sent whatever the lumper answer; the listener empties it for
				// anything but "Yes".
				newReview.setLumperServicePrice(etLumperService.getText().toString());

				if(sOvernight.getSelectedItem().toString().equals("Yes")){
					newReview.setOvernightParkingAvailable(true);
					newReview.setOvernightClick(true);
				}

				if(sOvernight.getSelectedItem().toString().equals("No")){
					newReview.setOvernightParkingAvailable(false);
					newReview.setOvernightClick(true);
				}

				if(sOvernight.getSelectedItem().toString().equals("Don't know")){
					newReview.setOvernightClick(false);
				}
		
				// Positions 0 and 1 are "FCFS" and "Appointment Only"; "Don't know" (2) and the
				// hint (3) leave location specifics unset.
				if(spinnerLocationSpecifics.getSelectedItemPosition()<2){
					newReview.setLocationSpecifics(spinnerLocationSpecifics.getSelectedItem().toString());
				}
				
				// waitingTime stays 0 if the dialog was never confirmed.
				newReview.setWaitingTime(waitingTime);
                newReview.setUserId(Constants.user.getId());

                if ("successful".equals(JsonClient.createReview(newReview))) {
						// The activity closes once the server has stored the review; a failed
						// request keeps it open with the entries.
						finish();
				// The toast still appears because finish only schedules the activity to close.
				Toast.makeText(this, "Great job! By sharing information with trucking community you change the industry for better. Thanks.",Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, "Review was not saved", Toast.LENGTH_LONG).show();

					}
				}
				}
		}
	
	
/**
 * Builds a fresh dialog on every tap, preset from waitingTime; it changes waitingTime and the
 * button label only when Set is pressed with a non-zero time.
 */
private void showTimePickerDialog() {
		
		final Dialog d = new Dialog(this);
		
		d.setTitle("Waiting time");
		d.setContentView(R.layout.dialog_time);
		
		Button b1 = (Button) d.findViewById(R.id.b_set_time);
		Button b2 = (Button) d.findViewById(R.id.b_cancel);
		final NumberPicker np_hours = (NumberPicker) d.findViewById(R.id.np_hours);
		
		np_hours.setMaxValue(99);		
		np_hours.setMinValue(0);
		// Preset example: waitingTime 135 gives hours 135/60 = 2 and minute index 135%60/15 = 1,
		// shown as "15".
		np_hours.setValue(waitingTime/60);
		np_hours.setWrapSelectorWheel(true);
		np_hours.setFormatter(new TwoDigitFormatter());		
		
		final NumberPicker np_minutes = (NumberPicker) d.findViewById(R.id.np_minutes);
		
		np_minutes.setMinValue(0);
		// The minute picker works on indices 0 to 3, and the four displayed labels replace the
		// numbers on screen.
		np_minutes.setMaxValue(3); 
		np_minutes.setDisplayedValues(new String[] { "0", "15", "30", "45"});
		// picker values are indices of the 15-minute steps
		np_minutes.setValue(waitingTime%60/15);
		np_minutes.setWrapSelectorWheel(true);
		np_minutes.setFormatter(new TwoDigitFormatter());		
			
		b1.setTypeface(FontStylizer.getRobotoMediumTypeface(this));
		b1.setOnClickListener(new View.OnClickListener() {
				
			@Override
				public void onClick(View v) {				
					// Maps the minute index back to its label; the label is parsed again below, so
					// it has to stay numeric.
					if(np_minutes.getValue() == 0){
						minutes ="00";
					}
					if(np_minutes.getValue() == 1){
						minutes ="15";
					}
					if(np_minutes.getValue() == 2){
						minutes ="30";
					}
					if(np_minutes.getValue() == 3){
						minutes ="45";
					}
					// A 0h 0m choice is ignored and leaves the dialog open, so a confirmed waiting
					// time is never zero. For example 2 hours and index 3 gives 2*60+45 = 165
					// minutes and the label "02h : 45m".
					if((np_hours.getValue() > 0) || (np_minutes.getValue()>0)){
						waitingTime =  np_hours.getValue()*60+Integer.parseInt(minutes);
						bTime.setTextColor(getResources().getColor(R.color.black));
						bTime.setText(String.format("%02d", np_hours.getValue()) + "h : " + minutes + "m");
						d.dismiss();
					}
				}				
			});
			
			b2.setTypeface(FontStylizer.getRobotoMediumTypeface(this));
			// Cancel closes the dialog and keeps the previous waiting time.
			b2.setOnClickListener(new View.OnClickListener() {				
				@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
		d.show();
	}

	/**
	 * Zero-pads picker numbers to two digits, so 5 shows as "05".
	 */
	class TwoDigitFormatter implements NumberPicker.Formatter
	{
			@Override
				public String format(int value)
				{
					return String.format("%02d", value);
				}
	}

	/**
	 * Hides the last entry from the list by reporting one item fewer, while the spinner can still
	 * select that position and show it as a placeholder.
	 */
	public class HintAdapter extends ArrayAdapter<String> {

		public HintAdapter(Context theContext, List<String> objects) {
			super(theContext, android.R.layout.simple_list_item_1, objects);
		}

		// the last item is a hint and is not offered in the list
		@Override
		public int getCount() {
			int count = super.getCount();
			// The count is not reduced for an empty list, so it never goes negative.
			return count>0 ? count-1 : count;
		}
	}
}
