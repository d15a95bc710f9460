/*
 * Stores the favourite suras in the SQLite table defined by FavoritesOpenHelper and loads them
 * into two static arrays that the list and the player read. open must run before
 * insertFaviroteTrack, deleteFavoriteItem or getAllFavorites, because only open sets the database
 * field. close closes the helper's database.
 */
package com.zenbeza.quraanalsudays.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The favourite suras, kept in SQLite; getAllFavorites fills favMedia and favTrackID in the order
 * they were added.
 */
public class FaivorteDataSource {
	/**
	 * favMedia and favTrackID run in parallel, so index i of each comes from the same row. Both
	 * stay null until getAllFavorites first runs.
	 */
	public static String[] favMedia;
	public static int[] favTrackID;

	private final FavoritesOpenHelper helper;
	private SQLiteDatabase database;

	public FaivorteDataSource(Context context) {
		helper = new FavoritesOpenHelper(context);
	}

	public void open() {
		database = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public void insertFaviroteTrack(String title, String url, int trackID) {
		ContentValues values = new ContentValues();
		values.put(FavoritesOpenHelper.COLUMN_TITLE, title);
		values.put(FavoritesOpenHelper.COLUMN_URL, url);
		values.put(FavoritesOpenHelper.COLUMN_TRACK_ID, trackID);
		database.insert(FavoritesOpenHelper.TABLE_FAVORITES, null, values);
	}

	public boolean deleteFavoriteItem(int trackID) {
		// Removes every row with that track id and returns true if at least one was deleted. If
		// the sura was not a favourite, it returns false.
		return database.delete(FavoritesOpenHelper.TABLE_FAVORITES,
				FavoritesOpenHelper.COLUMN_TRACK_ID + " = ?",
				new String[] { String.valueOf(trackID) }) > 0;
	}

	public void getAllFavorites() {
		Cursor cursor = database.query(FavoritesOpenHelper.TABLE_FAVORITES, new String[] {
				FavoritesOpenHelper.COLUMN_TITLE, FavoritesOpenHelper.COLUMN_TRACK_ID }, null, null,
				null, null, FavoritesOpenHelper.COLUMN_ID);
		try {
			// An empty table gives zero-length arrays, not null.
			favMedia = new String[cursor.getCount()];
			favTrackID = new int[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				// The column indexes follow the projection above: 0 is the title and 1 is the
				// track_id.
				favMedia[i] = cursor.getString(0);
				favTrackID[i] = cursor.getInt(1);
			}
		} finally {
			cursor.close();
		}
	}
}
