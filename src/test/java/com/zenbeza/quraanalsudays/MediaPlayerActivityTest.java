/*
 * Drives the app from its launcher as a user would, under Robolectric. Each test clicks a row,
 * builds MediaPlayerActivity from the intent the launcher started, and then checks views, the
 * shadow MediaPlayer, toasts, dialogs, the favourites database and the files on external storage.
 * startApp registers every sura's URL and local path with ShadowMediaPlayer and records each
 * player created. Time moves only when the main looper is idled, so positions and label updates
 * follow the idle calls. Download tests serve files over HTTP on the port of the configured server
 * URL, and the server is stopped after each test.
 */
package com.zenbeza.quraanalsudays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenbeza.quraanalsudays.db.FaivorteDataSource;
import com.zenbeza.quraanalsudays.db.TracksDataSource;
import com.zenbeza.quraanalsudays.helperclasses.MediaPlayerHolderValues;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import recitation.RecitationServer;

/** Each job of the app, from its launcher as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
	/**
	 * 300000 ms is five minutes, so the total label reads 00:05:00, and idling DURATION / 1000
	 * seconds, which is 300, reaches the end of a sura.
	 */
	private static final int DURATION = 300000;
	private SurasListActivity launcher;
	/**
	 * Kept so that a test can drive the player through its lifecycle.
	 */
	private ActivityController<MediaPlayerActivity> controller;
	private MediaPlayerActivity activity;
	/**
	 * Set by the create listener. open resets it to null, so a test can tell that no player was
	 * created.
	 */
	private MediaPlayer player;
	private HttpServer server;

	@Before
	public void startApp() {
		// A static flag; reset here so a resume offer left by an earlier test in the same class
		// loader cannot show.
		MediaPlayerHolderValues.needresumeing = false;
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		// setup runs create, start and resume, so TracksDataSource.urls is filled before the loop
		// below reads it.
		launcher = Robolectric.buildActivity(SurasListActivity.class).setup().get();
		// The device's player would read each sura's media, streamed or from its local copy.
		for (String url : TracksDataSource.urls) {
			addMedia(url);
			// The local copy is named by the URL's last path segment, for example 002.mp3 for the
			// second sura.
			addMedia(local(Uri.parse(url).getLastPathSegment()).getAbsolutePath());
		}
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	private static void addMedia(String path) {
		// ShadowMediaPlayer accepts only data sources it has info for; each one gets DURATION and
		// no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
				new ShadowMediaPlayer.MediaInfo(DURATION, 0));
	}

	private void open(SurasListActivity list, int row) {
		player = null;
		// The click runs onListItemClick, which starts an intent; getNextStartedActivity takes
		// that intent and setup builds the player from it.
		shadowOf(list.getListView()).performItemClick(row);
		controller = Robolectric.buildActivity(MediaPlayerActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		activity = controller.get();
	}

	private void open(int sura) {
		open(launcher, sura);
	}

	private static void idle(int seconds) {
		// Advances the clock and runs every task that falls due, such as timer-driven label
		// updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Runs the work the click posted, so later assertions see the updated views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		// Compares by the resource id the drawable was created from, not by pixels.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static File local(String name) {
		return new File(Environment.getExternalStorageDirectory(), "ExampleApps/QuraanAlSudays/" + name);
	}

	private void assertPosition(int expected) {
		// Allows 100 ms either way, since positions move with idled time.
		assertEquals(expected, player.getCurrentPosition(), 100);
	}

	private void assertPlaying(String title) {
		assertEquals(title, text(R.id.songTitle));
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.btn_pause, icon(R.id.btnPlay));
	}

	@Test
	public void launcherListsTheSurasByName() {
		ListView list = launcher.getListView();
		// One row per sura: the first name is at position 0 and the last at position 113.
		assertEquals(114, list.getCount());
		assertEquals("الفاتحة", list.getItemAtPosition(0));
		assertEquals("الناس", list.getItemAtPosition(113));
	}

	@Test
	public void openingASuraPlaysItAndShowsItsTimes() {
		open(1);
		assertPlaying("البقرة");
		// Row 1 is track id 2, which "%03d" turns into 002.mp3 after the server URL.
		assertEquals(DataSource.toDataSource("http://localhost:18114/002.mp3"),
				shadowOf(player).getDataSource());
		assertEquals(DURATION, ((SeekBar) activity.findViewById(R.id.songProgressBar)).getMax());
		assertEquals("00:05:00", text(R.id.songTotalDurationLabel));
		idle(2);
		assertEquals("00:00:02", text(R.id.songCurrentDurationLabel));
	}

	@Test
	public void playButtonTogglesPlayback() {
		open(0);
		click(R.id.btnPlay);
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.btn_play, icon(R.id.btnPlay));
		click(R.id.btnPlay);
		assertPlaying("الفاتحة");
	}

	@Test
	public void nextAndPreviousWrapAroundTheList() {
		// From the last row, next wraps to row 0, previous from row 0 wraps back to row 113, and
		// previous from there goes to row 112.
		open(113);
		click(R.id.btnNext);
		assertPlaying("الفاتحة");
		click(R.id.btnPrevious);
		assertPlaying("الناس");
		click(R.id.btnPrevious);
		assertPlaying("الفلق");
		click(R.id.btnNext);
		assertPlaying("الناس");
	}

	@Test
	public void forwardAndBackwardSkipFiveSecondsWithinTheSura() {
		open(0);
		// Trace: pausing at 3000 and skipping back 5 s clamps to 0, not -2000. Playing 10 s gives
		// 10000, forward gives 15000 and back gives 10000. Idling 288 s reaches 298000, and
		// forward then clamps to 300000 instead of 303000.
		idle(3);
		click(R.id.btnPlay);
		click(R.id.btnBackward);
		assertPosition(0);
		click(R.id.btnPlay);
		idle(10);
		click(R.id.btnForward);
		assertPosition(15000);
		click(R.id.btnBackward);
		assertPosition(10000);
		idle(DURATION / 1000 - 12);
		click(R.id.btnPlay);
		click(R.id.btnForward);
		assertPosition(DURATION);
	}

	@Test
	public void onlyDraggingTheSeekBarSeeks() {
		open(0);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.songProgressBar);
		// Only a change marked fromUser moves the player, to 120000. setProgress below reports
		// fromUser false, so the position stays at 121000, not 60000.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 120000, true);
		idle(1);
		assertEquals("00:02:00", text(R.id.songCurrentDurationLabel));
		bar.setProgress(60000);
		shadowOf(Looper.getMainLooper()).idle();
		assertPosition(121000);
	}

	@Test
	public void repeatAndShuffleSwitchEachOtherOff() {
		open(0);
		// Repeat on, then shuffle on turns repeat off, then repeat on turns shuffle off, and a
		// second repeat turns repeat off again.
		click(R.id.btnRepeat);
		assertEquals(R.drawable.btn_repeat_focused, icon(R.id.btnRepeat));
		assertEquals("تفعيل تكرار السور", ShadowToast.getTextOfLatestToast());
		click(R.id.btnShuffle);
		assertEquals(R.drawable.btn_shuffle_focused, icon(R.id.btnShuffle));
		assertEquals(R.drawable.btn_repeat, icon(R.id.btnRepeat));
		click(R.id.btnRepeat);
		assertEquals(R.drawable.btn_shuffle, icon(R.id.btnShuffle));
		click(R.id.btnRepeat);
		assertEquals(R.drawable.btn_repeat, icon(R.id.btnRepeat));
		assertEquals(" إلغاء تكرار السورة", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void whenASuraEndsRepeatReplaysItShufflePicksOneElseTheNextPlays() {
		open(0);
		// Idling one second past the end fires completion: with neither mode on, row 0 ends and
		// row 1 plays. With repeat, row 1 restarts near zero. Shuffle picks at random, so only the
		// title's membership is checked.
		idle(DURATION / 1000 + 1);
		assertPlaying("البقرة");
		click(R.id.btnRepeat);
		idle(DURATION / 1000 + 1);
		assertPlaying("البقرة");
		assertTrue(player.getCurrentPosition() < 5000);
		click(R.id.btnShuffle);
		idle(DURATION / 1000 + 1);
		assertTrue(Arrays.asList(TracksDataSource.media).contains(text(R.id.songTitle)));
		assertTrue(player.isPlaying());
	}

	@Test
	public void favouriteButtonAddsAndRemovesTheSura() {
		open(2);
		click(R.id.btnfaivorte);
		assertEquals(R.drawable.btn_favoirte_focused, icon(R.id.btnfaivorte));
		assertEquals("تم إضافة السورة إلى المفضلة...", ShadowToast.getTextOfLatestToast());
		// Adding a favourite reloads the static array, so it holds just this sura.
		assertArrayEquals(new String[] { "آل عمران" }, FaivorteDataSource.favMedia);
		click(R.id.btnNext);
		// The icon follows the sura now shown: row 3 is not a favourite, and going back to row 2
		// lets the next click remove it.
		assertEquals(R.drawable.btn_favoirte, icon(R.id.btnfaivorte));
		click(R.id.btnPrevious);
		click(R.id.btnfaivorte);
		assertEquals(R.drawable.btn_favoirte, icon(R.id.btnfaivorte));
		assertEquals("تم حذف السورة من المفضلة ...", ShadowToast.getTextOfLatestToast());
		assertEquals(0, FaivorteDataSource.favMedia.length);
	}

	@Test
	public void favouritesAreKeptAndAFavouriteOpensFocused() {
		open(2);
		click(R.id.btnfaivorte);
		FaivorteDataSource dataSource = new FaivorteDataSource(activity);
		dataSource.open();
		// A sura that was never added deletes nothing, so the call returns false and the stored
		// favourite stays.
		assertFalse(dataSource.deleteFavoriteItem(TracksDataSource.trackID[3]));
		dataSource.getAllFavorites();
		dataSource.close();
		assertArrayEquals(new int[] { TracksDataSource.trackID[2] }, FaivorteDataSource.favTrackID);
		// A fresh launcher and player still show row 2 as favourite, so the state is read from the
		// database, not from the earlier activity.
		open(Robolectric.buildActivity(SurasListActivity.class).setup().get(), 2);
		assertEquals(R.drawable.btn_favoirte_focused, icon(R.id.btnfaivorte));
	}

	@Test
	public void favouritesListOpensAFavouriteInThePlayer() {
		open(2);
		click(R.id.btnfaivorte);
		open(5);
		click(R.id.btnfaivorte);
		// Menu item 0 is the launcher's only item; its intent carries the favourites extra.
		shadowOf(launcher).clickMenuItem(0);
		SurasListActivity favorites = Robolectric.buildActivity(SurasListActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		assertEquals(2, favorites.getListView().getCount());
		// Favourites are listed in the order they were added, so row 1 is the second one added,
		// the sura at launcher row 5.
		open(favorites, 1);
		assertPlaying("الأنعام");
		assertEquals(R.drawable.btn_favoirte_focused, icon(R.id.btnfaivorte));
	}

	private void serve(String name, byte[] bytes) throws Exception {
		File folder = Files.createTempDirectory("recitations").toFile();
		Files.write(new File(folder, name).toPath(), bytes);
		server = RecitationServer.start(folder,
				Uri.parse(activity.getString(R.string.server_url)).getPort());
		// Runs AsyncTask work on the calling thread, so a download finishes within the dialog
		// click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void downloadSavesTheSuraAndItPlaysFromTheLocalCopy() throws Exception {
		open(0);
		byte[] audio = new byte[5000];
		// A fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(audio);
		serve("001.mp3", audio);
		click(R.id.btndownload);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(audio, Files.readAllBytes(local("001.mp3").toPath()));
		// The key is "sura_" plus the row index.
		assertTrue(activity.getSharedPreferences("DownloadedSuras", Context.MODE_PRIVATE)
				.getBoolean("sura_0", false));
		open(0);
		// Opening the sura again reads the saved file instead of the URL.
		assertEquals("يتم قراءة الملف من الذاكرة الداخلية..", ShadowToast.getTextOfLatestToast());
		assertEquals(DataSource.toDataSource(local("001.mp3").getAbsolutePath()),
				shadowOf(player).getDataSource());
	}

	@Test
	public void downloadNoOrANameTheServerLacksOrADroppedConnectionLeavesNoFile() throws Exception {
		open(0);
		serve("001.mp3", new byte[10]);
		click(R.id.btndownload);
		// The negative button declines, so nothing is fetched.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(local("001.mp3").exists());
		open(1);
		// This server has only 001.mp3, so 002.mp3 gets a 404.
		click(R.id.btndownload);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertFalse(local("002.mp3").exists());
		server.stop(0);
		server = HttpServer.create(new InetSocketAddress("localhost",
				Uri.parse(activity.getString(R.string.server_url)).getPort()), 0);
		server.createContext("/", exchange -> {
			// A length of 0 makes the response chunked. 5000 bytes are sent, then the exception
			// drops the connection before the body ends, and no partial file or flag may remain.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[5000]);
			exchange.getResponseBody().flush();
			throw new IOException("The connection drops halfway");
		});
		server.start();
		click(R.id.btndownload);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertFalse(local("002.mp3").exists());
		assertFalse(activity.getSharedPreferences("DownloadedSuras", Context.MODE_PRIVATE)
				.getBoolean("sura_1", false));
	}

	@Test
	public void shareNeedsTheDownloadedFileThenSendsIt() throws Exception {
		open(0);
		// With no local copy, this button only shows a toast and starts no activity.
		click(R.id.btnPlaylist);
		assertEquals("يجب عليك تحميل السورة قبل مشاركتها", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		Files.write(local("001.mp3").toPath(), new byte[10]);
		click(R.id.btnPlaylist);
		// The started intent wraps the send intent in EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/*", send.getType());
		assertEquals(Uri.fromFile(local("001.mp3")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// A full stop and restart of the player leaves the same sura playing.
		controller.pause().stop().restart().resume();
		assertPlaying("الفاتحة");
	}

	private void back() {
		// Only a key-down event is sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backThenReopeningTheSuraContinuesWhereItStopped() {
		open(0);
		// After 30 s, back then reopening the same sura offers to resume, and yes seeks to 30000.
		idle(30);
		back();
		open(0);
		assertEquals("متابعة السوره",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertPlaying("الفاتحة");
		assertPosition(30000);
	}

	@Test
	public void resumeNoStartsAtZeroAndAnotherSuraAsksNothing() {
		open(0);
		idle(30);
		back();
		open(1);
		// Opening a different sura asks nothing, and answering no for the same sura restarts it at
		// 0.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertPlaying("البقرة");
		idle(30);
		back();
		open(1);
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertPlaying("البقرة");
		assertPosition(0);
	}

	@Test
	public void callsPauseAndIdleResumesOnlyWhatACallPaused() {
		open(0);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing pauses playback and idle resumes it; off-hook pauses it too.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player.isPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertPlaying("الفاتحة");
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(player.isPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The click pauses playback by hand after the call resumed it, so a later call's idle must
		// not resume it.
		click(R.id.btnPlay);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(player.isPlaying());
	}

	@Test
	public void withoutNetworkOrLocalCopyTheErrorDialogShows() {
		// No active network and no local copy leaves the app nothing to read.
		shadowOf((ConnectivityManager) launcher.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		open(0);
		assertEquals("حدث خطأ أثناء قراءة الملف",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Still null from open, so no MediaPlayer was created.
		assertNull(player);
	}

	@Test
	public void anInterstitialShowsAfterSixtySeconds() {
		open(0);
		// Opening the player logs the SDK init. showAd is logged only after 60 s: none at 59 s and
		// one by 61 s.
		assertFalse(ShadowLog.getLogsForTag("StartAppSDK").isEmpty());
		idle(59);
		assertTrue(ShadowLog.getLogsForTag("StartAppAd").isEmpty());
		idle(2);
		assertEquals("showAd", ShadowLog.getLogsForTag("StartAppAd").get(0).msg);
	}
}
