/*
 * A bound service that owns one MediaPlayer, created in onCreate and released in onDestroy, and
 * exposes it through the IPodcastPlaybackService binder. openFile resets the player and prepares
 * the new file synchronously. mPath is set only when that succeeds. play, position, duration and
 * seek check mPath and do nothing or return 0 while no file is open. The binder also keeps the
 * episode and podcast ids and titles that callers set.
 */
package com.soldazo.mediaplayer.podcast;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

/**
 * Plays one downloaded podcast episode at a time and remembers which it is.
 */
public class PodcastPlaybackService extends Service {
    private MediaPlayer mPlayer;
    /** The file open in the player, null while none is. */
    private String mPath;
    /**
     * Both ids are -1 until setpodcast is called. getEpisodeId returns -1 until then.
     */
    private long mEpisode = -1;
    private long mPodcast = -1;
    private String mShowTitle;
    private String mPodcastTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
    }

    @Override
    public void onDestroy() {
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IPodcastPlaybackService.Stub mBinder = new IPodcastPlaybackService.Stub() {
        public void openFile(String path) {
            // reset returns the player to its idle state from any state, which setDataSource
            // requires. mPath is cleared before the attempt, so a failed open leaves no file
            // rather than the previous one.
            mPlayer.reset();
            mPath = null;
            try {
                mPlayer.setDataSource(path);
                // This blocks the calling binder thread until the file is ready to play.
                mPlayer.prepare();
                // This line is reached only when setDataSource and prepare both succeeded.
                mPath = path;
            } catch (Exception e) {
                Log.e("PodcastPlaybackService", "Cannot open " + path, e);
            }
        }

        public void play() {
            if (mPath != null) {
                mPlayer.start();
            }
        }

        public void pause() {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }

        public boolean isPlaying() {
            return mPlayer.isPlaying();
        }

        public long position() {
            // Times are in milliseconds, as MediaPlayer reports them.
            return mPath != null ? mPlayer.getCurrentPosition() : 0;
        }

        public long duration() {
            return mPath != null ? mPlayer.getDuration() : 0;
        }

        public void seek(long position) {
            if (mPath != null) {
                // MediaPlayer.seekTo takes int milliseconds, so the position is narrowed here.
                mPlayer.seekTo((int) position);
            }
        }

        public String getPath() {
            return mPath;
        }

        public void setpodcast(long episode, long podcast) {
            mEpisode = episode;
            mPodcast = podcast;
        }

        public long getEpisodeId() {
            return mEpisode;
        }

        public void setpodcastTitle(String showTitle, String podcastTitle) {
            mShowTitle = showTitle;
            mPodcastTitle = podcastTitle;
        }
    };
}
