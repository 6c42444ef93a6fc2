/*
 * Shows the shipper and receivers of one saved delivery as a tappable list and, for the current
 * delivery, a button to accept it. onCreate reads the delivery id and the isActual flag from the
 * launching intent. Each onResume looks the views up again and rebuilds the list from the
 * deliveries JSON kept in SPrefs. Tapping a row hands that party, as Gson JSON, to
 * DeliveryReviewActivity. The accept button runs UpdateDeliveryAsync with the id when a network is
 * connected.
 */
package com.zalrirex.activities.delivery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zalrirex.R;
import com.zalrirex.activities.BaseActivity;
import com.zalrirex.adapters.DeliveryAcceptAdapter;
import com.zalrirex.asyncs.UpdateDeliveryAsync;
import com.zalrirex.model.delivery.Delivery;
import com.zalrirex.model.delivery.ShipperReceiver;
import com.zalrirex.utils.SPrefs;
import com.zalrirex.utils.Utils;
import com.material.widget.PaperButton;
import com.splunk.mint.Mint;

import java.util.ArrayList;

public class AcceptDeliveryActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context context;
    private ArrayList<ShipperReceiver> shipperReceivers;
    private ListView lvAcceptDelivery;
    private PaperButton bAccept;
    private DeliveryAcceptAdapter adapter;
    private Delivery delivery;
    /**
     * Id from the "deliveryID" extra. getDelivery matches it against each stored delivery's getId,
     * and it is passed on to UpdateDeliveryAsync and the review screen.
     */
    private String deliveryID;
    /**
     * True only when the launcher set "isActual". An absent extra gives false, which keeps the
     * accept button hidden.
     */
    boolean isActual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, getString(R.string.mint_id));
        setContentView(R.layout.activity_accept_delivery);
        context = this;
        setTitle("Shipper/receiver");
        Intent intent = getIntent();
        deliveryID = intent.getStringExtra("deliveryID");
        isActual = intent.getBooleanExtra("isActual", false);
        toolBarInitialize(R.id.toolbar);
        setBackButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume makes a return from the review screen re-read the saved JSON.
        // A NullPointerException here, for example when delivery is still null because no stored
        // delivery matched, is caught and ignored, so the list is left without an adapter.
        try {
            initViews();
            setupViews();
        }catch (NullPointerException npe){
        }
    }

    private void initViews(){
        bAccept = (PaperButton) findViewById(R.id.b_accept_delivery);
        lvAcceptDelivery = (ListView) findViewById(R.id.lv_accept_delivery);
    }

    private void setupViews(){
        getDelivery();
        // The shipper is put in front of the receivers, so position 0 is the shipper and later
        // positions are receivers in stored order. Two receivers give [shipper, r1, r2], and that
        // position is what onItemClick sends as "reviewPos".
        shipperReceivers = new ArrayList<>(delivery.getReceiver());
        shipperReceivers.add(0, delivery.getShipper());
        adapter = new DeliveryAcceptAdapter(context, shipperReceivers);
        lvAcceptDelivery.setAdapter(adapter);
        lvAcceptDelivery.setOnItemClickListener(this);

        if (isActual) {
            // A null or empty accepted-by-driver date counts as not yet accepted, so only an
            // unaccepted actual delivery shows the button.
            if (delivery.getAcceptedByDriverDate() != null && delivery.getAcceptedByDriverDate().length() > 0) {
                bAccept.setVisibility(View.GONE);
            } else {
                bAccept.setVisibility(View.VISIBLE);
            }
        }else {
            bAccept.setVisibility(View.GONE);
        }
        bAccept.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.b_accept_delivery:
                if (Utils.isNetworkConnected(context)) {
                    UpdateDeliveryAsync async = new UpdateDeliveryAsync(this, bAccept);
                    async.execute(deliveryID);
                }else {
                    startActivity(new Intent(this, DeliveryActivity.class));
                    Toast.makeText(context, "Internet connection required", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Linear search over the parsed deliveries, where the first matching id wins. With no match,
     * delivery keeps its earlier value, which is null on the first resume.
     */
    private void getDelivery(){
        ArrayList<Delivery> deliveries = Utils.parseJSONDeliveries(SPrefs.restoreDeliveriesJSON(context), this);
        int size = deliveries.size();
        for (int i = 0; i < size; i++){
            if (deliveries.get(i).getId().equals(deliveryID)) {
                delivery = deliveries.get(i);
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(context, DeliveryReviewActivity.class);
        if (shipperReceivers != null) {
            Gson gson = new Gson();
            // The party is sent as a JSON string so the next screen can rebuild it with Gson.
            String stringShipperReceiver = gson.toJson(shipperReceivers.get(position));

            intent.putExtra("shipperReceiver", stringShipperReceiver);
            intent.putExtra("deliveryID", deliveryID);
            // May be null for a party with no review yet. The offline check below treats that case
            // as openable.
            intent.putExtra("reviewID", shipperReceivers.get(position).getReview());
            intent.putExtra("reviewPos", position);

            if (Utils.isNetworkConnected(context)) {
                startActivity(intent);
            } else {
                // Offline, only reviews with a local "id-" id (or none yet) can be opened
                if (shipperReceivers.get(position).getReview() != null && !shipperReceivers.get(position).getReview().startsWith("id-")) {
                    Toast.makeText(context, "Internet connection required", Toast.LENGTH_LONG).show();
                } else {
                    startActivity(intent);
                }
            }
        }
    }
}
