/*
 * Shows the suras, or with EXTRA_FAVORITES set only the favourite suras, and opens the clicked row
 * in MediaPlayerActivity. onCreate reads the mode and fills TracksDataSource's static arrays.
 * onResume reloads the favourites from the database on every return, so changes made in the player
 * show up in the list. A click passes the row index and the mode to the player before starting it,
 * and the options menu opens a second instance of this activity in favourites mode.
 */
package com.zenbeza.quraanalsudays;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenbeza.quraanalsudays.db.FaivorteDataSource;
import com.zenbeza.quraanalsudays.db.TracksDataSource;

/**
 * The launcher: lists the suras, or with EXTRA_FAVORITES the favourite suras, and opens the
 * clicked one in the player.
 */
public class SurasListActivity extends ListActivity {
	public static final String EXTRA_FAVORITES = "favorites";
	private boolean favorites;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		favorites = getIntent().getBooleanExtra(EXTRA_FAVORITES, false);
		if (favorites)
			setTitle("المفضلة");
		// The object itself is discarded: its constructor fills the static media, urls and trackID
		// arrays that onResume and the player read.
		new TracksDataSource(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FaivorteDataSource faivorteDataSource = new FaivorteDataSource(this);
		faivorteDataSource.open();
		faivorteDataSource.getAllFavorites();
		faivorteDataSource.close();
		// A new adapter is needed on every resume because getAllFavorites assigns new arrays, and
		// an old adapter would still hold the previous one.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				favorites ? FaivorteDataSource.favMedia : TracksDataSource.media));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes whichever array is shown, so the flag tells the player which array
		// to use.
		MediaPlayerActivity.initCurrentTrackInfo(position, favorites);
		startActivity(new Intent(this, MediaPlayerActivity.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This is the only item ever added, so onOptionsItemSelected does not check which item was
		// chosen.
		if (!favorites)
			menu.add("المفضلة");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, SurasListActivity.class).putExtra(EXTRA_FAVORITES, true));
		return true;
	}
}
