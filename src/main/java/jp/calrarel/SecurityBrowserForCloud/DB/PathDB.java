/*
 * Stores Path objects as rows of table INFO, each holding the path text and the Path's id in
 * column columnid, next to an auto-assigned _id. Update, delete and deleteall match rows on
 * columnid rather than _id, so rows are keyed by the caller's id. Insert never checks for an
 * existing row, so two inserts with one id leave two rows that later matches treat together.
 */
package jp.calrarel.SecurityBrowserForCloud.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class PathDB extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "PathDBVERSECOND.db";
	private static final String TBL_NAME = "INFO";

	private static final String COLUMN_PATH = "address";
	/**
	 * Holds the same column name as COLUMN_PATHID, which is why where clauses built from it hit
	 * the column that insert fills from getId().
	 */
	private static String COLUMN_ID = "columnid";
	private static final String COLUMN_PATHID = "columnid";

	public PathDB(Context context) {
		super(context.getApplicationContext(), DB_NAME,
				null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TBL_NAME
				+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
				+ COLUMN_PATH + " TEXT," + COLUMN_PATHID + " int " + ");");
	}

	public void insert(Path path) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_PATH, path.getPath());
		values.put(COLUMN_PATHID, path.getId());

		 // The second argument is the null-column hack, which SQLite's insert consults only when
		 // values is empty; values always holds two entries here, so this is a plain insert.
		 db.insert(TBL_NAME, COLUMN_ID + "=" + path.getId(), values);
	}

	public void update(Path path) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_PATH, path.getPath());
		values.put(COLUMN_PATHID, path.getId());

		db.update(TBL_NAME, values, COLUMN_ID + "=" + path.getId(), null);
	}

	public void delete(Path path) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TBL_NAME, COLUMN_ID + "=" + path.getId(), null);
	}
	
	public List<Path> selectAll() {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null)
			return null;
		// _id is left out of the projection, so each Path's id comes from columnid, read at
		// position 1.
		Cursor cursor = db.query(TBL_NAME, new String[] { COLUMN_PATH,COLUMN_PATHID },
				null, null, null, null, null);
		int cnt = cursor.getCount();
		cursor.moveToFirst();

		List<Path> list = new ArrayList<Path>();
		for (int i = 0; i < cnt; i++) {
			Path path = new Path();
			path.setPath(cursor.getString(0));
			path.setId(cursor.getInt(1));

			list.add(path);
			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}
	public void deleteall(){
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(TBL_NAME, new String[] { COLUMN_PATH,COLUMN_PATHID },
				null, null, null, null, null);
		int cnt = cursor.getCount();
		cursor.moveToFirst();

		List<Path> list = new ArrayList<Path>();
		for (int i = 0; i < cnt; i++) {
			Path path = new Path();
			path.setPath(cursor.getString(0));
			path.setId(cursor.getInt(1));

			list.add(path);
			cursor.moveToNext();
		}
		cursor.close();

		// All rows that share a columnid go with the first delete for that id, and the repeats
		// match nothing.
		for (int i = 0; i < list.size(); i++) {
			db.delete(TBL_NAME, COLUMN_ID + "=" + list.get(i).getId(), null);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
