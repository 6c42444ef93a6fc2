/*
 * Static helpers for delivery data. They convert between server JSON and Delivery/ShipperReceiver
 * objects, split deliveries into past and future by the planned date of their final stop, sort
 * deliveries and receivers, generate receiver IDs and check connectivity. parseJSONDeliveries and
 * convertToJSONDeliveries also cache their JSON through SPrefs.saveDeliveriesJSON. Planned dates
 * are UTC strings in the format built by serverDateFormat. Working values are held in static
 * fields shared by all the methods, so nested calls reassign them; for example, sortReceivers
 * replaces df with an equivalent formatter while getPastDeliveries is using it.
 */
package com.zalrirex.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.zalrirex.model.delivery.Delivery;
import com.zalrirex.model.delivery.ShipperReceiver;

import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	private static ConnectivityManager cm;
	private static Date dateNow;
	private static JSONObject jsonObject, shipper, shipperId, address,
			jsonAddress, rec, jsonID, jsonPage;
	private static JSONArray jsonReceiver, arr, jsonReceivers, pages;
	private static StringBuilder builder;
	private static InetAddress ipAddr;
	private static Delivery delivery;
	private static ShipperReceiver shipperReceiver;
	private static SimpleDateFormat df;
	private static Calendar calendar;
	private static NetworkInfo ni, networkStatus;

	/**
	 * 
	 * Gets new pseudorandom receiver ID
	 * @return String
	 *
	 */
	public static String getGUID() {
		builder = new StringBuilder();
		// The values 0–15 map to the hex digits 0–f, and Math.random()*16 truncates to an index
		// from 0 to 15.
		int[] hex = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
		int index = 0;

		builder.append("id-");
		while (index < 32) {
			builder.append(Integer.toHexString(hex[(int) (Math.random() * 16)]));
			index++;
			// Dashes after the 8th, 12th, 16th and 20th digits give an 8-4-4-4-12 grouping, e.g.
			// "id-3f2a9c01-7b4e-0d1c-a9e2-5f6b7c8d9e0a".
			if (index == 8 || index == 12 || index == 16 || index == 20)
				builder.append("-");
		}
		return builder.toString();
	}

	/**
	 * 
	 * Used to parse receivers from received JSON
	 * @param JSONObject jsonRec
	 * @return ShipperReceiver shipperReceiver
	 *
	 */
	public static ShipperReceiver parseShipperReceiver(JSONObject jsonRec) {
		// Missing required fields (id, _id, name, address, street, city, state, country,
		// plannedDate) throw JSONException, and the whole method then returns null. A missing zip
		// defaults to "", while locationGeo, timeZoneOffset, review and comment stay unset when
		// absent.
		try {

			jsonID = jsonRec.getJSONObject("id");

			shipperReceiver = new ShipperReceiver();
			ShipperReceiver.ID shipperID = shipperReceiver.new ID();
			shipperID._id = jsonID.getString("_id");
			shipperID.name = jsonID.getString("name");

			ShipperReceiver.ID.Address shipperIDAddress = shipperID.new Address();

			jsonAddress = jsonID.getJSONObject("address");
			shipperIDAddress.street = jsonAddress.getString("street");
			shipperIDAddress.city = jsonAddress.getString("city");
			shipperIDAddress.state = jsonAddress.getString("state");
			try {
				shipperIDAddress.zip = jsonAddress.getString("zip");
			} catch (JSONException e) {
				shipperIDAddress.zip = "";
			}
			shipperIDAddress.country = jsonAddress.getString("country");

			shipperID.address = shipperIDAddress;
			try {
				JSONArray coors = jsonID.getJSONArray("locationGeo");
				// Only the first two numbers are read; an array with fewer than two throws, and
				// locationGeo stays unset.
				double[] locationGeo = { coors.getDouble(0), coors.getDouble(1) };
				shipperID.locationGeo = locationGeo;
			} catch (JSONException e) {

			}

			shipperReceiver.setId(shipperID);
			// The flag is always set to shipper here; parseJSONDeliveries sets it back to false
			// for receivers.
			shipperReceiver.setShipper(true);
			shipperReceiver.setPlannedDate(jsonRec.getString("plannedDate"));

			try {
				shipperReceiver.setTimeZoneOffset(jsonRec.getString("timeZoneOffset"));
			} catch (JSONException e) {

			}

			try {
				shipperReceiver.setReview(jsonRec.getString("review"));
			} catch (JSONException e) {

			}

			try {
				shipperReceiver.setComment(jsonRec.getString("comment"));
			} catch (JSONException e) {

			}

			return shipperReceiver;

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * Transforms deliveries array list into JSON string
	 * @param ArrayList<Delivery> deliveries, Context context
	 * @return String
	 *
	 */
	public static String convertToJSONDeliveries(ArrayList<Delivery> deliveries, Context context) {
		// Writes the same shape that parseJSONDeliveries reads (_id, acceptedByDriverDate,
		// sysCreated, receiver, shipper, status), so the cached string can be parsed back later.
		try {
			arr = new JSONArray();
			for (int i = 0; i < deliveries.size(); i++) {
				delivery = deliveries.get(i);
				jsonObject = new JSONObject();

				jsonObject.put("_id", delivery.getId());
				jsonObject.put("acceptedByDriverDate", delivery.getAcceptedByDriverDate());
				jsonObject.put("sysCreated", delivery.getSysCreated());

				jsonReceiver = new JSONArray();
				for (int index = 0; index < delivery.getReceiver().size(); index++) {
					jsonReceiver.put(convertShipper(delivery.getReceiver().get(index)));
				}

				jsonObject.put("receiver", jsonReceiver);
				jsonObject.put("shipper", convertShipper(delivery.getShipper()));
				jsonObject.put("status", delivery.getStatus());

				arr.put(jsonObject);

			}

			// The result is also cached and replaces any saved deliveries JSON. On a JSONException
			// nothing is saved and null is returned.
			SPrefs.saveDeliveriesJSON(arr.toString(), context);

			return arr.toString();
		} catch (JSONException jsone) {
			jsone.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * Transforms a shipper or receiver into a JSON object
	 * @param shipperReceiver
	 * @return JSONObject shipper
	 *
	 */
	public static JSONObject convertShipper(ShipperReceiver shipperReceiver) {
		try {
			shipper = new JSONObject();
			shipperId = new JSONObject();
			shipperId.put("_id", shipperReceiver.getId()._id);
			double[] locationGeo = shipperReceiver.getId().locationGeo;
			// A missing location is passed as null, and org.json's put removes the key for a null
			// value, so locationGeo is simply omitted and parseShipperReceiver later leaves it
			// unset.
			shipperId.put("locationGeo", locationGeo == null ? null
					: new JSONArray().put(locationGeo[0]).put(locationGeo[1]));
			shipperId.put("name", shipperReceiver.getId().name);

			address = new JSONObject();

			address.put("state", shipperReceiver.getId().address.state);
			address.put("street", shipperReceiver.getId().address.street);
			address.put("city", shipperReceiver.getId().address.city);
			address.put("zip", shipperReceiver.getId().address.zip);
			address.put("country", shipperReceiver.getId().address.country);

			shipperId.put("address", address);

			shipper.put("id", shipperId);
			shipper.put("plannedDate", shipperReceiver.getPlannedDate());

			// Optional fields are added only when set, matching the optional reads in
			// parseShipperReceiver.
			if (shipperReceiver.getComment() != null) {
				shipper.put("comment", shipperReceiver.getComment());
			}
			if (shipperReceiver.getTimeZoneOffset() != null) {
				shipper.put("timeZoneOffset", shipperReceiver.getTimeZoneOffset());
			}
			if (shipperReceiver.getReview() != null) {
				shipper.put("review", shipperReceiver.getReview());
			}

			return shipper;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * Reads received JSON and parse it in the array of deliveries
	 * @param String jsonString, Activity act
	 * @return ArrayList<Delivery> deliveries
	 *
	 */
	public static ArrayList<Delivery> parseJSONDeliveries(String jsonString, final Activity act) {
		// Top-level JSON that cannot be parsed gives an empty list rather than null; individual
		// bad deliveries are skipped or patched as described below.
		ArrayList<Delivery> deliveries = null;

		try {
			deliveries = new ArrayList<Delivery>();

			pages = new JSONArray(jsonString);

			for (int i = 0; i < pages.length(); i++) {
				rec = pages.getJSONObject(i);
				delivery = new Delivery();

				// Errors here are swallowed. Fields after the first missing one stay unset, but
				// the delivery is still kept; for example, a missing sysCreated leaves status
				// unset too. acceptedByDriverDate uses optString, so it becomes "" when absent.
				try {
					delivery.setId(rec.getString("_id"));
					delivery.setAcceptedByDriverDate(rec.optString("acceptedByDriverDate"));
					delivery.setSysCreated(rec.getString("sysCreated"));

					delivery.setStatus(rec.getString("status"));
				} catch (JSONException e1) {

				}

				try {
					jsonPage = rec.getJSONObject("shipper");
					shipperReceiver = parseShipperReceiver(jsonPage);
					// A delivery without a usable shipper is dropped entirely, and a toast is
					// posted through runOnUiThread.
					if (shipperReceiver != null) {
						shipperReceiver.setShipper(true);
						delivery.setShipper(shipperReceiver);
					} else {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(act, "Someone of deliveries is crashed", Toast.LENGTH_LONG).show();
							}
						});
						continue;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}

				try {
					// A missing receiver array gives an empty list; a bad receiver entry is
					// skipped while the other receivers are kept.
					jsonReceivers = rec.getJSONArray("receiver");
					ArrayList<ShipperReceiver> receivers = new ArrayList<ShipperReceiver>();
					for (int j = 0; j < jsonReceivers.length(); j++) {
						try {
							jsonPage = jsonReceivers.getJSONObject(j);
							shipperReceiver = parseShipperReceiver(jsonPage);
							if (shipperReceiver != null) {
								shipperReceiver.setShipper(false);
								receivers.add(shipperReceiver);
							} else {
								act.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(act, "Someone of deliveries is crashed", Toast.LENGTH_LONG)
												.show();
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					delivery.setReceiver(receivers);
				} catch (JSONException e) {
					delivery.setReceiver(new ArrayList<ShipperReceiver>());
				}

				deliveries.add(delivery);
			}

			// The raw input string is cached, not a re-serialized form, and only when the
			// top-level array parsed.
			SPrefs.saveDeliveriesJSON(jsonString, act);

			return deliveries;

		} catch (JSONException e) {
			e.printStackTrace();
			return deliveries;
		}

	}

	/**
	 * 
	 * Checks networking state is active and there is an access to the internet
	 * @param Context context
	 * @return boolean
	 *
	 */
	public static boolean isNetworkConnected(Context context) {
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		ni = cm.getActiveNetworkInfo();
		// Needs an active network and then a successful DNS lookup of the check host, which is
		// read from the internet.check.host system property and defaults to google.com.
		return ni != null ? isInternetAvailable() : false;
	}

	/**
	 * 
	 * Checks internet availability.
	 * @return boolean
	 *
	 */
	private static boolean isInternetAvailable() {
		try {
			// Any failure during the lookup, such as an unknown host or a network error, is
			// reported as false.
			ipAddr = InetAddress.getByName(System.getProperty("internet.check.host", "google.com"));
			return !ipAddr.equals("");

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 
	 * Searches the passed deliveries for such deliveries that were executed before current time
	 * @param ArrayList<Delivery> deliveryArray
	 * @return ArrayList<Delivery> past
	 *
	 */
	public static ArrayList<Delivery> getPastDeliveries(ArrayList<Delivery> deliveryArray) {
		ArrayList<Delivery> past = null;
		try {
			past = new ArrayList<Delivery>();
			calendar = Calendar.getInstance();
			dateNow = calendar.getTime();
			df = serverDateFormat();
			final int deliveryArraySize = deliveryArray.size();

			for (int i = 0; i < deliveryArraySize; i++) {
				// Sorting the receivers first makes lastStop return the receiver planned latest.
				sortReceivers(deliveryArray.get(i));

				// A delivery counts as past once its final stop's planned time is before now; one
				// planned exactly now goes into neither list. An unparseable date ends the loop
				// and returns the deliveries collected so far, unsorted.
				if (dateNow
						.after(df.parse(lastStop(deliveryArray.get(i)).getPlannedDate()))) {

					past.add(deliveryArray.get(i));
				}
			}
			sortDeliveries(past);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return past;
	}

	/**
	 * 
	 * Searches the passed deliveries for such deliveries that are plannit to be executed after current time
	 * @param ArrayList<Delivery> deliveryArray
	 * @return ArrayList<Delivery> future
	 *
	 */
	public static ArrayList<Delivery> getFutureDeliveries(ArrayList<Delivery> deliveryArray) {
		ArrayList<Delivery> future = null;
		try {
			future = new ArrayList<Delivery>();
			calendar = Calendar.getInstance();
			dateNow = calendar.getTime();
			df = serverDateFormat();
			final int deliveryArraySize = deliveryArray.size();

			for (int i = 0; i < deliveryArraySize; i++) {
				sortReceivers(deliveryArray.get(i));

				// Mirrors getPastDeliveries but uses before(); the same early stop happens on a
				// bad date.
				if (dateNow
						.before(df.parse(lastStop(deliveryArray.get(i)).getPlannedDate()))) {
					future.add(deliveryArray.get(i));
				}
			}
			sortDeliveries(future);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return future;
	}

	/** A formatter for the server's planned dates, which are UTC. */
	private static SimpleDateFormat serverDateFormat() {
		// The 'Z' is a literal, so the time zone comes only from setTimeZone; a string ending
		// "T14:30:00.000Z" parses as 14:30 UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/** The stop a delivery ends at: its last receiver, or its shipper when it has no receiver. */
	private static ShipperReceiver lastStop(Delivery delivery) {
		List<ShipperReceiver> receivers = delivery.getReceiver();
		// Picks by list position, not by date, so the receivers must already be in planned order
		// for this to be the latest stop.
		return receivers.isEmpty() ? delivery.getShipper() : receivers.get(receivers.size() - 1);
	}

	/**
	 * 
	 * Sorts deliveries by receiver's time
	 * @param ArrayList<Delivery> deliveryList
	 *
	 */
	public static void sortDeliveries(ArrayList<Delivery> deliveryList) {
		df = serverDateFormat();
		try {
			final int listSize = deliveryList.size();
			// Bubble sort, ascending by the final stop's planned date. Swapping only on a strict
			// after() keeps equal dates in their original order. A ParseException stops the sort
			// and leaves the list partly ordered.
			for (int i = 0; i < listSize - 1; i++) {
				for (int j = 0; j < listSize - i - 1; j++) {
					if (df.parse(lastStop(deliveryList.get(j)).getPlannedDate())
							.after(df.parse(lastStop(deliveryList.get(j + 1)).getPlannedDate()))) {
						delivery = deliveryList.get(j);

						deliveryList.set(j, deliveryList.get(j + 1));
						deliveryList.set(j + 1, delivery);
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * Sorts receivers by set receiving time.
	 * @param delObj
	 *
	 */
	public static void sortReceivers(Delivery  delObj) {
		df = serverDateFormat();
		
		// Sorts a copy and installs it only on success, so a bad date leaves the delivery's
		// receiver list as it was.
		ArrayList<ShipperReceiver> receiverList = new ArrayList<ShipperReceiver>(delObj.getReceiver());
			
		
		try {
			final int listSize = receiverList.size();
			for (int i = 0; i < listSize - 1; i++) {
				for (int j = 0; j < listSize - i - 1; j++) {
					if (df.parse(receiverList.get(j).getPlannedDate())
							.after(df.parse(receiverList.get(j + 1).getPlannedDate()))) {
						ShipperReceiver temp = receiverList.get(j);

						receiverList.set(j, receiverList.get(j + 1));
						receiverList.set(j + 1, temp);
					}
				}
			}
			delObj.setReceiver(receiverList);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * Gets UTC date-time as String.
	 * @param String DATEFORMAT
	 * @return String utcTime
	 *
	 */
	public static String getUTCDateTimeAsString(String DATEFORMAT) {
		// The pattern comes from the caller; an invalid one makes SimpleDateFormat throw
		// IllegalArgumentException.
		final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String utcTime = sdf.format(new Date());

		return utcTime;
	}

	/**
	 * 
	 * Checks network connections on WiFi and Access point availability
	 * @param Context context
	 * @return boolean
	 *
	 */
	public static boolean checkConnectionOnClickButton(Context context) {
		boolean wifiDataAvailable = false;
		boolean mobileDataAvailable = false;
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Tries Wi-Fi, then mobile, then any active network; the first connected one gives true.
		networkStatus = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkStatus != null && networkStatus.isConnected())
			wifiDataAvailable = true;
		else {
			networkStatus = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (networkStatus != null && networkStatus.isConnected())
				mobileDataAvailable = true;
			else {
				networkStatus = cm.getActiveNetworkInfo();
				mobileDataAvailable = networkStatus != null && networkStatus.isConnected();
			}
		}
		return (wifiDataAvailable || mobileDataAvailable);
	}
}
