/*
 * Edits an existing review: the form is filled from the starting intent's extras, then the user
 * changes ratings, yes/no/unknown choices, location specifics and a waiting time picked in a
 * dialog, and submits from the options menu. initViews and setupViews attach adapters and
 * listeners before onCreate applies the extras, because the extras choose spinner positions by
 * index. The minute count in waitingTime is loaded from the extras, changed by the dialog, then
 * checked and sent by addReview. The review id from the intent becomes the id of the review sent
 * to JsonClient.updateReview, and only a "successful" reply closes the screen.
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

public class EditReview extends BaseActivity
{
	private static final String FORMAT = "%02d:%02d:%02d";
	private RatingBar ratingBarOverallReviewCreate, ratingBarStaffReviewCreate, ratingBarTimeReviewCreate;
	/**
	 * Both adapters hide their last entry, "Select", so it can be shown as a hint but never picked
	 * from the drop-down.
	 */
	private HintAdapter adapter, adapterLumperOvernight;
	private FloatingEditText etLumperService, etComment, etDirections;
	private Spinner spinnerLocationSpecifics, sOvernight, sLumper;
	private Button bTime;
	private LayerDrawable stars;
	private TextView comp, staff, time, textViewCompanyName, tv_review_address;
	/**
	 * Waiting time in minutes; zero means "not set", and addReview refuses to submit while it is
	 * zero.
	 */
	private int waitingTime;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Mint.initAndStartSession(this, getString(R.string.mint_id));
		setContentView(R.layout.activity_review_2);
		setTitle("Edit review");
		// Lifting the thread policy lets the blocking network call in addReview run on the main
		// thread without Android's network-on-main-thread exception.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// initViews must come first, since setupViews and the code below use the views it looks
		// up.
		initViews();
		setupViews();

		intent = getIntent();

		// For updating review.
		if (intent.getStringExtra("rId") != null)
			reviewId = intent.getStringExtra("rId");

		etComment.setText(intent.getStringExtra("rText"));
		etDirections.setText(intent.getStringExtra("rDirections"));
		tv_review_address.setText(intent.getStringExtra("rAddress"));
		// The three rating extras must be numeric strings; if one is missing, Float.parseFloat
		// gets null and throws, ending onCreate.
		ratingBarOverallReviewCreate.setRating(Float.parseFloat(intent.getStringExtra("rAvRecommend")));
		ratingBarStaffReviewCreate.setRating(Float.parseFloat(intent.getStringExtra("rAvStaff")));
		ratingBarTimeReviewCreate.setRating(Float.parseFloat(intent.getStringExtra("rAvDelay")));
		// Bundle.getInt returns 0 for an absent key, which leaves the time unset and makes
		// addReview ask for it.
		waitingTime = intent.getExtras().getInt("rWaitingTime");
		// For example 135 minutes shows as "02H : 15M".
		bTime.setText(formatHoursAndMinutes(intent.getExtras().getInt("rWaitingTime")));
		if (Boolean.valueOf(intent.getExtras().getBoolean("rLumperServiceAvailable")) != null)
		{
			// Positions 1 and 2 are "Yes" and "No" in the list built by initViews; getBoolean
			// yields false for an absent key, so a missing extra selects "No".
			if (intent.getExtras().getBoolean("rLumperServiceAvailable"))
				sLumper.setSelection(1);
			if (!intent.getExtras().getBoolean("rLumperServiceAvailable"))
				sLumper.setSelection(2);
		}
		if (Boolean.valueOf(intent.getExtras().getBoolean("rOvernightParkingAvailable")) != null)
		{
			if (intent.getExtras().getBoolean("rOvernightParkingAvailable"))
				sOvernight.setSelection(1);
			if (!intent.getExtras().getBoolean("rOvernightParkingAvailable"))
				sOvernight.setSelection(2);
		}
		// The lumper selection listener clears this field whenever it reports anything other than
		// "Yes", so a price survives only with "Yes".
		etLumperService.setText(intent.getStringExtra("rLumperServicePrice"));
		try
		{
			// Positions match the order of the list built in setupViews; an absent extra throws
			// NullPointerException on equals, which is swallowed and leaves the "Select" hint
			// showing.
			if (intent.getStringExtra("rLocationSpecifics").equals("FCFS"))
				spinnerLocationSpecifics.setSelection(0);
			if (intent.getStringExtra("rLocationSpecifics").equals("Appointment Only"))
				spinnerLocationSpecifics.setSelection(1);
			if (intent.getStringExtra("rLocationSpecifics").equals("Don't know"))
				spinnerLocationSpecifics.setSelection(2);
		} catch (NullPointerException e)
		{
		}
		toolBarInitialize(R.id.toolbar);
		setBackButton();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private Intent intent;

	/**
	 * Splits total minutes into hours and minutes and pads each to two digits, e.g. 65 gives "01H
	 * : 05M"; hours above 99 keep all their digits, e.g. 6000 gives "100H : 00M".
	 */
	public static String formatHoursAndMinutes(int totalMinutes)
	{
		String minutes = Integer.toString(totalMinutes % 60);
		minutes = minutes.length() == 1 ? "0" + minutes : minutes;
		String hours = Integer.toString(totalMinutes / 60);
		hours = hours.length() == 1 ? "0" + hours : hours;
		return hours + "H : " + minutes + "M";
	}

	private void initViews()
	{
		comp = findViewById(R.id.tv_review_overall);
		staff = findViewById(R.id.tv_review_staff);
		time = findViewById(R.id.tv_review_time);
		tv_review_address = findViewById(R.id.tv_review_address);
		tv_review_address.setVisibility(View.VISIBLE);
		textViewCompanyName = findViewById(R.id.textViewCompanyName);
		// Constants.choosenSpot must be set before this screen opens; a null name shows as empty
		// text.
		textViewCompanyName.setText(Constants.choosenSpot.getName() == null ? "" : Constants.choosenSpot.getName());
		sOvernight = findViewById(R.id.s_overnight);
		sLumper = findViewById(R.id.s_lumper_service);
		// The order is relied on by index in onCreate (1 = Yes, 2 = No); "Select" must stay last
		// so HintAdapter can hide it.
		ArrayList<String> valuesOvernightLumper = new ArrayList<String>();
		valuesOvernightLumper.add("Don't know");
		valuesOvernightLumper.add("Yes");
		valuesOvernightLumper.add("No");
		valuesOvernightLumper.add("Select");
		adapterLumperOvernight = new HintAdapter(this, valuesOvernightLumper);
		adapterLumperOvernight.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sOvernight.setAdapter(adapterLumperOvernight);
		// getCount reports 3 for these four entries, so position 3, the "Select" hint, is shown
		// until a real choice is made.
		sOvernight.setSelection(adapterLumperOvernight.getCount());
		// Both spinners share one adapter over the same list, so editing the list would change
		// both.
		sLumper.setAdapter(adapterLumperOvernight);
		sLumper.setSelection(adapterLumperOvernight.getCount());
		etLumperService = findViewById(R.id.et_lumper_service);
		etComment = findViewById(R.id.commentReviewCreate);
		etDirections = findViewById(R.id.floatinEditTextDirections);
		spinnerLocationSpecifics = findViewById(R.id.spinner_location_specifics);
		ratingBarOverallReviewCreate = findViewById(R.id.ratingBarOverallReviewCreate);
		ratingBarStaffReviewCreate = findViewById(R.id.ratingBarStaffReviewCreate);
		ratingBarTimeReviewCreate = findViewById(R.id.ratingBarTimeReviewCreate);
		bTime = findViewById(R.id.b_waiting_time);
	}

	private void setupViews()
	{
		sLumper.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Matches by displayed text, so the "Yes" label must stay identical to the list
				// entry.
				if (sLumper.getSelectedItem().toString().equals("Yes"))
				{
					etLumperService.setEnabled(true);
					etLumperService.setFocusableInTouchMode(true);
					etLumperService.setFocusable(true);
					etLumperService.requestFocus();
				}
				else
				{
					etLumperService.setText("");
					etLumperService.setEnabled(false);
					etLumperService.setFocusable(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		ArrayList<String> values = new ArrayList<String>();
		values.add("FCFS");
		values.add("Appointment Only");
		values.add("Don't know");
		values.add("Select");
		// Same hint scheme: positions 0 to 2 are real choices and position 3 is the hidden
		// "Select".
		adapter = new HintAdapter(this, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLocationSpecifics.setAdapter(adapter);
		spinnerLocationSpecifics.setSelection(adapter.getCount());

		comp.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
		staff.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
		time.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
		// The RatingBar progress drawable is layered as background (0), secondary progress (1) and
		// progress (2), tinted here as unselected, partial and full stars; the same tint is
		// repeated for each of the three bars.
		stars = (LayerDrawable) ratingBarOverallReviewCreate.getProgressDrawable();
		stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);

		stars = (LayerDrawable) ratingBarStaffReviewCreate.getProgressDrawable();
		stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);

		stars = (LayerDrawable) ratingBarTimeReviewCreate.getProgressDrawable();
		stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);
		bTime.setTypeface(FontStylizer.getRobotoMediumTypeface(this));
		bTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTimePickerDialog();
			}
		});
		etComment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The field becomes focusable only when tapped, and the soft keyboard is then
				// asked for explicitly.
				etComment.setFocusableInTouchMode(true);
				etComment.setFocusable(true);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		etDirections.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				etDirections.setFocusableInTouchMode(true);
				etDirections.setFocusable(true);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etDirections, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.submit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The submit item is always reported as handled, even when nothing is sent.
		boolean retVal = true;
		switch (item.getItemId())
		{
			case R.id.submitCompany :
				// Without a connection, addReview is not called and the form stays as it is.
				if (Utils.checkConnectionOnClickButton(this))
					addReview();
				else
					Toast.makeText(getApplicationContext(), "Check your internet connection", Toast.LENGTH_LONG).show();
				break;
			default :
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}

	@SuppressWarnings ("deprecation")
	public void addReview()
	{
			Review newReview = new Review();
			float overallRating = ratingBarOverallReviewCreate.getRating();
			float staffRating = ratingBarStaffReviewCreate.getRating();
			float timeRating = ratingBarTimeReviewCreate.getRating();
			// Checks run in a fixed order (overall, staff, time, waiting time); the first failure
			// shows a toast and nothing is sent.
			if (overallRating == 0.0f)
				Toast.makeText(getApplicationContext(), "You have to rate all items", Toast.LENGTH_LONG).show();
			else
			{
				if (staffRating == 0.0f)
					Toast.makeText(getApplicationContext(), "You have to rate all items", Toast.LENGTH_LONG).show();
				else
				{
					if (timeRating == 0.0f)
						Toast.makeText(getApplicationContext(), "You have to rate all items", Toast.LENGTH_LONG).show();
					else
					{
						if (waitingTime == 0)
							Toast.makeText(getApplicationContext(), "Set waiting time", Toast.LENGTH_LONG).show();
						else
						{
							etComment.setTypeface(FontStylizer.getRobotoRegularTypeface(this));
							if (etComment.getText() != null)
								newReview.setComment(etComment.getText().toString());
							else
								newReview.setComment("no comment");
							if (etDirections.getText() != null)
								newReview.setDirections(etDirections.getText().toString());
							else
								newReview.setDirections("no directions");
							// rate id
							newReview.setId(reviewId); // Add review values.
							// Ratings travel as strings from Float.toString, e.g. 3.5 becomes
							// "3.5" and 4 becomes "4.0".
							newReview.setAvRateRecommend(new Float(overallRating).toString());
							newReview.setAvRateStaff(new Float(staffRating).toString());
							newReview.setAvRateDelay(new Float(timeRating).toString());
							newReview.setSpotId(Constants.choosenSpot.getId());
							// "Yes" and "No" set availability and mark the question as answered;
							// "Don't know" marks it unanswered; the "Select" hint sets neither
							// field.
							if (sLumper.getSelectedItem().toString().equals("Yes"))
							{
								newReview.setLumperServiceAvailable(true);
								newReview.setLumperClick(true);
							}
							if (sLumper.getSelectedItem().toString().equals("No"))
							{
								newReview.setLumperServiceAvailable(false);
								newReview.setLumperClick(true);
							}
							if (sLumper.getSelectedItem().toString().equals("Don't know"))
							{
								newReview.setLumperClick(false);
							}
							// Sent as typed; empty unless the lumper choice is "Yes", because the
							// listener clears it otherwise.
							newReview.setLumperServicePrice(etLumperService.getText().toString());
							if (sOvernight.getSelectedItem().toString().equals("Yes"))
							{
								newReview.setOvernightParkingAvailable(true);
								newReview.setOvernightClick(true);
							}
							if (sOvernight.getSelectedItem().toString().equals("No"))
							{
								newReview.setOvernightParkingAvailable(false);
								newReview.setOvernightClick(true);
							}
							if (sOvernight.getSelectedItem().toString().equals("Don't know"))
							{
								newReview.setOvernightClick(false);
							}
							// Only positions 0 ("FCFS") and 1 ("Appointment Only") are sent;
							// "Don't know" and the "Select" hint leave location specifics unset.
							if (spinnerLocationSpecifics.getSelectedItemPosition() < 2)
								newReview.setLocationSpecifics(spinnerLocationSpecifics.getSelectedItem().toString());
							newReview.setWaitingTime(waitingTime);
							// Constants.user must be logged in here, since its id is read without
							// a check.
							newReview.setUserId(Constants.user.getId()); // Add current logged user.
							// Runs synchronously on the UI thread, which the StrictMode policy
							// from onCreate permits. Only a saved review closes the screen; a
							// failed update keeps it open with the edits.
							String result = JsonClient.updateReview(newReview);
							// Any reply other than the exact text "successful", including null,
							// counts as a failure.
							if (result != null && result.equals("successful"))
							{
								Toast.makeText(getApplicationContext(), "Review was saved", Toast.LENGTH_LONG).show();
								finish();
							}
							else
								Toast.makeText(getApplicationContext(), "Review was not saved", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
	}

	/**
	 * Pads picker labels to two digits, e.g. 7 is shown as "07".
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
	 * Shows Dialog with time picker
	 */
	private void showTimePickerDialog()
	{
		final Dialog d = new Dialog(this);
		d.setTitle("Waiting time");
		d.setContentView(R.layout.dialog_time);
		Button b1 = d.findViewById(R.id.b_set_time);
		Button b2 = d.findViewById(R.id.b_cancel);
		final NumberPicker np_hours = d.findViewById(R.id.np_hours);
		// With hours capped at 99 and minutes at 59, the dialog can set at most 5999 minutes.
		np_hours.setMaxValue(99); // max value 99
		np_hours.setMinValue(0); // min value 0
		// The pickers open on the current time, e.g. 135 minutes shows 2 hours and 15 minutes.
		np_hours.setValue(waitingTime / 60);
		np_hours.setWrapSelectorWheel(true);
		np_hours.setFormatter(new TwoDigitFormatter());
		final NumberPicker np_minutes = d.findViewById(R.id.np_minutes);
		np_minutes.setMaxValue(59); // max value 59
		np_minutes.setMinValue(0); // min value 0
		np_minutes.setValue(waitingTime % 60);
		np_minutes.setWrapSelectorWheel(true);
		np_minutes.setFormatter(new TwoDigitFormatter());
		b1.setTypeface(FontStylizer.getRobotoMediumTypeface(this));
		b1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A 0h 0m choice is ignored and the dialog stays open, so the dialog never sets
				// waitingTime to zero.
				if ((np_hours.getValue() > 0) || (np_minutes.getValue() > 0))
				{
					waitingTime = np_hours.getValue() * 60 + np_minutes.getValue();
					bTime.setTextColor(getResources().getColor(R.color.black));
					// For 2 hours and 15 minutes the button reads "02h : 15m", in lowercase unlike
					// formatHoursAndMinutes.
					bTime.setText(String.format("%02d", np_hours.getValue()) + "h : " + String.format("%02d", np_minutes.getValue()) + "m");
					d.dismiss();
				}
			}
		});
		b2.setTypeface(FontStylizer.getRobotoMediumTypeface(this));
		b2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				d.dismiss();
			}
		});
		d.show();
	}

	/**
	 * Treats the last list entry as a hint: the spinner can display it when selected by position,
	 * but the drop-down never lists it.
	 */
	public class HintAdapter extends ArrayAdapter<String>
	{
		public HintAdapter(Context theContext, List<String> objects)
		{
			super(theContext, android.R.layout.simple_list_item_1, objects);
		}

		@Override
		public int getCount()
		{
			int count = super.getCount();
			// Four entries report 3; an empty list reports 0 rather than -1.
			return count > 0 ? count - 1 : count;
		}
	}

	/**
	 * Id of the review being edited, taken from the "rId" extra and sent with the update.
	 */
	private String reviewId;
}
