/*
 * Lists the media store's genres by name, one line a row; choosing one opens its members under the
 * extra "genre".
 */
package com.soldazo.mediaplayer;

import android.os.Bundle;
import android.provider.MediaStore;

public class GenresActivity extends MediaListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show("Genres", "genre", MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null, null,
                MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres.NAME);
    }
}
