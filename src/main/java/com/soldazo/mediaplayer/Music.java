/*
 * Fragment form of the main menu: inflates the same six-button layout, each button starting a
 * browsing activity from the host activity. onCreateView binds to the playback service and calls
 * init, which registers a receiver on the host activity for three service broadcasts and triggers
 * one refresh immediately. Each broadcast and each service connection calls
 * MusicUtils.updateNowPlaying with the host activity. onDestroyView unregisters the receiver and
 * releases the binding, so both follow the view's lifetime rather than the fragment's.
 */
package com.soldazo.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class Music extends Fragment implements ServiceConnection {

    /**
     * Token from bindToService in onCreateView; replaced each time the view is recreated, and
     * onDestroyView releases the current one.
     */
    private MusicUtils.ServiceToken mToken;
    protected TextView title;

    private BroadcastReceiver mTrackListListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Uses the host activity rather than the Context argument, matching the context the
            // receiver was registered on.
            MusicUtils.updateNowPlaying(getActivity());
        }
    };

    /**
     * Public no-argument constructor, which the fragment framework needs to re-create the
     * fragment.
     */
    public Music() {
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.cuteamp, container, false);

        Button Artists = (Button) rootView.findViewById(R.id.artists);
        Artists.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent ar = new Intent(getActivity(), ArtistsActivity.class );
                startActivity(ar);
            }
        });

        Button Songs = (Button) rootView.findViewById(R.id.songs);
        Songs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SongsBrowserActivity.class );
                startActivity(intent);
            }
        });

        Button Albums = (Button) rootView.findViewById(R.id.albums);
        Albums.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AlbumActivity.class );
                startActivity(intent);
            }
        });

        Button Genres = (Button) rootView.findViewById(R.id.genres);
        Genres.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GenresActivity.class );
                startActivity(intent);
            }
        });

        Button Folder = (Button) rootView.findViewById(R.id.folder);
        Folder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FileSystemActivity.class );
                startActivity(intent);
            }
        });

        Button Playlist = (Button) rootView.findViewById(R.id.playlist);
        Playlist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PlaylistActivity.class );
                startActivity(intent);
            }
        });

        // Binds with the host activity's context; the connection completes later and
        // onServiceConnected refreshes again then.
        mToken = MusicUtils.bindToService(getActivity(), this);
        init();

        return rootView;
    }

    public void init()
    {
        // Register track viewer listener
        IntentFilter f = new IntentFilter();
        f.addAction("com.soldazo.mediaplayer.metachanged");
        f.addAction("com.soldazo.mediaplayer.queuechanged");
        f.addAction("com.soldazo.mediaplayer.playstatechanged");
        // Registered on the host activity, not the fragment. The matching unregister in
        // onDestroyView must use that same activity.
        getActivity().registerReceiver(mTrackListListener, f);
        // Direct call with a built metachanged intent fills the display before any real broadcast
        // arrives.
        mTrackListListener.onReceive(getActivity(),new Intent("com.soldazo.mediaplayer.metachanged"));
    }

    public void onServiceConnected(ComponentName name, IBinder service)
    {
        MusicUtils.updateNowPlaying(getActivity());
    }

    public void onServiceDisconnected(ComponentName name)
    {
        // Losing the service connection closes the whole host activity, not just this fragment.
        getActivity().finish();
    }

    @Override
    public void onDestroyView()
    {
        try
        {
            // Any exception, such as IllegalArgumentException for a receiver that is not
            // registered, is swallowed so the unbind below still runs.
            getActivity().unregisterReceiver(mTrackListListener);
        }
        catch (Exception e)
        {
        }
        // Releases the binding made in onCreateView before the view is destroyed.
        MusicUtils.unbindFromService(mToken);
        // The superclass call comes last, after the receiver and binding tied to this view are
        // gone.
        super.onDestroyView();
    }

}
