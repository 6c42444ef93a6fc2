/*
 * Shows a Google map on which spots are fetched around a point and drawn as markers, with a
 * translucent circle marking the search area; the spots inside the circle are handed to a list
 * fragment. MapLoading gets the LocationManager, builds the one LocationListener and registers it
 * for network updates. The first fix places a user marker and a 15 km circle, builds a
 * "longitude,latitude" string and starts SpotsLoadingOnMap, whose result goes to addMarkersToMap.
 * A map tap does the same around the tapped point with a 5 km circle. The static map, mCircle and
 * spots are shared, and extraMarkerInfo links marker ids to spot ids so that an info-window click
 * can open SpotActivity.
 */
package com.zalrirex.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.activities.MainActivity;
import com.zalrirex.activities.spot.CreateCompanyActivity;
import com.zalrirex.activities.spot.SpotActivity;
import com.zalrirex.model.Spot;
import com.zalrirex.rest.client.JsonClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Creates a fragment mainScreenMapFragment with Map
 */
public class MainScreenMapFragment extends BaseFragment {

    private Geocoder geocoder;
    /**
     * Holds the "longitude,latitude" string set on the main thread just before each
     * SpotsLoadingOnMap run; that task's doInBackground reads it to build the location query.
     */
    private String input;
    /**
     * Static, so every instance shares it; when it is null, the click listeners and the location
     * listener are never set up.
     */
    private static GoogleMap map;
    private LocationManager locationManager;
    /**
     * Position of the first location fix; addMarkersToMap draws the user marker here, and
     * addMarkersToMapFromList overwrites it with a fixed point.
     */
    private static LatLng loc;
    /**
     * Center of the final circle that addMarkersToMap draws: the tapped point after a tap, or the
     * user's position after the first fix.
     */
    private LatLng latLngRadius;
    private CircleOptions circleOptions;
    /**
     * Circle whose center and radius addMarkersToMap and addMarkersFromListToMap test each spot
     * against; each of them then replaces it with the redrawn circle.
     */
    private static Circle mCircle;
    /**
     * Written by SpotsLoadingOnMap on its background thread and read in its onPostExecute on the
     * main thread.
     */
    private static List<Spot> spots;
    /**
     * Rebuilt from empty by each marker-drawing method; it holds the spots passed on to the list
     * fragment.
     */
    private static List<Spot> spotsFromRadius;
    private MainActivity mainActivity;
    private MainScreenListFragment mainScreenListFragment;
    /**
     * Maps a marker id to a one-entry map from TAG_SPOT_ID to the spot id; the shown code only
     * adds entries, even after map.clear().
     */
    static HashMap<String, HashMap> extraMarkerInfo = new HashMap<String, HashMap>();
    private static String TAG_SPOT_ID;
    private SpotsLoadingOnMap spotsLoadingOnMap;
    private MapLoading mapLoading;
    private LocationListener locationListener;
    /**
     * The user's marker; once the first fix sets it, onLocationChanged ignores every later fix.
     */
    private Marker marker;
    /**
     * True after a location fix and false after a map tap; addMarkersToMap clears the map first,
     * so it redraws the user marker only when this is set.
     */
    private boolean userMarker;
    private RelativeLayout relativeLayoutProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_screen_map_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // getMap may return null, so later steps check map before using it.
        map = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.supportMapFragment)).getMap();

        relativeLayoutProgress = (RelativeLayout) view.findViewById(R.id.relativeLayoutProgress);

        // Before API 23 the my-location layer is switched on here; on M and later this code leaves
        // it off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && map != null) {
            map.setMyLocationEnabled(true);
        }

        mainActivity = new MainActivity();
        mapLoading = new MapLoading();
        // Starts location tracking; onResume starts another MapLoading, which registers the same
        // listener again, and onPause removes it.
        mapLoading.execute();
        // Results reach this instance through listFilling and spotIsEmpty.
        mainScreenListFragment = new MainScreenListFragment();

        if (map != null) {
            // A click looks up the spot id saved for that marker id; a marker with no entry, such
            // as the user marker, opens nothing.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    if (extraMarkerInfo.get(marker.getId()) != null) {
                        HashMap<String, String> marker_data = extraMarkerInfo.get(marker.getId());
                        Intent intent = new Intent(getActivity(), SpotActivity.class);
                        intent.putExtra("spotID", marker_data.get(TAG_SPOT_ID));
                        startActivity(intent);
                    }

                }
            });

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Cleared so that addMarkersToMap does not redraw the user marker around a
                    // tapped point.
                    userMarker = false;
                    map.clear();
                    map.animateCamera(CameraUpdateFactory.newLatLng(latLng));

                    // addMarkersToMap centers its final circle here once the fetch ends.
                    latLngRadius = latLng;

                    double radiusInMeters = 5000.0;
                    int strokeColor = 0x4400afef;
                    int shadeColor = 0x4400afef;

                    circleOptions = new CircleOptions().center(latLng).radius(radiusInMeters).fillColor(shadeColor)
                            .strokeColor(strokeColor).strokeWidth(0);

                    // Set before the fetch starts, because addMarkersToMap measures each spot
                    // against this circle's center and radius.
                    mCircle = map.addCircle(circleOptions);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));

                    try {
                        geocoder = new Geocoder(getActivity(), Locale.getDefault());
                    } catch (NullPointerException e) {
                    }

                    try {
                        // Longitude comes first, e.g. a tap at latitude 40.7, longitude -74.0
                        // gives "-74.0,40.7".
                        input = latLng.longitude + "," + latLng.latitude;

                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                    }
                    // Call spotsLoading class for get, process and set them on the map markers
                    spotsLoadingOnMap = new SpotsLoadingOnMap();
                    spotsLoadingOnMap.execute();

                }
            });
        }
    }

    // Create markers on the map based on the location of spots, and get distance from spots for determine
    // which of them will be in list fragment
    private void addMarkersToMap(List<Spot> spots) {
        double radiusInMeters = 5000.0;
        double max = 0;
        // Clearing also removes the user marker and the circle, so the user marker is re-added
        // below when userMarker is set, and a new circle is drawn at the end.
        map.clear();

        if (userMarker) {
            try {
                marker = map.addMarker(new MarkerOptions()
                        .position(loc)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_user)));
            } catch (NullPointerException e) {
            }
        }

        spotsFromRadius = new ArrayList<>();
        for (int i = 0; i < spots.size(); i++) {
            double lat = 0.0;
            if (spots.get(i).getLat() != null) {
                // A missing latitude or longitude falls back to 0.0; a non-numeric string makes
                // parseDouble throw NumberFormatException, and nothing here catches it.
                lat = Double.parseDouble(spots.get(i).getLat());
            }
            double lng = 0.0;
            if (spots.get(i).getLng() != null) {
                lng = Double.parseDouble(spots.get(i).getLng());
            }
            // Null address fields appear as "null" in the snippet, e.g. "Main St, Springfield,
            // null 62701".
            Marker marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(lat, lng))
                            .title(spots.get(i).getName())
                            .snippet(spots.get(i).getStreet() + ", " +
                                    spots.get(i).getCity() + ", " +
                                    spots.get(i).getState() + " " +
                                    spots.get(i).getZip())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
            );
            float[] distance = new float[1];
            // distance[0] receives the meters between the marker and the circle center; with one
            // slot no bearing is written, so the inner loop compares only the distance against max.
            Location.distanceBetween(marker.getPosition().latitude, marker.getPosition().longitude,
                    mCircle.getCenter().latitude, mCircle.getCenter().longitude, distance);

            // If marker is out of the circle, make it GONE, if its not - visible
            if (distance[0] > mCircle.getRadius()) {
                marker.setVisible(false);
            } else {
                marker.setVisible(true);
                spotsFromRadius.add(spots.get(i));
                for (int j = 0; j < distance.length; j++) {
                    if (distance[j] > max) {
                        max = distance[j];
                    }
                }
            }

            // Each marker gets an entry, hidden ones too, so the info-window click can resolve any
            // of them.
            HashMap<String, String> data = new HashMap<>();
            data.put(TAG_SPOT_ID, spots.get(i).getId());
            extraMarkerInfo.put(marker.getId(), data);
        }

        // max is the largest distance among spots inside the circle, so the redrawn circle shrinks
        // to the farthest spot it includes; spots at 1200 m and 3400 m give a 3400 m radius, and
        // no spot inside (or all exactly at the center) gives 5000 m.
        if (max == 0){
            radiusInMeters = 5000.0;
        } else {
            radiusInMeters = max;
        }

        int strokeColor = 0x4400afef;
        int shadeColor = 0x4400afef;

        // Centered on latLngRadius rather than on the old circle, then zoomed to level 12.
        circleOptions = new CircleOptions().center(latLngRadius).radius(radiusInMeters).fillColor(shadeColor)
                .strokeColor(strokeColor).strokeWidth(0);
        mCircle = map.addCircle(circleOptions);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngRadius, 12));
        mainScreenListFragment.listFilling(spotsFromRadius);
        Log.d("TAG", "spots radius: + " + spotsFromRadius.size() + "\nspots: + " + spots.size());
    }

    // Create markers on the map for all given spots and zoom out over a fixed point
    public void addMarkersToMapFromList(List<Spot> spots) {
        // A NullPointerException, e.g. from a null map or list, ends drawing quietly with whatever
        // markers were already added.
        try {
            map.clear();

            spotsFromRadius = new ArrayList<>();
            for (int i = 0; i < spots.size(); i++) {
                double lat = 0.0;
                if (spots.get(i).getLat() != null) {
                    lat = Double.parseDouble(spots.get(i).getLat());
                }
                double lng = 0.0;
                if (spots.get(i).getLng() != null) {
                    lng = Double.parseDouble(spots.get(i).getLng());
                }
                Marker marker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(lat, lng))
                                .title(spots.get(i).getName())
                                .snippet(spots.get(i).getStreet() + ", " +
                                        spots.get(i).getCity() + ", " +
                                        spots.get(i).getState() + " " +
                                        spots.get(i).getZip())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
                );

                // Every spot is kept here; this method applies no radius filter and draws no
                // circle.
                spotsFromRadius.add(spots.get(i));
                HashMap<String, String> data = new HashMap<>();
                data.put(TAG_SPOT_ID, spots.get(i).getId());
                extraMarkerInfo.put(marker.getId(), data);
            }
            // Later reads of loc, such as the user marker in addMarkersToMap, get this point and
            // not the last fix.
            loc = new LatLng(39.833333, -98.583333);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 3));

            Log.d("TAG", "spots radius: + " + spotsFromRadius.size() + "\nspots: + " + spots.size());
        }
        catch (NullPointerException e){}
    }

    // Create markers on the map based on the location of spots, and get distance from spots for determine
    // which of them will be in list fragment
    public void addMarkersFromListToMap(List<Spot> spots) {
        map.clear();

        // Starts from a 15 km circle around Constants.userPosition, which onLocationChanged sets
        // on the first fix.
        double radiusInMeters = 15000.0;
        double max = 0;
        int strokeColor = 0x4400afef;
        int shadeColor = 0x4400afef;

        circleOptions = new CircleOptions().center(Constants.userPosition).radius(radiusInMeters).fillColor(shadeColor)
                .strokeColor(strokeColor).strokeWidth(0);
        // This circle's center and radius are what each spot is measured against in the loop
        // below.
        mCircle = map.addCircle(circleOptions);

        spotsFromRadius = new ArrayList<>();
        map.clear();
        for (int i = 0; i < spots.size(); i++) {
            double lat = 0.0;
            if (spots.get(i).getLat() != null) {
                lat = Double.parseDouble(spots.get(i).getLat());
            }
            double lng = 0.0;
            if (spots.get(i).getLng() != null) {
                lng = Double.parseDouble(spots.get(i).getLng());
            }
            Marker marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(lat, lng))
                            .title(spots.get(i).getName())
                            .snippet(spots.get(i).getStreet() + ", " +
                                    spots.get(i).getCity() + ", " +
                                    spots.get(i).getState() + " " +
                                    spots.get(i).getZip())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
            );

            float[] distance = new float[1];
            Location.distanceBetween(marker.getPosition().latitude, marker.getPosition().longitude,
                    mCircle.getCenter().latitude, mCircle.getCenter().longitude, distance);

            // If marker is out of the circle, make it GONE, if its not - visible
            if (distance[0] > mCircle.getRadius()) {
                marker.setVisible(false);
            } else {
                marker.setVisible(true);
                spotsFromRadius.add(spots.get(i));
                for (int j = 0; j < distance.length; j++) {
                    if (distance[j] > max) {
                        max = distance[j];
                    }
                }
            }

            HashMap<String, String> data = new HashMap<>();
            data.put(TAG_SPOT_ID, spots.get(i).getId());
            extraMarkerInfo.put(marker.getId(), data);
        }
        // Same shrinking rule as addMarkersToMap: the farthest in-circle spot sets the radius, or
        // 5000 m when max stays 0.
        if (max == 0) {
            radiusInMeters = 5000.0;
        } else {
            radiusInMeters = max;
        }

        // Added after the clears so that the user marker stays on the map.
        marker = map.addMarker(new MarkerOptions()
                .position(Constants.userPosition)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_user)));

        circleOptions = new CircleOptions().center(Constants.userPosition).radius(radiusInMeters).fillColor(shadeColor)
                .strokeColor(strokeColor).strokeWidth(0);
        mCircle = map.addCircle(circleOptions);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(Constants.userPosition, 12));
        mainScreenListFragment.listFilling(spotsFromRadius);
        Log.d("TAG", "spots radius: + " + spotsFromRadius.size() + "\nspots: + " + spots.size());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            mapLoading = new MapLoading();
            // Each resume registers the listener again, as onPause removed it; onLocationChanged
            // acts only while marker is null, so a repeated fix does not reload spots.
            mapLoading.execute();
        } catch (IllegalMonitorStateException e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener stays null when map was null, so nothing is removed then; locationManager
        // was set by the MapLoading started in onViewCreated.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A commit after the activity has saved its state throws IllegalStateException, which is
        // swallowed here.
        try {
            // The map fragment lives in the activity's framework manager, as onViewCreated finds it.
            FragmentManager fm = getActivity().getFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.supportMapFragment);
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commit();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        // Only addCompany is handled, by opening CreateCompanyActivity; any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.addCompany:
                Intent intent = new Intent(getActivity(), CreateCompanyActivity.class);
                startActivity(intent);
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    // It sending spots request in Background
    private class SpotsLoadingOnMap extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the fetch, so the overlay shows while it runs;
            // onPostExecute hides it again.
            relativeLayoutProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("TAG", "/api/spot?q={\"locationGeo\":[" + input + "]}&limit=100");
            // Runs off the main thread; the parsed list replaces the static spots that
            // onPostExecute reads.
            spots = mainActivity.fillTheList(JsonClient.getJSONListLocation(input), 0);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            relativeLayoutProgress.setVisibility(View.GONE);

            // An empty result tells the list fragment and leaves the map with only what was drawn
            // before the fetch.
            if (spots.size() > 0) {
                addMarkersToMap(spots);
            } else {
                mainScreenListFragment.spotIsEmpty();
            }
        }
    }

    // Create listener for get users location in background, and if its changed, send spots request
    private void doLocationListener() {
        // The fragment keeps one listener, so registering it again replaces its registration.
        if (map != null && locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Only the first fix is acted on, because it sets marker and nothing in the
                    // shown code resets it.
                    if (marker == null) {
                        try {
                            loc = new LatLng(location.getLatitude(), location.getLongitude());
                            latLngRadius = loc;
                            // Shared through Constants so that addMarkersFromListToMap can center
                            // on the user later.
                            Constants.userPosition = loc;
                            userMarker = true;
                            marker = map.addMarker(new MarkerOptions()
                                    .position(loc)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_user)));
                            // The first fix gets a 15 km circle at zoom 10, wider than the 5 km
                            // circle a tap draws.
                            double radiusInMeters = 15000.0;
                            int strokeColor = 0x4400afef;
                            int shadeColor = 0x4400afef;

                            CircleOptions circleOptions = new CircleOptions().center(loc).radius(radiusInMeters).fillColor(shadeColor)
                                    .strokeColor(strokeColor).strokeWidth(0);
                            mCircle = map.addCircle(circleOptions);
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 10));
                            try {
                                geocoder = new Geocoder(getActivity(), Locale.getDefault());
                            } catch (NullPointerException e) {
                            }

                            try {
                                // Same longitude-first order as after a tap, e.g. a fix at 51.5,
                                // -0.12 gives "-0.12,51.5".
                                input = loc.longitude + "," + loc.latitude;

                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                            }

                            spotsLoadingOnMap = new SpotsLoadingOnMap();
                            spotsLoadingOnMap.execute();
                        } catch (NullPointerException e) {
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
        }
    }

    /**
     * onPreExecute gets the LocationManager on the main thread, doInBackground builds the
     * listener, and onPostExecute registers it on the main thread, so each step runs in that
     * order.
     */
    private class MapLoading extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            doLocationListener();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (locationListener != null) {
                    // Minimum time 1 ms and minimum distance 0 ask for updates as often as the
                    // network provider gives them; an unknown provider raises
                    // IllegalArgumentException, which is logged.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0, locationListener);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

}
