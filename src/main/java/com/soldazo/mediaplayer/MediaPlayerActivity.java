/*
 * Shows the main menu screen with a custom title bar and six buttons, each starting a browsing
 * activity. onCreate wires the buttons, binds to the playback service through MusicUtils, then
 * calls init. init registers a receiver for three service broadcasts and runs it once at once.
 * Each broadcast and each service connection calls MusicUtils.updateNowPlaying with this activity.
 * onDestroy undoes both steps, receiver first, then the service binding.
 */
package com.soldazo.mediaplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class MediaPlayerActivity extends Activity implements
        ServiceConnection
{
    /**
     * Handle returned by bindToService in onCreate; onDestroy hands it back to unbindFromService,
     * so it must stay set for the activity's whole lifetime.
     */
    private MusicUtils.ServiceToken mToken;
    protected TextView title;

    /**
     * Ignores which of the three registered actions arrived; metadata, queue and play-state
     * broadcasts all trigger the same refresh.
     */
    private BroadcastReceiver mTrackListListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MusicUtils.updateNowPlaying(MediaPlayerActivity.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView or Android throws; setFeatureInt
        // then installs the title layout once content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.cuteamp);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title_bar);
        // The title view belongs to the title_bar layout, so it can only be found after
        // setFeatureInt has applied that layout.
        title = (TextView) findViewById(R.id.titlebarTitle);
        title.setText("deer");


        Button Artists = (Button) findViewById(R.id.artists);
        Artists.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MediaPlayerActivity.this, ArtistsActivity.class));
            }
        });

        Button Songs = (Button) findViewById(R.id.songs);
        Songs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MediaPlayerActivity.this, SongsBrowserActivity.class));
            }
        });

        Button Albums = (Button) findViewById(R.id.albums);
        Albums.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MediaPlayerActivity.this, AlbumActivity.class));
            }
        });

        Button Genres = (Button) findViewById(R.id.genres);
        Genres.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MediaPlayerActivity.this, GenresActivity.class));
            }
        });

        Button Folder = (Button) findViewById(R.id.folder);
        Folder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MediaPlayerActivity.this, FileSystemActivity.class));
            }
        });

        Button Playlist = (Button) findViewById(R.id.playlist);
        Playlist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MediaPlayerActivity.this, PlaylistActivity.class));
            }
        });



        // Binding completes asynchronously; onServiceConnected fires later and refreshes again
        // once the service is reachable.
        mToken = MusicUtils.bindToService(this, this);

        init();
    }

    public void init()
    {
        // Register track viewer listener
        IntentFilter f = new IntentFilter();
        f.addAction("com.soldazo.mediaplayer.metachanged");
        f.addAction("com.soldazo.mediaplayer.queuechanged");
        f.addAction("com.soldazo.mediaplayer.playstatechanged");
        registerReceiver(mTrackListListener, f);
        // Calls the listener directly with a built metachanged intent so the display is filled
        // right away instead of waiting for the first real broadcast.
        mTrackListListener.onReceive(this,
                new Intent("com.soldazo.mediaplayer.metachanged"));
    }

    public void onServiceConnected(ComponentName name, IBinder service)
    {
        MusicUtils.updateNowPlaying(this);
    }

    public void onServiceDisconnected(ComponentName name)
    {
        // Losing the service connection closes this screen.
        finish();
    }

    protected void onDestroy()
    {
        try
        {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; any exception is swallowed so the unbind below still runs.
            unregisterReceiver(mTrackListListener);
        }
        catch (Exception e)
        {
        }
        MusicUtils.unbindFromService(mToken);
        super.onDestroy();
    }


}
