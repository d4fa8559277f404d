/*
 * Clients replace or extend the queue through the IMediaPlayerService binder. Each track is looked
 * up in the media store, loaded into the one MediaPlayer and started. Changes go out as broadcasts
 * whose actions start with "com.soldazo.mediaplayer.". The four effects share the player's
 * session: they are created with it in onCreate and released before it in onDestroy, and the
 * binder reads and sets them directly.
 */
package com.soldazo.mediaplayer;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Arrays;

/**
 * Plays a queue of media store audio ids, moving on when a track completes, with the equalizer,
 * bass boost, virtualizer and preset reverb on the player's audio session.
 */
public class MediaPlayerService extends Service {
    private static final String TAG = "MediaPlayerService";

    private MediaPlayer mPlayer;
    /**
     * Ids of the tracks in play order; the array is empty until open or enqueue fills it.
     */
    private long[] mQueue = new long[0];
    /**
     * Index into mQueue of the track loaded last, or -1 while nothing has played; getAudioId and
     * enqueue test it against zero.
     */
    private int mPos = -1;
    /**
     * Title and artist of the last track found. A lookup that finds no row keeps the previous
     * track's values.
     */
    private String mTrackName;
    private String mArtistName;

    private Equalizer mEqualizer;
    private BassBoost mBassBoost;
    private Virtualizer mVirtualizer;
    private PresetReverb mReverb;
    /** The equalizer preset in use, -1 once a band was set by hand. */
    private int mPreset = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Example: with 3 queued ids and mPos 2, 3 < 3 fails, so playback stops and only
                // the play state is announced.
                if (mPos + 1 < mQueue.length) {
                    play(mPos + 1);
                } else {
                    notifyChange("playstatechanged");
                }
            }
        });
        // Each effect is attached, at priority 0, to the audio session of this player.
        int session = mPlayer.getAudioSessionId();
        mEqualizer = new Equalizer(0, session);
        mBassBoost = new BassBoost(0, session);
        mVirtualizer = new Virtualizer(0, session);
        mReverb = new PresetReverb(0, session);
    }

    @Override
    public void onDestroy() {
        mEqualizer.release();
        mBassBoost.release();
        mVirtualizer.release();
        mReverb.release();
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void notifyChange(String what) {
        sendBroadcast(new Intent("com.soldazo.mediaplayer." + what));
    }

    /**
     * Loads and starts mQueue[position], so position must lie inside the queue. The player is
     * reset first so that a new data source can be set whatever state it is in. A missing row
     * leaves the player reset and silent, and a failing prepare is only logged. Either way mPos
     * moves and both broadcasts go out, so listeners refresh even when nothing plays.
     */
    private void play(int position) {
        mPos = position;
        Cursor c = getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mQueue[position]),
                new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST },
                null, null, null);
        try {
            mPlayer.reset();
            if (c != null && c.moveToFirst()) {
                mTrackName = c.getString(1);
                mArtistName = c.getString(2);
                // Column 0 is DATA, the file path, in the order of the projection above.
                mPlayer.setDataSource(c.getString(0));
                mPlayer.prepare();
                mPlayer.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + mQueue[position], e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        notifyChange("metachanged");
        notifyChange("playstatechanged");
    }

    /**
     * Calls arrive through the binder. Band, level, preset and strength numbers come in as int and
     * are narrowed to short, the type the effect classes take.
     */
    private final IMediaPlayerService.Stub mBinder = new IMediaPlayerService.Stub() {
        public void open(long[] list, int position) {
            // The caller's array is copied, so later changes to it do not reach the queue.
            mQueue = list.clone();
            notifyChange("queuechanged");
            play(position);
        }

        public void enqueue(long[] list) {
            // Example: a queue of 2 plus a list of 3 grows to 5, and the new ids land at 2, 3 and
            // 4.
            int start = mQueue.length;
            mQueue = Arrays.copyOf(mQueue, start + list.length);
            System.arraycopy(list, 0, mQueue, start, list.length);
            notifyChange("queuechanged");
            // Playback starts on its own only if nothing has played yet; otherwise the new tracks
            // wait at the end of the queue.
            if (mPos < 0 && list.length > 0) {
                play(start);
            }
        }

        public long getAudioId() {
            // -1 stands for no track, which updateNowPlaying checks for.
            return mPos >= 0 ? mQueue[mPos] : -1;
        }

        public String getTrackName() {
            return mTrackName;
        }

        public String getArtistName() {
            return mArtistName;
        }

        public int getAudioSessionId() {
            return mPlayer.getAudioSessionId();
        }

        public int getNumberOfBands() {
            return mEqualizer.getNumberOfBands();
        }

        public int getBandLevel(int band) {
            return mEqualizer.getBandLevel((short) band);
        }

        public void setBandLevel(int band, int level) {
            mEqualizer.setBandLevel((short) band, (short) level);
            // A band set by hand no longer matches any preset, so the current preset reads -1.
            mPreset = -1;
        }

        public int getMinEQLevel() {
            // getBandLevelRange returns {min, max} in millibels; index 0 is the minimum and index
            // 1 the maximum.
            return mEqualizer.getBandLevelRange()[0];
        }

        public int getMaxEQLevel() {
            return mEqualizer.getBandLevelRange()[1];
        }

        public int getCenterFreq(int band) {
            return mEqualizer.getCenterFreq((short) band);
        }

        public int getNumberOfPresets() {
            return mEqualizer.getNumberOfPresets();
        }

        public String getPresetName(int preset) {
            return mEqualizer.getPresetName((short) preset);
        }

        public int getCurrentPreset() {
            return mPreset;
        }

        public void usePreset(int preset) {
            // A negative preset only records the custom setting; the equalizer keeps its bands.
            if (preset >= 0) {
                mEqualizer.usePreset((short) preset);
            }
            mPreset = preset;
        }

        public int getRvPreset() {
            return mReverb.getPreset();
        }

        public void setRvPreset(int preset) {
            mReverb.setPreset((short) preset);
        }

        public boolean getEqEnabled() {
            return mEqualizer.getEnabled();
        }

        public void setEqEnabled(boolean enabled) {
            mEqualizer.setEnabled(enabled);
        }

        public boolean getBsEnabled() {
            return mBassBoost.getEnabled();
        }

        public void setBsEnabled(boolean enabled) {
            mBassBoost.setEnabled(enabled);
        }

        public boolean getVrEnabled() {
            return mVirtualizer.getEnabled();
        }

        public void setVrEnabled(boolean enabled) {
            mVirtualizer.setEnabled(enabled);
        }

        public boolean getRvEnabled() {
            return mReverb.getEnabled();
        }

        public void setRvEnabled(boolean enabled) {
            mReverb.setEnabled(enabled);
        }

        public int getStrength() {
            return mBassBoost.getRoundedStrength();
        }

        public void setStrength(int strength) {
            mBassBoost.setStrength((short) strength);
        }

        public int getVirtual() {
            return mVirtualizer.getRoundedStrength();
        }

        public void setVirtual(int strength) {
            mVirtualizer.setStrength((short) strength);
        }
    };
}
