/*
 * Names the favorites table and its columns, and creates the table in favorites.db the first time
 * SQLiteOpenHelper opens a database file that does not exist yet.
 */
package com.zenbeza.quraanalsudays.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoritesOpenHelper extends SQLiteOpenHelper {
	public static final String TABLE_FAVORITES = "favorites";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_TRACK_ID = "track_id";

	public FavoritesOpenHelper(Context context) {
		// Version 1 is stored in the file, and SQLiteOpenHelper calls onUpgrade only when this
		// number is raised above the stored one.
		super(context, "favorites.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// track_id has no unique constraint, so adding the same sura twice stores two rows, and
		// deleteFavoriteItem then removes both.
		db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (" + COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_TITLE + " TEXT, " + COLUMN_URL
				+ " TEXT, " + COLUMN_TRACK_ID + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
