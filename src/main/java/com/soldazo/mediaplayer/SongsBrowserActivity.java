/*
 * Binds to the playback service for as long as the screen lives, builds a media store query from
 * the opening intent's extras, and lists title and artist on each row. An artist or album id
 * becomes a selection on the media table. A genre or playlist id switches the URI to that group's
 * members, and a playlist is sorted by play order. With no extra every song is listed by title. A
 * tap hands the adapter's cursor to MusicUtils.playAll, which does nothing until the service
 * connection is up.
 */
package com.soldazo.mediaplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

/**
 * Every song of the media store, or those of the artist, album, genre or playlist that the screen
 * was opened with; a chosen song plays the list from there.
 */
public class SongsBrowserActivity extends MediaListActivity {
    private MusicUtils.ServiceToken mToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToken = MusicUtils.bindToService(this, null);
        Intent intent = getIntent();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] args = null;
        String sort = MediaStore.Audio.Media.TITLE;
        String title = intent.hasExtra("title") ? intent.getStringExtra("title") : "Songs";
        if (intent.hasExtra("artist") || intent.hasExtra("album")) {
            // If both extras are present, the artist wins.
            String key = intent.hasExtra("artist") ? "artist" : "album";
            // MediaStore.Audio.Media.ARTIST_ID or ALBUM_ID
            selection = key + "_id=?";
            // The id goes in as a bound argument rather than into the selection text.
            args = new String[] { String.valueOf(intent.getLongExtra(key, -1)) };
        } else if (intent.hasExtra("genre")) {
            uri = MediaStore.Audio.Genres.Members.getContentUri("external", intent.getLongExtra("genre", -1));
        } else if (intent.hasExtra("playlist")) {
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", intent.getLongExtra("playlist", -1));
            sort = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        }
        // A null choice is enough here, because this screen overrides onListItemClick and the base
        // class's extra is never put.
        show(title, null, uri, selection, args, sort, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the same cursor the list shows, so the tapped song starts and the rest
        // follow in list order.
        MusicUtils.playAll(this, ((CursorAdapter) getListAdapter()).getCursor(), position, false);
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate; a null token from a failed bind is ignored.
        MusicUtils.unbindFromService(mToken);
        super.onDestroy();
    }
}
