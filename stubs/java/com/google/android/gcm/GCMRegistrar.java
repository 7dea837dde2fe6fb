/*
 * Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar), which no package
 * registry serves. There is no push service here: register() makes a registration id for the sender
 * itself and keeps it in SharedPreferences, and getRegistrationId() returns it. Only the four static
 * calls the app makes exist. No push message ever arrives.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_SENDER_ID = "senderId";

	private GCMRegistrar() {
	}

	/** The library checks that the device can use GCM; with no push service there is nothing to check. */
	public static void checkDevice(Context context) {
	}

	/** The library checks the app's manifest entries for GCM; with no push service there is nothing to check. */
	public static void checkManifest(Context context) {
	}

	/** Makes and keeps an id for the sender (the same id again while the sender stays the same). */
	public static void register(Context context, String... senderIds) {
		String senderId = senderIds.length > 0 ? senderIds[0] : "";
		SharedPreferences prefs = getPrefs(context);
		if (!"".equals(prefs.getString(PROPERTY_REG_ID, ""))
				&& senderId.equals(prefs.getString(PROPERTY_SENDER_ID, null))) {
			return;
		}
		prefs.edit()
				.putString(PROPERTY_REG_ID, "stub-" + UUID.randomUUID().toString())
				.putString(PROPERTY_SENDER_ID, senderId)
				.commit();
	}

	/** The kept id, or "" before register(). */
	public static String getRegistrationId(Context context) {
		return getPrefs(context).getString(PROPERTY_REG_ID, "");
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
