/*
 * Exercises BrowserActivity and its tab classes with no page engine. The two shadows record what
 * the browser asks of a WebView (the posted SSO request, javascript: URLs, find text) and turn a
 * file picker's result into URIs. Helpers such as load call the tab's WebViewClient and
 * WebChromeClient in the order a page load would. signIn hands LoginAPI a JSON answer by
 * reflection and fills FavoriteLoadURL and BundleContents, so tests vary only the service fields
 * appended to USER. Tests then press menu items, answer dialogs and call client callbacks,
 * checking menus, dialogs, toasts, preferences and injected scripts.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.answer;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.app;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.idle;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.latestDialog;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.pref;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.calrarel.SecurityBrowserForCloud.AES;
import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.FavoriteLoadURL;
import jp.calrarel.SecurityBrowserForCloud.R;
import jp.calrarel.SecurityBrowserForCloud.API.LoginAPI;
import jp.calrarel.SecurityBrowserForCloud.API.MD5;
import jp.calrarel.SecurityBrowserForCloud.API.Login.DeputizeConfig;
import jp.calrarel.SecurityBrowserForCloud.API.Login.Params;
import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.DB.ProxyInformation;
import jp.calrarel.SecurityBrowserForCloud.DB.Proxydb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The browser: the test plays the page engine by calling the tab's clients. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BrowserTest.EngineWebView.class, BrowserTest.EngineFileChooser.class })
public class BrowserTest {

	/** The engine's reading of the file picker's answer (Robolectric has no engine for it). */
	@Implements(WebChromeClient.FileChooserParams.class)
	public static class EngineFileChooser {
		@Implementation
		protected static Uri[] parseResult(int resultCode, Intent data) {
			// Gives null when the picker was cancelled or returned no URI, otherwise a one-element
			// array with the picked URI.
			return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[] { data.getData() };
		}
	}

	/** Robolectric's WebView keeps no posted page and takes a javascript: URL for a page; this one does as the engine does. */
	@Implements(WebView.class)
	public static class EngineWebView extends ShadowWebView {
		/**
		 * Public so tests can read what the browser posted after engine() extracts this shadow.
		 */
		public String postedUrl;
		public byte[] postedData;
		public final List<String> scripts = new ArrayList<String>();
		public String found;

		@Implementation
		protected void findAllAsync(String find) {
			found = find;
		}

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postedData = data;
		}

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// javascript: URLs are recorded instead of loaded, so getLastLoadedUrl keeps the last
			// real page and tests can inspect each injected script.
			if (url.startsWith("javascript:")) {
				scripts.add(url);
			} else {
				super.loadUrl(url);
			}
		}
	}

	// Fields without braces; signIn wraps them, so a non-empty answer added after them must begin
	// with a comma.
	static final String USER = "\"user_id\":\"user@example.com\",\"tenant\":\"example.com\",\"operator_unique_id\":\"op-1\"";

	/** The service's answer read by LoginAPI and handed on as MainActivity does before it starts the browser. */
	static Intent signIn(String answer) throws Exception {
		LoginAPI login = new LoginAPI(app());
		// JsonParser is private, so it is reached by reflection and fed a SUCCESS answer with code
		// 0.
		Method parse = LoginAPI.class.getDeclaredMethod("JsonParser", String.class);
		parse.setAccessible(true);
		parse.invoke(login, "{\"code\":\"0\",\"auth_result\":\"SUCCESS\"," + USER + answer + "}");
		FavoriteLoadURL favo = (FavoriteLoadURL) app();
		favo.setLodinAPIValue(login, "secret01");
		favo.setsDomain("example.com");
		BundleContents.DOMAIN = "example.com";
		BundleContents.USERAGENT = "UA";
		BundleContents.USERPOSITION = "1";
		BundleContents.SSODEVICE = login.getSSOUrl(app());
		// The SSO request is built from LoginAPI with the same password passed as the Pass extra;
		// tabsOpenSwitchAndClose checks the first tab posts exactly this.
		BundleContents.SSOPOSTDATA = CommonFunction.getPostData(login.getSSOPostData(app(), "secret01"));
		return new Intent(app(), BrowserActivity.class).putExtra("Pass", "secret01");
	}

	static ActivityController<BrowserActivity> open(String answer) throws Exception {
		return Robolectric.buildActivity(BrowserActivity.class, signIn(answer)).setup();
	}

	static WebView page(Activity a) {
		return (WebView) ((FrameLayout) a.findViewById(R.id.content_frame)).getChildAt(0);
	}

	static EngineWebView engine(WebView v) {
		// Works only because EngineWebView is registered as WebView's shadow in @Config.
		return Shadow.extract(v);
	}

	static WebViewClient client(WebView v) {
		return engine(v).getWebViewClient();
	}

	/** A page as the engine loads it: started, titled, finished. */
	static void load(WebView v, String url, String title) {
		// The URL goes into history first so back and forward availability follows the pages
		// loaded. idle then runs any work the callbacks posted.
		engine(v).pushEntryToHistory(url);
		client(v).onPageStarted(v, url, null);
		engine(v).getWebChromeClient().onReceivedTitle(v, title);
		client(v).onPageFinished(v, url);
		idle();
	}

	/** The screen drawn for a second: the drawer's slide runs as it is drawn. */
	static void frames(Activity a) {
		// 20 steps of 50 ms give one second of main-looper time, with a draw after each step so
		// the drawer's animation advances.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			a.getWindow().getDecorView().draw(canvas);
		}
	}

	static Menu menu(Activity a) {
		// A fresh menu is created and prepared on each call, so visibility and enabled state
		// reflect the browser's current state.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	static void click(Activity a, int item) {
		a.onOptionsItemSelected(menu(a).findItem(item));
		idle();
	}

	static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	static String tabTitle(ListView tabs, int i) {
		// Renders the row with no view to recycle and reads its title text.
		return ((TextView) tabs.getAdapter().getView(i, null, tabs).findViewById(R.id.text1)).getText().toString();
	}

	@Test
	public void tabsOpenSwitchAndClose() throws Exception {
		BrowserActivity a = open("").get();
		WebView sso = page(a);
		// The first tab posts to the service's SSO URL with the body exactly as built in signIn.
		assertEquals("https://localhost:8443/api/example.com/sso", engine(sso).postedUrl);
		assertEquals(BundleContents.SSOPOSTDATA, new String(engine(sso).postedData, "UTF-8"));
		assertTrue(BundleContents.SSOPOSTDATA.contains("authtoken="));
		// nothing restricted by the service: a chat link opens in the tab
		assertFalse(client(sso).shouldOverrideUrlLoading(sso, "https://www.example.com/workchat/1"));

		Menu m = menu(a);
		// With a single tab, close is hidden and back and forward are disabled; the token item is
		// absent unless the account is WSFED. Choosing close anyway only shows
		// BROWSER_NOT_DELETE_TAB.
		assertFalse(m.findItem(BrowserActivity.MENU_SELECT_CLOSE).isVisible());
		assertFalse(m.findItem(BrowserActivity.MENU_SELECT_RETURN).isEnabled());
		assertFalse(m.findItem(BrowserActivity.MENU_SELECT_NEXT).isEnabled());
		assertNull(m.findItem(BrowserActivity.MENU_SELECT_ONE_TIME_TOKEN));
		click(a, BrowserActivity.MENU_SELECT_CLOSE);
		assertEquals(a.getString(R.string.BROWSER_NOT_DELETE_TAB), ShadowToast.getTextOfLatestToast());

		// Two loads put a page behind the current one, so back becomes enabled; each action is
		// counted on the shadow.
		load(sso, "https://localhost:8443/a", "Page A");
		load(sso, "https://localhost:8443/b", "Page B");
		assertTrue(menu(a).findItem(BrowserActivity.MENU_SELECT_RETURN).isEnabled());
		click(a, BrowserActivity.MENU_SELECT_RETURN);
		assertEquals(1, engine(sso).getGoBackInvocations());
		assertTrue(menu(a).findItem(BrowserActivity.MENU_SELECT_NEXT).isEnabled());
		click(a, BrowserActivity.MENU_SELECT_NEXT);
		assertEquals(1, engine(sso).getGoForwardInvocations());
		click(a, BrowserActivity.MENU_SELECT_RELOAD);
		assertEquals(1, engine(sso).getReloadInvocations());

		// menu: new tab, then close it
		click(a, BrowserActivity.MENU_SELECT_NEW_TAB);
		assertNotSame(sso, page(a));
		assertTrue(menu(a).findItem(BrowserActivity.MENU_SELECT_CLOSE).isVisible());
		click(a, BrowserActivity.MENU_SELECT_CLOSE);
		assertSame(sso, page(a));

		// tab list: titles follow the pages, pick a tab, close one
		click(a, BrowserActivity.MENU_SELECT_NEW_TAB);
		ListView tabs = (ListView) a.findViewById(R.id.left_drawer);
		assertEquals(2, tabs.getAdapter().getCount());
		// The first tab's title follows its last page; a new tab shows BROWSER_MENU_NEW_TAB until
		// a page titles it.
		assertEquals("Page B", tabTitle(tabs, 0));
		assertEquals(a.getString(R.string.BROWSER_MENU_NEW_TAB), tabTitle(tabs, 1));
		click(a, BrowserActivity.MENU_SELECT_TAB_LIST);
		// Lets the drawer finish opening before the menu is read; the list item turns into a close
		// item while it is open.
		frames(a);
		Menu open = menu(a);
		assertTrue(open.findItem(BrowserActivity.MENU_SELECT_TAB_LIST_CLOSE).isVisible());
		assertFalse(open.findItem(BrowserActivity.MENU_SELECT_TAB_LIST).isVisible());
		View row = tabs.getAdapter().getView(0, null, tabs);
		tabs.performItemClick(row, 0, 0);
		frames(a);
		assertSame(sso, page(a));
		assertTrue(menu(a).findItem(BrowserActivity.MENU_SELECT_TAB_LIST).isVisible());
		// the list recycles the first row for the second
		tabs.getAdapter().getView(1, row, tabs).findViewById(R.id.delete1).performClick();
		assertEquals(1, tabs.getAdapter().getCount());
		assertSame(sso, page(a));
	}

	@Test
	public void addressBarLoadsTypedUrlAndItsHidingIsKept() throws Exception {
		ActivityController<BrowserActivity> c = open("");
		BrowserActivity a = c.get();
		TextView search = (TextView) a.findViewById(R.id.search);
		search.setText("www.example.com/x");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("http://www.example.com/x", engine(page(a)).getLastLoadedUrl());
		load(page(a), "http://www.example.com/y?q=1", "Y");
		assertEquals("www.example.com/y", search.getText().toString());

		View bar = a.findViewById(R.id.searchLinear);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertFalse(menu(a).findItem(BrowserActivity.MENU_SELECT_ADDRESSBAR_DISPLAY).isVisible());
		click(a, BrowserActivity.MENU_SELECT_ADDRESSBAR_HIDDEN);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		// Hiding is saved as "1" in the urlbar preference and restored when the browser is built
		// again; showing saves "".
		assertEquals("1", pref(R.array.preference_ary_urlbar, 0));
		c.pause().stop().destroy();

		c = open("");
		a = c.get();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.searchLinear).getVisibility());
		Menu m = menu(a);
		assertFalse(m.findItem(BrowserActivity.MENU_SELECT_ADDRESSBAR_HIDDEN).isVisible());
		assertTrue(m.findItem(BrowserActivity.MENU_SELECT_ADDRESSBAR_DISPLAY).isVisible());
		click(a, BrowserActivity.MENU_SELECT_ADDRESSBAR_DISPLAY);
		assertEquals(View.VISIBLE, a.findViewById(R.id.searchLinear).getVisibility());
		assertEquals("", pref(R.array.preference_ary_urlbar, 0));
		c.pause().stop().destroy();

		// the service hides it: no way to show it
		a = open(",\"sso_client\":{\"is_hide_address_bar\":\"HIDE\"}").get();
		assertTrue(a.findViewById(R.id.searchLinear).getVisibility() != View.VISIBLE);
		assertNull(menu(a).findItem(BrowserActivity.MENU_SELECT_ADDRESSBAR_DISPLAY));
	}

	@Test
	public void linkRulesFromTheService() throws Exception {
		// This answer forbids work chat, drive saving, printing and attaching. Its link_control of
		// type 1 sends outside.example.org to a new window and blocks forbidden.example.com. Its
		// one deputize config fills one input by id and one by name, then clicks a button by id.
		BrowserActivity a = open(",\"is_forbidden_use_workchat\":\"FORBIDDEN\",\"sso_client\":{"
				+ "\"is_forbidden_save_to_drive\":\"FORBIDDEN\",\"is_forbidden_print\":\"FORBIDDEN\","
				+ "\"is_forbidden_attachfile_to_workplace\":\"FORBIDDEN\",\"link_control\":{\"type\":\"1\","
				+ "\"new_window_url_pattern\":[{\"url\":\"^https://outside\\\\.example\\\\.org/\"}],"
				+ "\"url_pattern\":[{\"url\":\"forbidden\\\\.example\\\\.com\"}]}},"
				+ "\"general_sso\":{\"deputize_configs\":[{\"action_url\":\"https://localhost:8443/form/login\","
				+ "\"login_btn_id\":\"loginButton\",\"params\":[{\"input_id\":\"login_user\",\"input_value\":\"user@example.com\"},"
				+ "{\"input_name\":\"login_pass\",\"input_value\":\"secret01\"}]}]}").get();
		WebView v = page(a);
		WebViewClient client = client(v);

		// A link matching url_pattern is stopped with a FORBIDDEN_URL dialog, and the same host
		// typed in the bar loads nothing.
		assertTrue(client.shouldOverrideUrlLoading(v, "https://forbidden.example.com/x"));
		assertEquals(a.getString(R.string.FORBIDDEN_URL), title(latestDialog()));
		TextView search = (TextView) a.findViewById(R.id.search);
		search.setText("forbidden.example.com/typed");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertNull(engine(v).getLastLoadedUrl());
		assertFalse(client.shouldOverrideUrlLoading(v, "https://www.example.com/other"));

		// A new_window_url_pattern match leaves the tab and is handed to another app as
		// ACTION_VIEW.
		assertTrue(client.shouldOverrideUrlLoading(v, "https://outside.example.org/p"));
		Intent outside = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Uri.parse("https://outside.example.org/p"), outside.getData());

		// The same chat link that loads in tabsOpenSwitchAndClose is stopped here because
		// is_forbidden_use_workchat is FORBIDDEN.
		assertTrue(client.shouldOverrideUrlLoading(v, "https://www.example.com/workchat/1"));
		assertEquals(a.getString(R.string.WORKCHAT_FORBIDDEN), title(latestDialog()));

		// The drive request is answered without the network; its dialog appears later, hence the
		// wait for its title.
		assertNotNull(client.shouldInterceptRequest(v, "https://drive.example.com/file"));
		waitForTitle(a.getString(R.string.DRIVE_SAVE_FORBIDDEN_TITLE));

		// The page-facing object named CalrarelSecurityBrowser must mark print with
		// @JavascriptInterface or pages could not call it. With print forbidden, the call ends in
		// a FORBIDDEN_URL dialog.
		Object printer = engine(v).getJavascriptInterface("CalrarelSecurityBrowser");
		Method print = printer.getClass().getMethod("print");
		assertTrue("a page can call print()", print.isAnnotationPresent(JavascriptInterface.class));
		print.setAccessible(true);
		print.invoke(printer);
		idle();
		assertEquals(a.getString(R.string.FORBIDDEN_URL), title(latestDialog()));

		// Loading the config's action_url injects a script that fills login_user by id and the
		// first login_pass by name, then clicks loginButton.
		load(v, "https://localhost:8443/form/login", "Sign in");
		String fill = engine(v).scripts.get(engine(v).scripts.size() - 1);
		assertTrue(fill, fill.startsWith("javascript:"));
		assertTrue(fill, fill.contains("getElementById('login_user').value = 'user@example.com'"));
		assertTrue(fill, fill.contains("getElementsByName('login_pass')[0].value = 'secret01'"));
		assertTrue(fill, fill.contains("getElementById(\"loginButton\")"));

		engine(v).scripts.clear();
		// Workplace pages get scripts touching the photo inputs and the messages_jewel element, as
		// the attach-file setting is FORBIDDEN.
		load(v, "https://www.example.com/workplace/home", "Workplace");
		String hidden = String.join("\n", engine(v).scripts);
		assertTrue(hidden.contains("getElementsByName('photo')"));
		assertTrue(hidden.contains("messages_jewel"));
	}

	static void waitForTitle(String title) {
		// Polls because the dialog can be shown after work off the main thread.
		waitFor(() -> latestDialog() != null && title.equals(title(latestDialog())));
	}

	@Test
	public void linkRuleLists() {
		LightningViewSetting rules = new LightningViewSetting(new WebView(app()), null, null);
		BundleContents.URLPATTERNURL = list("");
		BundleContents.NEWWINDOWURL = list("");
		assertFalse(rules.Pattern("https://a.example.com/", "1"));
		assertFalse(rules.NewPattern("https://a.example.com/"));

		BundleContents.URLPATTERNURL = list("", "^https://ok\\.example\\.com/");
		assertTrue(rules.Pattern("https://ok.example.com/x", "1"));
		assertFalse(rules.Pattern("https://other.example.com/x", "1"));
		assertFalse(rules.Pattern("https://ok.example.com/x", ""));

		DeputizeConfig byClass = new DeputizeConfig();
		byClass.setActionURL("/login\\?next=");
		byClass.setLoginFormClass("form");
		Params user = new Params();
		user.setInputClass("mail");
		user.setInputValue("it's me");
		byClass.setParamsArr(user);
		BundleContents.DEPUTIZECONFIGARRAY = new ArrayList<DeputizeConfig>();
		BundleContents.DEPUTIZECONFIGARRAY.add(byClass);
		assertEquals("", rules.DeputizeConfigCheck("https://www.example.com/home"));
		assertEquals("javascript:document.getElementsByClassName('mail')[0].value = 'it\\'s me';"
				+ "document.getElementsByClassName('form')[0].submit();void(0);",
				rules.DeputizeConfigCheck("https://www.example.com/login?next=/"));
	}

	static ArrayList<String> list(String... items) {
		ArrayList<String> l = new ArrayList<String>();
		for (String i : items) {
			l.add(i);
		}
		return l;
	}

	@Test
	public void oneTimeTokenForWsfedAccounts() throws Exception {
		// federation_type WSFED makes the token item available. An empty code gives
		// ERROR_ONE_TIME_TOKEN.
		BrowserActivity a = open(",\"federation_type\":\"WSFED\"").get();
		click(a, BrowserActivity.MENU_SELECT_ONE_TIME_TOKEN);
		answer(latestDialog(), R.id.editText, "", AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.ERROR_ONE_TIME_TOKEN), String.valueOf(shadowOf(latestDialog()).getMessage()));

		click(a, BrowserActivity.MENU_SELECT_ONE_TIME_TOKEN);
		answer(latestDialog(), R.id.editText, "123456", AlertDialog.BUTTON_POSITIVE);
		AlertDialog shown = latestDialog();
		assertEquals(a.getString(R.string.ONE_TIME_TOKEN_TITLE), title(shown));
		String token = ((EditText) shown.findViewById(R.id.editText)).getText().toString();
		String made = new String(AES.decrypt(a.getString(R.string.aes_key).getBytes("UTF-8"), Base64.decode(token, Base64.DEFAULT)), "UTF-8");
		// The token decrypts to "android_app:pass:<password>:token:" plus MD5 of the typed code,
		// operator id, ONETIMETOKEN and fixed_suffix; confirming copies the Base64 token to the
		// clipboard.
		assertEquals("android_app:pass:secret01:token:"
				+ MD5.digestMd5("123456" + "op-1" + BundleContents.ONETIMETOKEN + a.getString(R.string.fixed_suffix)), made);
		answer(shown, 0, null, AlertDialog.BUTTON_POSITIVE);
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(token, clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void httpAuthenticationAsksOrUsesProxyCredentials() throws Exception {
		BrowserActivity a = open("").get();
		final List<String> got = new ArrayList<String>();
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				got.add(user + "/" + password);
			}

			@Override
			public void cancel() {
				got.add("cancel");
			}
		};
		// An ordinary site asks with a dialog: the typed pair goes to proceed, and the negative
		// button goes to cancel.
		client(page(a)).onReceivedHttpAuthRequest(page(a), handler, "intranet.example.com", "staff");
		AlertDialog ask = latestDialog();
		assertEquals(a.getString(R.string.BASIC_AUTH_TITLE), title(ask));
		((EditText) ask.findViewById(R.id.username_edit)).setText("alice");
		answer(ask, R.id.password_edit, "pw1", AlertDialog.BUTTON_POSITIVE);
		client(page(a)).onReceivedHttpAuthRequest(page(a), handler, "intranet.example.com", "staff");
		answer(latestDialog(), 0, null, AlertDialog.BUTTON_NEGATIVE);

		// Saved proxy credentials are used without asking only when the host equals the
		// http.proxyHost property. A site host is still asked and here cancelled, and the property
		// is cleared in finally so later tests do not see it.
		ProxyInformation proxy = new ProxyInformation();
		proxy.setUser("puser");
		proxy.setPass("ppass");
		Proxydb db = new Proxydb(app());
		db.insertorUpdate(proxy);
		db.close();
		click(a, BrowserActivity.MENU_SELECT_NEW_TAB);
		// a site is asked for, the proxy gets the stored credentials
		client(page(a)).onReceivedHttpAuthRequest(page(a), handler, "intranet.example.com", "staff");
		answer(latestDialog(), 0, null, AlertDialog.BUTTON_NEGATIVE);
		System.setProperty("http.proxyHost", "proxy.example.com");
		try {
			client(page(a)).onReceivedHttpAuthRequest(page(a), handler, "proxy.example.com", "proxy");
		} finally {
			System.clearProperty("http.proxyHost");
		}
		assertEquals(List.of("alice/pw1", "cancel", "cancel", "puser/ppass"), got);
	}

	@Test
	public void sslErrorDialogAndOtherHostRefused() throws Exception {
		BrowserActivity a = open("").get();
		WebView v = page(a);
		load(v, "https://localhost:8443/a", "A");
		final List<String> got = new ArrayList<String>();
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() {
				got.add("proceed");
			}

			@Override
			public void cancel() {
				got.add("cancel");
			}
		};
		// An error on the loaded page's host asks the user: positive proceeds and negative
		// cancels. An error from another host is cancelled at once with no new dialog, as the
		// unchanged latest dialog shows.
		SslCertificate cert = new SslCertificate("localhost", "localhost", "", "");
		client(v).onReceivedSslError(v, handler, new SslError(SslError.SSL_UNTRUSTED, cert, "https://localhost:8443/img.png"));
		AlertDialog warn = latestDialog();
		assertEquals(a.getString(R.string.ERROR_SSL_TITLE), title(warn));
		assertTrue(String.valueOf(shadowOf(warn).getMessage()).contains("localhost"));
		answer(warn, 0, null, AlertDialog.BUTTON_POSITIVE);
		client(v).onReceivedSslError(v, handler, new SslError(SslError.SSL_UNTRUSTED, cert, "https://localhost:8443/img.png"));
		answer(latestDialog(), 0, null, AlertDialog.BUTTON_NEGATIVE);
		AlertDialog last = latestDialog();
		client(v).onReceivedSslError(v, handler, new SslError(SslError.SSL_UNTRUSTED, cert, "https://other.example.net/x"));
		assertSame(last, latestDialog());
		assertEquals(List.of("proceed", "cancel", "cancel"), got);
	}

	@Test
	public void findInPageSearchesThePage() throws Exception {
		// mCurrentView is private, so the current tab is read by reflection; find passes its text
		// to the WebView's findAllAsync.
		LightningView tab = ReflectionHelpers.getField(open("").get(), "mCurrentView");
		tab.find("word");
		assertEquals("word", engine(tab.getWebView()).found);
	}

	@Test
	public void fileChooserResultGoesToThePage() throws Exception {
		BrowserActivity a = open("").get();
		final List<Uri[]> got = new ArrayList<Uri[]>();
		ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				got.add(value);
			}
		};
		// Returning true means the browser took the request. It starts a chooser wrapping
		// ACTION_GET_CONTENT, and the result, read through EngineFileChooser, reaches the callback
		// once with the picked URI.
		assertTrue(engine(page(a)).getWebChromeClient().onShowFileChooser(page(a), callback, null));
		ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri file = Uri.parse("content://docs/report.pdf");
		shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(1, got.size());
		assertEquals(file, got.get(0)[0]);
	}
}
