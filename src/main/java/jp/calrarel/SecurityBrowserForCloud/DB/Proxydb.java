/*
 * Keeps one proxy user name and password in table INFO. insertorUpdate asks getID whether a row
 * exists, inserting when the table is empty and otherwise rewriting every row. delete clears the
 * table, and selectAll returns the first row as a ProxyInformation.
 */
package jp.calrarel.SecurityBrowserForCloud.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Proxydb extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "ProxyInformation.db";
	private static final String TBL_NAME = "INFO";

	private static final String COLUMN_USER = "user";
	private static final String COLUMN_PASSWORD = "password";
	private static final String COLUMN_ID = "insertorupdate";

	public Proxydb(Context context) {
		super(context.getApplicationContext(), DB_NAME,
				null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TBL_NAME
				+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
				+ COLUMN_USER + " TEXT ," + COLUMN_PASSWORD + " TEXT ," + COLUMN_ID + " int " + ");");
	}

	public void insertorUpdate(ProxyInformation proxyinformation) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_USER,proxyinformation.getUser());
		values.put(COLUMN_PASSWORD,proxyinformation.getPass());
		// marker value read back by getID() once a row exists
		values.put(COLUMN_ID, 100);

		// getID gives -1 for an empty table or any read failure and the stored marker otherwise,
		// so once a row exists, saves go to update.
		if(getID() == -1){
			db.insert(TBL_NAME, null, values);
		}else{
			update(values);
		}
	}
	public void update(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause updates every row, which here is the single row that insertorUpdate
		// creates.
		db.update(TBL_NAME, values, null, null);
	}
	private int getID(){
		SQLiteDatabase db = getWritableDatabase();
		// On an empty cursor moveToFirst fails and getInt throws; try-with-resources closes the
		// cursor before the catch lets -1 be returned.
		try (Cursor cursor = db.query(TBL_NAME, new String[]{COLUMN_USER,COLUMN_PASSWORD,COLUMN_ID}, null, null,
					null, null, null)) {
			cursor.moveToFirst();
			return cursor.getInt(2);
		} catch (Exception e) {
		}
		return -1;
	}

	public void delete(ProxyInformation proxyinformation) {
		SQLiteDatabase db = getWritableDatabase();
		// The argument is not read; a null where clause deletes every row.
		db.delete(TBL_NAME,null, null);
	}

	public ProxyInformation selectAll() {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null)
			return null;
		Cursor cursor = db.query(TBL_NAME, new String[] { COLUMN_USER,COLUMN_PASSWORD,COLUMN_ID },
				null, null, null, null, null);
		cursor.moveToFirst();

		ProxyInformation proxyinformation = new ProxyInformation();
		// With no rows, the returned object keeps whatever its no-argument constructor set.
		if(cursor.getCount() > 0){
			proxyinformation.setUser(cursor.getString(0));
			proxyinformation.setPass(cursor.getString(1));
			
		}
		cursor.moveToNext();
		cursor.close();

		return proxyinformation;
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
