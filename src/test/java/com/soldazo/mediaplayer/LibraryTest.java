/*
 * Robolectric tests of the library lists reached from MainActivity's buttons. Each test starts
 * from TestApp.media and a launched MainActivity, and songs added with TestApp.song appear through
 * the media store. The helpers read each row's first text line, click a row by its text, and
 * return the activity that the click started through TestApp.next. The tests cover artist, album,
 * genre and playlist lists and their songs, playing from a chosen song in list order, and empty
 * lists when the store has no songs.
 */
package com.soldazo.mediaplayer;

import static com.soldazo.mediaplayer.TestApp.idle;
import static com.soldazo.mediaplayer.TestApp.next;
import static com.soldazo.mediaplayer.TestApp.song;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private MainActivity main;

    @Before
    public void start() {
        TestApp.media();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static List<String> rows(ListActivity screen) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = screen.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convertView builds a fresh row. Only android.R.id.text1 is read,
            // so every list compared here must put its name there.
            TextView line = (TextView) adapter.getView(i, null, screen.getListView()).findViewById(android.R.id.text1);
            rows.add(line.getText().toString());
        }
        return rows;
    }

    private static <T extends ListActivity> T choose(ListActivity screen, String row) {
        int i = rows(screen).indexOf(row);
        ListAdapter adapter = screen.getListAdapter();
        // The click passes the row's position and its adapter id, as a real tap would, so screens
        // that open by id get the right entry.
        screen.getListView().performItemClick(adapter.getView(i, null, screen.getListView()), i, adapter.getItemId(i));
        idle();
        return next(screen);
    }

    private ListActivity open(int button) {
        main.findViewById(button).performClick();
        // This returns the activity the button click started, already cast to the caller's type.
        return next(main);
    }

    @Test
    public void eachListShowsItsEntriesAndTheirSongs() throws Exception {
        song("Music/a.mp3", "Alpha", "Ann", "A-Sides", "Jazz");
        song("Music/b.mp3", "Beta", "Bob", "B-Sides", "Rock");
        song("Music/c.mp3", "Gamma", "Ann", "B-Sides", "Rock");
        idle();
        // The ids are sorted by title, so ids[0] is Alpha, ids[1] is Beta and ids[2] is Gamma. The
        // playlist gets Gamma, then Alpha.
        long[] ids = MusicUtils.getSongListForCursor(main.getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "title"));
        MusicUtils.createPlaylist(main.getContentResolver(), "Mix");
        MusicUtils.addToPlaylist(main.getContentResolver(), "Mix", new long[] { ids[2], ids[0] });

        ListActivity artists = open(R.id.artists);
        assertEquals(Arrays.asList("Ann", "Bob"), rows(artists));
        // The song lists keep title order within a choice: Ann's songs are Alpha, then Gamma.
        assertEquals(Arrays.asList("Alpha", "Gamma"), rows(choose(artists, "Ann")));
        ListActivity albums = open(R.id.albums);
        assertEquals(Arrays.asList("A-Sides", "B-Sides"), rows(albums));
        assertEquals(Arrays.asList("Beta", "Gamma"), rows(choose(albums, "B-Sides")));
        ListActivity genres = open(R.id.genres);
        assertEquals(Arrays.asList("Jazz", "Rock"), rows(genres));
        assertEquals(Arrays.asList("Beta", "Gamma"), rows(choose(genres, "Rock")));
        ListActivity playlists = open(R.id.playlist);
        assertEquals(Arrays.asList("Mix"), rows(playlists));
        SongsBrowserActivity mix = choose(playlists, "Mix");
        assertEquals(Arrays.asList("Gamma", "Alpha"), rows(mix));

        // choosing a song plays the list from there, in the list's order
        mix.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(ids[2], MusicUtils.sService.getAudioId());
        // Moving simulated time 61 seconds on runs Gamma to its end. The queue then moves to
        // Alpha, the next entry in the playlist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(ids[0], MusicUtils.sService.getAudioId());
        ListActivity songs = open(R.id.songs);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(songs));
        // Position 1 of the title-sorted song list is Beta. MainActivity's now-playing title then
        // shows it too.
        songs.getListView().performItemClick(null, 1, 0);
        idle();
        assertEquals(ids[1], MusicUtils.sService.getAudioId());
        assertEquals("Beta", ((TextView) main.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void anEmptyMediaStoreShowsEmptyLists() {
        // Five of the home buttons are tried. With no songs added, each list they open has no
        // rows.
        for (int button : new int[] { R.id.artists, R.id.songs, R.id.albums, R.id.genres, R.id.playlist }) {
            assertEquals(0, open(button).getListAdapter().getCount());
        }
    }
}
