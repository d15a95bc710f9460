/*
 * A full-screen audio player for a list of sura tracks, whose titles and URLs are static arrays
 * set by initCurrentTrackInfo and indexed by the static currentTrack. playTrack plays a copy
 * already downloaded to external storage if one exists, or otherwise streams the URL when a
 * network is up. It keeps a single MediaPlayer, which startPlayProgressUpdater polls once a
 * second, and the completion listener picks the next, a random or the same index. Other features
 * are a download AsyncTask with a progress dialog, favourites kept through FaivorteDataSource,
 * sharing a downloaded file, pausing during phone calls, saving a resume point on Back, and
 * interstitial ads shown on a call counter.
 */
package com.zenbeza.quraanalsudays;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbeza.quraanalsudays.db.FaivorteDataSource;
import com.zenbeza.quraanalsudays.db.TracksDataSource;
import com.zenbeza.quraanalsudays.helperclasses.MediaPlayerHolderValues;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Random;

public class MediaPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Name of the private preferences file where onPostExecute records each finished download.
	 */
	private static final String DownloadedSuras = "DownloadedSuras";
	private static int lastSeekerCheckPoint = 0;
	/**
	 * Index into currentTrack_Title, currentTrack_URL and TracksDataSource.trackID. It is static,
	 * so a value set through initCurrentTrackInfo before the activity exists is the track that
	 * onStart plays.
	 */
	public static Integer currentTrack = 1;
	public static Integer favCurrentTrack = 0;

	/**
	 * Both arrays refer to the TracksDataSource arrays assigned in initCurrentTrackInfo, so index
	 * i of each array, and of trackID, describes the same track.
	 */
	public static String[] currentTrack_Title;
	public static String[] currentTrack_URL;

	private ImageButton btnPlay;
	private ImageButton btnForward;
	private ImageButton btnBackward;
	private ImageButton btnNext;
	private ImageButton btnPrevious;
	private ImageButton btnPlaylist;
	private ImageButton btnRepeat;
	private ImageButton btnShuffle;
	private ImageButton btnDownload;
	private ImageButton btnFaviorte;

	private ImageView singerImage;
	private SeekBar songProgressBar;
	private TextView songTitleLabel;
	private TextView songCurrentDurationLabel;
	private TextView songTotalDurationLabel;
	private FaivorteDataSource faivorteDataSource;
	TracksDataSource tracksDataSource;

	/**
	 * Posts the one-second progress refresh; it is kept separate from adHandler.
	 */
	private final Handler handler = new Handler();
	private MediaPlayer mMediaPlayer;

	private AdView adView;
	private StartAppAd startAppAd = new StartAppAd(this);

	private boolean isRepeat = false;
	private boolean isShuffle = false;
	private boolean isFaivorte = false;
	/**
	 * Set only when a ringing or active call pauses a playing track, so that the idle state
	 * restarts only that playback and not a track the user paused.
	 */
	private boolean isPausedByCall = false;

	/**
	 * One download flag per sura slot (114 entries), read by startDownload; DownloadSura clears
	 * every flag.
	 */
	final boolean[] selected_suras = new boolean[114];
	private boolean isSingleDownload = false;
	private String basicFolder = "ExampleApps/";
	private String basicReciter = "QuraanAlSudays";
	private String reciterName = "السديس";
	/**
	 * A path relative to the external storage root, here "ExampleApps/QuraanAlSudays". playTrack,
	 * shareSura and doInBackground all build "<root>/<downloadFolder>/<filename>" from it.
	 */
	private String downloadFolder = basicFolder + basicReciter;
	private String filename;
	private String path;
	/**
	 * Set by playTrack when a local file exists or the device is online; onKeyDown saves a resume
	 * point only while it is true.
	 */
	private boolean isfileaccessable = false;

	private NotificationManager mNotificationManager;
	/**
	 * Counts interstitial_Load calls; an ad is scheduled only on counts divisible by 3.
	 */
	int loadad = 0;

	public void onSurfaceCreated() {
	}

	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog mProgressDialog;
	private TextView typeOfReading;
	PhoneStateListener listener;
	TelephonyManager telephonyManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
		// The window feature has to be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.player);

		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnForward = (ImageButton) findViewById(R.id.btnForward);
		btnBackward = (ImageButton) findViewById(R.id.btnBackward);
		btnNext = (ImageButton) findViewById(R.id.btnNext);
		btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
		btnPlaylist = (ImageButton) findViewById(R.id.btnPlaylist);
		btnRepeat = (ImageButton) findViewById(R.id.btnRepeat);
		btnShuffle = (ImageButton) findViewById(R.id.btnShuffle);
		btnDownload = (ImageButton) findViewById(R.id.btndownload);
		btnFaviorte = (ImageButton) findViewById(R.id.btnfaivorte);

		singerImage = (ImageView) findViewById(R.id.singerMediaPlayerImage);

		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
		songTitleLabel = (TextView) findViewById(R.id.songTitle);
		songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);

		faivorteDataSource = new FaivorteDataSource(this);
		tracksDataSource = new TracksDataSource(this);
		// Listeners
		songProgressBar.setOnSeekBarChangeListener(this);
		// loadad is always 0 here, so the ad runnable is posted. Its first run raises loadad to 1
		// and reposts after 50,000 ms; the next run raises it to 2 and waits 100,000 ms. The delay
		// grows with the counter until destroyInstance removes the callbacks.
		if (loadad < 13 && loadad % 3 == 0) {
			adHandler.post(new Runnable() {
				@Override
				public void run() {
					interstitial_Load();
					adHandler.postDelayed(this, loadad * 50000);
				}
			});
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Runs on every start: it wires the listeners, then playPause begins the current track
			// unless a player exists, which a return to the screen leaves as it is. Any exception is
			// swallowed.
			initUIComponents();
			if (mMediaPlayer == null)
				playPause();
			isfaviorite();
		} catch (Exception e) {

		}

	}

	/**
	 * Sets isFaivorte and the button's icon from the current track: focused on a trackID match,
	 * plain otherwise. Called on start and whenever playTrack changes the track.
	 */
	private void isfaviorite() {
		isFaivorte = false;
		btnFaviorte.setImageResource(R.drawable.btn_favoirte);
		if (FaivorteDataSource.favMedia != null && FaivorteDataSource.favMedia.length > 0) {
			boolean itemexist = false;
			for (int i = 0; i < FaivorteDataSource.favTrackID.length; i++) {
				// Matches the trackID of the current index against every favourite id. With no
				// favourites, or favMedia null, the plain icon set above stays.
				if (TracksDataSource.trackID[currentTrack] == FaivorteDataSource.favTrackID[i]) {
					itemexist = true;
					break;
				}
			}

			if (itemexist) {
				isFaivorte = true;
				btnFaviorte.setImageResource(R.drawable.btn_favoirte_focused);
			}
		}
	}

	/**
	 * Selects the track before the screen plays it. From favourites, position indexes favTrackID
	 * and is mapped back to a full-list index; otherwise position is the full-list index itself.
	 */
	public static void initCurrentTrackInfo(int position, boolean fromFaivorate) {
		if (fromFaivorate) {
			favCurrentTrack = position;
			// Scans every entry, so the last matching index wins; if none matches, currentTrack
			// keeps its previous value.
			for (int i = 0; i < TracksDataSource.trackID.length; i++) {
				if (TracksDataSource.trackID[i] == FaivorteDataSource.favTrackID[position]) {
					currentTrack = i;
				}
			}

		} else {
			currentTrack = position;
			favCurrentTrack = currentTrack;
		}
		System.err.println("");
		// Index lookups in playTrack, shareSura, the favourites and downloads all read these two
		// arrays.
		currentTrack_Title = TracksDataSource.media;
		currentTrack_URL = TracksDataSource.urls;
	}

	private void initUIComponents() {
		// Test the Folder and creates it if not exist

		try {
			// Creates the download folder so that FileOutputStream in doInBackground can open
			// files in it; any failure is ignored.
			File SDCardRoot = Environment.getExternalStorageDirectory();
			String downloadpath = SDCardRoot.getAbsolutePath() + "/" + downloadFolder;
			File downloadDirectory = new File(downloadpath);
			// have the object build the directory structure, if needed.
			downloadDirectory.mkdirs();

		} catch (Exception e) {

		}
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// check for already playing
				playPause();

			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				nextTrack();

			}
		});

		btnPrevious.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				prevTrack();
			}

		});

		btnForward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMediaPlayer != null) {
					int currentPosition = mMediaPlayer
							.getCurrentPosition();
					// Skips ahead 5,000 ms, clamped to the duration: at 118,000 of 120,000 ms it
					// seeks to 120,000.
					if (currentPosition + 5000 <= mMediaPlayer
							.getDuration()) {
						mMediaPlayer
								.seekTo(currentPosition + 5000);
					} else {
						mMediaPlayer.seekTo(mMediaPlayer
								.getDuration());
					}
				}
			}

		});

		btnBackward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMediaPlayer != null) {
					int currentPosition = mMediaPlayer
							.getCurrentPosition();
					// Skips back 5,000 ms, clamped at 0: from 3,000 ms it seeks to 0.
					if (currentPosition - 5000 >= 0) {
						mMediaPlayer
								.seekTo(currentPosition - 5000);
					} else {
						mMediaPlayer.seekTo(0);
					}
				}
			}

		});

		btnPlaylist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					shareSura(currentTrack);
				} catch (Exception e) {
				}

			}

		});

		btnDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Downloading starts only from the confirm button, and always for the current
				// index.
				new AlertDialog.Builder(MediaPlayerActivity.this)
						.setIcon(android.R.drawable.alert_light_frame)
						.setTitle("تأكيد تحميل السورة")
						.setMessage("هل تريد تحميل هذه السورة؟")
						.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								DownloadSura(currentTrack);

							}

						})
						.setNegativeButton("لا", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}

		});

		btnFaviorte.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Flips the flag first, then writes the database and updates the icon, so a failed
				// database call still leaves the toggled flag and icon.
				if (isFaivorte) {
					isFaivorte = false;
					deleteCurrentToFaivorte();
					Toast.makeText(MediaPlayerActivity.this.getApplicationContext(),
							"تم حذف السورة من المفضلة ...", Toast.LENGTH_SHORT).show();
					btnFaviorte.setImageResource(R.drawable.btn_favoirte);
				} else {
					isFaivorte = true;
					addCurrentToFaivorte();
					Toast.makeText(MediaPlayerActivity.this.getApplicationContext(),
							"تم إضافة السورة إلى المفضلة...", Toast.LENGTH_SHORT).show();
					btnFaviorte.setImageResource(R.drawable.btn_favoirte_focused);

				}

			}
		});
		btnRepeat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Repeat and shuffle exclude each other: turning one on clears the other's flag
				// and icon, while turning it off touches only itself.
				if (isRepeat) {
					isRepeat = false;
					Toast.makeText(MediaPlayerActivity.this.getApplicationContext(),
							" إلغاء تكرار السورة", Toast.LENGTH_SHORT).show();
					btnRepeat.setImageResource(R.drawable.btn_repeat);
				} else {
					isRepeat = true;
					Toast.makeText(MediaPlayerActivity.this.getApplicationContext(),
							"تفعيل تكرار السور", Toast.LENGTH_SHORT).show();
					isShuffle = false;
					btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
					btnShuffle.setImageResource(R.drawable.btn_shuffle);

				}
			}
		});
		btnShuffle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isShuffle) {
					isShuffle = false;
					Toast.makeText(MediaPlayerActivity.this.getApplicationContext(),
							"إلفاء تفعيل التشغيل العشوائي...", Toast.LENGTH_SHORT).show();
					btnShuffle.setImageResource(R.drawable.btn_shuffle);
				} else {
					isShuffle = true;
					Toast.makeText(MediaPlayerActivity.this.getApplicationContext(),
							"تفعيل التشغيل العشوائي...", Toast.LENGTH_SHORT).show();
					isRepeat = false;
					btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);
					btnRepeat.setImageResource(R.drawable.btn_repeat);
				}
			}
		});

		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The listener of an earlier start is replaced, not added to.
		if (telephonyManager != null && listener != null)
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);

		// Create a new PhoneStateListener

		listener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Ringing and an active call pause playback. Idle starts only a player that a call
				// paused and then reads isPlaying to pick the icon.
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// resume the audio
					if (mMediaPlayer != null && isPausedByCall) {
						isPausedByCall = false;
						mMediaPlayer.start();
						startPlayProgressUpdater();
						if (mMediaPlayer.isPlaying()) {
							btnPlay.setImageResource(R.drawable.btn_pause);
						} else {
							btnPlay.setImageResource(R.drawable.btn_play);
						}
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// pause the audio
					if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						// Marks the pause as call-caused so the idle case can resume it; a player
						// that is already paused stays unmarked.
						isPausedByCall = true;
						mMediaPlayer.pause();
					}

					break;
				case TelephonyManager.CALL_STATE_RINGING:
					// pause the audio
					if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						isPausedByCall = true;
						mMediaPlayer.pause();
					}
					break;
				default:
					break;
				}
			}
		};

		if (telephonyManager != null) {
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	private void deleteCurrentToFaivorte() {

		// open and close bracket the database work, and close runs in finally even when an
		// exception returns early. favMedia is cleared only when a row was actually deleted,
		// before getAllFavorites runs again.
		try {
			faivorteDataSource.open();
			boolean deleted = faivorteDataSource
					.deleteFavoriteItem(TracksDataSource.trackID[currentTrack]);

			if (deleted)
				FaivorteDataSource.favMedia = null;

			faivorteDataSource.getAllFavorites();
		} catch (Exception e) {
			return;
		} finally {
			faivorteDataSource.close();
		}

	}

	private void addCurrentToFaivorte() {

		try {
			faivorteDataSource.open();
			// Stores the title, URL and trackID of the current index, then clears favMedia before
			// getAllFavorites runs again.
			faivorteDataSource.insertFaviroteTrack(currentTrack_Title[currentTrack],
					currentTrack_URL[currentTrack], TracksDataSource.trackID[currentTrack]);
			FaivorteDataSource.favMedia = null;

			faivorteDataSource.getAllFavorites();

		} catch (Exception e) {
			return;
		} finally {
			faivorteDataSource.close();
		}

	}

	/**
	 * Manually check your connection status
	 * 
	 * 
	 * @return boolean
	 */
	boolean isOnline() {
		// True only when an active network exists and reports connected; a missing service or any
		// exception gives false.
		boolean r = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if ((ni != null) && (ni.isConnected())) {
				r = true;
			}
		} catch (Exception e) {
		}
		return r;
	}

	public void nextTrack() {
		interstitial_Load();
		try {
			// Wraps from the last index to 0; with 114 titles, 113 goes to 0. With the call in
			// playTrack, each press advances the ad counter twice.
			if (currentTrack == currentTrack_Title.length - 1) {
				currentTrack = 0;
			} else {
				currentTrack = currentTrack + 1;
			}
			playTrack(currentTrack, 0);
		} catch (Exception e) {
		}
	}

	public void prevTrack() {
		try {
			// Wraps from 0 to the last index; with 114 titles, 0 goes to 113.
			if (currentTrack == 0) {
				currentTrack = currentTrack_Title.length - 1;
			} else {
				currentTrack = currentTrack - 1;
			}
			playTrack(currentTrack, 0);
		} catch (Exception e) {
		}
	}

	public void playPause() {
		try {
			// check for already playing
			if (mMediaPlayer != null) {
				// With a player present, this toggles play and pause, restarts the progress loop
				// and sets the icon from the resulting isPlaying state.
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
				} else {
					mMediaPlayer.start();
				}

				startPlayProgressUpdater();
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying()) {
						btnPlay.setImageResource(R.drawable.btn_pause);
					} else {
						btnPlay.setImageResource(R.drawable.btn_play);
					}
				}

			} else {
				// resuming last track from the half way
				if (MediaPlayerHolderValues.trackID == currentTrack.intValue()
						&& MediaPlayerHolderValues.needresumeing) {
					// Cleared before the dialog, so the resume offer is made once per saved point
					// whichever button is chosen.
					MediaPlayerHolderValues.needresumeing = false;
					new AlertDialog.Builder(MediaPlayerActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("متابعة السوره")
							.setMessage("هل تريد متابعة السورة؟")
							.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									playTrack(
											currentTrack,
											MediaPlayerHolderValues.lastSeekPosition);

								}

							})
							.setNegativeButton("لا", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									playTrack(currentTrack, 0);

								}

							}).show();

				} else {

					playTrack(currentTrack, 0);
				}
			}
		} catch (Exception e) {

		}
	}

	public void shareSura(int suraId) {
		boolean notexist = false;
		try {
			File SDCardRoot = Environment.getExternalStorageDirectory();
			// The local filename is the last URL segment, e.g. ".../sura/002.mp3" gives "002.mp3",
			// matching the name doInBackground saves under.
			String[] urlParts = currentTrack_URL[suraId].split("/");
			String filename = urlParts[urlParts.length - 1];
			File audioFile = new File(SDCardRoot.getAbsolutePath() + "/" + downloadFolder + "/" + filename);

			if (audioFile.exists()) {
				isfileaccessable = true;
				// Shares the downloaded file through a chooser with a file Uri. A missing file, or
				// any exception, ends in the toast from finally instead.
				Intent share = new Intent(Intent.ACTION_SEND).setType("audio/*");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(audioFile));

				startActivity(Intent.createChooser(share, "مشاركة السورة عبر"));
			} else {
				notexist = true;
			}
		} catch (Exception e) {
			notexist = true;
		} finally {
			if (notexist)
				Toast.makeText(getApplicationContext(),
						"يجب عليك تحميل السورة قبل مشاركتها",
						Toast.LENGTH_SHORT).show();
		}
	}

	public void playTrack(Integer sura, Integer seekTime) {

		// Reset first so that a failure below leaves it false and falls through to the error
		// dialog.
		isfileaccessable = false;
		try {
			songTitleLabel.setText(currentTrack_Title[sura]);
			File SDCardRoot = Environment.getExternalStorageDirectory();
			String[] urlParts = currentTrack_URL[sura].split("/");
			String filename = urlParts[urlParts.length - 1];
			File file =
					new File(SDCardRoot.getAbsolutePath() + "/"
							+ downloadFolder + "/" + filename);
			// A local copy wins over streaming even when online; with no copy, the URL is used and
			// is playable only if isOnline returns true.
			if (file.exists()) {
				isfileaccessable = true;
				path = file.getAbsolutePath();
				Toast.makeText(getApplicationContext(),
						"يتم قراءة الملف من الذاكرة الداخلية..",
						Toast.LENGTH_SHORT).show();
			} else {
				// path is set to the URL even when offline, but isfileaccessable stays false, so
				// the else branch below reports the error.
				if (isOnline())
					isfileaccessable = true;
				path = currentTrack_URL[sura];
			}
			currentTrack = sura;
			isfaviorite();
		} catch (Exception e) {
		}

		if (isfileaccessable) {
			try {
				// Only one player exists at a time: the old one is released before a new one is
				// built for path.
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(path);
				// prepare is synchronous, so for a URL this call blocks the UI thread until the
				// stream is ready, or throws into the error dialog.
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				// The seek bar's range is the duration in milliseconds, so its progress and
				// onProgressChanged seeks use the same units.
				songProgressBar.setMax(mMediaPlayer.getDuration());
				startPlayProgressUpdater();
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying()) {
						btnPlay.setImageResource(R.drawable.btn_pause);
					} else {
						btnPlay.setImageResource(R.drawable.btn_play);
					}
				}
				// A positive seekTime comes only from the resume dialog, and the label is
				// refreshed right after the seek. A value of 0 starts at the beginning.
				if (seekTime > 0) {
					mMediaPlayer.seekTo(seekTime);
					String current_duration = time_format(mMediaPlayer.getCurrentPosition());
					songCurrentDurationLabel.setText(current_duration);
				}

			} catch (Exception e) {
				new AlertDialog.Builder(this)
						.setTitle("حدث خطأ أثناء قراءة الملف")
						.setMessage(
								"لا تستطيع الاستماع إلى\t  " + currentTrack_Title[currentTrack]
										+ "\nالرجاء التأكد من الاتصال بالانترنت")
						.setNeutralButton("موافق", null).show();

				mMediaPlayer.stop();
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying()) {
						btnPlay.setImageResource(R.drawable.btn_pause);
					} else {
						btnPlay.setImageResource(R.drawable.btn_play);
					}
				}

			}

		} else {
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					btnPlay.setImageResource(R.drawable.btn_pause);
				} else {
					btnPlay.setImageResource(R.drawable.btn_play);
				}
			}

			// Not accessible: the error dialog is shown, then any existing player is stopped,
			// released and set to null, so the next playPause takes the no-player path.
			new AlertDialog.Builder(this)
					.setTitle("حدث خطأ أثناء قراءة الملف")
					.setMessage(
							"لا تستطيع الاستماع إلى\t  " + currentTrack_Title[currentTrack] + "\nالرجاء التأكد من الاتصال بالانترنت")
					.setNeutralButton("موافق", null).show();

			if (mMediaPlayer != null) {
				mMediaPlayer.stop();

				if (mMediaPlayer.isPlaying()) {
					btnPlay.setImageResource(R.drawable.btn_pause);
				} else {
					btnPlay.setImageResource(R.drawable.btn_play);
				}

				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}

		// Every playTrack call advances the ad counter, whatever the outcome.
		interstitial_Load();
	}

	/**
	 * Function to convert milliseconds time to Timer Format Hours:Minutes:Seconds
	 * */
	private String time_format(Integer timeToConvert) {
		// Integer division splits the milliseconds: 3,725,000 gives hours 1, minutes (3,725,000 -
		// 3,600,000) / 60,000 = 2, seconds 5000 / 1000 = 5, so "01:02:05".
		Integer hours = timeToConvert / 3600000;
		Integer minutes = (timeToConvert - hours * 3600000) / 60000;
		Integer seconds = (timeToConvert - (hours * 3600000 + minutes * 60000)) / 1000;

		String time_Hours = String.format("%02d", hours);

		String time_Minutes = String.format("%02d", minutes);

		String time_Seconds = String.format("%02d", seconds);

		return time_Hours + ":" + time_Minutes + ":" + time_Seconds;
	}

	public void startPlayProgressUpdater() {
		try {

			if (mMediaPlayer != null) {

				// Updates the bar and both time labels from the player on every tick.
				songProgressBar.setProgress(mMediaPlayer.getCurrentPosition());
				String total_duration = time_format(mMediaPlayer.getDuration());
				songTotalDurationLabel.setText(total_duration);
				String current_duration = time_format(mMediaPlayer.getCurrentPosition());
				songCurrentDurationLabel.setText(current_duration);

				// Re-registered on each tick, replacing the previous listener on the same player.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
						}
						if (isRepeat) {
							playPause();
						} else if (isShuffle) {
							Random rand = new Random();
							// Picks any index in [0, length), which may be the current one.
							currentTrack = rand.nextInt(currentTrack_Title.length);
							playPause();
						} else {

							if (currentTrack == currentTrack_Title.length - 1) {
								currentTrack = 0;
							} else {
								currentTrack = currentTrack + 1;
							}

						}
						// Each branch ends here, so repeat replays the same index, shuffle plays
						// the random one and the default advances with wraparound.
						playTrack(currentTrack, 0);

					}

				});
				// The loop reschedules itself every 1,000 ms only while playing; once paused it
				// stops, and playPause or the call-idle case restarts it.
				if (mMediaPlayer.isPlaying()) {
					Runnable updater = new Runnable() {

						public void run() {
							startPlayProgressUpdater();

						}
					};
					handler.postDelayed(updater, 1000);
				} else {
					mMediaPlayer.pause();

				}

			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back stores the position, the track and the resume flag in MediaPlayerHolderValues,
			// which playPause reads the next time the screen opens with no player.
			if (isfileaccessable && mMediaPlayer != null) {
				MediaPlayerHolderValues.lastSeekPosition = mMediaPlayer.getCurrentPosition();
				MediaPlayerHolderValues.needresumeing = true;
				MediaPlayerHolderValues.trackID = currentTrack;
			}
			// Returning true consumes Back, so finish() inside destroyInstance closes the screen;
			// other keys go to the default handling.
			destroyInstance();

		} else
			result = super.onKeyDown(keyCode, event);
		return result;

	}

	@Override
	protected void onDestroy() {
		destroyInstance();
		super.onDestroy();
	}

	/**
	 * Called from both onKeyDown and onDestroy. mMediaPlayer is nulled after release, so a second
	 * call skips it. It also stops the ad runnable and the phone listener.
	 */
	private void destroyInstance() {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;

			}
			if (mNotificationManager != null) {
				mNotificationManager.cancelAll();
			}
			adHandler.removeCallbacksAndMessages(null);
			if (telephonyManager != null && listener != null)
				telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
			finish();
		} catch (Exception e) {
		}

	}

	private void DownloadSura(int sura) {
		try {
			// Single mode stops onPostExecute from chaining into startDownload.
			isSingleDownload = true;
			Arrays.fill(selected_suras, false);
			current_downloading_index = sura;
			if (mProgressDialog != null) {
				// The progress dialog is built once by onCreateDialog and reused, so later
				// downloads update its message here.
				mProgressDialog.setMessage("جاري تحميل سورة " + currentTrack_Title[sura]);
			}
			path = currentTrack_URL[current_downloading_index];
			new DownloadFileAsync().execute(path);
		} catch (Exception e) {
		}
	}

	private int current_downloading = -1;
	private int current_downloading_index = -1;

	/**
	 * Chains multi-sura downloads: when isSingleDownload is false, onPostExecute calls back here,
	 * and recursion skips unselected entries until the index reaches selected_suras.length - 1.
	 */
	private void startDownload() {
		try {
			if (current_downloading_index < selected_suras.length - 1) {
				if (selected_suras[current_downloading_index]) {
					if (mProgressDialog != null && current_downloading_index > 0
							&& current_downloading_index < 115) {
						mProgressDialog.setMessage("تحميل "
								+ currentTrack_Title[current_downloading_index]);
					}
					// For a selected index i, the message shows title i and the download fetches
					// currentTrack_URL[i - 1].
					path = currentTrack_URL[current_downloading_index - 1];

					new DownloadFileAsync().execute(path);
				} else {
					current_downloading_index++;
					startDownload();
				}
			}
			current_downloading_index++;
		} catch (Exception e) {
		}
	}

	class DownloadFileAsync extends AsyncTask<String, String, String> {
		String downloadPath = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the managed progress dialog, which onCreateDialog builds on first use.
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {
			int count;
			OutputStream output = null;
			InputStream input = null;

			try {
				// Offline, the method skips all I/O and returns null, so onPostExecute records
				// nothing.
				if (isOnline()) {
					URL url = new URL(aurl[0]);

					URLConnection conexion = url.openConnection();

					conexion.connect();
					// this will be useful so that you can show a tipical 0-100% progress bar
					int lenghtOfFile = conexion.getContentLength();

					// The length comes from the first connection, while the bytes are read through
					// a second stream opened from the same URL.
					input = new BufferedInputStream(url.openStream());

					File SDCardRoot = Environment.getExternalStorageDirectory();
					String[] urlParts = url.toString().split("/");
					String filename = urlParts[urlParts.length - 1];

					output = new FileOutputStream(SDCardRoot.getAbsolutePath() + "/" + downloadFolder + "/" + filename);

					downloadPath = SDCardRoot.getAbsolutePath() + "/" + downloadFolder + "/" + filename;

					byte data[] = new byte[1024];

					long total = 0;

					while ((count = input.read(data)) != -1) {
						total += count;
						// total is a long, so total * 100 is computed without int overflow. For
						// example, 512,000 of 2,048,000 bytes reports 25. An unknown length reports none.
						if (lenghtOfFile > 0)
							publishProgress("" + (int) ((total * 100) / lenghtOfFile));
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();
					return downloadPath;
				}
			} catch (Exception e) {
				try {
					if (output != null) {
						output.flush();
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// A partial file would later be played in place of the stream.
				if (output != null)
					new File(downloadPath).delete();
			}

			return null;

		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// The string is the whole-percent value published by doInBackground.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String file) {
			try {
				// The dialog is dismissed first, then a non-null path records the key for
				// current_downloading_index.
				dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
				SharedPreferences settings = getSharedPreferences(DownloadedSuras, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Records a finished download in the DownloadedSuras preferences under "sura_" plus
				// the index, e.g. "sura_4".
				if (file != null)
					editor.putBoolean("sura_" + current_downloading_index, true);
				editor.commit();
				if (!isSingleDownload)
					startDownload();

			} catch (Exception e) {
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			// The activity caches managed dialogs, so this runs on the first showDialog call only;
			// the title is added only for indexes 1 through 114.
			mProgressDialog = new ProgressDialog(this);
			if (mProgressDialog != null && current_downloading_index > 0
					&& current_downloading_index < 115) {
				mProgressDialog.setMessage("جاري التحميل... " + currentTrack_Title[current_downloading_index]);
			}
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();

			return mProgressDialog;
		default:
			return null;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// Only user drags seek; setProgress calls from the updater report fromUser false, so they
		// don't trigger a seek back into the player.
		if (fromUser && mMediaPlayer != null) {
			mMediaPlayer.seekTo(progress);
			// update timer progress again
			String current_duration = time_format(mMediaPlayer.getCurrentPosition());
			songCurrentDurationLabel.setText(current_duration);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Left empty; completion is handled by the listener that startPlayProgressUpdater sets on each
	 * player.
	 */
	@Override
	public void onCompletion(MediaPlayer arg0) {
	}

	/**
	 * Carries the repeating ad runnable from onCreate; destroyInstance removes every callback
	 * posted to it.
	 */
	Handler adHandler = new Handler();

	void interstitial_Load() {
		// An ad is scheduled only when the counter is 0, 3, 6, 9, 12 or 15, at most six times per
		// activity instance; every call increments the counter either way.
		if (loadad % 3 == 0 && loadad < 18) {
			loadad++;
			// onFinish fires after 60,000 ms, shows the interstitial and loads the next one; the 5
			// ms tick does nothing.
			new CountDownTimer(60000, 5) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
			}.start();

		} else {
			loadad++;
		}
	}

}
