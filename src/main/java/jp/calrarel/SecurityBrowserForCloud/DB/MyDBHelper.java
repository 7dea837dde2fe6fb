/*
 * Keeps favorites, each a URL and a title, in a SQLite table, with a separate database file for
 * each tenant id and user name pair. Favorite objects are written as rows and read back as new
 * Favorite objects, and the auto-assigned _id is the key that update and delete match on.
 */
package jp.calrarel.SecurityBrowserForCloud.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class MyDBHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "flashcard.db";
	private static final String TBL_NAME = "FAVO";

	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_URL = "url";
	private static final String COLUMN_TITLE = "title";

	/**
	 * The file name is the base name followed directly by the tenant id and user name, with no
	 * separator: tenant "t1" and user "bob" give "flashcard.dbt1bob".
	 */
	public MyDBHelper(Context context, String tenantId, String userName) {
		super(context.getApplicationContext(), DB_NAME + tenantId + userName,
				null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row, so an old id held by a
		// Favorite never points at a newer favorite.
		String SQL_CREATE_TBL = "CREATE TABLE IF NOT EXISTS " + TBL_NAME + " ("
				+ " " + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
				+ COLUMN_URL + " TEXT , " + COLUMN_TITLE + " TEXT " + ")";
		db.execSQL(SQL_CREATE_TBL);
	}

	public void insert(Favorite favorite) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_URL, favorite.getUrl());
		values.put(COLUMN_TITLE, favorite.getTitle());

		// The new _id returned by insert is dropped, so the passed Favorite keeps its old id;
		// selectAll is the way to learn the assigned one.
		db.insert(TBL_NAME, null, values);
	}

	public void update(Favorite favorite) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_URL, favorite.getUrl());
		values.put(COLUMN_TITLE, favorite.getTitle());

		// Matches on the primary key, so at most one row changes, and an id with no row changes
		// nothing.
		db.update(TBL_NAME, values, COLUMN_ID + "=" + favorite.getId(), null);
	}

	public void delete(Favorite favorite) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TBL_NAME, COLUMN_ID + "=" + favorite.getId(), null);
	}

	public List<Favorite> selectAll() {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null)
			return null;
		// Values are read by position, so this projection order must match the getInt and
		// getString indexes below; with no ORDER BY, rows come in the order SQLite returns them.
		Cursor cursor = db.query(TBL_NAME, new String[] { COLUMN_ID, COLUMN_URL,
				COLUMN_TITLE }, null, null, null, null, null);
		int cnt = cursor.getCount();
		cursor.moveToFirst();

		List<Favorite> list = new ArrayList<Favorite>();
		for (int i = 0; i < cnt; i++) {
			Favorite favorite = new Favorite();
			favorite.setId(cursor.getInt(0));
			favorite.setUrl(cursor.getString(1));
			favorite.setTitle(cursor.getString(2));

			list.add(favorite);
			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}
	
	/**
	 * Reads every _id first and closes the cursor, then issues one delete per collected id, so a
	 * table of n rows takes n delete statements.
	 */
	public void deleteall(){
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(TBL_NAME, new String[] { COLUMN_ID, COLUMN_URL,
				COLUMN_TITLE }, null, null, null, null, null);
		int cnt = cursor.getCount();
		cursor.moveToFirst();

		List<Favorite> list = new ArrayList<Favorite>();
		for (int i = 0; i < cnt; i++) {
			Favorite favorite = new Favorite();
			favorite.setId(cursor.getInt(0));
			favorite.setUrl(cursor.getString(1));
			favorite.setTitle(cursor.getString(2));

			list.add(favorite);
			cursor.moveToNext();
		}
		cursor.close();

		for (int i = 0; i < list.size(); i++) {
			db.delete(TBL_NAME, COLUMN_ID + "=" + list.get(i).getId(), null);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
