/*
 * Robolectric tests for ordinary sign-in. Each test gets its own CloudStandIn (started in @Before,
 * stopped in @After unless the test has already cleared it), saves an account, clicks sign-in,
 * answers the dialogs that appear, and then checks with assertBrowserOpened. That helper reads the
 * static BundleContents values the app filled in and replays the SSO post to the service itself.
 * The last four tests call CommonFunction, MD5 and DES directly, without the UI.
 */
package jp.calrarel.SecurityBrowserForCloud;

import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.answer;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.app;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.dialogAfter;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.loadAccount;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.message;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.saveAccount;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.type;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import jp.calrarel.SecurityBrowserForCloud.API.DES;
import jp.calrarel.SecurityBrowserForCloud.API.MD5;
import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.WEB.BrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.CloudStandIn;

/** Sign-in from the sign-in button against the service stand-in: success, password, expiry, two-factor, refusals. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	CloudStandIn service;

	/**
	 * Started for each test, not once for the class: in @BeforeClass Robolectric has not yet put Conscrypt first, so
	 * the stand-in would get the JDK's TLS, whose first handshake then fails (sun.security.ssl.NamedGroup cannot
	 * initialise with Conscrypt's EC parameters).
	 */
	@Before
	public void startService() throws Exception {
		service = CloudStandIn.start(0, new File("stubs/service/accounts.properties"), true);
	}

	@After
	public void stopService() {
		if (service != null) {
			service.stop();
		}
	}

	/**
	 * Returns the activity after the click, so any dialog or started activity the caller sees
	 * comes from this sign-in.
	 */
	public static MainActivity clickSignIn() {
		MainActivity a = MainActivityStartTest.launch().get();
		a.findViewById(R.id.a1_btnLogin).performClick();
		return a;
	}

	/** The browser is started with the SSO URL of the tenant, and the service signs its post data in. */
	static void assertBrowserOpened(MainActivity a, String mail, String tenant) throws Exception {
		ShadowActivity shadow = shadowOf(a);
		// peek waits without taking anything; the intent then taken must be the first one started,
		// and it must be for BrowserActivity.
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		assertEquals(BrowserActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		// SSODEVICE must be root_url followed by sso_url with @TENANT@ replaced by the given
		// tenant, for example "corp.example.org" in the first test.
		assertEquals(app().getString(R.string.root_url) + app().getString(R.string.sso_url).replace("@TENANT@", tenant),
				BundleContents.SSODEVICE);
		assertEquals(mail, BundleContents.MAILADDRESS);
		// Replays the post the browser would send, with the app's user agent. On a status other
		// than 200 the error stream is read, so the service's page still appears in the failure
		// message.
		HttpsURLConnection c = (HttpsURLConnection) new URL(BundleContents.SSODEVICE).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("User-Agent", BundleContents.USERAGENT);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(BundleContents.SSOPOSTDATA.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		String page = new String((status == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes(),
				StandardCharsets.UTF_8);
		assertTrue(page, page.contains("Signed in as " + mail));
	}

	@Test
	public void signInWithStoredPasswordOpensBrowser() throws Exception {
		// The mail domain differs from the tenant, and the browser URL is built from the tenant;
		// afterwards the tenant is stored at index 1 of preference_ary_acount.
		saveAccount("someone@mail.example.org", "corp.example.org", "secret14");
		MainActivity a = clickSignIn();
		assertBrowserOpened(a, "someone@mail.example.org", "corp.example.org");
		assertEquals("corp.example.org", AppTestSupport.pref(R.array.preference_ary_acount, 1));
	}

	@Test
	public void noStoredPasswordAskedUntilTyped() throws Exception {
		// With no stored password, the dialog lacks AUTO_LOGIN_MESSAGE; an empty answer brings up
		// a new dialog that is still showing, and only a typed password signs in.
		saveAccount("user@example.com", "", null);
		MainActivity a = clickSignIn();
		AlertDialog ask = AppTestSupport.latestDialog();
		assertFalse(message(ask).contains(a.getString(R.string.AUTO_LOGIN_MESSAGE)));
		answer(ask, R.id.editText, "", AlertDialog.BUTTON_POSITIVE);
		AlertDialog again = AppTestSupport.latestDialog();
		assertTrue(again != ask && again.isShowing());
		answer(again, R.id.editText, "secret01", AlertDialog.BUTTON_POSITIVE);
		assertBrowserOpened(a, "user@example.com", "example.com");
	}

	@Test
	public void wrongPasswordAskedAgain() throws Exception {
		// A stored password that the service rejects brings a dialog whose message is exactly
		// AUTO_LOGIN_MESSAGE.
		saveAccount("user@example.com", "", "wrong999");
		MainActivity a = clickSignIn();
		AlertDialog ask = dialogAfter(null);
		assertEquals(a.getString(R.string.AUTO_LOGIN_MESSAGE), message(ask));
		answer(ask, R.id.editText, "secret01", AlertDialog.BUTTON_POSITIVE);
		assertBrowserOpened(a, "user@example.com", "example.com");
	}

	@Test
	public void expiredPasswordChangedInTwoDialogs() throws Exception {
		// The new password is typed twice. Differing entries (newpass99 and newpass98) give
		// API_ERR_PASSWORD_FAILED_title; matching but rejected entries ("short1") bring the expiry
		// dialog back with the PASSWORD_TOO_SHORT text; a matching accepted pair signs in and is
		// kept in the account.
		saveAccount("expired@example.com", "", "secret04");
		MainActivity a = clickSignIn();
		AlertDialog expire = dialogAfter(null);
		assertEquals(a.getString(R.string.API_ERR_PASSWORD_NEW), message(expire));
		type(expire, "newpass99", AlertDialog.BUTTON_POSITIVE);
		type(AppTestSupport.latestDialog(), "newpass98", AlertDialog.BUTTON_POSITIVE);
		AlertDialog mismatch = AppTestSupport.latestDialog();
		assertEquals(a.getString(R.string.API_ERR_PASSWORD_FAILED_title), message(mismatch));

		// each dialog is taken before the click that starts sign-in, whose answer may come at once
		a.findViewById(R.id.a1_btnLogin).performClick();
		expire = dialogAfter(mismatch);
		type(expire, "short1", AlertDialog.BUTTON_POSITIVE);
		AlertDialog confirm = AppTestSupport.latestDialog();
		type(confirm, "short1", AlertDialog.BUTTON_POSITIVE);
		expire = dialogAfter(confirm);
		assertTrue(message(expire), message(expire).contains(
				CommonFunction.getPassErrorMessage("PASSWORD_TOO_SHORT", a)));

		type(expire, "newpass99", AlertDialog.BUTTON_POSITIVE);
		type(AppTestSupport.latestDialog(), "newpass99", AlertDialog.BUTTON_POSITIVE);
		assertBrowserOpened(a, "expired@example.com", "example.com");
		assertEquals("newpass99", loadAccount().getEncryptionPassword());
	}

	@Test
	public void twoFactorCodeAskedAgainWhenWrong() throws Exception {
		// A rejected code (111111) brings the code dialog back with API_ERR_TWO_AUTH_ERROE_MESSAGE
		// added; the next code is accepted and the browser opens.
		saveAccount("twofactor@example.com", "", "secret05");
		MainActivity a = clickSignIn();
		AlertDialog code = dialogAfter(null);
		assertEquals(a.getString(R.string.API_ERR_TWO_AUTH_MESSAGE), message(code));
		type(code, "111111", AlertDialog.BUTTON_POSITIVE);
		code = dialogAfter(code);
		assertTrue(message(code).contains(a.getString(R.string.API_ERR_TWO_AUTH_ERROE_MESSAGE)));
		type(code, "246810", AlertDialog.BUTTON_POSITIVE);
		assertBrowserOpened(a, "twofactor@example.com", "example.com");
	}

	@Test
	public void autoSignInForbiddenDropsSavedPassword() throws Exception {
		// After a successful sign-in the stored password is emptied and passcheack is set to 1, so
		// the next click asks for the password again.
		saveAccount("noauto@example.com", "", "secret09");
		MainActivity a = clickSignIn();
		assertBrowserOpened(a, "noauto@example.com", "example.com");
		assertEquals("", loadAccount().getPassword());
		assertEquals(1, loadAccount().getPasscheack());
		a.findViewById(R.id.a1_btnLogin).performClick();
		assertNotNull(AppTestSupport.latestDialog().findViewById(R.id.editText));
	}

	@Test
	public void refusalShowsServiceMessageAndNetworkFailureShowsError() throws Exception {
		// The service's refusal is shown under SIGN_IN_INFO together with its code; once the
		// service is down, the next click shows ERROR_DEVICE_RESIST instead.
		saveAccount("device@example.com", "", "secret12");
		MainActivity a = clickSignIn();
		AlertDialog refused = dialogAfter(null);
		assertEquals(a.getString(R.string.SIGN_IN_INFO), String.valueOf(shadowOf(refused).getTitle()));
		assertTrue(message(refused), message(refused).contains("DEVICE_NOT_APPROVED"));
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		service.stop();
		service = null;
		a.findViewById(R.id.a1_btnLogin).performClick();
		assertEquals(a.getString(R.string.ERROR_DEVICE_RESIST), message(dialogAfter(refused)));
	}

	@Test
	public void checkKeyMadeFromServiceTimeInGmt() throws Exception {
		// The time comes back as yyyyMMddHHmm in GMT. The previous minute is also accepted because
		// the minute can change between the call and the check, for example 12:00:59.9 and then
		// 12:01:00.
		String time = CommonFunction.getGMTDateTime(app(), app().getString(R.string.root_url), "test", 0);
		SimpleDateFormat minute = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		minute.setTimeZone(TimeZone.getTimeZone("GMT"));
		long now = System.currentTimeMillis();
		assertTrue(time, time.equals(minute.format(new Date(now))) || time.equals(minute.format(new Date(now - 60000))));
		// For each input, MD5.digestMd5 must equal the lowercase hex of the MD5 of its UTF-8
		// bytes, which is 32 characters.
		for (String text : new String[] { "user@example.com" + time + app().getString(R.string.md5_key), "jk8ssl" }) {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// The & 0xff prevents sign extension, so each byte gives exactly two digits; for
				// example, (byte) -1 gives "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			assertEquals(hex.toString(), MD5.digestMd5(text));
		}
	}

	@Test
	public void desRoundTripInTheServiceFormat() throws Exception {
		// The key doubles as the IV. The result must decrypt with plain DES/CBC/PKCS5Padding after
		// Base64 decoding, with the key bytes as both key and IV. The long non-ASCII password
		// spans several 8-byte blocks, an empty string must come back empty, and input that is not
		// valid output must throw IOException.
		String key = app().getString(R.string.des_key);
		String password = "pässwörd-0123456789-0123456789-0123456789-0123456789";
		String sent = DES.cipherEncrypt(password, key, key);
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
		assertEquals(password, new String(des.doFinal(Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8));
		assertEquals(password, DES.cipherDecode(sent, key, key));
		assertEquals("", DES.cipherDecode(DES.cipherEncrypt("", key, key), key, key));
		try {
			DES.cipherDecode("bm90IGRlcw==", key, key);
			fail();
		} catch (IOException expected) {
			// not a DES text
		}
	}

	@Test
	public void signInErrorCodesMapToBranches() {
		// With "0" as the second argument, getErrorCode returns each code's branch number; with
		// "1" it returns a message containing the code. An unlisted code also appears in its
		// message, and an empty code gives a message that starts with ERROR_UNKNOWN.
		String[][] branches = { { "PASSWORD_EXPIRED", "0" }, { "PASSWORD_CHANGE_FAILED", "1" },
				{ "PASSWORD_FAILED", "2" }, { "TWO_FACTOR_AUTH_REQUIRED", "3" }, { "TWO_FACTOR_AUTH_FAILED", "4" },
				{ "CLIENT_CERTIFICATE_REQUIRED", "5" }, { "CLIENT_CERTIFICATE_AUTH_REQUIRED", "6" },
				{ "FACE_REQUIRED", "8" } };
		for (String[] b : branches) {
			assertEquals(b[0], b[1], CommonFunction.getErrorCode(b[0], "0", 0, app()));
			assertTrue(b[0], CommonFunction.getErrorCode(b[0], "1", 3, app()).contains(b[0]));
		}
		assertTrue(CommonFunction.getErrorCode("USER_NOT_FOUND", "1", 0, app()).contains("USER_NOT_FOUND"));
		assertTrue(CommonFunction.getErrorCode("", "1", 0, app()).startsWith(app().getString(R.string.ERROR_UNKNOWN)));
	}
}
