package com.zenbeza.quraanalsudays;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbeza.quraanalsudays.db.TracksDataSource;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start under Robolectric, its host here; not part of the default test run:
 * mvn -B -q test -Dtest=RunApp [-Dsura=N]. Prints the launcher's sura list; with a sura number,
 * clicks its row and prints the player.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	private MediaPlayer player;

	@Test
	public void run() {
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		SurasListActivity launcher = Robolectric.buildActivity(SurasListActivity.class).setup().get();
		// The host's part: the device's player would read each sura's media from the server.
		for (String url : TracksDataSource.urls)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
					new ShadowMediaPlayer.MediaInfo(300000, 0));
		ListView list = launcher.getListView();
		for (int i = 0; i < list.getCount(); i++)
			System.out.println((i + 1) + " " + list.getItemAtPosition(i));
		String sura = System.getProperty("sura");
		if (sura == null)
			return;
		shadowOf(list).performItemClick(Integer.parseInt(sura) - 1);
		MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		System.out.println(text(activity, R.id.songTitle) + "  " + text(activity, R.id.songCurrentDurationLabel)
				+ " / " + text(activity, R.id.songTotalDurationLabel)
				+ (player != null && player.isPlaying() ? "  playing" : "  not playing"));
	}

	private static CharSequence text(MediaPlayerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
