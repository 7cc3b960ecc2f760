package com.velnora;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the analytics service, which is not reachable: every event is written with its
 * properties to the Android log. ListingItApplication creates the one instance; the rest of the
 * app reaches it through getInstance.
 */
public class AnalyticsTracker {

	private static final String TAG = "analytics";

	private static AnalyticsTracker instance;

	public AnalyticsTracker() {
		// Whichever instance was constructed last is the shared one. getInstance returns null
		// until one exists.
		instance = this;
	}

	public static AnalyticsTracker getInstance() {
		return instance;
	}

	public void init(Context context) {
		Log.i(TAG, "init for " + context.getPackageName());
	}

	public void startSession() {
		Log.i(TAG, "session started");
	}

	public void endSession() {
		Log.i(TAG, "session ended");
	}

	public void flush() {
		Log.i(TAG, "flush");
	}

	public void track(String event) {
		// An event without properties is logged with "{}".
		track(event, new JSONObject());
	}

	public void track(String event, String property, Object value) {
		track(event, buildProperties(property, value));
	}

	public void track(String event, JSONObject properties) {
		Log.i(TAG, event + " " + properties);
	}

	/**
	 * This and trackEventWithAttribute only pass on to track.
	 */
	public void trackEvent(String event) {
		track(event);
	}

	public void trackEventWithAttribute(String event, String attribute, String value) {
		track(event, attribute, value);
	}

	public JSONObject buildProperties(String property, Object value) {
		return addProperty(property, value, new JSONObject());
	}

	public JSONObject addProperty(String property, Object value, JSONObject properties) {
		try {
			// org.json throws here for a null name or a NaN or infinite number.
			properties.put(property, value);
		} catch (JSONException e) {
			// The property is left out, and the event is still logged with the rest.
			Log.w(TAG, "Property not added: " + property, e);
		}
		return properties;
	}
}
