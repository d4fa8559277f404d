/*
 * Lists every media store playlist by name, one line a row; choosing one opens its members, in
 * play order, under the extra "playlist".
 */
package com.soldazo.mediaplayer;

import android.os.Bundle;
import android.provider.MediaStore;

public class PlaylistActivity extends MediaListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show("Playlists", "playlist", MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null,
                MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.NAME);
    }
}
