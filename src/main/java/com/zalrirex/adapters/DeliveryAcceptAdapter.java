/*
 * Binds a list of ShipperReceiver stops to rows of an accept-delivery list. For each row, getView
 * inflates the item layout only when no recycled view is given, finds the row's views and fills in
 * the stop's name, its role, its planned time shifted by the stored time-zone offset, its street,
 * city and zip, and a review icon. The list passed to the constructor is kept as the same object,
 * so getCount and getItem read it as it stands at each call.
 */
package com.zalrirex.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrirex.R;
import com.zalrirex.model.delivery.ShipperReceiver;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;

public class DeliveryAcceptAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ShipperReceiver> shipperReceivers;
    /**
     * Row views and the current item are fields overwritten on every getView call, so they only
     * ever refer to the last row bound.
     */
    private TextView tvDeliveryAcceptName;
    private TextView tvDeliveryAcceptShipperReceiver;
    private TextView tvDeliveryAcceptDate;
    private TextView tvDeliveryAcceptAddress;
    private ImageView ivDeliveryAcceptReview;

    private ShipperReceiver shipperReceiver;

    public DeliveryAcceptAdapter(Context context, ArrayList<ShipperReceiver> shipperReceivers) {
        this.context = context;
        this.shipperReceivers = shipperReceivers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem indexes the held list directly, so position must lie in 0 to getCount() - 1.
        shipperReceiver = getItem(position);
        // A recycled row is reused as is; inflating with attachToRoot false leaves attaching the
        // new row to the ListView.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_accept_delivery, parent, false);
        }
        tvDeliveryAcceptName = (TextView) convertView.findViewById(R.id.tv_delivery_accept_name);
        tvDeliveryAcceptShipperReceiver = (TextView) convertView.findViewById(R.id.tv_delivery_accept_shipper);
        tvDeliveryAcceptDate = (TextView) convertView.findViewById(R.id.tv_delivery_accept_date);
        tvDeliveryAcceptAddress = (TextView) convertView.findViewById(R.id.tv_delivery_accept_address);
        ivDeliveryAcceptReview = (ImageView) convertView.findViewById(R.id.iv_delivery_with_review);
        tvDeliveryAcceptName.setText(shipperReceiver.getId().name);
        tvDeliveryAcceptShipperReceiver.setText(shipperReceiver.isShipper() ? "Shipper" : "Receiver");

        // The planned date must match this pattern with a literal T and Z; any other form throws
        // ParseException, and the catch clears the date text.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The offset digits are parsed as a time of day, so its hours and minutes can be read back
        // from the Date.
        SimpleDateFormat offsetFormatter = new SimpleDateFormat("HHmm");

        try {
            Date plannedDate = dateFormatter.parse(shipperReceiver.getPlannedDate());
            Log.d("qwerty", "d1=" + plannedDate);
            String stringOffset = shipperReceiver.getTimeZoneOffset();
            // A null or empty offset leaves the parsed date unshifted.
            if (stringOffset != null && stringOffset.length() > 0) {
                String sign = "";
                // Only a five-character offset has a sign in its first character; "-0530" gives
                // sign "-" and the digits "0530".
                if (stringOffset.length() == 5) {
                    sign = stringOffset.substring(0, 1);
                }
                stringOffset = stringOffset.substring(1);
                Date offset = offsetFormatter.parse(stringOffset);
                // A plus sign or an empty sign adds the offset and a minus sign subtracts it:
                // "+0200" moves 10:00 to 12:00, and "-0530" moves 10:00 to 04:30.
                if (sign.equals("+") || sign.length() == 0) {
                    plannedDate = DateUtils.addHours(plannedDate, offset.getHours());
                    plannedDate = DateUtils.addMinutes(plannedDate, offset.getMinutes());
                } else {
                    plannedDate = DateUtils.addHours(plannedDate, -offset.getHours());
                    plannedDate = DateUtils.addMinutes(plannedDate, -offset.getMinutes());
                }
            }
            // Month names follow the device locale, giving text such as "Mar 05, 14:30".
            DateFormat df = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
            tvDeliveryAcceptDate.setText(df.format(plannedDate));
        } catch (ParseException e) {
            Log.d("qwerty", "e=" + e.getMessage());
            e.printStackTrace();
            tvDeliveryAcceptDate.setText("");
        }
        tvDeliveryAcceptAddress.setText(shipperReceiver.getId().address.street + ", "
                + shipperReceiver.getId().address.city + ", " + shipperReceiver.getId().address.zip);

        // Both branches set visibility because a recycled row may still show the icon from an
        // earlier stop; GONE also frees the icon's space.
        if (shipperReceiver.getReview() != null && shipperReceiver.getReview().length() > 0) {
            ivDeliveryAcceptReview.setVisibility(View.VISIBLE);
        } else {
            ivDeliveryAcceptReview.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return shipperReceivers.size();
    }

    @Override
    public ShipperReceiver getItem(int position) {
        return shipperReceivers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever items are added to or removed from
        // the list.
        return position;
    }
}
