/*
 * Wraps the server's REST endpoints for the Android app. Each static method builds an Apache
 * HttpClient request against BASE_URL, sends it synchronously, and turns the reply into model
 * objects (Review, DeliveryReview, Spot, User, Delivery) or a status value. Most authenticated
 * calls read the session cookie from the shared Constants.user. logIn and signUp fill that cookie
 * from the set-cookie header and persist it through SPrefs, so one of them must succeed before
 * those calls. Several methods also write shared state: review writes recompute the averages on
 * Constants.choosenSpot, createSpot replaces that spot, and duplicateSpot sets Constants.spotId
 * and spotName. Write calls return "successful" on success and otherwise null or an empty string;
 * the exceptions each method catches are printed, not rethrown.
 */
package com.zalrirex.rest.client;

import android.app.Activity;
import android.util.Log;

import com.zalrirex.Constants;
import com.zalrirex.model.Review;
import com.zalrirex.model.Spot;
import com.zalrirex.model.UpdateInfo;
import com.zalrirex.model.User;
import com.zalrirex.model.delivery.Delivery;
import com.zalrirex.model.delivery.DeliveryReview;
import com.zalrirex.utils.Logger;
import com.zalrirex.utils.SPrefs;
import com.zalrirex.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method performs blocking network I/O on the calling thread and creates its own
 * DefaultHttpClient, so callers must run them off the Android main thread, where network access is
 * rejected. Apart from the date formatter, no state lives in this class; shared data sits in
 * Constants.
 */
public class JsonClient {
	/**
	 * Paths ending in a slash are completed by appending an id, for example API_REVIEW_UPDATE plus
	 * a review id or API_UPDATE_USER plus a user id.
	 */
	private static final String API_REVIEW_UPDATE = "/api/review/update/";
	private static final String API_REVIEW_CREATE = "/api/review/create/";
	private static final String API_UPDATE_USER = "/api/user/update/";
	private static final String API_USER = "/api/user/";
	private static final String API_LOGOUT = "/api/logout";
	private static final String API_LOGIN = "/api/login";
	private static final String API_SPOT_CREATE = "/api/spot/create";
	private static final String API_SPOT_DUPLICATE = "/api/spot/checkDuplicate";
	private static final String API_SPOT_UPDATE = "/api/spot/updateInfo/";
	private static final String API_SPOT_MAIL = "/api/sendmail/";
	private static final String API_ZIP = "/api/items/zip";
	/**
	 * This path already carries its own sort query string, so callers use it as is and append
	 * nothing further.
	 */
	private static final String API_STATE = "/api/items/state?sort=name.long";
	private static final String API_SPOT = "/api/spot/";
	private static final String API_SIGNUP = "/api/signup";
	private static final String API_REVIEW = "/api/review";
	/**
	 * Read once when the class loads from the haulerhub.url system property, with a built-in
	 * default; every request URL in this class is this value plus a path.
	 */
	private static final String BASE_URL = System.getProperty("haulerhub.url", "http://haulerhub.example");

	/**
	 * The 'Z' is quoted, so it is matched as a literal letter and carries no zone information; the
	 * zone therefore has to be set explicitly. Parsing "2-digit fields...T12:30:00.000Z" yields
	 * the instant 12:30:00.000 in UTC. SimpleDateFormat keeps mutable parse state, which is why
	 * its single use below is synchronized.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		// The server's timestamps are UTC.
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Posts a new review as a form body and, on HTTP 200, refetches every review of
	 * Constants.choosenSpot to recompute that spot's three average ratings locally. Returns
	 * "successful" on 200 and null otherwise, including when any exception is caught.
	 */
	public static String createReview(Review review) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(BASE_URL + API_REVIEW_CREATE);

		// Constants.user must be logged in; a null user or cookie throws here, the generic catch
		// prints it, and the method returns null without sending anything.
		try {
			// add header
			httppost.addHeader("Cookie", Constants.user.getCookie());
			httppost.setHeader("ls-client", "android");

			// The 6 is only an initial capacity hint; the list grows to hold the ten or more pairs
			// added below.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("comment", review
					.getComment()));
			nameValuePairs.add(new BasicNameValuePair("directions", review
					.getDirections()));
			nameValuePairs.add(new BasicNameValuePair("_user", review
					.getUserId()));
			nameValuePairs.add(new BasicNameValuePair("_spot", review
					.getSpotId()));

			nameValuePairs.add(new BasicNameValuePair("rateRecommend", review
					.getAvRateRecommend()));
			nameValuePairs.add(new BasicNameValuePair("rateStaff", review
					.getAvRateStaff()));
			nameValuePairs.add(new BasicNameValuePair("rateDelay", review
					.getAvRateDelay()));
			// Lumper fields are sent only when the user touched that control, so an untouched
			// control leaves both keys out of the form rather than sending a default false.
			if (review.isLumperClick()) {
				nameValuePairs
						.add(new BasicNameValuePair(
								"lumperServiceAvailable",
								"" + review.isLumperServiceAvailable()));
				nameValuePairs.add(new BasicNameValuePair("lumperServicePrice",
						review.getLumperServicePrice()));
			}
			// Same rule as the lumper block: overnight parking is omitted unless the user
			// interacted with it.
			if (review.isOvernightClick()) {
				nameValuePairs.add(new BasicNameValuePair(
						"overnightParkingAvailable", ""
								+ review.isOvernightParkingAvailable()));
			}
			// Prefixing with "" turns the value into text, so a null value is sent as the four
			// letters null and a number such as 15 is sent as "15".
			nameValuePairs.add(new BasicNameValuePair("locationSpecifics", ""
					+ review.getLocationSpecifics()));
			nameValuePairs.add(new BasicNameValuePair("waitingTime", ""
					+ review.getWaitingTime()));

			// Replaces any earlier body with an application/x-www-form-urlencoded encoding of the
			// pairs, in list order.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			Log.d("TAG", URLEncodedUtils.format(nameValuePairs, "utf-8"));
			HttpResponse response = httpclient.execute(httppost);
			response.setHeader("ls-client", "android");

			// Only status 200 counts as success; any other code leaves result null and skips the
			// rating refresh.
			if (response.getStatusLine().getStatusCode() == 200) {
				result = "successful";
				// The refetch runs after the post so the server's list already includes the review
				// just created. If Constants.choosenSpot is null, getSpotReviews throws, the
				// generic catch prints it, and the method still returns "successful" because
				// result was set first.
				Spot sp = Constants.choosenSpot;
				ArrayList<Review> reviews = new ArrayList<Review>(
						getSpotReviews(sp));
				// Each average is a plain arithmetic mean of the per-review strings. Example:
				// rateDelay values "4", "3" and "5" sum to 12.0, divided by 3 gives 4.0, stored as
				// "4.0". A rating that is not numeric makes parseDouble throw, leaving the spot
				// unchanged.
				double rDelay = 0;
				double rRecommend = 0;
				double rStaff = 0;
				if (reviews != null) {
					for (int i = 0; i < reviews.size(); i++) {
						rDelay += Double.parseDouble(reviews.get(i)
								.getAvRateDelay());
						rRecommend += Double.parseDouble(reviews.get(i)
								.getAvRateRecommend());
						rStaff += Double.parseDouble(reviews.get(i)
								.getAvRateStaff());
						Log.d("qwerty", i + ". " + reviews.get(i).toString());
					}
					// With an empty review list this divides 0.0 by 0, which in double arithmetic
					// gives NaN, so the spot then stores the text "NaN".
					rDelay = rDelay / reviews.size();
					rRecommend = rRecommend / reviews.size();
					rStaff = rStaff / reviews.size();
				}
				sp.setAvRateDelay(rDelay + "");
				sp.setAvRateRecommend(rRecommend + "");
				sp.setAvRateStaff(rStaff + "");
				// sp is the same object read from Constants.choosenSpot, so the setters above
				// already changed the shared spot; this assignment keeps that reference in place.
				Constants.choosenSpot = sp;
			} else {
				Log.e("qwerty", "Error while adding review");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, releasing this call's connections since the client is not
			// reused.
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Posts the edited fields of an existing review to its update URL and, on HTTP 200, recomputes
	 * the averages of Constants.choosenSpot just as createReview does. Returns "successful" on
	 * 200, otherwise null.
	 */
	public static String updateReview(Review review) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		// The review id is appended to the path, so review.getId() must be set; a null id becomes
		// the text null in the URL.
		HttpPost httppost = new HttpPost(BASE_URL + API_REVIEW_UPDATE
				+ review.getId());

		try {
			// add header
			httppost.addHeader("Cookie", Constants.user.getCookie());
			httppost.setHeader("ls-client", "android");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("comment", review
					.getComment()));
			nameValuePairs.add(new BasicNameValuePair("directions", review
					.getDirections()));
			nameValuePairs.add(new BasicNameValuePair("_user", review
					.getUserId()));
			nameValuePairs.add(new BasicNameValuePair("_spot", review
					.getSpotId()));

			nameValuePairs.add(new BasicNameValuePair("rateRecommend", review
					.getAvRateRecommend()));
			nameValuePairs.add(new BasicNameValuePair("rateStaff", review
					.getAvRateStaff()));
			nameValuePairs.add(new BasicNameValuePair("rateDelay", review
					.getAvRateDelay()));

			// Unlike createReview, the lumper and overnight fields are sent unconditionally here,
			// so the stored values are overwritten with whatever the Review currently holds.
			nameValuePairs
					.add(new BasicNameValuePair("lumperServiceAvailable", ""
							+ review.isLumperServiceAvailable()));
			nameValuePairs.add(new BasicNameValuePair("lumperServicePrice",
					review.getLumperServicePrice()));

			nameValuePairs.add(new BasicNameValuePair(
					"overnightParkingAvailable", ""
							+ review.isOvernightParkingAvailable()));
			nameValuePairs.add(new BasicNameValuePair("locationSpecifics", ""
					+ review.getLocationSpecifics()));
			nameValuePairs.add(new BasicNameValuePair("waitingTime", ""
					+ review.getWaitingTime()));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			response.setHeader("ls-client", "android");

			// Same recomputation as createReview: refetch the chosen spot's reviews, average the
			// three ratings, and write them back to the shared spot.
			if (response.getStatusLine().getStatusCode() == 200) {
				result = "successful";
				Spot sp = Constants.choosenSpot;
				ArrayList<Review> reviews = new ArrayList<Review>(
						getSpotReviews(sp));
				double rDelay = 0;
				double rRecommend = 0;
				double rStaff = 0;
				if (reviews != null) {
					for (int i = 0; i < reviews.size(); i++) {
						rDelay += Double.parseDouble(reviews.get(i)
								.getAvRateDelay());
						rRecommend += Double.parseDouble(reviews.get(i)
								.getAvRateRecommend());
						rStaff += Double.parseDouble(reviews.get(i)
								.getAvRateStaff());
						Log.d("qwerty", i + ". " + reviews.get(i).toString());
					}
					rDelay = rDelay / reviews.size();
					rRecommend = rRecommend / reviews.size();
					rStaff = rStaff / reviews.size();
				}
				sp.setAvRateDelay(rDelay + "");
				sp.setAvRateRecommend(rRecommend + "");
				sp.setAvRateStaff(rStaff + "");
				Constants.choosenSpot = sp;
			} else {
				Log.e("qwerty", "Error while adding review");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	

	/**
	 * Creates a review tied to a delivery, using DeliveryReview's own getters and the
	 * review-create endpoint. Only ClientProtocolException and IOException are caught, so a
	 * runtime error such as a null Constants.user propagates to the caller.
	 */
	public static String saveReview(DeliveryReview r) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(BASE_URL
				+ API_REVIEW_CREATE);

		try {
			Log.d("qwerty", "saving " + r.toString());
			// add header
			httppost.addHeader("Cookie", Constants.user.getCookie());
			httppost.setHeader("ls-client", "android");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
			nameValuePairs.add(new BasicNameValuePair("comment", r.getComment()));
			nameValuePairs.add(new BasicNameValuePair("directions", r.getDirections()));
			
			nameValuePairs.add(new BasicNameValuePair("_user", r.get_user()));
			nameValuePairs.add(new BasicNameValuePair("_spot", r.get_spot()));

			
			nameValuePairs.add(new BasicNameValuePair("rateRecommend", r.getRateRecommend()));
			nameValuePairs.add(new BasicNameValuePair("rateStaff", r.getRateStaff()));
			nameValuePairs.add(new BasicNameValuePair("rateDelay", r.getRateDelay()));
			
			
			// _delivery links the review to its delivery; requestReview later fetches the review
			// back by this delivery id.
			nameValuePairs.add(new BasicNameValuePair("_delivery", r.get_delivery()));

			
			nameValuePairs.add(new BasicNameValuePair("lumperServiceAvailable", "" + r.isLumperServiceAvailable()));
			nameValuePairs.add(new BasicNameValuePair("lumperServicePrice", r.getLumperServicePrice()));
			
			
			nameValuePairs.add(new BasicNameValuePair("overnightParkingAvailable", "" + r.isOvernightParkingAvailable()));
			
			
			// signedIn and signedOut are passed through as the strings DeliveryReview holds; no
			// formatting happens here.
			nameValuePairs.add(new BasicNameValuePair("signedIn", r.getSignedIn()));
			nameValuePairs.add(new BasicNameValuePair("signedOut", r.getSignedOut()));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			Log.d("qwerty", "p0");
			HttpResponse response = httpclient.execute(httppost);
			response.setHeader("ls-client", "android");

			Log.d("qwerty", "p1");

			HttpEntity entity = response.getEntity();
			Log.d("qwerty", "p2");

			// The body is read fully and logged before the status is checked, so the server's
			// message is visible in the log even for a failed save.
			String responseString = EntityUtils.toString(entity, "UTF-8");
			Log.d("qwerty", responseString);
			if (response.getStatusLine().getStatusCode() == 200) {

				result = "successful";
			} else {
				Log.e("qwerty", "Error while adding review");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Fetches the review stored for one delivery. Returns null when the status is not 200 or the
	 * body is the literal text null; otherwise returns a DeliveryReview filled from the JSON
	 * object.
	 */
	public static DeliveryReview requestReview(String idDelivery) {
		String url =BASE_URL+API_REVIEW +"/"+idDelivery; 
		Log.d("qwerty", url);
		
		DeliveryReview review = null;
		
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = client.execute(httpGet);
			response.setHeader("ls-client", "android");

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// The DeliveryReview is created only inside this branch, so any non-200 status leaves
			// review null.
			if (statusCode == 200) {
				review = new DeliveryReview();
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				String stringRes = builder.toString();
				Log.d("qwerty", "stringRes=" + stringRes);
				// The server answers with the JSON literal null when the delivery has no review;
				// that case returns null instead of an empty object.
				if (stringRes != null && !stringRes.equals("null")) {					
						// _id, _delivery, comment, directions, the two booleans, the sign times
						// and the three ratings are required: a missing one throws, and the
						// generic catch then returns the partly filled review.
						JSONObject rec = new JSONObject(stringRes);
						review.set_id(rec.getString("_id"));
						review.set_delivery(rec.getString("_delivery"));
						
						// _user and _spot arrive as nested objects; each is optional and only its
						// _id is kept, so a missing one just leaves that field unset.
						try{
							review.set_user(rec.getJSONObject("_user").getString("_id"));
						} catch(JSONException e){
							Log.d("qwerty","Json missed review user");
						}
						try{
							review.set_spot(rec.getJSONObject("_spot").getString("_id"));
						} catch(JSONException e){
							Log.d("qwerty","Json missed review spot");
						}
						
						
						review.setComment(rec.getString("comment"));
						review.setDirections(rec.getString("directions"));
						
						// org.json's getBoolean accepts either a JSON boolean or the strings
						// "true" and "false"; anything else throws.
						review.setLumperServiceAvailable(rec.getBoolean("lumperServiceAvailable") );
						review.setLumperServicePrice(rec.getString("lumperServicePrice") );
						review.setOvernightParkingAvailable(rec.getBoolean("overnightParkingAvailable") );
						
						review.setSignedIn(rec.getString("signedIn") );
						review.setSignedOut(rec.getString("signedOut") );
						
						review.setRateDelay(rec.getString("rateDelay") );
						review.setRateRecommend(rec.getString("rateRecommend") );
						review.setRateStaff(rec.getString("rateStaff") );
						
						
						review.setRateStaff(rec.getString("rateStaff") );
						
				} else {
					return null;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Because review was assigned before parsing started, an exception here still returns
			// the object with whatever fields were set before the failure.
			e.printStackTrace();
		}

		
		return review;
	}

	/**
	 * Looks up a zip code and returns a two-element array in which index 0 holds the city and
	 * index 1 the state. Both elements stay null when the status is not 200 or the request or
	 * parse fails.
	 */
	public static String[] requestStateAndCityByZip(String zip) {
		String[] stateAndCity = new String[2];

		// The zip is inserted unescaped inside the percent-encoded JSON filter of the q parameter,
		// so it must not contain characters that break the URL.
		String url = BASE_URL
				+ API_ZIP
				+ "?mode=full&q=%7B%22zip%22%3A%22" + zip + "%22%7D%0A";
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("ls-client", "android");
			HttpResponse response = client.execute(httpGet);
			response.setHeader("ls-client", "android");

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				String responseString = EntityUtils
						.toString(entity, "UTF-8");
				
				// The server returns a JSON array; deleting every square bracket turns a
				// one-element array into a bare object that JSONObject can parse. Any bracket
				// inside a field value is removed as well.
				responseString = responseString.replace("[", "");
				responseString = responseString.replace("]", "");
				Log.d("qwerty", "responseString="+responseString);
				JSONObject json = new JSONObject(responseString);

				// getString throws if city or state is missing, and the JSONException catch leaves
				// the remaining element null; if city is present but state is not, index 0 is
				// already filled.
				stateAndCity[0] = json.getString("city");
				stateAndCity[1] = json.getString("state");
				Log.d("qwerty", json.getString("city"));
				Log.d("qwerty", json.getString("state"));
			} else {
				Log.d("qwerty", ""+statusCode);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stateAndCity;
	}

	/**
	 * Builds a map from each state's short name to its long name, with " - " and the country
	 * appended when the record has one. Returns an empty map on any failure.
	 */
	public static HashMap<String, String> requestStates() {
		HashMap<String, String> states = new HashMap<String, String>();

		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			String url = BASE_URL
					+ API_STATE;
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("ls-client", "android");
			HttpResponse response = client.execute(httpGet);
			response.setHeader("ls-client", "android");

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				// The body is a JSON array of records, each with a name object holding short and
				// long and an optional country.
				JSONArray pages = new JSONArray(builder.toString());

				for (int i = 0; i < pages.length(); i++) {
					JSONObject jsonCountry = pages.getJSONObject(i);
					JSONObject jsonPage = pages.getJSONObject(i)
							.getJSONObject("name");

					// Every pass of this inner loop writes the same key and value for record i, so
					// the map ends with one entry per distinct short name; a repeated short name
					// keeps the last record's value.
					for (int j = 0; j < pages.length(); j++) {
						// Example: short "TX", long "Texas", country "US" gives "TX" -> "Texas -
						// US". Without a country key the catch stores "TX" -> "Texas".
						try {

							states.put(jsonPage.getString("short"),
									jsonPage.getString("long") + " - "
											+ jsonCountry.getString("country"));
						} catch (JSONException e) {
							states.put(jsonPage.getString("short"),
									jsonPage.getString("long"));

						}
					}

				}
				Log.d("qwerty", "map=" + states);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return states;
	}

	/**
	 * Fetches a user's public name by id. Always returns a User object; on failure or non-200 its
	 * fields are simply left unset.
	 */
	public static User requestUser(String userId) {
		String url = BASE_URL
				+ API_USER + userId;
		Log.d("qwerty", url);
		User user = new User();
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("ls-client", "android");
			HttpResponse response = client.execute(httpGet);
			response.setHeader("ls-client", "android");

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Only _id, fName and lName are read; a missing key throws and leaves the later fields
			// unset.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				String stringRes = builder.toString();

				JSONObject rec = new JSONObject(stringRes);
				user.setId(rec.getString("_id"));
				user.setFirstName(rec.getString("fName"));
				user.setLastName(rec.getString("lName"));

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return user;
	}

	/**
	 * Fetches a spot by filtering the spot list on its _id and reads the first match, including
	 * its average ratings and review count. Always returns a Spot; on failure it holds only the
	 * fields parsed before the error.
	 */
	public static Spot requestSpotWithRating(String spotId) {
		// The spotId is placed unescaped inside the percent-encoded JSON filter, so it must be
		// URL-safe.
		String url = BASE_URL
				+ API_SPOT + "?q=%7B%22_id%22%3A%22" + spotId
				+ "%22%7D%0A";
		Log.d("qwerty", "get full spot = " + url);
		Spot spot = new Spot();

		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("ls-client", "android");
			HttpResponse response = client.execute(httpGet);
			response.setHeader("ls-client", "android");

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				String stringRes = builder.toString();
				Log.d("qwerty", "stringRes=" + stringRes);
				JSONArray arr = new JSONArray(stringRes);

				// The filtered query returns an array; an empty array makes getJSONObject(0)
				// throw, and the method then returns a blank Spot.
				JSONObject rec = arr.getJSONObject(0);
				spot.setName(rec.getString("name"));

				try {
					spot.setWebsite(rec.getString("web"));
				} catch (JSONException e) {
					Log.d("qwerty", "Json missed spot web");
				}
				try {
					spot.setPhone(rec.getString("phone"));
				} catch (JSONException e) {
					Log.d("qwerty", "Json missed spot phone");
				}
				// These four keys share one try, so the first missing key skips the rest. Example:
				// if _avRateDelay is absent, recommend and staff are set but delay and the review
				// count are not.
				try {
					spot.setAvRateRecommend(rec.getString("_avRateRecommend"));
					spot.setAvRateStaff(rec.getString("_avRateStaff"));
					spot.setAvRateDelay(rec.getString("_avRateDelay"));
					spot.setReviews(rec.getString("_reviews"));
					Log.d("qwerty", "rr=" + spot.getReviews());
				} catch (JSONException e) {
					Log.d("qwerty", "Json missed spot reviews");
				}

				// _id is required; its absence aborts the parse and leaves the location and
				// address unset.
				spot.setId(rec.getString("_id"));

				try {
					// locationGeo is an array in longitude, latitude order: index 0 goes to lng
					// and index 1 to lat. A missing array only logs and parsing continues.
					JSONArray jsonLocation = rec.getJSONArray("locationGeo");
					spot.setLng(jsonLocation.getString(0));
					spot.setLat(jsonLocation.getString(1));
					Log.d("SpotItemException",
							jsonLocation.getString(0) + ", "
									+ jsonLocation.getString(1));
				} catch (JSONException e) {
					Log.d("SpotItemException", e.getMessage());
				}
				// The address object and all five of its keys are required; a missing one throws
				// and leaves the later address fields unset.
				JSONObject jsonPage = rec.getJSONObject("address");
				spot.setStreet(jsonPage.getString("street"));
				spot.setCity(jsonPage.getString("city"));
				spot.setState(jsonPage.getString("state"));
				spot.setZip(jsonPage.getString("zip"));
				spot.setCountry(jsonPage.getString("country"));

				Log.d("qwerty", "spotwith=" + spot);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return spot;
	}

	/**
	 * Same parsing as requestSpotWithRating, but it reads a single spot object from the id path
	 * instead of the first element of a filtered array. createSpot uses it to reload the spot it
	 * just created.
	 */
	public static Spot loadSpot(String spotId) {

		String url = BASE_URL
				+ API_SPOT + spotId;
		Log.d("qwerty", url);
		Spot spot = new Spot();

		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("ls-client", "android");
			HttpResponse response = client.execute(httpGet);
			response.setHeader("ls-client", "android");

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				String stringRes = builder.toString();

				// Here the body is one JSON object, not an array, so no index lookup is needed.
				JSONObject rec = new JSONObject(stringRes);
				spot.setName(rec.getString("name"));
				try {
					spot.setWebsite(rec.getString("web"));
				} catch (JSONException e) {
					Log.d("qwerty", "Json missed spot web");
				}
				try {
					spot.setPhone(rec.getString("phone"));
				} catch (JSONException e) {
					Log.d("qwerty", "Json missed spot phone");
				}
				try {
					spot.setAvRateRecommend(rec.getString("_avRateRecommend"));
					spot.setAvRateStaff(rec.getString("_avRateStaff"));
					spot.setAvRateDelay(rec.getString("_avRateDelay"));
					spot.setReviews(rec.getString("_reviews"));
				} catch (JSONException e) {
					Log.d("qwerty", "Json missed spot reviews");
				}

				spot.setId(rec.getString("_id"));

				try {
					JSONArray jsonLocation = rec.getJSONArray("locationGeo");
					spot.setLng(jsonLocation.getString(0));
					spot.setLat(jsonLocation.getString(1));
					Log.d("SpotItemException",
							jsonLocation.getString(0) + ", "
									+ jsonLocation.getString(1));
				} catch (JSONException e) {
					Log.d("SpotItemException", e.getMessage());
				}
				JSONObject jsonPage = rec.getJSONObject("address");
				spot.setStreet(jsonPage.getString("street"));
				spot.setCity(jsonPage.getString("city"));
				spot.setState(jsonPage.getString("state"));
				spot.setZip(jsonPage.getString("zip"));
				spot.setCountry(jsonPage.getString("country"));
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return spot;
	}

	/**
	 * Fetches the logged-in driver's deliveries, filtered on Constants.user's id and sorted by the
	 * sysCreated field, and hands the raw JSON to Utils.parseJSONDeliveries. Returns null on a
	 * non-200 status or on a caught exception.
	 */
	public static ArrayList<Delivery> requestDeliveries(Activity act) {
		String url;
		try {
			// URL building sits inside the try so that a null Constants.user throws
			// NullPointerException into the catch below, giving null instead of a crash.
			url = BASE_URL
					+ "/api/delivery"
					+ "?sort=-sysCreated&q=%7B%22driver%22%3A%22"
					+ Constants.user.getId() + "%22%7D%0A";

			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Cookie", Constants.user.getCookie());
			httpGet.setHeader("ls-client", "android");
			HttpResponse response = client.execute(httpGet);
			response.setHeader("ls-client", "android");

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				String stringRes = builder.toString();
				Log.d("qwerty", "deliveries=" + stringRes);
				// Parsing and any use of the activity are delegated to Utils; this method returns
				// that list unchanged.
				return Utils.parseJSONDeliveries(stringRes, act);

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a query filtering reviews on the spot's id and delegates the fetch and parsing to
	 * getReviewsBasedOnUrl. s must be non-null; its id is inserted unescaped.
	 */
	public static List<Review> getSpotReviews(Spot s) {
		String url = BASE_URL+API_REVIEW +"?q=%7B%22_spot%22%3A%22" + s.getId() + "%22%7D%0A";

		Log.d("qwerty", "url="+url);

		return getReviewsBasedOnUrl(url);
	}

	/**
	 * Same as getSpotReviews but filtering on the user's id, so it returns every review that user
	 * wrote.
	 */
	public static List<Review> getUserReviews(User u) {
		String url = BASE_URL+API_REVIEW+"?q=%7B%22_user%22%3A%22" + u.getId() + "%22%7D%0A";
		return getReviewsBasedOnUrl(url);
	}

	/**
	 * Asks the review endpoint in count mode and returns the response body unparsed. The result
	 * stays "0" on a non-200 status or when the caught exceptions occur.
	 */
	public static String getUserReviewsCount(String UserId) {
		String url = BASE_URL+API_REVIEW+"?mode=count&q=%7B%22_user%22%3A%22" + UserId + "%22%7D%0A";
		
		String count = "0";
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Cookie", Constants.user.getCookie());
			httpGet.setHeader("ls-client", "android");
			HttpResponse response = client.execute(httpGet);
			response.setHeader("ls-client", "android");

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				// The body is returned as the raw text the server sent, so callers receive a
				// string such as "7" rather than an int.
				count = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Shared fetch for the review list queries: GETs the URL, parses a JSON array and turns each
	 * element into a Review. Never returns null; on any failure it returns whatever reviews were
	 * built before the error, possibly an empty list.
	 */
	private static List<Review> getReviewsBasedOnUrl(String url) {
		List<Review> reviews = new ArrayList<Review>();
		Log.d("URL", "url=" + url);
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			Log.d("qwerty", "p1");
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("ls-client", "android");
			Log.d("qwerty", "p2");
			HttpResponse response = client.execute(httpGet);
			response.setHeader("ls-client", "android");
			Log.d("qwerty", "p3");
			StatusLine statusLine = response.getStatusLine();
			Log.d("qwerty", "p4");
			int statusCode = statusLine.getStatusCode();
			Log.d("qwerty", "result=" + statusCode);
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				// A body that is not a JSON array throws here, before any review is added, so the
				// caller gets an empty list.
				JSONArray pages = new JSONArray(builder.toString());
				for (int i = 0; i < pages.length(); i++) {
					JSONObject rec = pages.getJSONObject(i);

					Review r = new Review();

					// Each field is read in its own try, so a missing or mistyped key leaves only
					// that field unset and the rest of the record is still parsed.
					try {
						r.setId(rec.getString("_id"));
					} catch (JSONException e) {
					}
					;
					try {
						r.setComment(rec.getString("comment"));
					} catch (JSONException e) {
					}
					;
					try {
						r.setDirections(rec.getString("directions"));
					} catch (JSONException e) {
					}
					;

					// _user is a nested object; if any of its three keys is missing, the fields
					// read before that key stay set and the later ones do not.
					try {
						JSONObject jsonPage = rec.getJSONObject("_user");
						r.setUserId(jsonPage.getString("_id"));
						r.setUserFName(jsonPage.getString("fName"));
						r.setUserLName(jsonPage.getString("lName"));
					} catch (JSONException e) {

					}
					;

					try {
						// The spot address is flattened into one string in street, city, state,
						// zip order. Example: street S, city C, state ST, zip Z gives "S, C, ST,
						// Z".
						JSONObject jsonPage = rec.getJSONObject("_spot");
						r.setSpotId(jsonPage.getString("_id"));
						r.setSpotName(jsonPage.getString("name"));

						JSONObject jsonSpotAddress = jsonPage
								.getJSONObject("address");
						r.setSpotAddress(jsonSpotAddress.getString("street")
								+ ", " + jsonSpotAddress.getString("city")
								+ ", " + jsonSpotAddress.getString("state")
								+ ", " + jsonSpotAddress.getString("zip"));
						Log.d("review",
								"Address  = "
										+ jsonSpotAddress
												.getString("street")
										+ ", "
										+ jsonSpotAddress
												.getString("city")
										+ ", "
										+ jsonSpotAddress
												.getString("state")
										+ ", "
										+ jsonSpotAddress
												.getString("zip"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					;

					try {
						r.setLumperServiceAvailable(rec
								.getBoolean("lumperServiceAvailable"));
					} catch (JSONException e) {
					}
					;
					try {
						r.setLumperServicePrice(rec
								.getString("lumperServicePrice"));
					} catch (JSONException e) {
					}
					;
					try {
						r.setOvernightParkingAvailable(rec
								.getBoolean("overnightParkingAvailable"));
					} catch (JSONException e) {
					}
					;
					try {
						r.setLocationSpecifics(rec
								.getString("locationSpecifics"));
					} catch (JSONException e) {
					}
					;
					// waitingTime is read as an int; org.json also accepts a numeric string, but
					// other text throws and leaves the default.
					try {
						r.setWaitingTime(rec.getInt("waitingTime"));
					} catch (JSONException e) {
					}
					;
					try {
						// The per-review rateDelay, rateRecommend and rateStaff values go into the
						// Review's av-named setters; createReview later averages these strings
						// with parseDouble.
						r.setAvRateDelay(rec.getString("rateDelay"));
					} catch (JSONException e) {
					}
					;
					try {
						r.setAvRateRecommend(rec.getString("rateRecommend"));
					} catch (JSONException e) {
					}
					;
					try {
						r.setAvRateStaff(rec.getString("rateStaff"));
					} catch (JSONException e) {
					}
					;
					// sysCreated must match the formatter's pattern exactly; a malformed timestamp
					// prints a ParseException and leaves the creation time unset, while a missing
					// one is silently skipped.
					try {
						String timeStamp = rec.getString("sysCreated");
						// The one formatter is shared by the threads that fetch reviews.
						synchronized (dateFormatter) {
							r.setCreatedTimeStamp(dateFormatter
									.parse(timeStamp));
						}
					} catch (JSONException e) {
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// Every array element yields a Review, even one with no readable fields, so
					// the list length matches the server's array length.
					reviews.add(r);
				}
			}

		} catch (ClientProtocolException e) {
			Log.d("qwerty", "cpe=" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("qwerty", "ioe=" + e.getMessage());
		} catch (JSONException e) {
			Log.d("qwerty", "jse=" + e.getMessage());
			e.printStackTrace();
		} finally {
			// Runs whether parsing succeeded or not, so each call releases its own connection
			// manager.
			client.getConnectionManager().shutdown();
		}
		return reviews;
	}

	/**
	 * Sends a JSON body that sets acceptedByDriverDate on one delivery. On HTTP 200 it requests
	 * the driver's deliveries again and returns "successful"; other statuses return "" and caught
	 * exceptions return null.
	 */
	public static String updateDeliveryAccept(Activity act, String deliveryId,
			String acceptedByDriverDate) {
		String result = null;
		String url = BASE_URL
				+ "/api/delivery"
				+ "/update/" + deliveryId;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		try {
			// add header
			httppost.addHeader("Cookie", Constants.user.getCookie());
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setHeader("ls-client", "android");

			org.json.JSONObject parent = new org.json.JSONObject();

			// The date string is sent exactly as the caller formatted it; no conversion happens
			// here.
			parent.put("acceptedByDriverDate", acceptedByDriverDate);  
			StringEntity se = new StringEntity(parent.toString());

			httppost.setEntity(se);

			HttpResponse response = httpclient.execute(httppost);
			response.setHeader("ls-client", "android");
			HttpEntity entity = response.getEntity();
			String responseString = EntityUtils.toString(entity, "UTF-8");
			Log.d("qwerty", "statusCode=" + response.getStatusLine().getStatusCode());
			Log.d("qwerty", responseString);
			if (response.getStatusLine().getStatusCode() == 200) {
				// This refetch runs synchronously inside the same call, so the method returns only
				// after a second round trip to the delivery list.
				ArrayList<Delivery> deliveries = JsonClient.requestDeliveries(act);
				result = "successful";
			} else {
				result = "";
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Creates a spot from its name and address. On HTTP 200 it reads the new _id from the reply
	 * and reloads the full spot into Constants.choosenSpot via loadSpot. Returns "successful", ""
	 * for other statuses, or null when an exception is caught.
	 */
	public static String createSpot(Spot spot) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(BASE_URL
				+ API_SPOT_CREATE);

		try {
			// add header
			httppost.addHeader("Cookie", Constants.user.getCookie());
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setHeader("ls-client", "android");

			org.json.JSONObject parent = new org.json.JSONObject();

			// The body has the shape {"name": ..., "address": {street, city, state, zip, country,
			// office}}; org.json leaves out a key whose value is null.
			parent.put("name", spot.getName());

			org.json.JSONObject json = new org.json.JSONObject();
			json.put("street", spot.getStreet());
			json.put("city", spot.getCity());
			json.put("state", spot.getState());
			json.put("zip", spot.getZip());
			json.put("country", spot.getCountry());
			json.put("office", spot.getOffice());

			parent.put("address", json);

			StringEntity se = new StringEntity(parent.toString());

			httppost.setEntity(se);

			HttpResponse response = httpclient.execute(httppost);
			response.setHeader("ls-client", "android");
			String responseString = EntityUtils.toString(response.getEntity(),
					"UTF-8");

			Log.d("qwerty",
					"statusCode=" + response.getStatusLine().getStatusCode());
			Log.d("qwerty", responseString);
			if (response.getStatusLine().getStatusCode() == 200) {
				// The reply must be a JSON object containing _id; otherwise the parse throws,
				// Constants.choosenSpot keeps its old value, and the method returns null.
				json = new org.json.JSONObject(responseString);
				// loadSpot catches its own errors, so a failed reload still stores a mostly empty
				// Spot here and the method still reports success.
				Constants.choosenSpot = loadSpot(json.getString("_id"));
				result = "successful";
			} else {
				result = "";
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends a spot's name and address to the duplicate-check endpoint. When the 200 reply contains
	 * a spot, its _id and name are stored in Constants.spotId and Constants.spotName and
	 * "successful" is returned.
	 */
	public static String duplicateSpot(Spot spot) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(BASE_URL
				+ API_SPOT_DUPLICATE);

		try {
			// add header
			httppost.addHeader("Cookie", Constants.user.getCookie());
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setHeader("ls-client", "android");

			org.json.JSONObject parent = new org.json.JSONObject();

			parent.put("name", spot.getName());

			// The address is sent twice, nested under address and again as top-level city, state,
			// street and zip keys, so the server can read either form. Country and office are not
			// included.
			org.json.JSONObject json = new org.json.JSONObject();
			json.put("street", spot.getStreet());
			json.put("city", spot.getCity());
			json.put("zip", spot.getZip());
			json.put("state", spot.getState());
			parent.put("address", json);

			parent.put("city", spot.getCity());
			parent.put("state", spot.getState());
			parent.put("street", spot.getStreet());
			parent.put("zip", spot.getZip());

			StringEntity se = new StringEntity(parent.toString());

			httppost.setEntity(se);

			HttpResponse response = httpclient.execute(httppost);
			response.setHeader("ls-client", "android");
			String responseString = EntityUtils.toString(response.getEntity(),
					"UTF-8");

			Log.d("qwerty",
					"statusCode=" + response.getStatusLine().getStatusCode());
			Log.d("qwerty", responseString);
			if (response.getStatusLine().getStatusCode() == 200) {
				json = new org.json.JSONObject(responseString);
				// getString throws instead of returning null for a missing _id, so a reply without
				// a matching spot goes to the generic catch and the method returns null with
				// Constants left unchanged.
				if (json.getString("_id") != null) {
					Constants.spotId = json.getString("_id");
					Constants.spotName = json.getString("name");
					Log.d("qwerty", "spot" + json.getString("_id"));
					result = "successful";
				}
			} else {
				result = "";
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends a change request for a spot as an email through the mail endpoint instead of updating
	 * the spot directly. Each field goes out as an old value from spot and a proposed value from
	 * updateInfo, with the requester's name, email and comment.
	 */
	public static String updateSpot(Spot spot, UpdateInfo updateInfo) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(BASE_URL
				+ API_SPOT_MAIL);

		try {
			// add header
			httppost.addHeader("Cookie", Constants.user.getCookie());
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setHeader("ls-client", "android");

			// Each object becomes one {"name": key, "content": value} entry of the variables
			// array; keys ending in _o carry the spot's current value and keys ending in _u the
			// proposed one.
			org.json.JSONObject CompanyId = new org.json.JSONObject();
			org.json.JSONObject CompanyNameOld = new org.json.JSONObject();
			org.json.JSONObject CompanyNameNew = new org.json.JSONObject();
			org.json.JSONObject CompanyStreetOld = new org.json.JSONObject();
			org.json.JSONObject CompanyStreetNew = new org.json.JSONObject();
			org.json.JSONObject CompanyOfficeOld = new org.json.JSONObject();
			org.json.JSONObject CompanyOfficeNew = new org.json.JSONObject();
			org.json.JSONObject CompanyCityOld = new org.json.JSONObject();
			org.json.JSONObject CompanyCityNew = new org.json.JSONObject();
			org.json.JSONObject CompanyStateOld = new org.json.JSONObject();
			org.json.JSONObject CompanyStateNew = new org.json.JSONObject();
			org.json.JSONObject CompanyZipOld = new org.json.JSONObject();
			org.json.JSONObject CompanyZipNew = new org.json.JSONObject();
			org.json.JSONObject CompanyPhoneOld = new org.json.JSONObject();
			org.json.JSONObject CompanyPhoneNew = new org.json.JSONObject();
			org.json.JSONObject CompanyWebOld = new org.json.JSONObject();
			org.json.JSONObject CompanyWebNew = new org.json.JSONObject();
			org.json.JSONObject CompanyLumperOld = new org.json.JSONObject();
			org.json.JSONObject CompanyLumperNew = new org.json.JSONObject();
			org.json.JSONObject CompanyLumperPriceOld = new org.json.JSONObject();
			org.json.JSONObject CompanyLumperPriceNew = new org.json.JSONObject();
			org.json.JSONObject CompanyOvernightOld = new org.json.JSONObject();
			org.json.JSONObject CompanyOvernightNew = new org.json.JSONObject();
			org.json.JSONObject CompanyLocSpecificOld = new org.json.JSONObject();
			org.json.JSONObject CompanyLocSpecificNew = new org.json.JSONObject();
			org.json.JSONObject CompanyLocCoordinatesOld = new org.json.JSONObject();
			org.json.JSONObject CompanyLocCoordinateNew = new org.json.JSONObject();
			org.json.JSONObject CompanyNavHintOld = new org.json.JSONObject();
			org.json.JSONObject CompanyNavHintNew = new org.json.JSONObject();
			org.json.JSONObject CompanyCommentNew = new org.json.JSONObject();
			org.json.JSONObject UserName = new org.json.JSONObject();
			org.json.JSONObject UserEmail = new org.json.JSONObject();

			// Every null source value is replaced with an empty string, so each entry always has a
			// content key and the array has a fixed shape of 32 entries.
			CompanyId.put("name", "uid");
			if(spot.getId()!=null){
			CompanyId.put("content", spot.getId());
			}
			else {
				CompanyId.put("content", "");
			}
			
			CompanyNameOld.put("name", "name_o");
			if(spot.getName()!=null){
			CompanyNameOld.put("content", spot.getName());
			}else {
				CompanyNameOld.put("content", "");
			}
			
			CompanyNameNew.put("name", "name_u");
			if(updateInfo.getName()!=null){
			CompanyNameNew.put("content", updateInfo.getName());
			}else {
				CompanyNameNew.put("content", "");
			}
			
			CompanyWebOld.put("name", "web_o");
			if(spot.getWebsite()!=null){
				CompanyWebOld.put("content", spot.getWebsite());
			}else {
				CompanyWebOld.put("content", "");
			}
			
			CompanyWebNew.put("name", "web_u");
			if(updateInfo.getWeb()!=null){
				CompanyWebNew.put("content", updateInfo.getWeb());
			}else {
				CompanyWebNew.put("content", "");
			}
			
			CompanyStreetOld.put("name", "street_o");
			if (spot.getStreet() != null){
				CompanyStreetOld.put("content", spot.getStreet());
			} else {
				CompanyStreetOld.put("content", "");
			}
			
			CompanyStreetNew.put("name", "street_u");
			if(updateInfo.getStreet()!=null){
				CompanyStreetNew.put("content", updateInfo.getStreet());
			} else {
				CompanyStreetNew.put("content", "");
			}
			
			CompanyOfficeOld.put("name", "house_o");
			if(spot.getOffice()!=null){
				CompanyOfficeOld.put("content", spot.getOffice());
			} else {
				CompanyOfficeOld.put("content", "");
			}
			
			CompanyOfficeNew.put("name", "house_u");
			if(updateInfo.getOffice()!=null){
				CompanyOfficeNew.put("content", updateInfo.getOffice());
			} else {
				CompanyOfficeNew.put("content", "");
			}
			
			CompanyCityOld.put("name", "city_o");
			if(spot.getCity()!=null){
				CompanyCityOld.put("content", spot.getCity());
			} else {
				CompanyCityOld.put("content", "");
			}
			
			CompanyCityNew.put("name", "city_u");
			if(updateInfo.getCity()!=null){
				CompanyCityNew.put("content", updateInfo.getCity());
			} else {
				CompanyCityNew.put("content", "");
			}
			
			CompanyStateOld.put("name", "state_o");
			if(spot.getState()!=null){
				CompanyStateOld.put("content", spot.getState());
			}else{
				CompanyStateOld.put("content", "");
			}
			
			CompanyStateNew.put("name", "state_u");
			if(updateInfo.getState()!=null){
				CompanyStateNew.put("content", updateInfo.getState());
			} else {
				CompanyStateNew.put("content", "");
			}
			
			CompanyZipOld.put("name", "zip_o");
			if(spot.getZip()!=null){
				CompanyZipOld.put("content", spot.getZip());
			}else{
				CompanyZipOld.put("content", "");
			}
			
			CompanyZipNew.put("name", "zip_u");
			if(updateInfo.getZip()!=null){
				CompanyZipNew.put("content", updateInfo.getZip());
			}else{
				CompanyZipNew.put("content", "");
			}
			
			// The current navigation hint and the current lumper price are always sent empty,
			// because the Spot is not read for them.
			CompanyNavHintOld.put("name", "hint_o");
			CompanyNavHintOld.put("content", "");
			
			CompanyNavHintNew.put("name", "hint_u");
			if(updateInfo.getHint()!=null){
				CompanyNavHintNew.put("content", updateInfo.getHint());
			} else {
				CompanyNavHintNew.put("content", "");
			}
			
			CompanyLocCoordinatesOld.put("name", "locationGeo_o");
			// The old location is formatted as latitude first: lat "41.8" and lng "-87.6" give
			// "41.8, -87.6". Spot stores these two in the reverse order of the server's
			// locationGeo array.
			if(spot.getLat()!=null && spot.getLng()!=null){
				CompanyLocCoordinatesOld.put("content", spot.getLat() + ", "
						+ spot.getLng());
			} else {
				CompanyLocCoordinatesOld.put("content", "");
			}
			
			CompanyLocCoordinateNew.put("name", "locationGeo_u");
			if(updateInfo.getLocationGeo()!=null){
				CompanyLocCoordinateNew.put("content", updateInfo.getLocationGeo());
			} else {
				CompanyLocCoordinateNew.put("content", "");
			}
			
			CompanyOvernightOld.put("name", "overnightParkingAvailable_o");
			// Spot keeps this flag as text; exactly "Yes" becomes "true", and any other non-null
			// value, including "yes" or "No", becomes "false".
			if(spot.getOvernightParkingAvailable()!=null){
				if (spot.getOvernightParkingAvailable().equals("Yes")) {
					CompanyOvernightOld.put("content", "true");
				} else {
					CompanyOvernightOld.put("content", "false");
				}
			} else {
				CompanyOvernightOld.put("content", "");
			}
			
			CompanyOvernightNew.put("name", "overnightParkingAvailable_u");
			if(updateInfo.getOvernightParkingAvailable()!=null){
				// The proposed overnight and lumper values from updateInfo are passed through as
				// given, without the Yes-to-true conversion applied to the old values.
				CompanyOvernightNew.put("content", updateInfo.getOvernightParkingAvailable());
			} else {
				CompanyOvernightNew.put("content","");
			}
				
			
			CompanyLocSpecificOld.put("name", "locationSpecifics_o");
			if(spot.getLocationSpecifics()!=null){
				CompanyLocSpecificOld.put("content", spot.getLocationSpecifics());
			} else {
				CompanyLocSpecificOld.put("content", "");
			}
			
			
			
			CompanyLocSpecificNew.put("name", "locationSpecifics_u");
			if(updateInfo.getLocationSpecifics()!=null){
				CompanyLocSpecificNew.put("content", updateInfo.getLocationSpecifics());
			} else {
				CompanyLocSpecificNew.put("content", "");
			}

			CompanyLumperOld.put("name", "lumperServiceAvailable_o");
			if(spot.getLumperServiceAvailable()!=null){
				if (spot.getLumperServiceAvailable().equals("Yes")) {
					CompanyLumperOld.put("content", "true");
				} else {
					CompanyLumperOld.put("content", "false");
				}
			} else {
				CompanyLumperOld.put("content","");
			}
			
			CompanyLumperNew.put("name", "lumperServiceAvailable_u");
			if(updateInfo.getLumperServiceAvailable()!=null){
				CompanyLumperNew.put("content", updateInfo.getLumperServiceAvailable());
			}
			else {
				CompanyLumperNew.put("content","");
			}
			
			
			CompanyLumperPriceOld.put("name", "lumperServicePrice_o");
			CompanyLumperPriceOld.put("content","");
			CompanyLumperPriceNew.put("name", "lumperServicePrice_u");
			if(updateInfo.getLumperServicePrice()!=null){
				CompanyLumperPriceNew.put("content", updateInfo.getLumperServicePrice());
			}
			else {
				CompanyLumperPriceNew.put("content","");
			}
			
			CompanyPhoneOld.put("name", "phone_o");
			if(spot.getPhone()!=null){
				CompanyPhoneOld.put("content", spot.getPhone());
			}
			else {
				CompanyPhoneOld.put("content","");
			}
			
			CompanyPhoneNew.put("name", "phone_u");
			if(updateInfo.getPhone()!=null){
				CompanyPhoneNew.put("content", updateInfo.getPhone());
			}
			else {
				CompanyPhoneNew.put("content","");
			}
			
			CompanyCommentNew.put("name", "comment");
			if(updateInfo.getComment()!=null){
			CompanyCommentNew.put("content", updateInfo.getComment());
			} else {
				CompanyCommentNew.put("content", "");
			}
			UserName.put("name", "yourName");
			if(updateInfo.getYourName() != null){
			UserName.put("content", updateInfo.getYourName());
			}
			else {
				UserName.put("content", "");
			}
			UserEmail.put("name", "yourEmail");
			if(updateInfo.getYourEmail()!=null){
			UserEmail.put("content", updateInfo.getYourEmail());
			}
			else {
				UserEmail.put("content", "");
			}

			// The envelope names the company-edit mail template, leaves the recipient email empty,
			// and carries the variables array.
			org.json.JSONObject jsonArrayMain = new JSONObject();

			
			jsonArrayMain.put("template", "Zalrirex Company Edit Request");
			jsonArrayMain.put("email", "");
			// Entries are appended in a fixed order, pairing each field's old value with its new
			// one, followed by the comment and the requester's details.
			JSONArray json = new JSONArray();
			json.put(CompanyId);
			json.put(CompanyNameOld);
			json.put(CompanyNameNew);
			json.put(CompanyStreetOld);
			json.put(CompanyStreetNew);
			json.put(CompanyOfficeOld);
			json.put(CompanyOfficeNew);
			json.put(CompanyCityOld);
			json.put(CompanyCityNew);
			json.put(CompanyStateOld);
			json.put(CompanyStateNew);
			json.put(CompanyZipOld);
			json.put(CompanyZipNew);
			json.put(CompanyWebOld);
			json.put(CompanyWebNew);
			json.put(CompanyLumperOld);
			json.put(CompanyLumperNew);
			json.put(CompanyLumperPriceOld);
			json.put(CompanyLumperPriceNew);
			json.put(CompanyOvernightOld);
			json.put(CompanyOvernightNew);
			json.put(CompanyLocSpecificOld);
			json.put(CompanyLocSpecificNew);
			json.put(CompanyLocCoordinatesOld);
			json.put(CompanyLocCoordinateNew);
			json.put(CompanyNavHintOld);
			json.put(CompanyNavHintNew);
			json.put(CompanyPhoneOld);
			json.put(CompanyPhoneNew);
			json.put(CompanyCommentNew);
			json.put(UserName);
			json.put(UserEmail);
			jsonArrayMain.put("variables", json);
			StringEntity se = new StringEntity(jsonArrayMain.toString());

			httppost.setEntity(se);
			Log.d("TAG", jsonArrayMain.toString());
			HttpResponse response = httpclient.execute(httppost);
			response.setHeader("ls-client", "android");
			HttpEntity entity = response.getEntity();
			String responseString = EntityUtils.toString(entity, "UTF-8");

			Log.d("TAG",
					"statusCode=" + response.getStatusLine().getStatusCode());
			Log.d("TAG", responseString);
			// 200 gives "successful", any other status gives "", and a caught exception leaves
			// null.
			if (response.getStatusLine().getStatusCode() == 200) {
				result = "successful";
			} else {
				result = "";
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends either a feedback mail or a company ping through the mail endpoint, choosing the mode
	 * from which argument is empty. All five strings must be non-null: a null CompanyId or
	 * userText throws at its equals call, the generic catch prints it, and the method returns
	 * null.
	 */
	public static String sendEmail(String userName, String userMail,
			String userText, String CompanyName, String CompanyId) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(BASE_URL
				+ API_SPOT_MAIL);

		try {
			// add header
			httppost.addHeader("Cookie", Constants.user.getCookie());
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setHeader("ls-client", "android");

			org.json.JSONObject UserName = new org.json.JSONObject();
			org.json.JSONObject UserEmail = new org.json.JSONObject();
			org.json.JSONObject UserText = new org.json.JSONObject();
			org.json.JSONObject CompanyNameJO = new org.json.JSONObject();
			org.json.JSONObject CompanyIdJO = new org.json.JSONObject();


			UserName.put("name", "name");
			UserName.put("content", userName);
			UserEmail.put("name", "email");
			UserEmail.put("content", userMail);
			// The feedback entry is built only when no company id is given.
			if (CompanyId.equals("")) {
				UserText.put("name", "feedback");
				UserText.put("content", userText);
			}

			// The company name and id entries are built only when the feedback text is empty.
			if (userText.equals("")) {
				CompanyNameJO.put("name", "companyName");
				CompanyNameJO.put("content", CompanyName);
				CompanyIdJO.put("name", "companyId");
				CompanyIdJO.put("content", CompanyId);
			}

			org.json.JSONObject jsonArrayMain = new JSONObject();
			JSONArray json = new JSONArray();
			json.put(UserName);
			json.put(UserEmail);
			if (CompanyId.equals("")) {
				json.put(UserText);
			}

			if (userText.equals("")) {
				json.put(CompanyNameJO);
				json.put(CompanyIdJO);
			}

			// Template choice traced: CompanyId "" with userText "hi" sends name, email and
			// feedback with the feedback template. userText "" with CompanyId "42" sends name,
			// email, companyName and companyId with the company-ping template. When both are empty
			// all five entries go out and the second put overwrites the template with company
			// ping. When neither is empty only name and email are sent and no template key is set.
			if (CompanyId.equals("")) {
				jsonArrayMain.put("template", "Zalrirex Feedback");
			}
			if (userText.equals("")) {
				jsonArrayMain.put("template", "Zalrirex Company Ping");
			}
			// An empty recipient email leaves the choice of recipient to the server.
			jsonArrayMain.put("email", "");
			jsonArrayMain.put("variables", json);
			
			StringEntity se = new StringEntity(jsonArrayMain.toString());
			httppost.setEntity(se);
			Log.d("TAG", jsonArrayMain.toString());

			HttpResponse response = httpclient.execute(httppost);
			response.setHeader("ls-client", "android");
			String responseString = EntityUtils.toString(response.getEntity(),
					"UTF-8");

			Log.d("TAG",
					"statusCode=" + response.getStatusLine().getStatusCode());
			Log.d("TAG", responseString);

			if (response.getStatusLine().getStatusCode() == 200) {
				result = "successful";
			} else {
				result = "";
			}
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds the same payload as sendEmail with the same mode rules, but sets the recipient email
	 * field to a fixed developer address instead of leaving it empty.
	 */
	public static String sendDeveloperEmail(String userName, String userMail,
			String userText, String CompanyName, String CompanyId) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(BASE_URL
				+ API_SPOT_MAIL);

		try {
			// add header
			httppost.addHeader("Cookie", Constants.user.getCookie());
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setHeader("ls-client", "android");

			org.json.JSONObject UserName = new org.json.JSONObject();
			org.json.JSONObject UserEmail = new org.json.JSONObject();
			org.json.JSONObject UserText = new org.json.JSONObject();
			org.json.JSONObject CompanyNameJO = new org.json.JSONObject();
			org.json.JSONObject CompanyIdJO = new org.json.JSONObject();

		

			
			UserName.put("name", "name");
			UserName.put("content", userName);
			UserEmail.put("name", "email");
			UserEmail.put("content", userMail);
			if (CompanyId.equals("")) {
				UserText.put("name", "feedback");
				UserText.put("content", userText);
			}

			if (userText.equals("")) {
				CompanyNameJO.put("name", "companyName");
				CompanyNameJO.put("content", CompanyName);
				CompanyIdJO.put("name", "companyId");
				CompanyIdJO.put("content", CompanyId);
			}

			org.json.JSONObject jsonArrayMain = new JSONObject();
			JSONArray json = new JSONArray();
			json.put(UserName);
			json.put(UserEmail);
			if (CompanyId.equals("")) {
				json.put(UserText);
			}

			if (userText.equals("")) {
				json.put(CompanyNameJO);
				json.put(CompanyIdJO);
			}

			if (CompanyId.equals("")) {
				jsonArrayMain.put("template", "Zalrirex Feedback");
			}
			if (userText.equals("")) {
				jsonArrayMain.put("template", "Zalrirex Company Ping");
			}
			// The fixed address is the only difference from sendEmail's payload.
			jsonArrayMain.put("email", "developer@mail.example");
			jsonArrayMain.put("variables", json);
			
			StringEntity se = new StringEntity(jsonArrayMain.toString());
			httppost.setEntity(se);
			Log.d("TAG", jsonArrayMain.toString());

			HttpResponse response = httpclient.execute(httppost);
			response.setHeader("ls-client", "android");
			String responseString = EntityUtils.toString(response.getEntity(),
					"UTF-8");

			Log.d("TAG",
					"statusCode=" + response.getStatusLine().getStatusCode());
			Log.d("TAG", responseString);

			if (response.getStatusLine().getStatusCode() == 200) {
				result = "successful";
			} else {
				result = "";
			}
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Updates a user's first and last name with a form post to the user-update path. Returns
	 * "successful" on 200, "" for other statuses, or null on a caught exception.
	 */
	public static String updateProfile(User user) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(BASE_URL
				+ API_UPDATE_USER + user.getId());
		// This call authenticates with the cookie of the user passed in, not Constants.user, so
		// the argument must carry a valid session cookie and id.
		try {
			// add header
			httppost.addHeader("Cookie", user.getCookie());
			httppost.setHeader("ls-client", "android");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("fName", user
					.getFirstName()));
			nameValuePairs
					.add(new BasicNameValuePair("lName", user.getLastName()));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			response.setHeader("ls-client", "android");
			HttpEntity entity = response.getEntity();

			if (response.getStatusLine().getStatusCode() == 200) {
				result = "successful";
			} else {
				result = "";
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Registers the device's push token with the user's record. Success is judged from the token
	 * the server echoes back, not from the HTTP status.
	 */
	public static String updateAndroidTokenId(User user) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(BASE_URL
				+ API_UPDATE_USER + user.getId());
		try {
			httppost.addHeader("Cookie", user.getCookie());
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setHeader("ls-client", "android");

			org.json.JSONObject parent = new org.json.JSONObject();
			org.json.JSONObject json = new org.json.JSONObject();
			// The body has the shape {"local": {"androidTokenId": token}}, nesting the token under
			// the user's local section.
			json.put("androidTokenId", user.getAndroidTokenId());
			
			parent.put("local", json);
			
			StringEntity se = new StringEntity(parent.toString());

			httppost.setEntity(se);

			HttpResponse response = httpclient.execute(httppost);
			response.setHeader("ls-client", "android");
			String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
				// The reply must contain a local object with androidTokenId; if it does not, the
				// parse throws and the method returns null. Example: an echo of "abc" gives
				// "successful", while "null" or an empty string leaves result null.
				json = new org.json.JSONObject(responseString);
				json = json.getJSONObject("local");
				String androidTokenId = json.getString("androidTokenId");
				Logger.d("resp androidTokenId=" + androidTokenId);

				if (androidTokenId != null && !androidTokenId.equals("null") && androidTokenId.length() > 0) {
					result = "successful";
				
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Ends the session on the server. Returns the HTTP status code the server sends, or -1 when an
	 * exception is caught, including a null Constants.user.
	 */
	public static int logOut() {
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		try {
			String url = BASE_URL + API_LOGOUT;
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Cookie", Constants.user.getCookie());
			HttpResponse response = client.execute(httpGet);
			response.setHeader("ls-client", "android");

			return response.getStatusLine().getStatusCode();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -1 cannot be an HTTP status, so callers can tell a failed request from any server reply.
		return -1;
	}

	/**
	 * Registers a new account with email, password and names. On HTTP 200 with a set-cookie header
	 * it logs in as the new user and persists that state. Returns "successful" in that case and
	 * null otherwise.
	 */
	public static String signUp(User user, Activity act) {
		// Constants.user is replaced before the request, so after a failed sign-up the shared user
		// is a blank object with no cookie rather than the previous session.
		Constants.user = new User();

		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(BASE_URL + API_SIGNUP);

		try {
			// add header

			httppost.setHeader("ls-client", "android");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("email", user.getEmail()));
			nameValuePairs.add(new BasicNameValuePair("password", user
					.getPassword()));
			nameValuePairs.add(new BasicNameValuePair("fName", user
					.getFirstName()));
			nameValuePairs.add(new BasicNameValuePair("lName", user
					.getLastName()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			response.setHeader("ls-client", "android");

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				String responseString = EntityUtils
						.toString(entity, "UTF-8");

				Header[] headers = response.getAllHeaders();
				for (Header header : headers) {
					Log.d("qwerty",
							"Key : " + header.getName() + " ,Value : "
									+ header.getValue());

					// The name must equal "set-cookie" exactly in lower case; the first matching
					// header decides the result, and a 200 reply without one falls through to
					// null.
					if (header.getName().equals("set-cookie")) {
						String coockie = header.getValue();
						Log.d("qwerty", coockie);
						// Only the name=value part before the first semicolon is kept as the
						// session cookie, for example "sid=abc" from "sid=abc; Path=/;
						// Expires=...".
						Constants.user.setCookie(coockie.split(";")[0]);
						Constants.user.setLogedId(true);
						// Expiry is extracted in three cuts. From "...; Expires=Www, DD Mon YYYY
						// HH:MM:SS GMT; HttpOnly": cut at "Expires", take the text between "=" and
						// the next ";" to get "Www, DD Mon YYYY HH:MM:SS GMT", then drop the first
						// five characters and everything from the last space to keep "DD Mon YYYY
						// HH:MM:SS". If no ";" follows Expires, substring throws and the generic
						// catch returns null even though the cookie was already stored.
						if (coockie.contains("Expires")) {
							coockie = coockie
									.substring(coockie.indexOf("Expires"));
							coockie = coockie.substring(
									coockie.indexOf("=") + 1,
									coockie.indexOf(";"));
							coockie = coockie.substring(5,
									coockie.lastIndexOf(" "));
							Log.d("qwerty", "cok=" + coockie);
							Constants.user.setExpiresCookie(coockie);
						}
						// The login state is written through SPrefs before returning, so a later
						// app start can restore the session without logging in again.
						SPrefs.saveLoginState(Constants.user, act);
						return "successful";
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Asks the server to start a password reset for the given email. Returns "successful" on HTTP
	 * 200 and null for any other status or caught exception.
	 */
	public static String resetPass(String email) {
		String result = null;
			HttpClient httpclient = new DefaultHttpClient();
			// The email becomes a raw path segment without URL encoding, so characters such as '/'
			// or spaces change the request path.
			HttpPost httppost = new HttpPost(BASE_URL
					+ "/api/user/resetpassword"+"/"+email);
				
			try {
				httppost.setHeader("ls-client", "android");

				HttpResponse response = httpclient.execute(httppost);
				response.setHeader("ls-client", "android");
				HttpEntity entity = response.getEntity();
				String responseString = EntityUtils
						.toString(entity, "UTF-8");
				if(response.getStatusLine().getStatusCode() == 200){
					return "successful";
				}
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return result;
	}
	
	/**
	 * Logs in with email and password. It returns the server's error message on a rejected login,
	 * "successful" once a session cookie is stored and saved, and null on every other path.
	 * Constants.user must already exist and hold the email being logged in; a null user ends in
	 * the outer NullPointerException catch with null.
	 */
	public static String logIn(String userName, String password, Activity act) {
		JSONObject json = null;
		JSONObject jsonL;

		String result = null;
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(BASE_URL
					+ API_LOGIN);
	
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("email", userName));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				Log.d("qwerty", "e=" + userName);
				HttpResponse response = httpclient.execute(httppost);
				response.setHeader("ls-client", "android");
				Log.d("qwerty", "p1");
				HttpEntity entity = response.getEntity();
	
				String responseString = EntityUtils
						.toString(entity, "UTF-8");
				Log.d("qwerty", "responseString: " + responseString);
				
				// A rejected login is recognised by an error key whose value is itself JSON text
				// holding a message; that message is returned to the caller and the user is marked
				// logged out.
				try{
					json = new JSONObject(responseString);
					String error = json.getString("error");
					// When the error key exists but its message lookup fails, json is left holding
					// the inner error object, so the profile lookups below fail on it and the
					// method returns null.
					json = new JSONObject(error);
					String message = json.getString("message");
					Constants.user.setLogedId(false);
					return message;				
				}catch (JSONException jse1) {
	              
					// json holds whatever was parsed last before the failure (possibly null)
					try {
						// _id, fName, lName and active are required; a missing one returns null.
						// active must be integer text such as "1", otherwise Integer.valueOf
						// throws NumberFormatException, which no handler here catches.
						String id = json.getString("_id");
						Constants.user.setId(id);
						Log.d("qwerty", "userId=" + Constants.user.getId());
	
						String fName = json.getString("fName");
						Constants.user.setFirstName(fName);
	
						String lName = json.getString("lName");
						Constants.user.setLastName(lName);
	
						String userActive = json.getString("active");
						Constants.user.setEmailConfirmation(Integer
								.valueOf(userActive));
	
						Log.d("qwerty", "userActive=" + Integer.valueOf(userActive));
	
					} catch (NullPointerException npe) {
						npe.printStackTrace();
						
					} catch (JSONException jse) {
						jse.printStackTrace();
						
						return null;
					}
					
					// assetId is optional; when it is missing the user gets an empty asset id
					// instead of keeping an older value.
					try{
						String assetId = json.getString("assetId");
						Constants.user.setAssetId(assetId);
					}catch(JSONException jse){
						jse.printStackTrace();
						Constants.user.setAssetId("");
					}
	
					try {
						
						// local is read as a string and parsed again, which works whether the
						// server sends it as a nested object or as JSON text.
						String localUser = json.getString("local");
						jsonL = new JSONObject(localUser);
						String emailLocal = jsonL.getString("email");
						// The cookie is accepted only when the account's local email equals the
						// email already held in Constants.user; a mismatch returns null even
						// though the profile fields above were filled.
						if (emailLocal.equals(Constants.user.getEmail())) {
							Header[] headers = response.getAllHeaders();
							for (Header header : headers) {
								Log.d("qwerty",
										"Key : " + header.getName() + " ,Value : "
												+ header.getValue());
	
								// Cookie and expiry handling is the same as in signUp: keep the
								// part before the first semicolon, cut the expiry text from the
								// Expires attribute, then persist through SPrefs.
								if (header.getName().equals("set-cookie")) {
	
									String coockie = header.getValue();
									Constants.user.setCookie(coockie.split(";")[0]);
									Constants.user.setLogedId(true);
									if (coockie.contains("Expires")) {
										coockie = coockie.substring(coockie
												.indexOf("Expires"));
	
										coockie = coockie.substring(
												coockie.indexOf("=") + 1,
												coockie.indexOf(";"));
	
										coockie = coockie.substring(5,
												coockie.lastIndexOf(" "));
										Log.d("qwerty", "cok=" + coockie);
										Constants.user.setExpiresCookie(coockie);
	
									}
									SPrefs.saveLoginState(Constants.user, act);
									return "successful";
								}
							}
							// A matching email with no set-cookie header leaves the profile filled
							// but the user not marked logged in, and returns null.
							return null;
						} else {
							
							return null;
						}
					} catch (JSONException jse) {
						
						jse.printStackTrace();
						return null;
					}
	
				}
					
				
			} catch (UnsupportedEncodingException e2) {
				
				e2.printStackTrace();
			} catch (ClientProtocolException e2) {
				e2.printStackTrace();
			} catch (IOException e2) {
				
				e2.printStackTrace();
			}
		}catch(NullPointerException npe){
			
		}
		// result is never assigned, so every path that reaches this line returns null.
		return result;
	}

	/**
	 * GETs BASE_URL plus the given path and returns the body text on HTTP 200. Any other status or
	 * caught exception yields an empty string, never null, because the builder exists before
	 * anything can fail.
	 */
	public static String getJSONList(String url) {
		StringBuilder builder = null;
		HttpClient client = new DefaultHttpClient();
		try {
			builder = new StringBuilder();

			String urlString = BASE_URL + url;
			HttpGet httpGet = new HttpGet(urlString);
			httpGet.setHeader("ls-client", "android");
			HttpResponse response = client.execute(httpGet);
			response.setHeader("ls-client", "android");

			StatusLine statusLine = response.getStatusLine();
			Log.d("query", "httpGet : " + httpGet.getURI().toString());
			// Only a 200 body is kept; for other statuses the server's body is discarded and the
			// caller sees "".
			if (statusLine.getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				builder.append(EntityUtils.toString(entity, "UTF-8"));

			}

			// Response headers are logged for every status, which helps trace failed queries.
			Header[] headers = response.getAllHeaders();
			for (Header header : headers) {
				Log.d("query", "Key : " + header.getName() + " ,Value : "
						+ header.getValue());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	public static String getJSONListLocation(String url) {
		StringBuilder builder = null;
		HttpClient client = new DefaultHttpClient();
		try {
			builder = new StringBuilder();
			// The argument is inserted between percent-encoded square brackets as the locationGeo
			// array of a JSON filter, so it must already be the coordinate list in the server's
			// order and URL-safe. The limit caps the reply at 100 spots.
			String urlString = BASE_URL
					+ "/api/spot?q=%7B%22locationGeo%22%3A%5B" + url
					+ "%5D%7D&limit=100";
			HttpGet httpGet = new HttpGet(urlString);
			httpGet.setHeader("ls-client", "android");
			HttpResponse response = client.execute(httpGet);
			response.setHeader("ls-client", "android");

			StatusLine statusLine = response.getStatusLine();
			Log.d("query", "httpGet : " + httpGet.getURI().toString());
			if (statusLine.getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				builder.append(EntityUtils.toString(entity, "UTF-8"));

			}

			Header[] headers = response.getAllHeaders();
			for (Header header : headers) {
				Log.d("query", "Key : " + header.getName() + " ,Value : "
						+ header.getValue());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// As in getJSONList, failures return an empty string rather than null.
		return builder.toString();
	}

}
