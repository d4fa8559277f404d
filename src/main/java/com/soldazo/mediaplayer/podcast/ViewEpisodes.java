/*
 * Shows one podcast episode from the local database and plays its downloaded file through a bound
 * playback service, with a download service used when the file is not on disk yet. onCreate reads
 * the episode and podcast ids from the intent, loads the podcast's show ids into showList and
 * finds the current one, and fillData fills the views from the episode row. onStart binds both
 * services and starts a self-rescheduling refresh loop through mHandler that updates the position
 * text and seek bar; onStop cancels the loop and unbinds. mService is null until the connection
 * callback sets it, so the listeners either check for null or catch the failure.
 */
package com.soldazo.mediaplayer.podcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldazo.mediaplayer.MusicUtils;
import com.soldazo.mediaplayer.R;

import java.io.File;
import java.util.HashMap;

public class ViewEpisodes extends Activity {

	/**
	 * Message code for the refresh loop run by mHandler.
	 */
	private static final int REFRESH = 1;

	/**
	 * Row id of the shown episode, -1 when the "show" extra is absent; the previous and next
	 * buttons replace it with another id from showList.
	 */
	private long episode = -1;
	private TextView episodeTitle;
	private TextView episodeDescription;
	private TextView episodeUrl;
	private ImageButton mPrevButton;
	private ImageButton mNextButton;
	private ImageButton mBackwardButton;
	private ImageButton mForwardButton;
	private ImageButton mPauseButton;
	private ProgressBar mProgress;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	private long podcast = -1;
	private static final int MENU_DELETE_EPISODE = 0;
	private static final int MENU_DOWNLOAD_EPISODE = 1;
	private PodcastDb podcastDb;
	private Cursor showsCursor;
	private Cursor podcastCursor;
	/**
	 * Expected file size from the database; isDownloaded treats null or zero as not downloaded.
	 */
	private Integer showFileSize;
	private long showCount;
	/**
	 * Show ids in cursor order; showIdx is the position of episode within this array.
	 */
	long[] showList;
	int showIdx;
	/**
	 * Set while stopped so queueNextRefresh stops rescheduling the loop.
	 */
	private boolean paused;
	private static final int DIALOG_DELETE_EPISODE = 0;
	private static final int DIALOG_DOWNLOAD_EPISODE = 1;
	private static final String TAG = ViewPodcastes.class.getName();
	/**
	 * Position in milliseconds chosen on the seek bar, or -1 to read the position from the
	 * service; refreshNow prefers it when set.
	 */
	private long mPosOverride = -1;
	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch.
	 */
	private boolean mFromTouch = false;
	private String showTitle;
	private String showUrl;
	private String podcastTitle;
	/**
	 * Duration in milliseconds cached by startPlayback, used to map the seek bar's 0 to 1000 range
	 * to a position.
	 */
	private long mDuration;
	/**
	 * Time of the last seek sent, used to throttle seek calls while dragging.
	 */
	private long mLastSeekEventTime;

	private long seekBackwardTime = 5000L; // 5 seconds default
	private long seekForwardTime = 5000L; // 5 seconds default

	private IPodcastPlaybackService mService = null;
	private IPodcastDownloadService mDownloadService = null;
	/**
	 * Bindings made by bindToService, keyed by the wrapped context so unbindFromService can find
	 * the binder to release.
	 */
	private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
	private ServiceToken mToken;
	private String path = null;
	/**
	 * File the service last opened, so doPauseResume can skip reopening the same file.
	 */
	private String currentPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.view_episodes);
		podcastDb = new PodcastDb(this);
		podcastDb.open();
		Intent i = getIntent();
		// Both ids fall back to -1 when the intent lacks the extra.
		episode = i.getLongExtra("show", -1);
		podcast = i.getLongExtra("podcast", -1);
		episodeTitle = (TextView) findViewById(R.id.ViewShowTitle);
		episodeDescription = (TextView) findViewById(R.id.ViewShowDescription);

		mPrevButton = (ImageButton) findViewById(R.id.btnPrevious);
		mPrevButton.setOnClickListener(mPrevListener);
		mNextButton = (ImageButton) findViewById(R.id.btnNext);
		mNextButton.setOnClickListener(mNextListener);
		mBackwardButton = (ImageButton) findViewById(R.id.btnBackward);
		mBackwardButton.setOnClickListener(mBackwardListener);
		mForwardButton = (ImageButton) findViewById(R.id.btnForward);
		mForwardButton.setOnClickListener(mForwardListener);
		mPauseButton = (ImageButton) findViewById(R.id.btnPlay);
		mPauseButton.requestFocus();
		mPauseButton.setOnClickListener(mPauseListener);
		mCurrentTime = (TextView) findViewById(R.id.currenttime);
		mTotalTime = (TextView) findViewById(R.id.totaltime);
		mProgress = (SeekBar) findViewById(R.id.songProgressBar);
		// Kept open for the activity's lifetime and closed in onDestroy.
		showsCursor = podcastDb.fetchAllShowsForPodcast(podcast);
		showCount = showsCursor.getCount();
		showList = getShowList(showsCursor);
		// Must run after showList is built; if the episode is not in the list, showIdx keeps its
		// previous value of 0.
		getShowIdx();

		// The seek bar works in thousandths of the duration.
		mProgress.setMax(1000);
		if (mProgress instanceof SeekBar) {
			SeekBar seeker = (SeekBar) mProgress;
			seeker.setOnSeekBarChangeListener(mSeekListener);
		}
		fillData();

		podcastCursor = podcastDb.fetchPodcast(podcast);
		podcastTitle = podcastCursor.getString(podcastCursor
				.getColumnIndex(PodcastDb.PODCAST_TITLE));
		podcastCursor.close();
	}

	private void fillData() {
		// A null cursor means the episode can't be loaded, so the activity ends with
		// RESULT_CANCELED.
		Cursor episodeCursor = podcastDb.fetchShow(episode);
		if (episodeCursor == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The activity now owns this cursor and closes it itself, which is why fillData can open a
		// new one on each episode change.
		startManagingCursor(episodeCursor);
		showTitle = episodeCursor
				.getString(episodeCursor
						.getColumnIndex(PodcastDb.SHOW_TITLE));
		episodeTitle.setText(showTitle);
		showUrl = episodeCursor
				.getString(episodeCursor
						.getColumnIndex(PodcastDb.SHOW_URL));
		
		String description = episodeCursor
				.getString(episodeCursor
						.getColumnIndex(PodcastDb.SHOW_DESCRIPTION));
		episodeDescription.setText(description);
		
		// Stored for isDownloaded, which compares the file's length on disk with this value.
		showFileSize = episodeCursor.getInt(episodeCursor
				.getColumnIndex(PodcastDb.SHOW_FILE_SIZE));
	}

	@Override
	protected void onStop() {
		paused = true;
		// Removing the pending message together with the paused flag stops the refresh loop until
		// onStart restarts it.
		mHandler.removeMessages(REFRESH);
		unBindService();
		unBindDownloadService();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Closes the managed cursors first, then the shows and the database opened in onCreate.
		super.onDestroy();
		showsCursor.close();
		podcastDb.close();
	}

	@Override
	protected void onStart() {
		super.onStart();
		paused = false;

		bindService();
		bindDownloadService(getStoragePath());

		// refreshNow returns 500 while mService is still null, so the loop keeps polling until the
		// connection arrives.
		long next = refreshNow();
		queueNextRefresh(next);
	}

	private View.OnClickListener mPrevListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Moves to the next entry in showList, wrapping from the last index to 0; with three
			// shows, index 2 becomes 0.
			if (episode > 0) {
				if (showIdx < showList.length - 1) {
					showIdx = showIdx + 1;
				} else {
					showIdx = 0;
				}
				episode = showList[showIdx];
				fillData();
				// Stays -2 if the service is missing or a call throws, so the seek bar is hidden.
				long sId = -2;
				try {
					// Playback of the old episode is paused when the shown episode changes.
					if (mService.isPlaying()) {
						mService.pause();
						setPauseButtonImage();
					}
					sId = mService.getEpisodeId();
				} catch (Exception e) {

				}
				// Progress views are shown only when the service is playing the episode now
				// displayed.
				if (sId == episode) {
					mProgress.setVisibility(View.VISIBLE);
					mTotalTime.setVisibility(View.VISIBLE);
					mCurrentTime.setVisibility(View.VISIBLE);
				} else {
					mProgress.setVisibility(View.INVISIBLE);
					mTotalTime.setVisibility(View.INVISIBLE);
					mCurrentTime.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	private View.OnClickListener mNextListener = new View.OnClickListener() {
		long sId = -2; // -2 marks "no episode id from the service", since -1
						// is already used as the unset value for ids

		public void onClick(View v) {
			if (episode > 0) {
				// Steps back through showList, wrapping from index 0 to the last entry; with three
				// shows, index 0 becomes 2.
				if (showIdx > 0) {
					showIdx = showIdx - 1;
				} else {
					showIdx = showList.length - 1;
				}
				episode = showList[showIdx];
				fillData();
				sId = -2;
				try {
					if (mService.isPlaying()) {
						mService.pause();
						setPauseButtonImage();
					}
					sId = mService.getEpisodeId();
				} catch (Exception e) {
				}
				if (sId == episode) {
					mProgress.setVisibility(View.VISIBLE);
					mTotalTime.setVisibility(View.VISIBLE);
					mCurrentTime.setVisibility(View.VISIBLE);
				} else {
					mProgress.setVisibility(View.INVISIBLE);
					mTotalTime.setVisibility(View.INVISIBLE);
					mCurrentTime.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	private View.OnClickListener mBackwardListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mService == null)
				return;
			try {
				long pos = mService.position();
				// Clamps at the start: at 3000 ms it seeks to 0, at 12000 ms to 7000.
				if (pos - seekBackwardTime >= 0)
					mService.seek(pos - seekBackwardTime);
				else
					mService.seek(0);
			} catch (RemoteException ex) {
			}
		}
	};

	private View.OnClickListener mForwardListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mService == null)
				return;
			try {
				long pos = mService.position();
				// Clamps at the end: within 5 seconds of the duration it seeks to the duration
				// itself.
				if (pos + seekForwardTime <= mService.duration())
					mService.seek(pos + seekForwardTime);
				else
					mService.seek(mService.duration());
			} catch (RemoteException ex) {
			}
		}
	};

	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			doPauseResume();
		}
	};

	/**
	 * Called from the connection callback and after play to pull duration, path and episode id
	 * from the service and sync the views.
	 */
	private void startPlayback() {
		long sId = -2;
		try {
			mDuration = mService.duration();
			currentPath = mService.getPath();
			sId = mService.getEpisodeId();
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
		// Duration is converted to whole seconds for the time string.
		mTotalTime.setText(MusicUtils.makeTimeString(this, mDuration / 1000));
		if (sId == episode) {
			mProgress.setVisibility(View.VISIBLE);
			mTotalTime.setVisibility(View.VISIBLE);
			mCurrentTime.setVisibility(View.VISIBLE);
		} else {
			mProgress.setVisibility(View.INVISIBLE);
			mTotalTime.setVisibility(View.INVISIBLE);
			mCurrentTime.setVisibility(View.INVISIBLE);
		}
		long next = refreshNow();
		queueNextRefresh(next);
		setPauseButtonImage();
	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			mLastSeekEventTime = 0;
			mFromTouch = true;
		}

		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
			// Changes made by refreshNow's setProgress are not from the user, so they never
			// trigger a seek.
			if (!fromuser || (mService == null))
				return;

			long now = SystemClock.elapsedRealtime();
			// Sends at most one seek every 250 ms while the bar is moving.
			if ((now - mLastSeekEventTime) > 250) {
				mLastSeekEventTime = now;
				// With a 600000 ms duration and progress 250 this seeks to 150000 ms.
				mPosOverride = mDuration * progress / 1000;
				try {
					mService.seek(mPosOverride);
				} catch (RemoteException ex) {
				}

				// Non-touch changes refresh at once and clear the override; during a drag the
				// override holds until onStopTrackingTouch.
				if (!mFromTouch) {
					refreshNow();
					mPosOverride = -1;
				}
			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			mPosOverride = -1;
			mFromTouch = false;
		}
	};

	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each REFRESH redraws and queues the next one with the delay refreshNow returns.
			switch (msg.what) {
			case REFRESH:
				long next = refreshNow();
				queueNextRefresh(next);
				break;

			default:
				break;
			}
		}
	};

	private void queueNextRefresh(long delay) {
		if (!paused) {
			Message msg = mHandler.obtainMessage(REFRESH);
			// Dropping any pending REFRESH keeps a single message in the queue.
			mHandler.removeMessages(REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	private long refreshNow() {
		if (mService == null)
			return 500;
		try {
			// At pos 12345 remaining is 655 ms, so the next refresh lands on the next whole
			// second.
			long pos = mPosOverride < 0 ? mService.position() : mPosOverride;
			long remaining = 1000 - (pos % 1000);
			if ((pos >= 0) && (mDuration > 0)) {
				mCurrentTime.setText(MusicUtils.makeTimeString(this,
						pos / 1000));

				if (mService.isPlaying()) {
					mCurrentTime.setVisibility(View.VISIBLE);
				} else {
					// When not playing, the loop polls every 500 ms instead.
					remaining = 500;
				}

				// Scales the position to 0..1000; 150000 ms of 600000 ms gives 250.
				mProgress.setProgress((int) (1000 * pos / mDuration));
			} else {
				// A negative position or an unknown duration resets the bar to zero.
				mProgress.setProgress(0);
			}
			return remaining;
		} catch (RemoteException ex) {
		}
		// A failed service call also leads to a 500 ms retry.
		return 500;
	}

	private long[] getShowList(Cursor showCursor) {
		if (showCursor == null) {
			return null;
		}
		int len = showCursor.getCount();
		long[] list = new long[len];
		// Walks the cursor from the first row, taking one show id per row; a null cursor gives
		// null.
		showCursor.moveToFirst();
		int colidx = showCursor.getColumnIndexOrThrow(PodcastDb.SHOW_ROWID);
		for (int i = 0; i < len; i++) {
			list[i] = showCursor.getLong(colidx);
			showCursor.moveToNext();
		}
		return list;
	}

	private void getShowIdx() {
		// Takes the first match of the current episode.
		for (int i = 0; i < showList.length; i++) {
			if (showList[i] == episode) {
				showIdx = i;
				break;
			}
		}
	}

	private void setPauseButtonImage() {
		try {
			if (mService != null && mService.isPlaying()) {
				mPauseButton.setImageResource(R.drawable.ic_mp_pause);
			} else {
				mPauseButton.setImageResource(R.drawable.ic_mp_play);
			}
		} catch (RemoteException ex) {
		}
	}

	private void promptDownload() {
		new AlertDialog.Builder(this)
				.setTitle("Download this episode")
				.setMessage("")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// Queues the episode URL, starts the download service, then closes the
							// activity; Cancel does nothing.
							mDownloadService.add(showUrl);
							mDownloadService.start();
						} catch (RemoteException ex) {
							ex.printStackTrace();
						}
						finish();
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).show();
	}

	private void doPauseResume() {
		try {
			if (mService != null) {
				// Pauses if playing; otherwise playback needs the file on disk, and a missing file
				// leads to the download prompt instead.
				if (mService.isPlaying()) {
					mService.pause();
				} else {
					if(!isDownloaded()) {
						promptDownload();
						return;
					}
					// Local file is the storage folder plus the last segment of the episode URL,
					// matching where the download service was told to write.
					path = getStoragePath() + getFilename(showUrl);
					
					// openFile runs only when the service holds a different file.
					if(!path.equals(currentPath)) {
						mService.openFile(path);
						currentPath = path;
					}
					// The service is given the episode, podcast ids and titles before play.
					mService.setpodcast(episode, podcast);
					mService.setpodcastTitle(showTitle, podcastTitle);
					mService.play();
					startPlayback();
				}
				setPauseButtonImage();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Cannot play the episode", ex);
		}
	}


	public String getStoragePath() {
		// Creates the folder when missing; the returned path ends with a slash so a file name can
		// be appended directly.
		File externalStorage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Podcasts" + "/GBpod" + "/");

		if(!externalStorage.exists()){
           externalStorage.mkdirs();
        }
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Podcasts" + "/GBpod" + "/";
	}

	public String getMediaUrl(Cursor show) {
		// Throws if the column is absent, and returns null for a SQL NULL value.
		int i = show.getColumnIndexOrThrow(PodcastDb.SHOW_URL);
		if (show.isNull(i)) {
			return null;
		} else {
			return show.getString(i);
		}

	}

	public  Integer getFileSize(Cursor show) {
		// Returns null for a SQL NULL size rather than 0.
		int i = show
				.getColumnIndexOrThrow(PodcastDb.SHOW_FILE_SIZE);
		if (show.isNull(i)) {
			return null;
		} else {
			return show.getInt(i);
		}

	}

	public String getFilename(String url) {
		String file = "";
		// For "a/b/ep1.mp3" this gives "ep1.mp3"; with no slash, or a slash only at index 0, it
		// gives an empty string.
		int e = url.lastIndexOf('/');
		if (e > 0) {
			file = url.substring(e + 1);
		}
		return file;
	}

	public boolean isDownloaded() {
		if (showFileSize == null) {
			return false;
		}
		String file = getStoragePath() + getFilename(showUrl);
		File fp = new File(file);

		// A file whose length differs from the expected size, such as a partial download, counts
		// as not downloaded.
		if (fp.exists() && fp.length() == showFileSize
				&& showFileSize != 0) {
			return true;
		}
		return false;
	}

	private void viewpodcast(long podcast) {
		Intent i = new Intent(this, ViewPodcastes.class);
		i.putExtra("podcast", podcast);
		// Opens the podcast view with request code 1.
		startActivityForResult(i, 1);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Log.d(TAG, "Creating options menu");
		// Item ids are the menu constants that onMenuItemSelected switches on.
		menu.add(0, MENU_DELETE_EPISODE, 0, "Delete Episode");
		menu.add(0, MENU_DOWNLOAD_EPISODE, 0, "Download Episode");
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		Log.d(TAG, "Menu item selected: " + id);
		switch (id) {
		case MENU_DELETE_EPISODE:
			showDialog(DIALOG_DELETE_EPISODE);
			return true;
		case MENU_DOWNLOAD_EPISODE:
			showDialog(DIALOG_DOWNLOAD_EPISODE);
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	// Builds the delete confirmation dialog; the download id starts the
	// download directly and shows no dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DELETE_EPISODE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to delete this Episode?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Deletes the episode row and closes the activity.
									podcastDb.deleteShow(episode);
									finish();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			return builder.create();
		case DIALOG_DOWNLOAD_EPISODE:
			// When the download service is not bound, this id does nothing.
			if (mDownloadService != null) {
				try {
					mDownloadService.add(showUrl);
					mDownloadService.start();
					finish();
				} catch (RemoteException ex) {
					ex.printStackTrace();
				}

			}
			break;
		}

		// Returned for the download id and for any unknown id.
		return null;
	}

	public static ServiceToken bindToService(Activity context,
			ServiceConnection callback) {
		// Uses the parent activity when this one is hosted inside another.
		Activity realActivity = context.getParent();
		if (realActivity == null) {
			realActivity = context;
		}
		ContextWrapper cw = new ContextWrapper(realActivity);
		// Starting the service first lets it run beyond the binding; bindService with flags 0 does
		// not create it.
		cw.startService(new Intent(cw, PodcastPlaybackService.class));
		ServiceBinder sb = new ServiceBinder(callback);
		if (cw.bindService((new Intent()).setClass(cw,
				PodcastPlaybackService.class), sb, 0)) {
			// Returns a token only on success; a failed bind logs and returns null.
			sConnectionMap.put(cw, sb);
			return new ServiceToken(cw);
		}
		Log.e("Music", "Failed to bind to service");
		return null;
	}

	public static void unbindFromService(ServiceToken token) {
		if (token == null) {
			Log.e("MusicUtils", "Trying to unbind with null token");
			return;
		}
		ContextWrapper cw = token.mWrappedContext;
		// Removing the entry first means a second unbind with the same token only logs.
		ServiceBinder sb = sConnectionMap.remove(cw);
		if (sb == null) {
			Log.e("MusicUtils", "Trying to unbind for unknown Context");
			return;
		}
		cw.unbindService(sb);
	}

	/**
	 * Forwards connection events to the given callback, ignoring a null one.
	 */
	private static class ServiceBinder implements ServiceConnection {
		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
		}

		ServiceConnection mCallback;
	}

	private ServiceConnection sconn = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			// Once the proxy is stored, startPlayback syncs duration, episode id and progress
			// views with the service.
			mService = IPodcastPlaybackService.Stub.asInterface(obj);
			startPlayback();
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	private boolean bindService() {
		// Starts the service before binding, as in bindToService.
		startService(new Intent(this, PodcastPlaybackService.class));
		return bindService((new Intent()).setClass(this,
				PodcastPlaybackService.class), sconn, 0);
	}

	private void unBindService() {
		unbindService(sconn);
		mService = null;
	}

	private ServiceConnection sdconn = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			// Only this callback sets the download proxy, so download actions before it runs find
			// it null.
			mDownloadService = IPodcastDownloadService.Stub.asInterface(obj);
		}

		public void onServiceDisconnected(ComponentName classname) {
			mDownloadService = null;
		}
	};

	private boolean bindDownloadService(String outputDir) {
		Intent i = new Intent(this, PodcastDownloadService.class);
		// The storage folder goes to the download service as the "outdir" extra in the start
		// intent.
		i.putExtra("outdir", outputDir);
		startService(i);
		return bindService((new Intent()).setClass(this,
				PodcastDownloadService.class), sdconn, 0);
	}

	private void unBindDownloadService() {
		unbindService(sdconn);
		mDownloadService = null;
	}

	/**
	 * Holds the wrapped context that keys sConnectionMap.
	 */
	public static class ServiceToken {
		ContextWrapper mWrappedContext;

		ServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}
}
