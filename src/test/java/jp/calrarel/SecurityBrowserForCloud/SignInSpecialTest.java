/*
 * Robolectric tests that press MainActivity's sign-in button and follow the less common branches
 * against a CloudStandIn service, each ending when BrowserActivity is started. One CloudStandIn is
 * kept in a static field: the first @Before starts it, @AfterClass stops it, and the
 * untrusted-certificate test swaps in its own instance and restarts the shared one in its finally
 * block. The helpers clickSignIn and assertBrowserOpens are shared by the tests. startProxy, relay
 * and head build a loopback proxy that opens the app's TLS tunnel and records each
 * Proxy-Authorization header into a list that the proxy test then checks.
 */
package jp.calrarel.SecurityBrowserForCloud;

import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.answer;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.app;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.dialogAfter;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.fields;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.latestDialog;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.pref;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.saveAccount;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.security.KeyChain;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.DB.Proxydb;
import jp.calrarel.SecurityBrowserForCloud.WEB.BrowserActivity;
import jp.calrarel.SecurityBrowserForCloud.camera.CameraActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import standin.CloudStandIn;

/** Sign-in branches against the service stand-in: client certificate, face picture, untrusted certificate, proxy, lock code. */
@RunWith(RobolectricTestRunner.class)
public class SignInSpecialTest {

	/**
	 * Accounts file given to every CloudStandIn.start here, including the restart in the
	 * untrusted-certificate test.
	 */
	static final File ACCOUNTS = new File("stubs/service/accounts.properties");
	/**
	 * Static so that one running instance outlives the separate test object JUnit makes for each
	 * test; null means not started yet or already stopped.
	 */
	static CloudStandIn service;

	/**
	 * Started once Robolectric has put Conscrypt first (not in @BeforeClass, where the stand-in would get the JDK's TLS,
	 * whose first handshake then fails: sun.security.ssl.NamedGroup asks Conscrypt for binary EC curves, which it refuses).
	 */
	@Before
	public void startService() throws Exception {
		// The null check makes this start happen once per class run; the untrusted-certificate
		// test starts its own with false as the last argument, and that is the case where the app
		// warns about the certificate.
		if (service == null) {
			service = CloudStandIn.start(0, ACCOUNTS, true);
		}
	}

	@AfterClass
	public static void stopService() {
		// Setting the field back to null lets a later run in the same JVM start a fresh instance
		// in @Before.
		service.stop();
		service = null;
	}

	/**
	 * The controller is returned rather than the activity so that the face test can drive pause,
	 * stop, restart and resume itself.
	 */
	static ActivityController<MainActivity> clickSignIn() {
		ActivityController<MainActivity> controller = MainActivityStartTest.launch();
		controller.get().findViewById(R.id.a1_btnLogin).performClick();
		return controller;
	}

	static void assertBrowserOpens(MainActivity a) {
		ShadowActivity shadow = shadowOf(a);
		// getNextStartedActivity removes each intent it returns, so every poll drops one queued
		// start; starts of other activities are skipped until BrowserActivity shows up.
		waitFor(() -> {
			Intent next = shadow.getNextStartedActivity();
			return next != null && next.getComponent() != null
					&& BrowserActivity.class.getName().equals(next.getComponent().getClassName());
		});
	}

	@Test
	public void clientCertificatePresentedThenSignIn_CancelStopsPolling() throws Exception {
		String uid = "cert@example.com";
		saveAccount(uid, "example.com", "secret06");
		// The approval is registered before the request code is read; that code is later typed
		// into the app's install dialog and is also the PKCS12 password used below.
		service.approve(uid, "clientcert", "APPROVAL", "");
		String code = service.account(uid).requestCode;
		MainActivity a = MainActivityStartTest.launch().get();
		ShadowActivity screen = shadowOf(a);
		screen.clickMenuItem(R.id.a1_menu_install_clientcert);
		answer(latestDialog(), R.id.a1_request_code, code, AlertDialog.BUTTON_POSITIVE);
		// Polled because the app starts the certificate install for result only after it has
		// handled the typed code, not during the click.
		waitFor(() -> screen.peekNextStartedActivityForResult() != null);
		Intent install = screen.getNextStartedActivityForResult().intent;
		// Returning RESULT_OK acts as a successful system install; the wait that follows lasts
		// until the service records the certificate as installed.
		screen.receiveResult(install, Activity.RESULT_OK, null);
		waitFor(() -> service.account(uid).certInstalled);

		// Taken once, before the clicks: its visibility shows whether the certificate page is open
		// (VISIBLE) or closed (GONE).
		View page = a.findViewById(R.id.a1_client_webview_linearlayout);
		a.findViewById(R.id.a1_btnLogin).performClick();
		waitFor(() -> page.getVisibility() == View.VISIBLE);
		// Cancel must close the page and bring back the top layout; a second click must then open
		// the page again.
		a.findViewById(R.id.button_cancel).performClick();
		waitFor(() -> page.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.a1_top_linearlayout).getVisibility());

		a.findViewById(R.id.a1_btnLogin).performClick();
		waitFor(() -> page.getVisibility() == View.VISIBLE);
		// The expected prefix is root_url, then clientcert_url with @TENANT@ replaced by
		// "example.com", then "?uid=".
		String pageUrl = shadowOf((WebView) a.findViewById(R.id.client_webview)).getLastLoadedUrl();
		assertTrue(pageUrl, pageUrl.startsWith(app().getString(R.string.root_url)
				+ app().getString(R.string.clientcert_url).replace("@TENANT@", "example.com") + "?uid="));
		// The WebView's part: the page is opened with the installed certificate as the TLS client key.
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// The bytes the app handed to KeyChain are the keystore itself; the request code unlocks
		// both the store and its key.
		p12.load(new ByteArrayInputStream(install.getByteArrayExtra(KeyChain.EXTRA_PKCS12)), code.toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(p12, code.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsURLConnection c = (HttpsURLConnection) new URL(pageUrl).openConnection();
		c.setSSLSocketFactory(tls.getSocketFactory());
		// Robolectric's WebView only records the URL it is given, so the test makes the request
		// itself; a 200 shows the service accepts the installed key.
		assertEquals(200, c.getResponseCode());

		assertBrowserOpens(a);
		assertEquals(View.GONE, page.getVisibility());
		// After the page, the app goes on to the browser and hides the page, and the SSO post data
		// carries the certificate thumbprint as tp=.
		assertTrue(BundleContents.SSOPOSTDATA.contains("tp=" + service.account(uid).certThumbprint));
	}

	@Test
	public void facePictureTakenByFrontCameraThenSignIn() {
		saveAccount("face@example.com", "", "secret08");
		ActivityController<MainActivity> controller = clickSignIn();
		MainActivity a = controller.get();
		// With no camera registered in ShadowCamera, the click only shows a toast and nothing is
		// started for result.
		waitFor(() -> "Front Camera Not Detected".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(a).peekNextStartedActivityForResult());

		// Registering a front-facing camera at index 0 and granting CAMERA permission makes the
		// next click start CameraActivity for result.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.CAMERA);
		a.findViewById(R.id.a1_btnLogin).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
		// Also takes the next entry off the plain started-activity queue, so that queue holds only
		// what is started after the picture.
		shadowOf(a).getNextStartedActivity();

		// The framework pauses the screen for the camera, hands its result back, then resumes it.
		controller.pause().stop();
		// Built from the very intent the app sent; the checks that follow show the camera screen
		// finishes on its own in this environment with RESULT_OK and a Bitmap under "BitmapImage".
		CameraActivity shot = Robolectric.buildActivity(CameraActivity.class, camera.intent).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(shot).getResultCode());
		Intent picture = shadowOf(shot).getResultIntent();
		assertTrue(picture.getParcelableExtra("BitmapImage") instanceof Bitmap);
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, picture);
		controller.restart().resume();
		assertBrowserOpens(a);
	}

	@Test
	public void untrustedCertificateWarnedThenContinue() throws Exception {
		// The shared instance is stopped so the one started with false can take its place; the
		// finally block restarts a shared one with true so later tests and stopService find a
		// running service.
		service.stop();
		CloudStandIn untrusted = null;
		// The process-wide default is captured before sign-in so the final check can show sign-in
		// leaves it unchanged.
		HostnameVerifier device = HttpsURLConnection.getDefaultHostnameVerifier();
		try {
			untrusted = CloudStandIn.start(0, ACCOUNTS, false);
			saveAccount("user@example.com", "", "secret01");
			MainActivity a = clickSignIn().get();
			AlertDialog warning = dialogAfter(null);
			assertEquals(a.getString(R.string.ERROR_SSL_TITLE), String.valueOf(shadowOf(warning).getTitle()));
			// The warning must name the host, and no activity may start until it is answered.
			assertTrue(String.valueOf(shadowOf(warning).getMessage()).contains("localhost"));
			assertNull(shadowOf(a).getNextStartedActivity());
			// Continuing past the warning stores "1" at index 2 of preference_ary_proxy, and
			// sign-in then goes on to the browser.
			answer(warning, 0, null, AlertDialog.BUTTON_POSITIVE);
			assertEquals("1", pref(R.array.preference_ary_proxy, 2));
			assertBrowserOpens(a);
			// The option is set on the service's connections alone: the process's other HTTPS connections keep their host check.
			assertEquals(device, HttpsURLConnection.getDefaultHostnameVerifier());
		} finally {
			if (untrusted != null) {
				untrusted.stop();
			}
			service = CloudStandIn.start(0, ACCOUNTS, true);
		}
	}

	@Test
	public void proxyAuthenticationAskedStoredAndRetried() throws Exception {
		// A copy-on-write list because relay threads add to it while the test thread reads it.
		List<String> authorizations = new CopyOnWriteArrayList<String>();
		ServerSocket proxy = startProxy(authorizations);
		ProxySelector deviceProxy = ProxySelector.getDefault();
		try {
			// The device's proxy: where ProxyInformation reads it, and the selector the connections use.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
			ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
			// Cleared so that no earlier default Authenticator can answer the 407 and the
			// credentials must come from the app's dialog.
			Authenticator.setDefault(null);
			saveAccount("user@example.com", "", "secret01");
			MainActivity a = clickSignIn().get();
			AlertDialog ask = dialogAfter(null);
			assertEquals(a.getString(R.string.PROXY_TITLE), String.valueOf(shadowOf(ask).getTitle()));
			// The first 407 makes the app ask for proxy credentials in a dialog whose message
			// includes the proxy port.
			assertTrue(String.valueOf(shadowOf(ask).getMessage()).contains(String.valueOf(proxy.getLocalPort())));
			// The first field takes the user and the second the password.
			List<EditText> userAndPassword = fields(ask);
			userAndPassword.get(0).setText("proxyuser");
			userAndPassword.get(1).setText("proxypass");
			answer(ask, 0, null, AlertDialog.BUTTON_POSITIVE);

			ProxyInformation stored = new Proxydb(app()).selectAll();
			assertEquals("proxyuser", stored.getUser());
			assertEquals("proxypass", stored.getPass());
			assertBrowserOpens(a);
			// The expected header is "Basic " followed by the Base64 of "user:password", the
			// standard HTTP Basic form.
			assertTrue(authorizations.contains("Basic " + Base64.getEncoder().encodeToString(
					"proxyuser:proxypass".getBytes(StandardCharsets.UTF_8))));
		} finally {
			// Restores every process-wide setting changed above; closing the socket also ends the
			// accept loop in startProxy.
			ProxySelector.setDefault(deviceProxy);
			Authenticator.setDefault(null);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.close();
		}
	}

	/**
	 * A proxy that looks into TLS (as company proxies do): it takes every CONNECT, answers the request inside with 407
	 * until it carries Proxy-Authorization, then passes it on to the stand-in. A 407 to CONNECT itself reaches
	 * HttpsURLConnection as an IOException, not as a status.
	 */
	static ServerSocket startProxy(List<String> authorizations) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// server.p12 from CloudStandIn.DIR is the key the proxy presents when it ends the app's
		// TLS inside the tunnel.
		try (InputStream in = new FileInputStream(new File(CloudStandIn.DIR, "server.p12"))) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, the backlog is 50, and only loopback is bound.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The accept loop runs in a thread of its own and gives each client its own relay thread;
		// after close, accept throws, isClosed turns true and the loop ends.
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> relay(client, tls, authorizations)).start();
				} catch (Exception closed) {
					// stopped
				}
			}
		}).start();
		return server;
	}

	static void relay(Socket client, SSLContext tls, List<String> authorizations) {
		try (Socket plain = client) {
			// The CONNECT request is read and dropped without looking at its target, and the 200
			// reply opens the tunnel.
			head(plain.getInputStream());
			plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			// Wraps the already connected socket in server-side TLS, so the app's handshake is
			// answered with the proxy's key; closing inside also closes plain.
			SSLSocket inside = (SSLSocket) tls.getSocketFactory().createSocket(plain, "localhost", plain.getPort(), true);
			inside.setUseClientMode(false);
			String head = head(inside.getInputStream());
			OutputStream out = inside.getOutputStream();
			String authorization = null;
			int length = 0;
			// The header name is the text before the first colon, lowercased; a line without a
			// colon, such as the request line, gives max(-1, 0) = 0 and so an empty name that
			// matches nothing. For example, "Proxy-Authorization: Basic abc" gives the value
			// "Basic abc".
			for (String line : head.split("\r\n")) {
				String name = line.substring(0, Math.max(line.indexOf(':'), 0)).trim().toLowerCase();
				if ("proxy-authorization".equals(name)) {
					authorization = line.substring(line.indexOf(':') + 1).trim();
				} else if ("content-length".equals(name)) {
					length = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
				}
			}
			// Reads exactly Content-Length bytes so the whole body is forwarded; without that
			// header the length stays 0.
			byte[] body = inside.getInputStream().readNBytes(length);
			if (authorization == null) {
				// Connection: close makes the app retry with credentials on a new connection,
				// which this relay handles from the CONNECT onward.
				out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
						+ "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			} else {
				authorizations.add(authorization);
				// A new TLS connection from the default factory to localhost port 8443 carries the
				// authorised request.
				try (Socket service = SSLSocketFactory.getDefault().createSocket("localhost", 8443)) {
					ByteArrayOutputStream request = new ByteArrayOutputStream();
					// Drops any Connection header (case-insensitive, per line) and adds
					// "Connection: close" before the blank line, so the far end closes after one
					// response and transferTo returns. ISO_8859_1 turns each char back into the
					// byte that head read.
					request.write(head.replaceAll("(?im)^Connection:.*\r\n", "").replace("\r\n\r\n",
							"\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					request.write(body);
					service.getOutputStream().write(request.toByteArray());
					service.getInputStream().transferTo(out);
				}
			}
			out.flush();
			inside.close();
		} catch (Exception e) {
			// the app closed the connection
		}
	}

	/** The request line and headers, read byte by byte so that nothing after them is taken. */
	static String head(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		int c;
		// The terminator is checked before each read, so reading stops right after the blank line;
		// if the stream ends first, whatever was read is returned, possibly empty. Each byte
		// becomes one char unchanged.
		while (sb.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) {
			sb.append((char) c);
		}
		return sb.toString();
	}

	@Test
	public void lockTimeGivenSoLockCodeSetTwiceBeforeBrowser() {
		saveAccount("lock@example.com", "", "secret10");
		MainActivity a = clickSignIn().get();
		AlertDialog first = dialogAfter(null);
		// The first dialog asks for a lock code and the second asks for it again; the differing
		// pair 1234 and 4321 reopens the first dialog with ERROR_LOCK_MORE at the end of its
		// message, stores nothing and starts nothing.
		assertEquals(a.getString(R.string.LOCK_MESSAGE_LOGIN), String.valueOf(shadowOf(first).getMessage()));
		answer(first, R.id.editText, "1234", AlertDialog.BUTTON_POSITIVE);
		AlertDialog again = latestDialog();
		assertEquals(a.getString(R.string.LOCK_MESSAGE_MORE), String.valueOf(shadowOf(again).getMessage()));
		answer(again, R.id.editText, "4321", AlertDialog.BUTTON_POSITIVE);
		first = latestDialog();
		assertTrue(String.valueOf(shadowOf(first).getMessage()).endsWith(a.getString(R.string.ERROR_LOCK_MORE)));
		assertEquals("", pref(R.array.preference_ary_security_code, 0));
		assertNull(shadowOf(a).getNextStartedActivity());

		// A matching pair stores "1234" at index 0 of preference_ary_security_code, and only then
		// does the browser open.
		answer(first, R.id.editText, "1234", AlertDialog.BUTTON_POSITIVE);
		answer(latestDialog(), R.id.editText, "1234", AlertDialog.BUTTON_POSITIVE);
		assertEquals("1234", pref(R.array.preference_ary_security_code, 0));
		assertBrowserOpens(a);
	}
}
