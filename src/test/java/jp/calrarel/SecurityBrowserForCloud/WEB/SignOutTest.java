package jp.calrarel.SecurityBrowserForCloud.WEB;

import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.answer;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.app;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.idle;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.latestDialog;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.pref;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.util.Calendar;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.FavoriteLoadURL;
import jp.calrarel.SecurityBrowserForCloud.R;
import jp.calrarel.SecurityBrowserForCloud.CSI.BundleContents;
import jp.calrarel.SecurityBrowserForCloud.FAVO.FavoriteFolderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-out, the sign-out and lock timers and the clipboard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserTest.EngineWebView.class)
public class SignOutTest {

	static String state() {
		return pref(R.array.preference_ary_favorite_logout, 0);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void broadcast(String action) {
		app().sendBroadcast(new Intent(action));
		idle();
	}

	@Test
	public void signOutMenuClosesEverySignedInScreen() throws Exception {
		ActivityController<BrowserActivity> browser = BrowserTest.open("");
		BrowserActivity a = browser.get();
		BrowserTest.click(a, BrowserActivity.MENU_SELECT_BOOKMARK);
		ActivityController<FavoriteFolderActivity> folder = Robolectric.buildActivity(FavoriteFolderActivity.class,
				shadowOf(a).getNextStartedActivity()).setup();
		folder.pause();
		BrowserTest.click(a, BrowserActivity.MENU_SELECT_SIGN_OUT);
		assertTrue(a.isFinishing());
		browser.pause().stop().destroy();
		assertEquals("AUTOLOGOUT", state());
		folder.resume();
		assertTrue(folder.get().isFinishing());
	}

	@Test
	public void screenOffSignsOutOnlyAfterTheTime() throws Exception {
		ActivityController<BrowserActivity> browser = BrowserTest.open(",\"sso_client\":{\"signout_seconds\":\"1\"}");
		browser.pause();
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals("11", state());
		browser.resume();
		assertEquals("", state());
		assertFalse(browser.get().isFinishing());

		browser.pause();
		broadcast(Intent.ACTION_SCREEN_OFF);
		// the timer signs out while the screen is off
		waitFor(() -> browser.get().isFinishing());
		browser.resume();
		assertEquals("AUTOLOGOUT", state());
		assertTrue(browser.get().isFinishing());
	}

	@Test
	public void homeLocksAfterTheTimeUntilTheCodeIsTyped() throws Exception {
		prefs().edit().putString(app().getResources().getStringArray(R.array.preference_ary_security_code)[0], "1234").commit();
		ActivityController<BrowserActivity> browser = BrowserTest.open(",\"sso_client\":{\"lockout_seconds\":\"1\"}");
		browser.pause();
		broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		browser.stop();
		assertEquals("11", state());
		waitFor(() -> "LOCKOUT".equals(state()));
		browser.restart().start().resume();
		assertEquals("LOCKOUT", state());
		AlertDialog lock = latestDialog();
		assertEquals(app().getString(R.string.LOCK_IMPUT), String.valueOf(shadowOf(lock).getTitle()));
		answer(lock, R.id.editText, "0000", AlertDialog.BUTTON_POSITIVE);
		AlertDialog again = latestDialog();
		assertEquals(app().getString(R.string.ERROR_LOCK_MORE), String.valueOf(shadowOf(again).getMessage()));
		answer(again, R.id.editText, "1234", AlertDialog.BUTTON_POSITIVE);
		assertEquals("", state());
		assertFalse(browser.get().isFinishing());
	}

	static String clip(ClipboardManager clipboard) {
		return String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void clipboardClearedUnlessTheServiceAllowsIt() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		ActivityController<BrowserActivity> browser = BrowserTest.open("");
		assertTrue((browser.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		clipboard.setPrimaryClip(ClipData.newPlainText("", "copied"));
		browser.pause().stop();
		assertEquals("", clip(clipboard));
		clipboard.setPrimaryClip(ClipData.newPlainText("", "copied"));
		browser.restart().start().resume();
		assertEquals("", clip(clipboard));
		clipboard.setPrimaryClip(ClipData.newPlainText("", "copied"));
		BrowserTest.load(BrowserTest.page(browser.get()), "https://localhost:8443/a", "A");
		assertEquals("", clip(clipboard));
		browser.pause().stop().destroy();

		browser = BrowserTest.open(",\"sso_client\":{\"is_available_clipboard\":\"AVAILABLE\"}");
		assertEquals(0, browser.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		clipboard.setPrimaryClip(ClipData.newPlainText("", "copied"));
		BrowserTest.load(BrowserTest.page(browser.get()), "https://localhost:8443/a", "A");
		browser.pause().stop();
		assertEquals("copied", clip(clipboard));
	}

	@Test
	public void signOutStates() {
		FavoriteLoadURL appState = (FavoriteLoadURL) app();
		BundleContents.SIGNOUTSECOND = 5;
		BundleContents.LOCKOUTSECOND = 5;
		// a timer mark without a start time: nothing has run out
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		appState.setCalendar(null);
		CommonFunction.SignOutCheck("11", screen, prefs(), screen);
		assertEquals("", state());
		assertFalse(screen.isFinishing());
		// both run out: sign-out wins
		Calendar start = Calendar.getInstance();
		start.add(Calendar.SECOND, -10);
		appState.setCalendar(start);
		CommonFunction.SignOutCheck("11", screen, prefs(), screen);
		assertEquals("AUTOLOGOUT", state());
		assertTrue(screen.isFinishing());
		// locked without an app lock code: nothing to ask, the lock is dropped
		screen = Robolectric.buildActivity(Activity.class).setup().get();
		CommonFunction.SignOutCheck("LOCKOUT", screen, prefs(), screen);
		assertEquals("", state());
		assertNull(ShadowAlertDialog.getLatestDialog());

		// no timer when the service gives neither time; a running one is not restarted
		new SignOutTask(0, 0, app(), screen);
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals("", state());
		new SignOutTask(300, 0, app(), screen);
		prefs().edit().putString(app().getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "11").commit();
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertNull(appState.getCalendar());
	}
}
