/*
 * Lists deliveries in three sections (actual, future and past) and opens AcceptDeliveryActivity
 * for a tapped row. Each onResume may cancel the deliveries notification, then binds views and
 * loads the data. Online, loading is handed to DeliveryAsync. Offline, the JSON kept in SPrefs is
 * parsed and split locally by splitDeliveries. The refresh button repeats the load. The actual,
 * future and past lists are shared by splitDeliveries and onItemClick, which splits again before
 * indexing them by row position.
 */
package com.zalrirex.activities.delivery;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.gc.materialdesign.views.ButtonFloat;
import com.zalrirex.R;
import com.zalrirex.activities.BaseActivity;
import com.zalrirex.adapters.DeliveryListAdapter;
import com.zalrirex.asyncs.DeliveryAsync;
import com.zalrirex.model.delivery.Delivery;
import com.zalrirex.notifications.DeliveriesIntentService;
import com.zalrirex.utils.SPrefs;
import com.zalrirex.utils.Utils;
import com.splunk.mint.Mint;

import java.util.ArrayList;

public class DeliveryActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private Context context;
    private ProgressBar progressBar;
    private ListView lvActual;
    private ListView lvFuture;
    private ListView lvPast;
    private DeliveryListAdapter adapterFuture;
    private DeliveryListAdapter adapterPast;
    private DeliveryListAdapter adapterActual;
    /**
     * Parsed copy of the SPrefs JSON. It is null after an online load until a row tap parses it
     * again.
     */
    private ArrayList<Delivery> deliveries;
    private ArrayList<Delivery> future;
    private ArrayList<Delivery> past;
    /**
     * Holds at most one delivery, taken from the head of the future list.
     */
    private ArrayList<Delivery> actual;
    private DeliveryAsync async;
    private LinearLayout llDeliveriesFutureContainer;
    private LinearLayout llDeliveriesPastContainer;
    private LinearLayout llDeliveriesActiveContainer;
    private Intent intent;
    private NotificationManager mNotificationManager;
    private ButtonFloat buttonFloatRefresh;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery);
        context = this;
        setTitle("All loads");
        Mint.initAndStartSession(this, getString(R.string.mint_id));
        toolBarInitialize(R.id.toolbar);
        setBackButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A NullPointerException anywhere in binding or loading is caught and ignored, leaving the
        // sections as they last were.
        try {
            intent = getIntent();
            boolean clear = intent.getBooleanExtra("actionClear", false);
            if (clear) {
                // The delivery notice is cancelled only when the launching intent carries
                // "actionClear" set to true.
                clearNotification(DeliveriesIntentService.NOTIFICATION_ID);
            }
            initViews();
            getDeliveries();
            setupViews();
        }catch (NullPointerException npe){
        }
    }

    /**
     * Cancels by id, so only a notification posted under that id is removed.
     */
    private void clearNotification(int id){
        String ns = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager) getSystemService(ns);
        mNotificationManager.cancel(id);
    }

    private void initViews(){
        progressBar = (ProgressBar) findViewById(R.id.pb_delivery);
        lvActual = (ListView) findViewById(R.id.lv_deliveries_actual);
        lvFuture = (ListView) findViewById(R.id.lv_deliveries_future);
        lvPast = (ListView) findViewById(R.id.lv_deliveries_past);
        llDeliveriesFutureContainer = (LinearLayout) findViewById(R.id.ll_deliveries_future_container);
        llDeliveriesPastContainer = (LinearLayout) findViewById(R.id.ll_deliveries_past_container);
        llDeliveriesActiveContainer = (LinearLayout) findViewById(R.id.ll_deliveries_actual_container);
        buttonFloatRefresh = (ButtonFloat) findViewById(R.id.buttonFloatRefresh);
        buttonFloatRefresh.setBackgroundColor(getResources().getColor(R.color.transparent));
        buttonFloatRefresh.setOnClickListener(this);
    }

    private void setupViews(){
        lvActual.setOnItemClickListener(this);
        lvFuture.setOnItemClickListener(this);
        lvPast.setOnItemClickListener(this);
    }

    private void getDeliveries(){
        try {
            if (Utils.isNetworkConnected(context)) {
                // Online, the task gets every list and container, so filling the sections is left
                // to it. deliveries is unset here, so a tap reads the lists this load stores.
                deliveries = null;
                async = new DeliveryAsync(this, progressBar, lvActual, lvFuture, lvPast, llDeliveriesFutureContainer, llDeliveriesPastContainer, llDeliveriesActiveContainer);
                async.execute();
            } else {
                // Offline, the last saved JSON is the only source.
                deliveries = Utils.parseJSONDeliveries(SPrefs.restoreDeliveriesJSON(context), this);
                if (deliveries != null) {
                    splitDeliveries();
                } else {
                    // With nothing parsed, the sections keep their previous contents.
                    Log.d("qwerty", "null deliveries from sprefs");
                }
            }
        }catch (NullPointerException npe){
        }
    }

    /**
     * Also hides the progress bar, builds a fresh actual list and fresh adapters, and hides any
     * empty section. For example, future [A, B, C] and past [D] give actual [A], future [B, C] and
     * past [D], with all three containers shown.
     */
    private void splitDeliveries(){
        future = Utils.getFutureDeliveries(deliveries);
        past = Utils.getPastDeliveries(deliveries);
        actual = new ArrayList<>();
        progressBar.setVisibility(View.GONE);
        // The nearest upcoming delivery is shown as the actual one
        if (future.size() != 0) {
            actual.add(future.get(0));
            // Removing the head keeps the actual delivery from also appearing in the future
            // section.
            future.remove(0);
        }
        if (actual.size() > 0) {
            adapterActual = new DeliveryListAdapter(context, actual);
            llDeliveriesActiveContainer.setVisibility(View.VISIBLE);
            lvActual.setAdapter(adapterActual);
        } else {
            llDeliveriesActiveContainer.setVisibility(View.GONE);
        }
        if (future.size() > 0) {
            llDeliveriesFutureContainer.setVisibility(View.VISIBLE);
            adapterFuture = new DeliveryListAdapter(context, future);
            lvFuture.setAdapter(adapterFuture);
        } else {
            llDeliveriesFutureContainer.setVisibility(View.GONE);
        }
        if(past.size() > 0 ) {
            llDeliveriesPastContainer.setVisibility(View.VISIBLE);
            adapterPast = new DeliveryListAdapter(context, past);
            lvPast.setAdapter(adapterPast);
        } else {
            llDeliveriesPastContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap always splits again, so positions index lists rebuilt from the stored JSON. If
        // parsing yields null, the lists from the last split are used, or nothing at all if no
        // split has happened.
        if (deliveries == null){
            deliveries = Utils.parseJSONDeliveries(SPrefs.restoreDeliveriesJSON(context), this);
        }
        if (deliveries != null){
            splitDeliveries();
        }
        intent = new Intent(context, AcceptDeliveryActivity.class);
        // The tapped ListView's id picks the list. Only rows in the actual section set isActual,
        // so only they can show the accept button.
        switch (parent.getId()) {
            case R.id.lv_deliveries_actual:
                intent.putExtra("deliveryID", actual.get(position).getId());
                intent.putExtra("isActual", true);
                break;
            case R.id.lv_deliveries_future:
                intent.putExtra("deliveryID", future.get(position).getId());
                break;
            case R.id.lv_deliveries_past:
                intent.putExtra("deliveryID", past.get(position).getId());
                break;
        }
        // Started even when no case matched, in which case it carries no deliveryID.
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buttonFloatRefresh:
                // Refresh reloads without checking for a notification to clear or binding views
                // again.
                getDeliveries();
                break;
        }
    }
}
