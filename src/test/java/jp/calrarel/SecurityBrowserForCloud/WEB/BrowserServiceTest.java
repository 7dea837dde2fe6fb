/*
 * Runs BrowserActivity against a CloudStandIn HTTP service started for each test from
 * stubs/service/accounts.properties and stopped after it. BrowserTest.EngineWebView replaces
 * Robolectric's WebView shadow. signIn goes through the real sign-in screen with
 * SignInTest.clickSignIn and builds the browser from the intent that screen starts, so the
 * service's own sign-in answers reach the browser. The tests check the access log the service
 * records, and the password change with its saved encrypted value and the one-time token built
 * from it.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.app;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.fields;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.idle;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.latestDialog;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.loadAccount;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.message;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.saveAccount;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.type;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.util.Map;

import jp.calrarel.SecurityBrowserForCloud.AES;
import jp.calrarel.SecurityBrowserForCloud.MainActivity;
import jp.calrarel.SecurityBrowserForCloud.R;
import jp.calrarel.SecurityBrowserForCloud.SignInTest;
import jp.calrarel.SecurityBrowserForCloud.DB.PassEncryption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.CloudStandIn;

/** The browser's calls to the service, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserTest.EngineWebView.class)
public class BrowserServiceTest {

	CloudStandIn service;

	@Before
	public void startService() throws Exception {
		// Port 0 lets the service take a free port.
		service = CloudStandIn.start(0, new File("stubs/service/accounts.properties"), true);
	}

	@After
	public void stopService() {
		// Skips stopping if start threw, so the start failure is the one reported.
		if (service != null) {
			service.stop();
		}
	}

	/** Signs in with the stored account from the sign-in screen and opens the browser it starts. */
	static ActivityController<BrowserActivity> signIn() {
		MainActivity main = SignInTest.clickSignIn();
		ShadowActivity shadow = shadowOf(main);
		// The browser intent can appear only after sign-in finishes, so this polls with peek,
		// which leaves the intent in place for the following get.
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent browser = shadow.getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		return Robolectric.buildActivity(BrowserActivity.class, browser).setup();
	}

	@Test
	public void accessLogSentForEachWebPage() throws Exception {
		saveAccount("user@example.com", "", "secret01");
		BrowserActivity a = signIn().get();
		// Of the two loads only the https page is logged. Its URL is split at the query, so
		// ".../portal?tab=2" becomes access_url ".../portal" and query_string "tab=2".
		BrowserTest.load(BrowserTest.page(a), "https://localhost:8443/portal?tab=2", "Portal");
		BrowserTest.load(BrowserTest.page(a), "about:blank", "");
		assertEquals(1, service.accessLog.size());
		Map<String, String> entry = service.accessLog.get(0);
		assertEquals("user@example.com", entry.get("uid"));
		assertEquals("op-user-001", entry.get("operator_unique_id"));
		assertEquals("https://localhost:8443/portal", entry.get("access_url"));
		assertEquals("tab=2", entry.get("query_string"));
		assertTrue(Long.parseLong(entry.get("time_taken")) >= 0);
	}

	@Test
	public void passwordChangeSavedAndUsedForTheNextSignIn() throws Exception {
		saveAccount("wsfed@example.com", "", "secret11");
		BrowserActivity a = signIn().get();
		BrowserTest.click(a, BrowserActivity.MENU_SELECT_PASSWORD_CHANGE);
		// An empty password brings INPUT_ERR_PASSWORD_EMPTY, and two entries that differ bring
		// API_ERR_PASSWORD_FAILED_title. After each error the dialog is dismissed and idle lets
		// the prompt come back.
		type(latestDialog(), "", AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.INPUT_ERR_PASSWORD_EMPTY), message(latestDialog()));
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		type(latestDialog(), "newpass99", AlertDialog.BUTTON_POSITIVE);
		type(latestDialog(), "newpass98", AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.API_ERR_PASSWORD_FAILED_title), message(latestDialog()));
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// the service refuses a password too short
		type(latestDialog(), "ab", AlertDialog.BUTTON_POSITIVE);
		type(latestDialog(), "ab", AlertDialog.BUTTON_POSITIVE);
		// Here the service's own error code appears in the message.
		assertTrue(message(latestDialog()).contains("PASSWORD_TOO_SHORT"));
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		type(latestDialog(), "newpass99", AlertDialog.BUTTON_POSITIVE);
		type(latestDialog(), "newpass99", AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.PASSWORD_CHANGE_SUCCESS), message(latestDialog()));
		// The new password is saved encrypted, so the stored string differs and PassDecrypt
		// returns the plain value.
		String stored = loadAccount().getPassword();
		assertTrue(!"newpass99".equals(stored));
		assertEquals("newpass99", new PassEncryption(app()).PassDecrypt(stored));
		// the one-time token made after the change carries the new password
		BrowserTest.click(a, BrowserActivity.MENU_SELECT_ONE_TIME_TOKEN);
		type(latestDialog(), "123456", AlertDialog.BUTTON_POSITIVE);
		String token = fields(latestDialog()).get(0).getText().toString();
		// The token is Base64 of AES output under the aes_key string; the decrypted text must hold
		// the password just set.
		String made = new String(AES.decrypt(a.getString(R.string.aes_key).getBytes("UTF-8"),
				Base64.decode(token, Base64.DEFAULT)), "UTF-8");
		assertTrue(made.contains(":newpass99:"));
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Signing in again must succeed with the password saved by the change.
		assertNotNull(signIn().get());
	}
}
