/*
 * Exercises MainActivity's options menu, the push settings list, push registration and
 * JSCountermeasure's relay value, each test on a fresh launch from MainActivityStartTest.launch.
 * Dialogs are answered with AppTestSupport's type and answer and read with message and fields,
 * while pref reads a stored string by resource array and index. Results are checked where the code
 * leaves them: dialog titles and messages, default preferences, Proxydb, the Intent the screen
 * starts, java.net.Authenticator and toasts.
 */
package jp.calrarel.SecurityBrowserForCloud;

import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.app;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.fields;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.latestDialog;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.message;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.pref;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Arrays;
import java.util.List;

import com.google.android.gcm.GCMRegistrar;

import jp.calrarel.SecurityBrowserForCloud.API.HttpRequestManager;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.DB.Proxydb;
import jp.calrarel.SecurityBrowserForCloud.Info.InfoListAdapter;
import jp.calrarel.SecurityBrowserForCloud.WEB.JSCountermeasure;
import jp.calrarel.SecurityBrowserForCloud.WEB.RegisterID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The sign-in screen's menu, push and JSCountermeasure. */
@RunWith(RobolectricTestRunner.class)
public class PublicPartsTest {

	@Test
	public void lockCodeSetAskedAndDeleted() {
		ActivityController<MainActivity> main = MainActivityStartTest.launch();
		MainActivity a = main.get();
		shadowOf(a).clickMenuItem(R.id.a1_menu_lock);
		// A three-digit code is refused with ERROR_LOCK before any confirmation is asked.
		type(latestDialog(), "123", AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.ERROR_LOCK), message(latestDialog()));

		shadowOf(a).clickMenuItem(R.id.a1_menu_lock);
		type(latestDialog(), "1234", AlertDialog.BUTTON_POSITIVE);
		// Two entries that differ give ERROR_LOCK_MORE and store nothing, so the preference stays
		// empty.
		type(latestDialog(), "1235", AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.ERROR_LOCK_MORE), message(latestDialog()));
		assertEquals("", pref(R.array.preference_ary_security_code, 0));

		shadowOf(a).clickMenuItem(R.id.a1_menu_lock);
		type(latestDialog(), "1234", AlertDialog.BUTTON_POSITIVE);
		// Two matching entries store the code and show the LOCK_COMPLETE title.
		type(latestDialog(), "1234", AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.LOCK_COMPLETE), String.valueOf(shadowOf(latestDialog()).getTitle()));
		assertEquals("1234", pref(R.array.preference_ary_security_code, 0));
		// Destroyed so the next launch is a new start that must ask for the code.
		main.pause().stop().destroy();

		// The next start asks for it; a wrong code asks again.
		MainActivity b = MainActivityStartTest.launch().get();
		// A wrong code keeps the dialog showing with ERROR_LOCK_MORE and the sign-in button
		// hidden; the right one reveals it.
		type(latestDialog(), "0000", AlertDialog.BUTTON_POSITIVE);
		AlertDialog again = latestDialog();
		assertTrue(again.isShowing());
		assertEquals(b.getString(R.string.ERROR_LOCK_MORE), message(again));
		assertEquals(View.GONE, b.findViewById(R.id.a1_btnLogin).getVisibility());
		type(latestDialog(), "1234", AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, b.findViewById(R.id.a1_btnLogin).getVisibility());

		shadowOf(b).clickMenuItem(R.id.a1_menu_lock_delete);
		// Delete asks for confirmation; the positive answer clears the stored code to empty.
		AppTestSupport.answer(latestDialog(), 0, null, AlertDialog.BUTTON_POSITIVE);
		assertEquals(b.getString(R.string.LOCK_DELETE_TITLE), String.valueOf(shadowOf(latestDialog()).getTitle()));
		assertEquals("", pref(R.array.preference_ary_security_code, 0));
	}

	@Test
	public void proxyCredentialsStoredAndHandedToRequests() throws Exception {
		MainActivity a = MainActivityStartTest.launch().get();
		shadowOf(a).clickMenuItem(R.id.a1_menu_proxy_auth);
		AlertDialog none = latestDialog();
		assertEquals(a.getString(R.string.PROXY_MENU_MESSAGE_NOT_SETTING), message(none));
		// With no proxy configured the dialog says so and its first field is disabled.
		assertFalse(fields(none).get(0).isEnabled());
		AppTestSupport.answer(none, 0, null, AlertDialog.BUTTON_NEGATIVE);

		// The proxy the dialog reports comes from these system properties; they and the default
		// Authenticator are reset in finally so later tests see no proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "3128");
		try {
			shadowOf(a).clickMenuItem(R.id.a1_menu_proxy_auth);
			AlertDialog d = latestDialog();
			assertTrue(message(d).contains("127.0.0.1"));
			assertTrue(message(d).contains("3128"));
			List<EditText> f = fields(d);
			f.get(0).setText("puser");
			f.get(1).setText("ppass");
			AppTestSupport.answer(d, 0, null, AlertDialog.BUTTON_POSITIVE);
			assertEquals(a.getString(R.string.PROXY_COMPLETE_MESSAGE), message(latestDialog()));

			ProxyInformation stored = new Proxydb(app()).selectAll();
			assertEquals("puser", stored.getUser());
			assertEquals("ppass", stored.getPass());
			// The sign-in screen's requests take its proxy field; the request code hands its
			// user and password to java.net.Authenticator, for the proxy alone (not for a server that asks).
			assertEquals("puser", a.proxy.getUser());
			// The result is not checked; the call is made so the request code installs its
			// Authenticator with the stored pair.
			HttpRequestManager.httpGetRequest("https://127.0.0.1:1/", "ua", a.proxy, true);
			// The short overload asks as a server, which gets null; only the PROXY request type
			// for the configured host and port gets the stored user and password.
			assertNull(Authenticator.requestPasswordAuthentication("localhost", null, 8443, "https", "", "basic"));
			PasswordAuthentication auth = Authenticator.requestPasswordAuthentication(
					"127.0.0.1", null, 3128, "http", "", "basic", null, Authenticator.RequestorType.PROXY);
			assertEquals("puser", auth.getUserName());
			assertEquals("ppass", new String(auth.getPassword()));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			Authenticator.setDefault(null);
		}
	}

	@Test
	public void appSettingsOpensAppDetails() {
		MainActivity a = MainActivityStartTest.launch().get();
		shadowOf(a).clickMenuItem(R.id.a1_menu_app_setting_transition);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		// The data is the package: URI naming this app, so settings open on its details page.
		assertEquals("package:" + app().getPackageName(), started.getDataString());
	}

	@Test
	public void deviceIdShowsMacAndInstallId() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The MAC set on the Wi-Fi shadow is shown first, then a newline, then the non-empty
		// install id from CommonFunction.getUUID.
		shadowOf(info).setMacAddress("02:11:22:33:44:55");
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		MainActivity a = MainActivityStartTest.launch().get();
		shadowOf(a).clickMenuItem(R.id.a1_menu_account_mac);
		AlertDialog d = latestDialog();
		assertEquals(a.getString(R.string.DEVICE_DISTINGUISH_ID_TITLE), String.valueOf(shadowOf(d).getTitle()));
		String uuid = CommonFunction.getUUID(app());
		assertFalse(uuid.isEmpty());
		assertEquals("02:11:22:33:44:55\n" + uuid, ((EditText) d.findViewById(R.id.editText)).getText().toString());
	}

	@Test
	public void pushRegistrationStoredAndMessageShown() {
		// A new process: RegisterID keeps the id and its receiver in static fields.
		ReflectionHelpers.setStaticField(RegisterID.class, "registerId", null);
		ReflectionHelpers.setStaticField(RegisterID.class, "gcmReceiver", null);
		MainActivityStartTest.launch();
		// After the two launches the registration id is stored at index 1 of
		// preference_ary_favorite_logout and must match what GCMRegistrar reports.
		MainActivityStartTest.launch();
		String id = pref(R.array.preference_ary_favorite_logout, 1);
		assertFalse(id.isEmpty());
		assertEquals(GCMRegistrar.getRegistrationId(app()), id);

		int shown = ShadowToast.shownToastCount();
		// A broadcast with action GCM_RECEIVED_ACTION shows its "gcm" extra as exactly one new
		// toast once the looper is idled.
		app().sendBroadcast(new Intent("GCM_RECEIVED_ACTION").putExtra("gcm", "New mail"));
		AppTestSupport.idle();
		assertEquals("New mail", ShadowToast.getTextOfLatestToast());
		assertEquals(shown + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void pushSwitchesShownAndStored() {
		String[] keys = app().getResources().getStringArray(R.array.preference_push_onoff);
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString(keys[1], "False").putString(keys[2], "WORKFLOW").commit();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(host);
		host.setContentView(list);
		list.setAdapter(new InfoListAdapter(host, android.R.layout.simple_list_item_1,
				Arrays.asList("", "", "", "")));
		// Lays out the list's children so getChildAt can reach each row.
		shadowOf(list).populateItems();
		assertEquals(host.getString(R.string.PUSH_SETTING_HEADER_MESSAGE),
				((TextView) list.getChildAt(0).findViewById(R.id.infoTextView_Message)).getText().toString());
		CompoundButton[] switches = new CompoundButton[3];
		for (int i = 0; i < 3; i++) {
			// Switch row i+1 is bound to preference key i.
			switches[i] = (CompoundButton) list.getChildAt(i + 1).findViewById(R.id.switch1);
		}
		assertEquals(host.getString(R.string.PUSH_SETTING_WORKFLOW),
				((TextView) list.getChildAt(3).findViewById(R.id.infoTextView)).getText().toString());
		assertTrue(switches[0].isChecked());
		assertFalse(switches[1].isChecked());
		assertFalse(switches[2].isChecked());
		// Rendering row 3 into row 1's recycled view must relabel it as the workflow row.
		View reused = list.getAdapter().getView(3, list.getChildAt(1), list);
		assertEquals(host.getString(R.string.PUSH_SETTING_WORKFLOW),
				((TextView) reused.findViewById(R.id.infoTextView)).getText().toString());

		switches[0].setChecked(false);
		switches[2].setChecked(true);
		// Unchecking switch 0 stores "False" and checking switch 2 stores an empty string; waitFor
		// waits until both values have been written.
		AppTestSupport.waitFor(() -> "False".equals(pref(R.array.preference_push_onoff, 0))
				&& "".equals(pref(R.array.preference_push_onoff, 2)));
	}

	@Test
	public void jsRelayValueAcceptedOnlyWhenMadeFromCounterValue() {
		Context c = app();
		// A value made from js_counter_value differs from it yet is accepted, while one made from
		// any other text or an empty string is refused.
		String made = JSCountermeasure.setJSRELAYvalue(c.getString(R.string.js_counter_value), c);
		assertNotEquals(c.getString(R.string.js_counter_value), made);
		assertTrue(JSCountermeasure.getJSRELAY(made, c));
		assertFalse(JSCountermeasure.getJSRELAY(JSCountermeasure.setJSRELAYvalue("another-value", c), c));
		assertFalse(JSCountermeasure.getJSRELAY("", c));
	}
}
