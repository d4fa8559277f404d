package com.soldazo.mediaplayer;

import static com.soldazo.mediaplayer.TestApp.idle;
import static com.soldazo.mediaplayer.TestApp.next;
import static com.soldazo.mediaplayer.TestApp.song;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        TestApp.media();
        song("Music/b.mp3", "Beta", "Bob", "B-Sides", "Rock");
        song("Music/a.mp3", "Alpha", "Ann", "A-Sides", "Jazz");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheMusicTabThenThePodcastsTab() {
        assertTrue(main.findViewById(R.id.artists).isShown());
        assertFalse(main.findViewById(R.id.addfeed).isShown());
        main.findViewById(R.id.tab_podcasts).performClick();
        assertFalse(main.findViewById(R.id.artists).isShown());
        assertTrue(main.findViewById(R.id.addfeed).isShown());
        assertTrue(main.findViewById(android.R.id.list).isShown());
    }

    @Test
    public void homeScreenOpensEachScreenAndFollowsPlayback() throws Exception {
        int[] buttons = { R.id.artists, R.id.songs, R.id.albums, R.id.genres, R.id.folder, R.id.playlist };
        Class<?>[] screens = { ArtistsActivity.class, SongsBrowserActivity.class, AlbumActivity.class,
                GenresActivity.class, FileSystemActivity.class, PlaylistActivity.class };
        for (Activity home : new Activity[] { main, Robolectric.buildActivity(MediaPlayerActivity.class).setup().get() }) {
            for (int i = 0; i < buttons.length; i++) {
                home.findViewById(buttons[i]).performClick();
                assertEquals(screens[i].getName(),
                        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            }
        }
        idle();
        assertNotNull(MusicUtils.sService);
        assertEquals(View.GONE, main.findViewById(R.id.nowplaying).getVisibility());

        main.findViewById(R.id.songs).performClick();
        SongsBrowserActivity songs = next(main);
        songs.getListView().performItemClick(null, 1, 0);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.nowplaying).getVisibility());
        assertEquals("Beta", text(main, R.id.title));
        assertEquals("Bob", text(main, R.id.artist));
    }

    private static String[] rows(ListView list) {
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((FileSystemActivity.Option) list.getAdapter().getItem(i)).getName();
        }
        return names;
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private long[] playlist(String name) {
        Cursor c = main.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, "name=?", new String[] { name }, null);
        assertTrue(name, c.moveToFirst());
        return MusicUtils.getSongListForCursor(main.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", c.getLong(0)), null, null, null, "play_order"));
    }

    @Test
    public void foldersBrowsePlayAndFillPlaylists() throws Exception {
        song("Music/C.MP3", "Gamma", "Cy", "C-Sides", "Pop");
        song("Music/Sub/d.mp3", "Delta", "Di", "D-Sides", "Pop");
        TestApp.file("Music/notes.txt", 10);
        TestApp.file("Music/.hidden.mp3", 10);
        main.findViewById(R.id.folder).performClick();
        FileSystemActivity folders = next(main);
        ListView list = folders.getListView();
        assertEquals(View.GONE, folders.findViewById(R.id.back_button).getVisibility());
        list.performItemClick(null, java.util.Arrays.asList(rows(list)).indexOf("Music"), 0);
        assertArrayEquals(new String[] { "Sub", "a.mp3", "b.mp3", "C.MP3" }, rows(list));
        assertEquals("Music", ((TextView) folders.findViewById(R.id.currentDir)).getText().toString());

        // a tap plays the file tapped, and the bar and the playing indicator follow
        list.performItemClick(null, 3, 0);
        idle();
        assertEquals("Gamma", text(folders, R.id.title));
        View row = list.getAdapter().getView(3, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.play_indicator).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.play_indicator).getVisibility());

        // long-press a.mp3: queue, a new playlist named in the dialog, then that playlist again
        long a = MusicUtils.getSongListForCursor(main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "title=?", new String[] { "Alpha" }, null))[0];
        ContextMenuBuilder menu = new ContextMenuBuilder(folders);
        folders.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, 1, 0));
        folders.onContextItemSelected(menu.findItem(MusicUtils.defs.QUEUE));
        assertEquals(a, MusicUtils.sService.getQueue()[MusicUtils.sService.getQueue().length - 1]);
        folders.onContextItemSelected(menu.findItem(MusicUtils.defs.NEW_PLAYLIST));
        ok();
        assertArrayEquals(new long[] { a }, playlist("New playlist 1"));
        menu = new ContextMenuBuilder(folders);
        folders.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, 1, 0));
        folders.onContextItemSelected(menu.findItem(MusicUtils.defs.PLAYLIST_SELECTED));
        assertArrayEquals(new long[] { a, a }, playlist("New playlist 1"));

        // the options menu: the whole folder to the queue, a new playlist, an existing one
        MenuBuilder options = new MenuBuilder(folders);
        folders.onCreateOptionsMenu(options);
        int queued = MusicUtils.sService.getQueue().length;
        folders.onMenuItemSelected(0, options.findItem(7));
        assertEquals(queued + 4, MusicUtils.sService.getQueue().length);
        folders.onMenuItemSelected(0, options.findItem(5));
        ok();
        assertEquals(4, playlist("New playlist 2").length);
        options = new MenuBuilder(folders);
        folders.onCreateOptionsMenu(options);
        folders.onMenuItemSelected(0, options.findItem(6));
        assertEquals(6, playlist("New playlist 1").length);

        folders.findViewById(R.id.back_button).performClick();
        assertTrue(java.util.Arrays.asList(rows(list)).contains("Music"));
    }

    @Test
    public void queueMovesOnAtCompletionAndTimesRead() throws Exception {
        Cursor songs = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, "title");
        long[] ids = MusicUtils.getSongListForCursor(songs);
        MusicUtils.playAll(main, songs, 0, false);
        idle();
        assertEquals(ids[0], MusicUtils.sService.getAudioId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(ids[1], MusicUtils.sService.getAudioId());
        assertTrue(MusicUtils.sService.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(ids[1], MusicUtils.sService.getAudioId());
        assertFalse(MusicUtils.sService.isPlaying());

        assertEquals("0:59", MusicUtils.makeTimeString(main, 59));
        assertEquals("59:59", MusicUtils.makeTimeString(main, 3599));
        assertEquals("1:01:05", MusicUtils.makeTimeString(main, 3665));
    }
}
