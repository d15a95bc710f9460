package com.zenbeza.quraanalsudays.db;

import android.content.Context;

import com.zenbeza.quraanalsudays.R;

/**
 * The 114 suras: their names, their URLs on the recitation server and their numbers.
 */
public class TracksDataSource {
	public static String[] media;
	public static String[] urls;
	public static int[] trackID;

	public TracksDataSource(Context context) {
		media = context.getResources().getStringArray(R.array.suras);
		String serverUrl = context.getString(R.string.server_url);
		urls = new String[media.length];
		trackID = new int[media.length];
		for (int i = 0; i < media.length; i++) {
			trackID[i] = i + 1;
			urls[i] = serverUrl + String.format("%03d", trackID[i]) + ".mp3";
		}
	}
}
