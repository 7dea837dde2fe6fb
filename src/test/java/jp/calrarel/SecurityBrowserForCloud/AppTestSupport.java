package jp.calrarel.SecurityBrowserForCloud;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import jp.calrarel.SecurityBrowserForCloud.DB.PassEncryption;
import jp.calrarel.SecurityBrowserForCloud.DB.UserDB;
import jp.calrarel.SecurityBrowserForCloud.DB.UserInformation;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the tests: saving an account as AccountActivity does, answering dialogs, waiting. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Saves the default account; a null password is saved as "keep no password". */
	public static UserInformation saveAccount(String mail, String tenant, String password) {
		UserDB db = new UserDB(app());
		UserInformation user = new UserInformation(app());
		user.setAddress(mail);
		user.setTenant(tenant);
		user.setPasscheack(password == null ? 1 : 0);
		user.setPassword(password == null ? "" : new PassEncryption(app()).PassEncrypt(password, user, db));
		user.setCheackDefault(1);
		db.insert(user);
		db.close();
		return user;
	}

	public static UserInformation loadAccount() {
		UserDB db = new UserDB(app());
		UserInformation user = db.selectAll(app()).get(0);
		db.close();
		return user;
	}

	public static String pref(int arrayId, int index) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(app())
				.getString(app().getResources().getStringArray(arrayId)[index], "");
	}

	public static AlertDialog latestDialog() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Types into the dialog's field with the given id (0: none) and presses its button. */
	public static void answer(AlertDialog dialog, int fieldId, String text, int button) {
		if (fieldId != 0) {
			((EditText) dialog.findViewById(fieldId)).setText(text);
		}
		dialog.getButton(button).performClick();
		idle();
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds (work on other threads posts back to it). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}
}
