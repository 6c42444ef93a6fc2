/*
 * Shows spots from a JSON API as a paged list and passes the same results to a map fragment as
 * markers. Each load sets the static input and search fields and then runs SpotsLoading, or runs
 * LoadingMapsResult for nearby spots; either task builds Spot objects with fillTheList, sets limit
 * and hands the list to listFilling. listFilling puts in an adapter whose row count is the shared
 * limit field, and the paging listener raises it 20 at a time. All state is static and shared, so
 * onViewCreated must run before any load finishes, because it assigns the views and the activity
 * those static methods use.
 */
package com.zalrirex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonFloat;
import com.google.android.gms.maps.model.LatLng;
import com.zalrirex.Constants;
import com.zalrirex.R;
import com.zalrirex.activities.MainActivity;
import com.zalrirex.activities.spot.CreateCompanyActivity;
import com.zalrirex.activities.spot.SpotActivity;
import com.zalrirex.model.Spot;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.FontStylizer;
import com.material.widget.CircularProgress;
import com.paging.listview.PagingListView;

import java.text.DecimalFormat;
import java.util.List;

public class MainScreenListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Public static views, assigned in onViewCreated and used by the static loaders, the tasks and
     * spotIsEmpty.
     */
    public static PagingListView listView;
    public static CircularProgress circularProgress;
    public static RelativeLayout relativeList;
    public static TextView textViewNoResult;
    /**
     * The list most recently passed to listFilling; row clicks and the adapter index into it.
     */
    private static List<Spot> spots;
    private static MyAdapter myAdapter;
    private static SpotsLoading spotsLoading;
    private static ButtonFloat buttonResultFromMap;
    private static Activity activity;
    private static MainActivity mainActivity;
    /**
     * Passed to fillTheList as the second argument: 0 for the random initial load, 1 for
     * query-based loads.
     */
    private static int search;
    /**
     * Remainder of the list size after whole pages of 20, e.g. 5 for 45 spots.
     */
    private static int mod;
    /**
     * Largest multiple of 20 not above the list size, e.g. 40 for 45 spots; paging stops adding
     * full pages once limit reaches it.
     */
    private static int div;
    /**
     * Row count reported by MyAdapter.getCount, so only the first limit entries of spots are
     * drawn.
     */
    private static int limit;
    /**
     * A JSON response string for query loads, but a "longitude,latitude" string inside
     * LoadingMapsResult.
     */
    private static String input;
    /**
     * Created when the class is first initialized and bound to that thread's looper; it delays
     * each page reveal.
     */
    private static final Handler HANDLER = new Handler();

    /**
     * Delay in milliseconds before a newly added page is shown.
     */
    private static final int SPLASH_TIME_OUT = 400;
    private ButtonFlat addCompany;
    private AsyncTask<Void, Void, Void> loadingTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_screen_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        // Both loading tasks call fillTheList on this instance, not on the hosting activity.
        mainActivity = new MainActivity();
        // Kept statically so listFilling and the adapter can reach the UI thread, inflater and
        // resources without a fragment instance.
        activity = getActivity();

        // Lifts StrictMode limits for the current thread, so the load methods, which fetch JSON
        // synchronously before starting their task, are not stopped when called on it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        listView = (PagingListView) view.findViewById(R.id.listView);
        relativeList = (RelativeLayout) view.findViewById(R.id.relativeList);
        addCompany = (ButtonFlat) view.findViewById(R.id.addCompany);
        circularProgress = (CircularProgress) view.findViewById(R.id.circularProgress);
        textViewNoResult = (TextView) view.findViewById(R.id.textViewNoResult);
        buttonResultFromMap = (ButtonFloat) view.findViewById(R.id.buttonResultFromMap);
        //Background for floatButton
        buttonResultFromMap.setBackgroundColor(getResources().getColor(R.color.transparent));

        buttonResultFromMap.setOnClickListener(this);
        addCompany.setOnClickListener(this);

        try {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rows are the first limit entries of spots, so position indexes the list
                    // directly; the choice is handed on through the shared Constants field.
                    Constants.choosenSpot = spots.get(position);
                    Intent intent = new Intent(Constants.mainActivity, SpotActivity.class);
                    Constants.mainActivity.startActivity(intent);
                }
            });
        } catch (IllegalStateException e) {

        }
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = null;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                // Opens the search dialog under the tag "dlg1" in the activity's fragment manager.
                DialogFragment someFragment = new SearchDialogFragment();
                someFragment.show(getActivity().getSupportFragmentManager(), "dlg1");
                return true;
            case R.id.addCompany:
                intent = new Intent(getActivity(), CreateCompanyActivity.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void dialogSearching(final String s) {
        // Inputs shorter than two characters are ignored, e.g. "a" leaves the screen as it is;
        // otherwise the list is hidden behind the progress spinner and the fetch runs in a
        // background task.
        if (s.length() > 1) {
            relativeList.setVisibility(View.GONE);
            circularProgress.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            loadingTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    loadListBasedOnSearchInput(s);
                    return null;
                }
            }.execute();
        }
    }

    public void loadInitial() {
        // Flag 0 and the random endpoint; the fetch happens here, before SpotsLoading only parses
        // and shows the result.
        search = 0;
        input = JsonClient.getJSONList("/api/spot/random?active=1&sort=-sysCreated");
        spotsLoading = new SpotsLoading();
        spotsLoading.execute();
    }

    public static void loadSpotsFromMapResults(String string) {
        // Static, so other classes can start a text query without an instance; the string goes
        // into the query as given, with limit=100.
        search = 1;
        input = JsonClient.getJSONList("/api/v2/spot?q=" + string + "&limit=100");
        spotsLoading = new SpotsLoading();
        spotsLoading.execute();
    }

    public void loadListBasedOnSearchInput(String value) {
        search = 1;
        // The search dialog URL-encodes each value; Uri.encode leaves apostrophes, encoded here.
        input = JsonClient.getJSONList("/api/v2/spot?q=" +
                value.replaceAll(" ", "%20").replaceAll("'", "%27") + "&limit=100");
        spotsLoading = new SpotsLoading();
        spotsLoading.execute();
        // Logs the raw response body after the task has started.
        Log.d("SpotLog", input);

    }

    /**
     * Called from the tasks' onPostExecute on the UI thread, where runOnUiThread runs the Runnable
     * at once, so the adapter is in place before the visibility switch below.
     */
    public static void listFilling(final List<Spot> spots) {
        try {
            MainScreenListFragment.spots = spots;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (MainScreenListFragment.spots != null) {
                        // Lists of 20 or more use paging; smaller ones are shown in one go in the
                        // else branch.
                        if (MainScreenListFragment.spots.size() >= 20) {
                            // Starts at 0, replacing the 20 set in onPostExecute, so rows appear
                            // only as the paging listener raises limit.
                            limit = 0;
                            // For example, 45 spots give div 40 and mod 5.
                            limitCalculation(MainScreenListFragment.spots.size());
                            myAdapter = new MyAdapter(activity, R.layout.spot_spinner_item, MainScreenListFragment.spots);
                            listView.setAdapter(myAdapter);
                            try {
                                listView.setHasMoreItems(true);
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }

                            listView.setPagingableListener(new PagingListView.Pagingable() {

                                @Override
                                public void onLoadMoreItems() {

                                    // With 45 spots limit goes 0, 20, 40 through this branch; at
                                    // 40 it equals div and the next call takes the remainder
                                    // branch.
                                    if (limit != div) {
                                        limit += 20;
                                        listView.setEnabled(false);
                                        HANDLER.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                myAdapter.notifyDataSetChanged();
                                                try {
                                                    listView.onFinishLoading(true, MainScreenListFragment.spots);
                                                    listView.setEnabled(true);
                                                } catch (ClassCastException e) {
                                                    return;
                                                }
                                            }
                                        }, SPLASH_TIME_OUT);
                                    } else if (mod > 0) {
                                        // Adds the last partial page, e.g. 40 to 45, then turns
                                        // off further paging once it is shown.
                                        limit += mod;
                                        listView.setEnabled(false);
                                        HANDLER.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                myAdapter.notifyDataSetChanged();
                                                try {
                                                    listView.onFinishLoading(false, MainScreenListFragment.spots);
                                                    listView.setEnabled(true);
                                                } catch (ClassCastException e) {

                                                }
                                                listView.setHasMoreItems(false);
                                            }
                                        }, SPLASH_TIME_OUT);
                                    } else {
                                        // Reached when the size is an exact multiple of 20 and
                                        // every page is shown, e.g. 40 spots with limit already
                                        // 40.
                                        myAdapter.notifyDataSetChanged();
                                        try {
                                            listView.setEnabled(true);
                                            listView.onFinishLoading(false, MainScreenListFragment.spots);
                                        } catch (ClassCastException e) {
                                            return;
                                        }


                                    }

                                }
                            });

                        } else {
                            // All rows are shown at once; an empty list gives limit 0 and no rows.
                            limit = MainScreenListFragment.spots.size();
                            myAdapter = new MyAdapter(activity, R.layout.spot_spinner_item, MainScreenListFragment.spots);
                            listView.setAdapter(myAdapter);
                            listView.setEnabled(true);
                            listView.setHasMoreItems(false);
                        }
                    }
                }
            });

            // Swaps the spinner for the "No results found" panel or for the list, according to
            // whether the new list is empty.
            if (MainScreenListFragment.spots.isEmpty()) {
                circularProgress.setVisibility(View.GONE);
                relativeList.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                textViewNoResult.setText("No results found");
            } else {
                circularProgress.setVisibility(View.GONE);
                relativeList.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        } catch (ClassCastException e) {
            return;
        }
    }

    private static void limitCalculation(int size) {
        // Integer division then multiply: 45 / 20 = 2, times 20 gives 40.
        div = size / 20;
        div *= 20;
        // The remainder is already a whole number, so adding 0.5 and truncating keeps it
        // unchanged, e.g. 5.0 becomes 5.
        double mod1 = size % 20;
        mod = (int) (0.5 + mod1);
    }

    /**
     * The list given to the constructor goes to ArrayAdapter, but getCount returns the static
     * limit and rows read the outer static spots field.
     */
    public static class MyAdapter extends ArrayAdapter<Spot> {

        private TextView subSpinner, distance, main_text;
        private String subText;
        private RatingBar ratingBarItem;
        private LayerDrawable stars;
        private LayoutInflater inflater;
        private View mySpinner;

        public MyAdapter(Context ctx, int txtViewResourceId, List<Spot> spots) {
            super(ctx, txtViewResourceId, spots);

        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);

        }

        @Override
        public int getCount() {
            return limit;
        }

        /**
         * Inflates a fresh row on every call instead of reusing convertView; the widget fields
         * hold whichever row was built last. If position is past the end of spots, the exception
         * is caught and the newly inflated row is returned without its texts set.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            try {
                inflater = activity.getLayoutInflater();
                mySpinner = inflater.inflate(R.layout.spot_spinner_item, parent, false);
                main_text = (TextView) mySpinner.findViewById(R.id.text_main_seen);
                distance = (TextView) mySpinner.findViewById(R.id.distance);
                main_text.setText(spots.get(position).getName());
                main_text.setTypeface(FontStylizer.getRobotoMediumTypeface(activity));

                subSpinner = (TextView) mySpinner.findViewById(R.id.sub_text_seen);
                // The address line reads "state, city, street".
                subText = (spots.get(position).getState() + ", " +
                        spots.get(position).getCity() + ", " +
                        spots.get(position).getStreet());
                subSpinner.setText(subText);
                subSpinner.setTypeface(FontStylizer.getRobotoRegularTypeface(activity));


                ratingBarItem = (RatingBar) mySpinner.findViewById(R.id.main_sub_raitingBar_item);

                // Layers 2, 1 and 0 of the rating drawable get the full, partial and empty star
                // colours; SRC_ATOP keeps each layer's shape.
                stars = (LayerDrawable) ratingBarItem.getProgressDrawable();
                //Set colours for Ratingbar
                stars.getDrawable(2).setColorFilter(activity.getResources()
                        .getColor(R.color.starFullySelected), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(1).setColorFilter(activity.getResources()
                        .getColor(R.color.starPartiallySelected), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(0).setColorFilter(activity.getResources()
                        .getColor(R.color.starNotSelected), PorterDuff.Mode.SRC_ATOP);

                try {
                    // A null latitude, longitude or Constants.userPosition throws
                    // NullPointerException, and the distance label is then hidden.
                    LatLng spotLoc = new LatLng(Double.parseDouble(spots.get(position).getLat()), Double.parseDouble(spots.get(position).getLng()));
                    // Two decimal places, e.g. 3.14159 is shown as "3.14".
                    DecimalFormat form = new DecimalFormat("0.00");
                    distance.setText(form.format(calculationByDistance(spotLoc, Constants.userPosition))
                            .replaceAll("/.", "") + " mi");
                } catch (NullPointerException e) {
                    distance.setVisibility(View.GONE);
                }

                ratingBarItem.setRating(new Float(spots.get(position).getAvRateRecommend()));
            } catch (IndexOutOfBoundsException e) {

            }
            return mySpinner;
        }

        /**
         * Haversine great-circle distance on a 6371 km sphere, converted to miles. For example,
         * two points one degree of latitude apart on one meridian give about 111.2 km, about 69.05
         * miles.
         */
        public double calculationByDistance(LatLng StartP, LatLng EndP) {
            int Radius = 6371;
            double lat1 = StartP.latitude;
            double lat2 = EndP.latitude;
            double lon1 = StartP.longitude;
            double lon2 = EndP.longitude;
            double dLat = Math.toRadians(lat2 - lat1);
            double dLon = Math.toRadians(lon2 - lon1);
            double haversine = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                    * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            double c = 2 * Math.asin(Math.sqrt(haversine));
            double valueResult = Radius * c;

            // Kilometres to miles
            return 0.621 * valueResult;
        }
    }

    /**
     * Disables the map-results button in onPreExecute until onPostExecute has filled the list, so
     * a second nearby search cannot start in between.
     */
    private static class SpotsLoading extends AsyncTask<Void, Void, List<Spot>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            buttonResultFromMap.setClickable(false);

        }

        @Override
        protected List<Spot> doInBackground(Void... voids) {

            // Reads the static input and search values that the caller set just before execute().
            // A second load started before this one finishes overwrites them. The shown list is
            // replaced only on the UI thread, by listFilling in onPostExecute.
            return mainActivity.fillTheList(input, search);
        }

        @Override
        protected void onPostExecute(List<Spot> spots) {
            super.onPostExecute(spots);
            // Markers are passed to a newly built MainScreenMapFragment before the list is filled.
            MainScreenMapFragment mainScreenMapFragment = new MainScreenMapFragment();
            mainScreenMapFragment.addMarkersToMapFromList(spots);
            // Gives 20 or the full size; listFilling then resets it to 0 when paging is used.
            if (spots.size() >= 20) {
                limit = 20;
            } else {
                limit = spots.size();
            }

            listFilling(spots);
            buttonResultFromMap.setClickable(true);
        }
    }


    /**
     * Nearby search: spinner and disabled button first, a location fetch and parse in the
     * background, then list and map markers.
     */
    private static class LoadingMapsResult extends AsyncTask<Void, Void, List<Spot>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                relativeList.setVisibility(View.GONE);
                circularProgress.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                buttonResultFromMap.setClickable(false);
                // Longitude comes first, e.g. position (40.7, -74.0) gives "-74.0,40.7"; onClick
                // starts this task only when userPosition is set.
                input = Constants.userPosition.longitude + "," + Constants.userPosition.latitude;
            } catch (NullPointerException e) {

            }
        }

        @Override
        protected List<Spot> doInBackground(Void... voids) {
            // Unlike the other loads, the fetch runs here, off the UI thread, and uses search flag
            // 0.
            return mainActivity.fillTheList(JsonClient.getJSONListLocation(input), 0);
        }

        @Override
        protected void onPostExecute(List<Spot> spots) {
            super.onPostExecute(spots);
            if (spots.size() >= 20) {
                limit = 20;
            } else {
                limit = spots.size();
            }
            listFilling(spots);
            MainScreenMapFragment mainScreenMapFragment = new MainScreenMapFragment();
            // Markers are added after the list is filled, through a different map method than
            // SpotsLoading uses.
            mainScreenMapFragment.addMarkersFromListToMap(spots);
            buttonResultFromMap.setClickable(true);
        }
    }


    @Override
    public void onClick(View v) {

        Intent intent = null;

        switch (v.getId()) {
            case R.id.buttonResultFromMap:
                // Without a known user position the button does nothing.
                if (Constants.userPosition != null) {
                    new LoadingMapsResult().execute();
                }
                break;
            case R.id.addCompany:
                intent = new Intent(getActivity(), CreateCompanyActivity.class);
                startActivity(intent);
                break;

        }
    }

    /**
     * Static; touches the views directly, so it must run on the UI thread after onViewCreated has
     * assigned them.
     */
    public static void spotIsEmpty() {
        circularProgress.setVisibility(View.GONE);
        relativeList.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        textViewNoResult.setText("No results found for your location");
    }
}
