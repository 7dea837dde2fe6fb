package jp.calrarel.SecurityBrowserForCloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.calrarel.SecurityBrowserForCloud.DB.PassEncryption;
import jp.calrarel.SecurityBrowserForCloud.DB.UserDB;
import jp.calrarel.SecurityBrowserForCloud.DB.UserInformation;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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

	/** The next dialog shown after the given one (the progress dialog is skipped). */
	public static AlertDialog dialogAfter(Dialog before) {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != before && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** The text fields of a dialog whose views are made in code (no ids), in order. */
	public static List<EditText> fields(AlertDialog dialog) {
		List<EditText> out = new ArrayList<>();
		collectFields(dialog.getWindow().getDecorView(), out);
		return out;
	}

	private static void collectFields(View v, List<EditText> out) {
		if (v instanceof EditText) {
			out.add((EditText) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collectFields(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** Types into the dialog's first field and presses its button. */
	public static void type(AlertDialog dialog, String text, int button) {
		fields(dialog).get(0).setText(text);
		answer(dialog, 0, null, button);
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
