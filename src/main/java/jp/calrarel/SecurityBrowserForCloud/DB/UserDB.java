/*
 * Stores user records (address, tenant, password, keys, status flags and client-certificate
 * fields) as rows of table INFO in UserInformation.db at schema version 2. insert writes a row and
 * then rewrites it so that number equals the new _id, while update and delete find rows by
 * getId(). selectAll copies the stored check value into both cheack and cheackDefault, and every
 * write chooses between the two through getCheckChange(), so a loaded user with no edits writes
 * back what was stored. Files made at version 1 gain the four client-certificate columns through
 * onUpgrade.
 */
package jp.calrarel.SecurityBrowserForCloud.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class UserDB extends SQLiteOpenHelper {
	/**
	 * Raising this makes the helper call onUpgrade with the file's old version the next time the
	 * database opens.
	 */
	private static final int DB_VERSION = 2;
	private static final String DB_NAME = "UserInformation.db";
	private static final String TBL_NAME = "INFO";

	private static final String COLUMN_ADDRESS = "address";
	private static final String COLUMN_TENANT = "tenant";
	private static final String COLUMN_PASSWORD = "password";
	private static final String COLUMN_ACCESSKEY = "accesskey";
	private static final String COLUMN_DEVICEID = "deviceid";
	private static final String COLUMN_PASSCHEACK = "passcheack";
	private static final String COLUMN_CHEACK = "cheack";
	private static final String COLUMN_NUMBER = "number";
	private static final String COLUMN_AUTOLOGUN = "autologin";
	private static final String COLUMN_STATUS = "status";
	private static final String COLUMN_COMMENT = "comment";
	/**
	 * The primary key that update, delete and updatenumber match on.
	 */
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_CLIENT = "client";
	private static final String COLUMN_APPLYKEY = "applykey";
	private static final String COLUMN_CLIENTCERT_UNIQUE_ID = "clientcert_unique_id";
	private static final String COLUMN_CLIENTCERT_APPLY_KEY = "clientcert_apply_key";
	private static final String COLUMN_CLIENTCERT_APPROVAL_STATUS = "clientcert_approval_status";
	private static final String COLUMN_CLIENTCERT_APPROVAL_COMMENT = "clientcert_approval_comment";

	public UserDB(Context context) {
		super(context.getApplicationContext(), DB_NAME,
				null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// When SQLiteOpenHelper creates a new file its version is 0, so only setVersion runs here;
		// onUpgrade is reached from this method only if it runs on a file with a nonzero version.
		final int version = db.getVersion();
		if (version != DB_VERSION) {
			db.beginTransaction();
			try {
				if (version == 0) {
				}else {
					onUpgrade(db, version,DB_VERSION);
				}
				db.setVersion(DB_VERSION);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// The create statement already holds all version 2 columns, so a new file needs none of
		// the ALTER steps in onUpgrade.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TBL_NAME
				+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
				+ COLUMN_ADDRESS + " TEXT ," + COLUMN_TENANT + " TEXT ,"
				+ COLUMN_PASSWORD + " TEXT ," + COLUMN_ACCESSKEY + " TEXT ," 
				+ COLUMN_DEVICEID + " TEXT ," + COLUMN_PASSCHEACK + " int ,"
				+ COLUMN_CHEACK + " int ," + COLUMN_NUMBER + " int ," 
				+ COLUMN_AUTOLOGUN + " int ," + COLUMN_STATUS + " int ," 
				+ COLUMN_COMMENT + " TEXT," + COLUMN_APPLYKEY + " TEXT ,"
				+ COLUMN_CLIENT + " int, "
				+ COLUMN_CLIENTCERT_UNIQUE_ID + " TEXT ,"
				+ COLUMN_CLIENTCERT_APPLY_KEY + " TEXT ,"
				+ COLUMN_CLIENTCERT_APPROVAL_STATUS + " TEXT ,"
				+ COLUMN_CLIENTCERT_APPROVAL_COMMENT + " TEXT);");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// A version 1 file gets the four client-certificate columns, and its existing rows hold
		// NULL in them; a file already at 2 skips this block.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE " + TBL_NAME + " ADD COLUMN " + COLUMN_CLIENTCERT_UNIQUE_ID + " TEXT ");
			db.execSQL("ALTER TABLE " + TBL_NAME + " ADD COLUMN " + COLUMN_CLIENTCERT_APPLY_KEY + " TEXT ");
			db.execSQL("ALTER TABLE " + TBL_NAME + " ADD COLUMN " + COLUMN_CLIENTCERT_APPROVAL_STATUS + " TEXT ");
			db.execSQL("ALTER TABLE " + TBL_NAME + " ADD COLUMN " + COLUMN_CLIENTCERT_APPROVAL_COMMENT + " TEXT ");
		}
	}

	public void insert(UserInformation user) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_ADDRESS, user.getAddress());
		values.put(COLUMN_TENANT, user.getTenant());
		values.put(COLUMN_PASSWORD, user.getPassword());
		values.put(COLUMN_ACCESSKEY, user.getAccessKey());
		values.put(COLUMN_DEVICEID, user.getsDeviceId());
		values.put(COLUMN_PASSCHEACK, user.getPasscheack());
		// getCheckChange() decides whether the edited value or the one loaded by selectAll goes to
		// the column; updatenumber and update repeat the same choice.
		if(user.getCheckChange())
			values.put(COLUMN_CHEACK, user.getCheack());
		else
			values.put(COLUMN_CHEACK, user.getCheackDefault());
		values.put(COLUMN_NUMBER, user.getNumber());
		values.put(COLUMN_AUTOLOGUN, user.getAutoLogin());
		values.put(COLUMN_STATUS, user.getApprovalStatus());
		values.put(COLUMN_COMMENT, user.getApprovalComment());
		values.put(COLUMN_APPLYKEY, user.getApplyKey());
		values.put(COLUMN_CLIENT, user.getClientCheack());
		values.put(COLUMN_CLIENTCERT_UNIQUE_ID, user.getClientCertUniqueID());
		values.put(COLUMN_CLIENTCERT_APPLY_KEY, user.getClientCertApplyKey());
		values.put(COLUMN_CLIENTCERT_APPROVAL_STATUS, user.getClientCertApprovalStatus());
		values.put(COLUMN_CLIENTCERT_APPROVAL_COMMENT, user.getClientCertApprovalComment());

		// insert returns the new row id as a long, or -1 when the row could not be written; the
		// cast keeps it for the where clause, and with -1 the follow-up update matches no row.
		int id = (int)db.insert(TBL_NAME, null, values);
		updatenumber(user, id);

	}
	/**
	 * Rewrites every column of the new row with number set to its _id: if the largest _id ever
	 * used was 4, the new row gets 5 and so does number.
	 */
	private void updatenumber(UserInformation user, int id) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_ADDRESS, user.getAddress());
		values.put(COLUMN_TENANT, user.getTenant());
		values.put(COLUMN_PASSWORD, user.getPassword());
		values.put(COLUMN_ACCESSKEY, user.getAccessKey());
		values.put(COLUMN_DEVICEID, user.getsDeviceId());
		values.put(COLUMN_PASSCHEACK, user.getPasscheack());
		if(user.getCheckChange())
			values.put(COLUMN_CHEACK, user.getCheack());
		else
			values.put(COLUMN_CHEACK, user.getCheackDefault());
		values.put(COLUMN_NUMBER, id);
		values.put(COLUMN_AUTOLOGUN, user.getAutoLogin());
		values.put(COLUMN_STATUS, user.getApprovalStatus());
		values.put(COLUMN_COMMENT, user.getApprovalComment());
		values.put(COLUMN_APPLYKEY, user.getApplyKey());
		values.put(COLUMN_CLIENT, user.getClientCheack());
		values.put(COLUMN_CLIENTCERT_UNIQUE_ID, user.getClientCertUniqueID());
		values.put(COLUMN_CLIENTCERT_APPLY_KEY, user.getClientCertApplyKey());
		values.put(COLUMN_CLIENTCERT_APPROVAL_STATUS, user.getClientCertApprovalStatus());
		values.put(COLUMN_CLIENTCERT_APPROVAL_COMMENT, user.getClientCertApprovalComment());

		// The where clause uses the id that insert returned, not the object's getId(), which
		// insert never reads.
		db.update(TBL_NAME, values, COLUMN_ID + "=" + id, null);
	}
	/**
	 * Matches the row by getId(), the _id that selectAll reads. number holds the same value once
	 * insert has run.
	 */
	public void update(UserInformation user) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_ADDRESS, user.getAddress());
		values.put(COLUMN_TENANT, user.getTenant());
		values.put(COLUMN_PASSWORD, user.getPassword());
		values.put(COLUMN_ACCESSKEY, user.getAccessKey());
		values.put(COLUMN_DEVICEID, user.getsDeviceId());
		values.put(COLUMN_PASSCHEACK, user.getPasscheack());
		if(user.getCheckChange())
			values.put(COLUMN_CHEACK, user.getCheack());
		else
			values.put(COLUMN_CHEACK, user.getCheackDefault());
		// number is written from the object, so whatever getNumber() holds replaces the copy of
		// _id that insert stored.
		values.put(COLUMN_NUMBER, user.getNumber());
		values.put(COLUMN_AUTOLOGUN, user.getAutoLogin());
		values.put(COLUMN_STATUS, user.getApprovalStatus());
		values.put(COLUMN_COMMENT, user.getApprovalComment());
		values.put(COLUMN_APPLYKEY, user.getApplyKey());
		values.put(COLUMN_CLIENT, user.getClientCheack());
		values.put(COLUMN_CLIENTCERT_UNIQUE_ID, user.getClientCertUniqueID());
		values.put(COLUMN_CLIENTCERT_APPLY_KEY, user.getClientCertApplyKey());
		values.put(COLUMN_CLIENTCERT_APPROVAL_STATUS, user.getClientCertApprovalStatus());
		values.put(COLUMN_CLIENTCERT_APPROVAL_COMMENT, user.getClientCertApprovalComment());

		db.update(TBL_NAME, values, COLUMN_ID + "=" + user.getId(), null);
	}

	public void delete(UserInformation user) {
		SQLiteDatabase db = getWritableDatabase();
		// Removes only the row with that _id; other rows keep their ids and numbers.
		db.delete(TBL_NAME, COLUMN_ID + "=" + user.getId(), null);
	}

	/**
	 * Every column is read by its index in the projection, 0 to 17. Adding or moving a column in
	 * the projection shifts every index after it. Returns null only when no database can be
	 * opened, and an empty table gives an empty list.
	 */
	public List<UserInformation> selectAll(Context context) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null)
			return null;
		Cursor cursor = db.query(TBL_NAME, new String[] { COLUMN_ADDRESS,
				COLUMN_TENANT, COLUMN_PASSWORD, COLUMN_ACCESSKEY,
				COLUMN_DEVICEID, COLUMN_PASSCHEACK, COLUMN_CHEACK,
				COLUMN_NUMBER, COLUMN_AUTOLOGUN, COLUMN_STATUS,
				COLUMN_COMMENT, COLUMN_APPLYKEY, COLUMN_CLIENT,
				COLUMN_CLIENTCERT_UNIQUE_ID, COLUMN_CLIENTCERT_APPLY_KEY,
				COLUMN_CLIENTCERT_APPROVAL_STATUS, COLUMN_CLIENTCERT_APPROVAL_COMMENT,
				COLUMN_ID
		}, null, null, null, null, null);
		// No ORDER BY is given, so rows come in the order SQLite returns them.
		int cnt = cursor.getCount();
		cursor.moveToFirst();

		List<UserInformation> list = new ArrayList<UserInformation>();
		for (int i = 0; i < cnt; i++) {
			// Each record gets the caller's context through its constructor.
			UserInformation user = new UserInformation(context);
			user.setAddress(cursor.getString(0));
			user.setTenant(cursor.getString(1));
			user.setPassword(cursor.getString(2));
			user.setAccessKey(cursor.getString(3));
			user.setsDeviceId(cursor.getString(4));
			user.setPasscheack(cursor.getInt(5));
			// Both fields get the stored value, so a save without edits writes the same check
			// value back.
			int check = cursor.getInt(6);
			user.setCheack(check);
			user.setCheackDefault(check);
			user.setNumber(cursor.getInt(7));
			user.setAutoLogin(cursor.getInt(8));
			user.setApprovalStatus(cursor.getInt(9));
			user.setApprovalComment(cursor.getString(10));
			user.setApplyKey(cursor.getString(11));
			user.setClientCheack(cursor.getInt(12));
			user.setClientCertUniqueID(cursor.getString(13));
			user.setClientCertApplyKey(cursor.getString(14));
			user.setClientCertApprovalStatus(cursor.getString(15));
			user.setClientCertApprovalComment(cursor.getString(16));
			// _id is read last, at index 17, and is what update and delete later match on.
			user.setId(cursor.getInt(17));

			list.add(user);
			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}
}
