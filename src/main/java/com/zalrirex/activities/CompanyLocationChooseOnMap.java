/*
 * Lets the user pick a company location on a map and hands it back to the caller as a "lat, lng"
 * string in the "result" extra. onCreate centres a marker on the "lat" and "lng" extras, or on a
 * fixed default when "lng" is empty. Each tap clears the map, places a single marker and records
 * the tapped point. The submit button returns the last tap, or the starting coordinates if there
 * was none.
 */
package com.zalrirex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gc.materialdesign.views.ButtonFloat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrirex.R;
import com.splunk.mint.Mint;

public class CompanyLocationChooseOnMap extends BaseActivity implements View.OnClickListener {

	private ButtonFloat buttonFloatSubmit;
	private GoogleMap googleMap;
	private String lat;
	private String lng;
	private String coordinates;
	private LatLng loc;
	private Marker marker;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, getString(R.string.mint_id));
		setContentView(R.layout.map_choose);
		if (findViewById(R.id.toolbar) != null) {
			toolBarInitialize(R.id.toolbar);
			setBackButton();
		}

		try {
			// Missing extras, or a missing "lng", throw here into the NullPointerException catch,
			// which skips the whole map setup. An empty "lng" selects the default pair; "lat" is
			// not checked separately.
			if (getIntent().getExtras().getString("lng").equals("")) {
				lng = "-98.583333";
				lat = "39.833333";
			} else {
				lng = getIntent().getExtras().getString("lng");
				lat = getIntent().getExtras().getString("lat");
			}


			setTitle("Company location");
			buttonFloatSubmit = (ButtonFloat) findViewById(R.id.buttonFloatSubmit);
			buttonFloatSubmit.setBackgroundColor(getResources().getColor(R.color.transparent));
			buttonFloatSubmit.setOnClickListener(this);
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.supportMapFragment)).getMap();
			// The strings are parsed here, so non-numeric extras throw NumberFormatException,
			// which the surrounding catch does not handle.
			loc = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
			marker = googleMap.addMarker(new MarkerOptions().position(loc).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
			// The camera starts at zoom 10 on the initial point; later taps only pan and keep the
			// current zoom.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 10f));
			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng latLng) {
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(latLng);
					markerOptions.title(latLng.latitude + ", " + latLng.longitude);
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker));

					// Clears the previously touched position
					googleMap.clear();
					// Animating to the touched position
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
					// Placing a marker on the touched position
					googleMap.addMarker(markerOptions);
					// Same format as the marker title; a tap at 40.5, -74.0 stores "40.5, -74.0".
					// Only taps set this field, so null means the user never tapped.
					coordinates = latLng.latitude + ", " + latLng.longitude;
				}
			});
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.buttonFloatSubmit:
				Intent returnIntent = new Intent();
				if (coordinates != null) {
					returnIntent.putExtra("result", coordinates);
				} else {
					// Without a tap, the starting strings are returned in the same "lat, lng"
					// order.
					returnIntent.putExtra("result", lat + ", " + lng);
				}
				setResult(RESULT_OK, returnIntent);
				finish();
				break;
		}
	}

}
