/*
 * Robolectric tests that drive MainActivity's device-registration and client-certificate menus
 * against a local CloudStandIn HTTPS service, started per test from a properties file of test
 * accounts. registerDevice and requestCertificate walk the dialog chains, and dialogAfter waits on
 * the main looper for the reply that the network work posts back. Each test checks the service's
 * own records, the saved UserDB row and the status text on the sign-in screen.
 * getApprovalStatusMessage turns the numeric approval statuses into entry, approval or deny texts.
 */
package jp.calrarel.SecurityBrowserForCloud;

import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.answer;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.app;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.dialogAfter;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.latestDialog;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.loadAccount;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.message;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.saveAccount;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import jp.calrarel.SecurityBrowserForCloud.DB.UserDB;
import jp.calrarel.SecurityBrowserForCloud.DB.UserInformation;
import standin.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Device registration, client certificate request and install, and the approval status, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	/**
	 * The file is written once per class and shared by every test's service.
	 */
	static File accounts;
	CloudStandIn service;
	ActivityController<MainActivity> controller;

	@BeforeClass
	public static void writeAccounts() throws Exception {
		accounts = File.createTempFile("device-accounts", ".properties");
		accounts.deleteOnExit();
		// Each key is a mail address followed by a setting name: password, deviceApproval or
		// clientCert.
		Files.write(accounts.toPath(), String.join("\n",
				"reg@example.com.password=regpass1",
				"deny@example.com.password=denypass1", "deny@example.com.deviceApproval=DENY",
				"req@example.com.password=reqpass1", "req@example.com.clientCert=extra",
				"inst@example.com.password=instpass1", "inst@example.com.clientCert=extra",
				"watch@example.com.password=watchpass1", "watch@example.com.clientCert=extra").getBytes("UTF-8"));
	}

	/** Started per test, after Robolectric has put Conscrypt first: the JDK's TLS server fails beside it. */
	@Before
	public void startService() throws Exception {
		service = CloudStandIn.start(0, accounts, true);
	}

	@After
	public void stop() {
		// The activity is paused before the service stops; controller stays null in tests that
		// never launch.
		if (controller != null) {
			controller.pause();
		}
		if (service != null) {
			service.stop();
		}
	}

	MainActivity launch() {
		controller = MainActivityStartTest.launch();
		return controller.get();
	}

	static String s(int id) {
		return app().getString(id);
	}

	static String status(MainActivity a) {
		// The text of the status line, compared against getApprovalStatusMessage results.
		return ((TextView) a.findViewById(R.id.a1_textDeviceRegist)).getText().toString();
	}

	/** Device registration from the menu up to the password: confirmation, then the comment. */
	static AlertDialog registerDevice(MainActivity a, String comment) {
		shadowOf(a).clickMenuItem(R.id.a1_menu_device_regist);
		// The first dialog is the confirmation, answered with its positive button.
		answer(latestDialog(), 0, null, AlertDialog.BUTTON_POSITIVE);
		AlertDialog commentDialog = latestDialog();
		answer(commentDialog, R.id.a1_edit_comment, comment, AlertDialog.BUTTON_POSITIVE);
		// The comment dialog is returned, so a caller can see it stay open or wait for what
		// follows it.
		return commentDialog;
	}

	static AlertDialog requestCertificate(MainActivity a, String comment) {
		// A certificate request has no confirmation step, so the comment dialog comes first.
		shadowOf(a).clickMenuItem(R.id.a1_menu_request_clientcert);
		AlertDialog commentDialog = latestDialog();
		answer(commentDialog, R.id.a1_edit_comment, comment, AlertDialog.BUTTON_POSITIVE);
		// Returns the service's answer and skips the progress dialog.
		return dialogAfter(commentDialog);
	}

	@Test
	public void deviceRegistrationStoresKeysAndShowsStatus() {
		saveAccount("reg@example.com", "example.com", "regpass1");
		MainActivity a = launch();
		AlertDialog commentDialog = registerDevice(a, "");
		// An empty comment leaves the comment dialog showing, so the same dialog is answered
		// again.
		assertTrue("an empty comment is not taken", commentDialog.isShowing());
		answer(commentDialog, R.id.a1_edit_comment, "my phone", AlertDialog.BUTTON_POSITIVE);
		AlertDialog done = dialogAfter(commentDialog);

		CloudStandIn.Account filed = service.account("reg@example.com");
		assertEquals(s(R.string.API_OK) + "\n" + s(R.string.DEVICE_REGISTERED_POPUP_ENTRY), message(done));
		// The newest registration the service received carries the typed comment as apply_comment.
		assertEquals("my phone", service.registrations.get(service.registrations.size() - 1).get("apply_comment"));
		UserInformation row = loadAccount();
		// The stored device id contains the app's UUID and equals the id the service filed, and
		// both keys match as well.
		assertTrue(row.getsDeviceId().contains(CommonFunction.getUUID(app())));
		assertEquals(filed.deviceId, row.getsDeviceId());
		assertEquals(filed.accessKey, row.getAccessKey());
		assertEquals(filed.accessApplyKey, row.getApplyKey());
		// Status 1 is the entry state, shown as the entry text.
		assertEquals(1, row.getApprovalStatus());
		assertEquals(s(R.string.DEVICE_REGISTERED_POPUP_ENTRY), status(a));
	}

	@Test
	public void deviceRegistrationAsksPasswordAndShowsRefusalThenDeny() {
		// A null password saves the account without one, so registration asks for it.
		saveAccount("deny@example.com", "example.com", null);
		MainActivity a = launch();
		registerDevice(a, "first try");
		AlertDialog password = latestDialog();
		assertEquals(s(R.string.PASSWORD_IMPUT_TITLE), shadowOf(password).getTitle().toString());
		answer(password, R.id.editText, "wrong", AlertDialog.BUTTON_POSITIVE);
		AlertDialog refused = dialogAfter(password);
		// The refusal dialog carries the service's PASSWORD_FAILED code.
		assertTrue(message(refused), message(refused).contains("PASSWORD_FAILED"));

		// A second try with the right password reaches the service, which answers with the deny
		// set for this account.
		registerDevice(a, "second try");
		password = latestDialog();
		answer(password, R.id.editText, "denypass1", AlertDialog.BUTTON_POSITIVE);
		AlertDialog done = dialogAfter(password);
		assertTrue(message(done).endsWith(s(R.string.DEVICE_REGISTERED_POPUP_DENY)));
		// Status 3 is stored and shown as the deny text.
		assertEquals(3, loadAccount().getApprovalStatus());
		assertEquals(s(R.string.DEVICE_REGISTERED_POPUP_DENY), status(a));
	}

	@Test
	public void menusWithoutAccountShowNoAccount() {
		MainActivity a = launch();
		for (int item : new int[] { R.id.a1_menu_device_regist, R.id.a1_menu_request_clientcert,
				R.id.a1_menu_install_clientcert }) {
			// assertNotSame proves that each menu item shows a new dialog.
			AlertDialog before = latestDialog();
			shadowOf(a).clickMenuItem(item);
			AlertDialog shown = latestDialog();
			assertNotSame(before, shown);
			assertEquals(s(R.string.MAIL_ENPTY), message(shown));
		}
	}

	@Test
	public void certificateRequestStoresApplyKeyAndStatus() {
		saveAccount("req@example.com", "example.com", "reqpass1");
		MainActivity a = launch();
		AlertDialog done = requestCertificate(a, "certificate please");

		assertEquals(s(R.string.REQUEST_CLIENTCERT_API_OK), message(done));
		UserInformation row = loadAccount();
		// The apply key the service issued is stored, and the certificate status is ENTRY.
		assertEquals(service.account("req@example.com").certApplyKey, row.getClientCertApplyKey());
		assertEquals("ENTRY", row.getClientCertApprovalStatus());
	}

	@Test
	public void certificateInstallOpensSystemScreenAndReportsInstall() throws Exception {
		saveAccount("inst@example.com", "example.com", "instpass1");
		// Approving the certificate request on the service side makes a request code available for
		// the install.
		service.approve("inst@example.com", "clientcert", "APPROVAL", "");
		CloudStandIn.Account filed = service.account("inst@example.com");
		String code = filed.requestCode;
		MainActivity a = launch();
		ShadowActivity screen = shadowOf(a);
		screen.clickMenuItem(R.id.a1_menu_install_clientcert);
		AlertDialog codeDialog = latestDialog();
		// A wrong code is refused, with REQUEST_CODE_INVALID appended to the failure text.
		answer(codeDialog, R.id.a1_request_code, "wrong", AlertDialog.BUTTON_POSITIVE);
		AlertDialog refused = dialogAfter(codeDialog);
		assertEquals(s(R.string.INSTALL_CLIENTCERT_API_FAILED) + " REQUEST_CODE_INVALID", message(refused));

		screen.clickMenuItem(R.id.a1_menu_install_clientcert);
		answer(latestDialog(), R.id.a1_request_code, code, AlertDialog.BUTTON_POSITIVE);
		// The install intent is started only after the service replies, so the test waits for it
		// on the main looper.
		waitFor(() -> screen.peekNextStartedActivityForResult() != null);
		Intent install = screen.getNextStartedActivityForResult().intent;
		assertEquals(KeyChain.createInstallIntent().getAction(), install.getAction());
		// The KeyChain name joins the mail address and the tenant, with the dots turned into
		// underscores.
		assertEquals("inst@example_com_example_com", install.getStringExtra(KeyChain.EXTRA_NAME));
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// The PKCS12 bundle opens with the request code as its password.
		p12.load(new ByteArrayInputStream(install.getByteArrayExtra(KeyChain.EXTRA_PKCS12)), code.toCharArray());
		// The serial number of the client certificate, in hexadecimal, matches the unique id the
		// service filed and the one stored in the row.
		assertEquals(filed.certUniqueId, ((X509Certificate) p12.getCertificate("client")).getSerialNumber().toString(16));
		assertEquals(filed.certUniqueId, loadAccount().getClientCertUniqueID());
		String bundle = Base64.getEncoder().encodeToString(install.getByteArrayExtra(KeyChain.EXTRA_PKCS12));
		assertTrue("the bundle is not logged", ShadowLog.getLogs().stream().noneMatch(l -> String.valueOf(l.msg).contains(bundle)));

		// Returning RESULT_OK from the install screen makes the app report the install, which the
		// service records as certInstalled.
		screen.receiveResult(install, Activity.RESULT_OK, null);
		waitFor(() -> filed.certInstalled);
	}

	@Test
	public void approvalChangesReachStatusLineAndDetail() throws Exception {
		saveAccount("watch@example.com", "example.com", "watchpass1");
		MainActivity a = launch();
		AlertDialog commentDialog = registerDevice(a, "watch me");
		dialogAfter(commentDialog);
		requestCertificate(a, "and my certificate");
		// The detail button is hidden before any approval change has come in.
		assertEquals(View.GONE, a.findViewById(R.id.a1_btnDetailRegist).getVisibility());

		// The device is approved with one comment and the certificate denied with another, both
		// set on the service side only.
		service.approve("watch@example.com", "device", "APPROVAL", "approved by admin");
		service.approve("watch@example.com", "clientcert", "DENY", "no certificate");
		// StatusCheck is private, so reflection calls it directly instead of waiting for the
		// timer.
		Method poll = StatusCheckTimer.class.getDeclaredMethod("StatusCheck");
		poll.setAccessible(true);
		// with the option to trust self-signed certificates: it holds for the poll's own connection alone
		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putString(a.getResources().getStringArray(R.array.preference_ary_proxy)[2], "1").commit();
		// The process-wide default hostname verifier is kept, to show afterwards that the poll
		// leaves it unchanged.
		HostnameVerifier device = HttpsURLConnection.getDefaultHostnameVerifier();
		poll.invoke(a.checkTimer); // the timer's next poll, while the user stays on the screen
		// Status 7 with certificate DENY gives the approval text, a line break, then the
		// certificate label with the deny text.
		String expected = CommonFunction.getApprovalStatusMessage(7, "DENY", a);
		// The poll's result reaches the screen through the main looper, so the test waits for the
		// text.
		waitFor(() -> expected.equals(status(a)));
		assertEquals(device, HttpsURLConnection.getDefaultHostnameVerifier());
		UserInformation row = loadAccount();
		assertEquals(7, row.getApprovalStatus());
		assertEquals("DENY", row.getClientCertApprovalStatus());
		assertEquals("approved by admin", row.getApprovalComment());

		AlertDialog before = latestDialog();
		a.findViewById(R.id.a1_btnDetailRegist).performClick();
		AlertDialog detail = latestDialog();
		assertNotSame(before, detail);
		// The detail dialog joins the device comment and the certificate comment with the platform
		// line separator.
		assertEquals("approved by admin" + System.getProperty("line.separator") + "no certificate", message(detail));

		requestCertificate(a, "once more");
		row = loadAccount();
		assertEquals("a later menu action keeps what the poll stored", 7, row.getApprovalStatus());
		assertEquals("approved by admin", row.getApprovalComment());
		// The status line then shows status 7, with the certificate back at ENTRY after the new
		// request.
		assertEquals(CommonFunction.getApprovalStatusMessage(7, "ENTRY", a), status(a));
	}

	@Test
	public void statusTextsAndHttpErrorTexts() {
		String entry = s(R.string.DEVICE_REGISTERED_POPUP_ENTRY);
		String approval = s(R.string.DEVICE_REGISTERED_POPUP_APPROVAL);
		String deny = s(R.string.DEVICE_REGISTERED_POPUP_DENY);
		String cert = s(R.string.MAIN_MENU_REQUEST_CLIENTCERT) + ": ";
		// Each status code is paired with its expected text: -1 and 0 show nothing, 1 and 6 the
		// entry text, 2 and 7 the approval text, and 3, 4, 5 and 8 the deny text.
		int[] status = { -1, 0, 1, 6, 2, 7, 3, 4, 5, 8 };
		String[] shown = { "", "", entry, entry, approval, approval, deny, deny, deny, deny };
		for (int i = 0; i < status.length; i++) {
			assertEquals("status " + status[i], shown[i], CommonFunction.getApprovalStatusMessage(status[i], null, app()));
		}
		// With status 0 only the certificate part is shown; otherwise the device text and the
		// certificate part are joined by a line break.
		assertEquals(cert + approval, CommonFunction.getApprovalStatusMessage(0, "APPROVAL", app()));
		// EXPIRE for the certificate is shown as the deny text.
		assertEquals(entry + "\n" + cert + deny, CommonFunction.getApprovalStatusMessage(1, "EXPIRE", app()));

		// HTTP codes map to texts: 401 to authentication, 504 to timeout and -1 to connection
		// failure, while others such as 500 show the code in parentheses.
		assertEquals(s(R.string.ERROR_AUTHENTICATION), CommonFunction.getErrStatusCode("401", app()));
		assertEquals(s(R.string.ERROR_TIMEOUT), CommonFunction.getErrStatusCode("504", app()));
		assertEquals(s(R.string.ERROR_CONNECT), CommonFunction.getErrStatusCode("-1", app()));
		assertTrue(CommonFunction.getErrStatusCode("500", app()).contains("(500)"));
	}

	@Test
	public void refusalAndHttpErrorShowMessages() {
		saveAccount("reg@example.com", "example.com", "regpass1");
		MainActivity a = launch();
		AlertDialog refused = requestCertificate(a, "no certificates here");
		// An account with no clientCert setting gets CLIENT_CERTIFICATE_NOT_USED from the service.
		assertTrue(message(refused), message(refused).contains("CLIENT_CERTIFICATE_NOT_USED"));

		// A tenant the service has no path for: HTTP 404.
		UserDB db = new UserDB(app());
		UserInformation row = loadAccount();
		row.setId(row.getNumber());
		// A tenant containing a slash gives a request path the service does not serve.
		row.setTenant("no/such");
		db.update(row);
		db.close();
		// Pausing and resuming lets the screen pick up the changed row before the next menu
		// action.
		controller.pause().resume();
		AlertDialog notFound = dialogAfter(registerDevice(a, "lost"));
		// HTTP 404 is shown as ERROR_FILE_NOT_FOUND.
		assertEquals(s(R.string.ERROR_FILE_NOT_FOUND), message(notFound));
	}
}
