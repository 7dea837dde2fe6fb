/*
 * Launches MainActivity with a MAIN/LAUNCHER Intent under Robolectric with native graphics, while
 * a CloudStandIn service built from the accounts properties file runs for the length of each test.
 * One test prints every visible text on the sign-in screen and saves a PNG of it, then checks the
 * version label, the empty-address text and the visible sign-in button. The other tests put a
 * default account into UserDB or a lock code into default preferences before launch and check what
 * the screen shows.
 */
package jp.calrarel.SecurityBrowserForCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import jp.calrarel.SecurityBrowserForCloud.DB.UserDB;
import jp.calrarel.SecurityBrowserForCloud.DB.UserInformation;
import standin.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the sign-in screen the way the launcher does; the README's start command runs the first test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest {

	CloudStandIn service;

	// Started in each test, where Robolectric has set up its security providers.
	@Before
	public void startService() throws Exception {
		service = CloudStandIn.start(0, new File("stubs/service/accounts.properties"), true);
	}

	@After
	public void stopService() {
		// Stopped after every test so the next test starts its own service.
		service.stop();
	}

	static ActivityController<MainActivity> launch() {
		// The same action and category the home screen uses, so the activity starts as a fresh
		// launch.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Visits only visible views and skips whole hidden subtrees, appending each non-empty TextView
	 * text (buttons included) on its own line indented by two spaces.
	 */
	static void printTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append("  ").append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	@Test
	public void startShowsVersionAndNoAccount() throws Exception {
		MainActivity a = launch().get();
		StringBuilder texts = new StringBuilder("Sign-in screen:\n");
		printTexts(a.getWindow().getDecorView(), texts);
		System.out.println(texts);
		View root = a.getWindow().getDecorView();
		// Sized from the decor view's laid-out width and height; NATIVE graphics mode is what
		// makes draw fill in real pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// Path relative to the working directory, so the image lands under target next to the
		// build output.
		File png = new File("target/main-screen.png");
		try (FileOutputStream f = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());

		// The version label must contain this version string, and with no account saved the
		// address field shows MAIL_ENPTY.
		assertTrue(text(a, R.id.a1_textVersion).contains("1.59"));
		assertEquals(a.getString(R.string.MAIL_ENPTY), text(a, R.id.a1_textMailAddress));
		assertEquals(View.VISIBLE, a.findViewById(R.id.a1_btnLogin).getVisibility());
	}

	@Test
	public void startShowsDefaultAccount() {
		UserInformation user = new UserInformation(org.robolectric.RuntimeEnvironment.getApplication());
		user.setAddress("user@example.com");
		user.setTenant("example.com");
		user.setCheackDefault(1);
		// One account marked default in UserDB is enough for its address to appear on the next
		// launch.
		new UserDB(org.robolectric.RuntimeEnvironment.getApplication()).insert(user);
		MainActivity a = launch().get();
		assertTrue(text(a, R.id.a1_textMailAddress).contains("user@example.com"));
	}

	@Test
	public void lockCodeHidesSignInUntilTyped() {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// The key is the first entry of preference_ary_security_code; a non-empty value there
		// turns on the lock.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(
				app.getResources().getStringArray(R.array.preference_ary_security_code)[0], "1234").commit();
		MainActivity a = launch().get();
		// While the lock dialog is open the sign-in button is gone.
		assertEquals(View.GONE, a.findViewById(R.id.a1_btnLogin).getVisibility());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText("1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work posted by the click before the button is checked again.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, a.findViewById(R.id.a1_btnLogin).getVisibility());
	}
}
