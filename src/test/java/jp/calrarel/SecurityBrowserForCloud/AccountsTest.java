/*
 * Robolectric tests of the account list and account screens, the UserDB table behind them, Parcel
 * round trips of UserInformation and PassEncryption. openList builds a fresh AccountListActivity,
 * which shows saved accounts in stored order with the add row after them. openRow taps a row and
 * builds the AccountActivity the list started, and fill and check set the form before btnRegist is
 * pressed. Results are read back through accounts(), and the assertions expect each test to begin
 * with no saved account.
 */
package jp.calrarel.SecurityBrowserForCloud;

import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.app;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.latestDialog;
import static jp.calrarel.SecurityBrowserForCloud.AppTestSupport.saveAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import jp.calrarel.SecurityBrowserForCloud.DB.Favorite;
import jp.calrarel.SecurityBrowserForCloud.DB.MyDBHelper;
import jp.calrarel.SecurityBrowserForCloud.DB.PassEncryption;
import jp.calrarel.SecurityBrowserForCloud.DB.UserDB;
import jp.calrarel.SecurityBrowserForCloud.DB.UserInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The account list and the account screen, started from the sign-in screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Reads every account row in stored order; the assertions rely on the earlier saved account
	 * coming first.
	 */
	static List<UserInformation> accounts() {
		UserDB db = new UserDB(app());
		List<UserInformation> list = db.selectAll(app());
		db.close();
		return list;
	}

	/** Opens the account screen for the list row at position, as a tap on the list does. */
	static AccountActivity openRow(AccountListActivity list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.ListView);
		shadowOf(lv).performItemClick(position);
		// getNextStartedActivity hands over the intent the tap started, so the same intent is not
		// returned again.
		Intent started = shadowOf(list).getNextStartedActivity();
		// The tapped row index travels as the POSITION extra; with no accounts saved, row 0 is the
		// add row.
		assertEquals(position, started.getIntExtra("POSITION", -1));
		// setup runs create, start, resume and visible, so the screen has loaded its fields before
		// the test types.
		return Robolectric.buildActivity(AccountActivity.class, started).setup().get();
	}

	static AccountListActivity openList() {
		// Each call builds a new list, which reads the accounts saved so far.
		return Robolectric.buildActivity(AccountListActivity.class).setup().get();
	}

	static void fill(AccountActivity a, String mail, String tenant, String password) {
		((EditText) a.findViewById(R.id.editUserID)).setText(mail);
		((EditText) a.findViewById(R.id.editTenant)).setText(tenant);
		((EditText) a.findViewById(R.id.editPassWord)).setText(password);
	}

	static void check(AccountActivity a, int id, boolean on) {
		((CheckBox) a.findViewById(id)).setChecked(on);
	}

	static String row(AccountListActivity list, int position) {
		// Each row is a String: the mail address, followed by a line break and the default label
		// on the default account.
		return (String) ((ListView) list.findViewById(R.id.ListView)).getAdapter().getItem(position);
	}

	@Test
	public void addAccountFromMenuShowsOnSignInScreen() {
		ActivityController<MainActivity> main = MainActivityStartTest.launch();
		// The account-list menu item on the sign-in screen starts AccountListActivity, which the
		// next lines check by class name.
		shadowOf(main.get()).clickMenuItem(R.id.a1_menu_account_list);
		Intent listIntent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(AccountListActivity.class.getName(), listIntent.getComponent().getClassName());
		// The sign-in screen is paused and stopped here, so the later restart shows the account
		// saved in the meantime.
		main.pause().stop();

		AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class, listIntent).setup().get();
		// With no accounts, the list holds only the add row.
		assertEquals(1, ((ListView) list.findViewById(R.id.ListView)).getAdapter().getCount());
		assertEquals(list.getString(R.string.ADD_ACCOUNT), row(list, 0));

		AccountActivity account = openRow(list, 0);
		// The add row opens the screen without a delete button.
		assertEquals(View.GONE, account.findViewById(R.id.btnDelete).getVisibility());
		fill(account, "new@example.com", "example.com", "secret");
		check(account, R.id.checkDefault, true);
		account.findViewById(R.id.btnRegist).performClick();
		assertTrue(account.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		// The list receives the account screen's RESULT_OK and then finishes too.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertTrue(list.isFinishing());

		UserInformation saved = AppTestSupport.loadAccount();
		assertEquals("new@example.com", saved.getAddress());
		assertEquals("example.com", saved.getTenant());
		// getCheack returns 1 for the default account.
		assertEquals(1, saved.getCheack());
		// The stored password is encrypted, and getEncryptionPassword gives back the typed text.
		assertNotEquals("secret", saved.getPassword());
		assertEquals("secret", saved.getEncryptionPassword());

		main.restart().start().resume();
		assertEquals("new@example.com", MainActivityStartTest.text(main.get(), R.id.a1_textMailAddress));
	}

	@Test
	public void exactlyOneDefaultAccount() {
		// saveAccount always stores a default account, so the list marks it.
		saveAccount("first@example.com", "example.com", "pw1");
		AccountListActivity list = openList();
		assertEquals("first@example.com\n" + list.getString(R.string.ACCOUNT_MANAGEMENT_DEFAULT), row(list, 0));

		// A second account checked as default takes the mark from the first.
		AccountActivity second = openRow(list, 1);
		assertEquals("the add row deletes nothing", View.GONE, second.findViewById(R.id.btnDelete).getVisibility());
		fill(second, "second@example.com", "example.com", "pw2");
		check(second, R.id.checkDefault, true);
		second.findViewById(R.id.btnRegist).performClick();
		List<UserInformation> users = accounts();
		assertEquals(2, users.size());
		assertEquals(0, users.get(0).getCheack());
		assertEquals(1, users.get(1).getCheack());

		// The reopened list shows the default mark moved to row 1.
		list = openList();
		assertEquals("first@example.com", row(list, 0));
		assertEquals("second@example.com\n" + list.getString(R.string.ACCOUNT_MANAGEMENT_DEFAULT), row(list, 1));

		// Unchecking the only default account is refused.
		AccountActivity edit = openRow(list, 1);
		// Opening a saved account fills the checkbox from its stored default flag.
		assertTrue(((CheckBox) edit.findViewById(R.id.checkDefault)).isChecked());
		check(edit, R.id.checkDefault, false);
		edit.findViewById(R.id.btnRegist).performClick();
		// The refusal shows INPUT_ERR_DEFAULT_NOTHING in a dialog, the screen stays open and the
		// stored flag is unchanged.
		assertEquals(edit.getString(R.string.INPUT_ERR_DEFAULT_NOTHING), shadowOf(latestDialog()).getMessage().toString());
		assertFalse(edit.isFinishing());
		assertEquals(1, accounts().get(1).getCheack());

		// An edit of a non-default account keeps the default where it is and stores the new values.
		AccountActivity first = openRow(openList(), 0);
		assertEquals("first@example.com", ((EditText) first.findViewById(R.id.editUserID)).getText().toString());
		// The password field shows the decrypted text, not the stored value.
		assertEquals("pw1", ((EditText) first.findViewById(R.id.editPassWord)).getText().toString());
		fill(first, "renamed@example.com", "example.org", "pw3");
		first.findViewById(R.id.btnRegist).performClick();
		users = accounts();
		assertEquals("renamed@example.com", users.get(0).getAddress());
		assertEquals("example.org", users.get(0).getTenant());
		assertEquals("pw3", users.get(0).getEncryptionPassword());
		assertEquals(0, users.get(0).getCheack());
		assertEquals(1, users.get(1).getCheack());
	}

	@Test
	public void emptyFieldsRefusedAndNoPasswordKept() {
		// Each case is a mail address, tenant, password and the name of the string resource
		// expected in the error dialog, with one field left empty per case.
		String[][] cases = {
				{ "", "example.com", "pw", "INPUT_ERR_USERID_EMPTY" },
				{ "u@example.com", "", "pw", "INPUT_ERR_TENANT" },
				{ "u@example.com", "example.com", "", "INPUT_ERR_PASSWORD_EMPTY" },
		};
		for (String[] c : cases) {
			// A refused case saves nothing, so row 0 stays the add row on every pass.
			AccountActivity a = openRow(openList(), 0);
			fill(a, c[0], c[1], c[2]);
			check(a, R.id.checkDefault, true);
			a.findViewById(R.id.btnRegist).performClick();
			// getIdentifier turns the resource name from the table into its id at run time.
			int message = a.getResources().getIdentifier(c[3], "string", a.getPackageName());
			assertEquals(a.getString(message), shadowOf(latestDialog()).getMessage().toString());
			assertFalse(a.isFinishing());
		}
		assertEquals(0, accounts().size());

		// A client-certificate user needs no password; "keep no password" drops a typed one.
		AccountActivity cert = openRow(openList(), 0);
		fill(cert, "cert@example.com", "example.com", "");
		check(cert, R.id.checkclient, true);
		check(cert, R.id.checkDefault, true);
		cert.findViewById(R.id.btnRegist).performClick();
		// After the first save, the add row has moved to position 1.
		AccountActivity none = openRow(openList(), 1);
		fill(none, "none@example.com", "example.com", "typed");
		check(none, R.id.checkpassword, true);
		none.findViewById(R.id.btnRegist).performClick();
		List<UserInformation> users = accounts();
		assertEquals(2, users.size());
		assertEquals(1, users.get(0).getClientCheack());
		// Passcheack 1 is stored, and the typed password is dropped to an empty string.
		assertEquals(1, users.get(1).getPasscheack());
		assertEquals("", users.get(1).getPassword());
	}

	@Test
	public void deleteAfterConfirmationRemovesAccountAndBookmarks() {
		saveAccount("keep@example.com", "example.com", "pw");
		saveAccount("gone@example.com", "example.com", "pw");
		// MyDBHelper is opened with NEW and this account's number; the same pair is used after
		// deletion to check that the bookmarks are gone.
		int number = accounts().get(1).getNumber();
		MyDBHelper bookmarks = new MyDBHelper(app(), "NEW", "" + number);
		Favorite f = new Favorite();
		f.setUrl("https://example.com/");
		f.setTitle("example");
		bookmarks.insert(f);

		AccountActivity a = openRow(openList(), 1);
		a.findViewById(R.id.btnDelete).performClick();
		AlertDialog confirm = latestDialog();
		// The negative button cancels the delete, and both accounts remain.
		AppTestSupport.answer(confirm, 0, null, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, accounts().size());

		a.findViewById(R.id.btnDelete).performClick();
		// The positive button deletes the account and finishes the screen.
		AppTestSupport.answer(latestDialog(), 0, null, AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		List<UserInformation> users = accounts();
		assertEquals(1, users.size());
		assertEquals("keep@example.com", users.get(0).getAddress());
		// The bookmarks kept under the deleted account's number are gone too.
		assertEquals(0, new MyDBHelper(app(), "NEW", "" + number).selectAll().size());
	}

	@Test
	public void loadedAccountUpdatedAndDeleted() {
		saveAccount("a@example.com", "example.com", "pw");
		UserDB db = new UserDB(app());
		// update and delete are given the row as it was read back from the table.
		UserInformation user = accounts().get(0);
		user.setTenant("example.org");
		db.update(user);
		assertEquals("example.org", accounts().get(0).getTenant());
		db.delete(accounts().get(0));
		assertEquals(0, accounts().size());
		db.close();
	}

	@Test
	public void accountReadBackFromParcel() {
		UserInformation user = saveAccount("p@example.com", "example.com", "pw");
		// A non-zero number checks that the number survives the parcel as well.
		user.setNumber(3);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(user, 0);
		// The parcel must be rewound to position 0 before reading, or readParcelable would start
		// after the written data.
		parcel.setDataPosition(0);
		UserInformation back = parcel.readParcelable(UserInformation.class.getClassLoader());
		parcel.recycle();
		assertEquals("p@example.com", back.getAddress());
		// The password crosses the parcel in its stored, encrypted form.
		assertEquals(user.getPassword(), back.getPassword());
		assertEquals(3, back.getNumber());
	}

	@Test
	public void passwordEncryptionRoundTrip() {
		PassEncryption enc = new PassEncryption(app());
		UserDB db = new UserDB(app());
		UserInformation user = new UserInformation(app());
		// The inputs cover a short ASCII text, one longer than 16 bytes and multi-byte Japanese
		// characters. Each must encrypt to something different and decrypt back.
		for (String plain : new String[] { "secret", "a-password-longer-than-16-bytes", "パスワード16" }) {
			String stored = enc.PassEncrypt(plain, user, db);
			assertNotEquals(plain, stored);
			assertEquals(plain, enc.PassDecrypt(stored));
		}
		// An empty password stays empty instead of being encrypted.
		assertEquals("", enc.PassEncrypt("", user, db));
		db.close();
	}
}
