/*
 * Persists app state in three SharedPreferences files: queued delivery reviews, the last
 * deliveries JSON, and the logged-in user. Reviews are stored as JSON strings under keys "dRev_1",
 * "dRev_2" and so on. A "maxID" counter holds the highest index used, and the restore methods walk
 * 1..maxID, skipping gaps left by removeReview. All methods are static and reassign the shared
 * prefs field, so that field reflects only the most recent call.
 */
package com.zalrirex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.zalrirex.model.User;
import com.zalrirex.model.delivery.DeliveryReview;

import java.util.ArrayList;
import java.util.HashMap;

public class SPrefs {

	private static SharedPreferences prefs;
	private static Gson gson;
	private static User user;
	private static DeliveryReview deliveryReview;

	public static void saveReviewJSON(String jsonReview, Context context) {
		Log.d("SPrefs", "save rev");
		prefs = context.getSharedPreferences("deliveryReview", Context.MODE_PRIVATE);

		// The counter defaults to 0, so the first review goes to "dRev_1"; with maxID 3 the review
		// is stored under "dRev_4" and maxID becomes 4.
		int MAX_ID = prefs.getInt("maxID", 0);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("dRev_" + (MAX_ID + 1), jsonReview);
		editor.putInt("maxID", MAX_ID + 1);

		// commit() writes synchronously, so the review is on disk before this method returns.
		editor.commit();
		Log.d("SPrefs", "saved rev");
	}

	public static ArrayList<DeliveryReview> restoreAllReviews(Context context) {
		Log.d("SPrefs", "restore rev");
		ArrayList<DeliveryReview> resultArray = new ArrayList<DeliveryReview>();
		prefs = context.getSharedPreferences("deliveryReview", Context.MODE_PRIVATE);

		int MAX_ID = prefs.getInt("maxID", 0);

		for (int index = 1; index <= MAX_ID; index++) {
			gson = new Gson();
			// A removed key gives null from getString, and Gson returns null for null input.
			// Deleted slots therefore fall to the else branch and are never added.
			deliveryReview = gson.fromJson(prefs.getString("dRev_" + index, null), DeliveryReview.class);
			if (deliveryReview != null) {
				Logger.d("added " + deliveryReview.toString());
				resultArray.add(deliveryReview);
			} else {
				Logger.d("added " + deliveryReview);
			}
		}
		Log.d("SPrefs", "restored rev with size = " + resultArray.size());
		return resultArray;
	}

	public static HashMap<String, DeliveryReview> restoreAllReviewsMap(Context context) {
		Log.d("qwerty", "restore rev");
		HashMap<String, DeliveryReview> resultMap = new HashMap<String, DeliveryReview>();
		prefs = context.getSharedPreferences("deliveryReview", Context.MODE_PRIVATE);

		int MAX_ID = prefs.getInt("maxID", 0);

		for (int index = 1; index <= MAX_ID; index++) {
			gson = new Gson();
			deliveryReview = gson.fromJson(prefs.getString("dRev_" + index, null), DeliveryReview.class);
			if (deliveryReview != null) {
				// The keys match those written by saveReviewJSON, so a caller can pass them
				// straight to removeReview.
				resultMap.put("dRev_" + index, deliveryReview);
			} else {
				Logger.d("not mapped " + deliveryReview);
			}
		}
		Log.d("SPrefs", "restored map rev with size = " + resultMap.size());
		return resultMap;
	}

	public static void removeReview(String key, Context context) {
		prefs = context.getSharedPreferences("deliveryReview", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Removing one key leaves maxID unchanged, so later saves keep counting upward and the
		// restore loops skip this index.
		editor.remove(key);
		editor.commit();
	}
	
	public static void clearMaxID(Context context) {
		prefs = context.getSharedPreferences("deliveryReview", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// With the counter gone, the next save restarts at "dRev_1" and overwrites any review
		// still stored under that key.
		editor.remove("maxID");
		editor.commit();
	}

	public static DeliveryReview restoreReviewById(String id, Context context) {
		ArrayList<DeliveryReview> reviewArray;
		reviewArray = restoreAllReviews(context);
		DeliveryReview review;

		for (int index = 0; index < reviewArray.size(); index++) {
			String revid;
			// Matches on the review's own _id, not on the "dRev_" storage key, and returns the
			// first match or null.
			revid = reviewArray.get(index).get_id();

			if (revid.equals(id)) {
				review = reviewArray.get(index);
				return review;
			}

		}
		return null;
	}

	public static void saveDeliveriesJSON(String deliveriesJSON, Context context) {
		Log.d("SPrefs", "save del");
		prefs = context.getSharedPreferences("jsonDeliveries", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Only one deliveries snapshot is kept; each save replaces the previous one.
		editor.putString("jsonDel", deliveriesJSON);
		editor.commit();
		Log.d("SPrefs", "saved del");
	}

	public static String restoreDeliveriesJSON(Context context) {
		Log.d("SPrefs", "res del");
		String jsonDeliveries;
		prefs = context.getSharedPreferences("jsonDeliveries", Context.MODE_PRIVATE);

		jsonDeliveries = prefs.getString("jsonDel", null);
		Log.d("SPrefs", "resd del");
		return jsonDeliveries;
	}

	public static void saveLoginState(User user, Context context) {

		prefs = context.getSharedPreferences("loginStatePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("uid", user.getId());
		editor.putString("cookie", user.getCookie());
		editor.putString("fName", user.getFirstName());
		editor.putString("lName", user.getLastName());
		editor.putString("exp", user.getExpiresCookie());
		editor.putString("email", user.getEmail());
		// The password is not stored; any "pass" value already in the file is removed, so
		// restoreLoginState reads it back as null.
		editor.remove("pass");
		// The cookie expiry is written under both "exp" and "expiresCookie"; on restore, the later
		// "expiresCookie" read wins.
		editor.putString("expiresCookie", user.getExpiresCookie());
		editor.putString("assetId", user.getAssetId());
		editor.putString("androidTokenId", user.getAndroidTokenId());
		
		editor.putBoolean("isLogedId", user.isLogedId());
		editor.commit();
	}

	public static User restoreLoginState(Context context) {
		Log.d("SPrefs", "Restoring login state");
		user = new User();
		SharedPreferences prefs = context.getSharedPreferences("loginStatePrefs", Context.MODE_PRIVATE);

		user.setId(prefs.getString("uid", null));
		user.setCookie(prefs.getString("cookie", null));
		user.setFirstName(prefs.getString("fName", null));
		user.setLastName(prefs.getString("lName", null));
		user.setExpiresCookie(prefs.getString("exp", null));
		user.setEmail(prefs.getString("email", null));
		user.setPassword(prefs.getString("pass", null));
		user.setExpiresCookie(prefs.getString("expiresCookie", null));
		user.setAssetId(prefs.getString("assetId", null));
		user.setAndroidTokenId(prefs.getString("androidTokenId", null));
		user.setLogedId(prefs.getBoolean("isLogedId", false));

		// When the identity, cookie, name, email and password fields all come back unset, no login
		// was saved, so null is returned instead of an empty User.
		if (isUserNull(user))
			return null;
		else
			return user;
	}

	/**
	 * assetId, androidTokenId and the isLogedId flag are not checked, so those values alone do not
	 * make a user count as stored.
	 */
	private static boolean isUserNull(User user) {
		return user.getId() == null && user.getCookie() == null
				&& user.getFirstName() == null && user.getLastName() == null
				&& user.getExpiresCookie() == null && user.getEmail() == null
				&& user.getPassword() == null;
	}
	
	public static void clearSPrefs(Context context) {
		prefs = context.getSharedPreferences("loginStatePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Clears only the login file; stored reviews and the deliveries snapshot are kept.
		editor.clear();
		editor.commit();
	}
}
