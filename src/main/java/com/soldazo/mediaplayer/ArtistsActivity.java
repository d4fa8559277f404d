/*
 * Lists the media store's artists sorted by name, with each one's number of tracks below; choosing
 * one opens its songs under the extra "artist".
 */
package com.soldazo.mediaplayer;

import android.os.Bundle;
import android.provider.MediaStore;

public class ArtistsActivity extends MediaListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show("Artists", "artist", MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, null,
                MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
    }
}
