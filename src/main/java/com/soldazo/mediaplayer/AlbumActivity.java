/*
 * Lists the media store's albums sorted by title, with each row's artist below; choosing one opens
 * its songs under the extra "album".
 */
package com.soldazo.mediaplayer;

import android.os.Bundle;
import android.provider.MediaStore;

public class AlbumActivity extends MediaListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show("Albums", "album", MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null,
                MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST);
    }
}
