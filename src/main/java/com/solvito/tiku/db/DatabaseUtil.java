/*
 * Stores a status and a local path for each VOD id in SQLite. queryByVodId reads one row into a
 * LiveVod, and UpdateVodId overwrites that row by id. No method here inserts, so a row must exist
 * before an update changes anything.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's database: one row a VOD, with its download status and local path.
 */
public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The primary key allows one row per id.
		db.execSQL("create table livevod (vodId text primary key, status text, localPath text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The VOD's row, or null when there is none. */
	public LiveVod queryByVodId(String vodId) {
		Cursor c = getReadableDatabase().rawQuery(
				"select status, localPath from livevod where vodId = ?",
				new String[] { vodId });
		try {
			if (!c.moveToFirst()) return null;
			LiveVod vod = new LiveVod();
			// Columns are read by their position in the select list: 0 is status and 1 is
			// localPath.
			vod.status = c.getString(0);
			vod.localPath = c.getString(1);
			return vod;
		} finally {
			c.close();
		}
	}

	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// A null field in vod writes NULL, and an unknown id changes no rows.
		getWritableDatabase().update("livevod", values, "vodId = ?",
				new String[] { vodId });
	}
}
