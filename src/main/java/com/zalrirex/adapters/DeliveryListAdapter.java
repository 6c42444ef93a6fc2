/*
 * Shows each Delivery as one list row whose container gets one sub-row per stop, with the shipper
 * placed above its receivers. getView reuses a recycled row when one is given and rebuilds the
 * stop sub-rows on every call, so a recycled row never keeps stops from an earlier delivery. Each
 * sub-row shows the stop's name, its city and state, and whether it is the shipper or a receiver.
 */
package com.zalrirex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrirex.R;
import com.zalrirex.model.delivery.Delivery;
import com.zalrirex.model.delivery.ShipperReceiver;

import java.util.ArrayList;

public class DeliveryListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Delivery> deliveries;
    /**
     * These view and item fields are overwritten for each stop in addViews and are only meaningful
     * during that loop.
     */
    private TextView tvDeliverySpotName;
    private TextView tvDeliveryCityState;
    private TextView tvDeliveryShipperReceiver;

    private Delivery delivery;
    private LinearLayout llContainer;
    private ShipperReceiver shipperReceiver;
    private View linearLayout;

    public DeliveryListAdapter(Context context, ArrayList<Delivery> deliveries) {
        this.context = context;
        this.deliveries = deliveries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        delivery = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_delivery, parent, false);
        }
        llContainer = (LinearLayout) convertView.findViewById(R.id.ll_deliveries_item_container);
        addViews(delivery, llContainer);
        return convertView;
    }

    private void addViews(Delivery delivery, LinearLayout parent) {
        // The receivers are copied into a new list, so adding the shipper here leaves the
        // Delivery's own receiver list unchanged.
        ArrayList<ShipperReceiver> shipperReceivers = new ArrayList<>(delivery.getReceiver());
        shipperReceivers.add(delivery.getShipper());
        int size = shipperReceivers.size();
        // Clearing first is needed because a recycled row still holds the sub-rows of the delivery
        // it showed before.
        parent.removeAllViews();
        for (int i = 0; i < size; i++) {
            linearLayout = LayoutInflater.from(context).inflate(R.layout.item_shipper_receiver, parent, false);
            shipperReceiver = shipperReceivers.get(i);
            tvDeliverySpotName = (TextView) linearLayout.findViewById(R.id.tv_delivery_spot_name);
            tvDeliveryCityState = (TextView) linearLayout.findViewById(R.id.tv_delivery_city_state);
            tvDeliveryShipperReceiver = (TextView) linearLayout.findViewById(R.id.tv_delivery_shipper_receiver);
            tvDeliverySpotName.setText(shipperReceiver.getId().name);
            tvDeliveryCityState.setText(shipperReceiver.getId().address.city + ", " + shipperReceiver.getId().address.state);
            tvDeliveryShipperReceiver.setText(shipperReceiver.isShipper() ? "Shipper" : "Receiver");

            // The shipper is added last to the list but inserted at index 0, so receivers R1, R2
            // and shipper S end up as S, R1, R2.
            if (shipperReceiver.isShipper()) {
                parent.addView(linearLayout, 0);
            } else {
                // Each receiver is appended, so receivers keep their order below the shipper.
                parent.addView(linearLayout);
            }
        }
    }

    @Override
    public int getCount() {
        return deliveries.size();
    }

    @Override
    public Delivery getItem(int position) {
        return deliveries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
