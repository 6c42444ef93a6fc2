/*
 * Loads deliveries on a background thread and, back on the UI thread, splits them into a current
 * delivery, upcoming ones and past ones. onPostExecute hides the progress bar, moves the first
 * future delivery out to become the current one, and gives each non-empty group its own
 * DeliveryListAdapter while showing or hiding that group's container. When the request returns
 * null, the screen is left unchanged and the progress bar stays visible.
 */
package com.zalrirex.asyncs;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zalrirex.adapters.DeliveryListAdapter;
import com.zalrirex.model.delivery.Delivery;
import com.zalrirex.rest.client.JsonClient;
import com.zalrirex.utils.Utils;

import java.util.ArrayList;

public class DeliveryAsync extends AsyncTask<Void, Void, ArrayList<Delivery>> {

    /**
     * The views are held for the task's lifetime and only touched in onPostExecute, which runs on
     * the UI thread.
     */
    private Activity act;
    private ListView lvActual;
    private ListView lvFuture;
    private ListView lvPast;
    private LinearLayout llDeliveriesFutureContainer;
    private LinearLayout llDeliveriesPastContainer;
    private final LinearLayout llDeliveriesActualContainer;
    private ArrayList<Delivery> future;
    private ArrayList<Delivery> past;
    private ArrayList<Delivery> actual;
    private ProgressBar progressBar;

    public DeliveryAsync(Activity act, ProgressBar progressBar, ListView lvActual, ListView lvFuture, ListView lvPast,
                         LinearLayout llDeliveriesFutureContainer, LinearLayout llDeliveriesPastContainer, LinearLayout llDeliveriesActualContainer) {
        this.act = act;
        this.progressBar = progressBar;
        this.lvActual = lvActual;
        this.lvFuture = lvFuture;
        this.lvPast = lvPast;
        this.llDeliveriesFutureContainer = llDeliveriesFutureContainer;
        this.llDeliveriesPastContainer = llDeliveriesPastContainer;
        this.llDeliveriesActualContainer = llDeliveriesActualContainer;
    }

    @Override
    protected ArrayList<Delivery> doInBackground(Void... params) {
        // This runs off the UI thread, so it only makes the request and touches no views.
        return JsonClient.requestDeliveries(act);
    }

    @Override
    protected void onPostExecute(ArrayList<Delivery> deliveries) {
        if (deliveries != null) {
            progressBar.setVisibility(View.GONE);
            future = Utils.getFutureDeliveries(deliveries);
            past = Utils.getPastDeliveries(deliveries);
            actual = new ArrayList<>();

            // With future [A, B, C], actual becomes [A] and future [B, C], so the order returned
            // by Utils decides which delivery counts as current.
            if (future.size() != 0) {
                actual.add(future.get(0));
                future.remove(0);
            }

            // actual is non-empty exactly when future had at least one delivery before the move
            // above.
            if (actual.size() > 0) {
                DeliveryListAdapter adapterActual = new DeliveryListAdapter(act, actual);
                llDeliveriesActualContainer.setVisibility(View.VISIBLE);
                lvActual.setAdapter(adapterActual);
            } else {
                llDeliveriesActualContainer.setVisibility(View.GONE);
            }

            // A future list of one delivery is now empty after that move, so its container is
            // hidden.
            if (future.size() > 0) {
                llDeliveriesFutureContainer.setVisibility(View.VISIBLE);
                DeliveryListAdapter adapterFuture = new DeliveryListAdapter(act, future);
                lvFuture.setAdapter(adapterFuture);

            } else {
                llDeliveriesFutureContainer.setVisibility(View.GONE);
            }

            if (past.size() > 0) {
                llDeliveriesPastContainer.setVisibility(View.VISIBLE);
                DeliveryListAdapter adapterPast = new DeliveryListAdapter(act, past);
                lvPast.setAdapter(adapterPast);
            } else {
                llDeliveriesPastContainer.setVisibility(View.GONE);
            }

        } else {
            Log.d("DeliveryAsync", "null deliveries");
        }
    }
}
