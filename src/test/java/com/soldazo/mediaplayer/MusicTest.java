/*
 * Robolectric tests of the home screen, folder browser, ringtone action and play queue. Each test
 * starts from TestApp.media with two songs under Music/, b.mp3 as Beta and a.mp3 as Alpha, and a
 * launched MainActivity. The helpers look up playlist members and song ids in the media store and
 * open the folder screen from the home screen. They also build context menus as a long-press
 * would, and run tracks to their end to record what the now-playing bar shows. Dialogs are
 * answered by clicking the positive button of the latest AlertDialog.
 */
package com.soldazo.mediaplayer;

import static com.soldazo.mediaplayer.TestApp.idle;
import static com.soldazo.mediaplayer.TestApp.next;
import static com.soldazo.mediaplayer.TestApp.song;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        TestApp.media();
        // Beta is inserted before Alpha, so lists that show Alpha first are sorted, not in
        // insertion order.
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
        // isShown is false for any view inside the hidden tab, so these checks tell which tab is
        // the visible one.
        assertTrue(main.findViewById(R.id.artists).isShown());
        assertFalse(main.findViewById(R.id.addfeed).isShown());
        main.findViewById(R.id.tab_podcasts).performClick();
        assertFalse(main.findViewById(R.id.artists).isShown());
        assertTrue(main.findViewById(R.id.addfeed).isShown());
        assertTrue(main.findViewById(android.R.id.list).isShown());
    }

    @Test
    public void reCreationKeepsEachTabOnce() {
        // recreate destroys and rebuilds the activity from saved state. Each tab container must
        // then hold one child, not a restored one plus a new one.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        idle();
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.music)).getChildCount());
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.podcasts)).getChildCount());
        // the delete dialog still reaches the restored podcasts fragment
        again.showDialog(1);
        // ok clicks the positive button and idles, so any exception from the dialog's handler
        // fails the test.
        ok();
    }

    @Test
    public void homeScreenOpensEachScreenAndFollowsPlayback() throws Exception {
        // the home screen also stands as a launcher entry of its own, "Music"
        Activity musicEntry = null;
        PackageManager pm = main.getPackageManager();
        // Every launcher entry labelled "Music" is built, and the last one found is used below.
        for (ResolveInfo entry : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            if (entry.loadLabel(pm).toString().equals("Music")) {
                musicEntry = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class)).setup().get();
            }
        }
        int[] buttons = { R.id.artists, R.id.songs, R.id.albums, R.id.genres, R.id.folder, R.id.playlist };
        Class<?>[] screens = { ArtistsActivity.class, SongsBrowserActivity.class, AlbumActivity.class,
                GenresActivity.class, FileSystemActivity.class, PlaylistActivity.class };
        // The tabbed MainActivity and the separate entry must start the same six screens, matched
        // by button order.
        for (Activity home : new Activity[] { main, musicEntry }) {
            for (int i = 0; i < buttons.length; i++) {
                home.findViewById(buttons[i]).performClick();
                assertEquals(screens[i].getName(),
                        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            }
        }
        idle();
        assertNotNull(MusicUtils.sService);
        // The now-playing bar stays hidden until something has been played.
        assertEquals(View.GONE, main.findViewById(R.id.nowplaying).getVisibility());

        main.findViewById(R.id.songs).performClick();
        SongsBrowserActivity songs = next(main);
        // Position 1 is Beta, since the song list is ordered Alpha, Beta.
        songs.getListView().performItemClick(null, 1, 0);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.nowplaying).getVisibility());
        assertEquals("Beta", text(main, R.id.title));
        assertEquals("Bob", text(main, R.id.artist));
    }

    private static String[] rows(ListView list) {
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            // The names are read from the Option items the adapter holds, not from row views.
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
        // A playlist that does not exist fails here, with the name as the assertion message.
        assertTrue(name, c.moveToFirst());
        return MusicUtils.getSongListForCursor(main.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", c.getLong(0)), null, null, null, "play_order"));
    }

    private long id(String title) {
        // This returns the first song with exactly that title. The store must hold one.
        return MusicUtils.getSongListForCursor(main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "title=?", new String[] { title }, null))[0];
    }

    /** The folder screen, opened from the home screen and showing the folder named. */
    private FileSystemActivity folder(String name) {
        main.findViewById(R.id.folder).performClick();
        FileSystemActivity folders = next(main);
        ListView list = folders.getListView();
        // The back button is hidden at the folder screen's first level.
        assertEquals(View.GONE, folders.findViewById(R.id.back_button).getVisibility());
        // The folder opens on the same screen, so the activity returned is the one whose list now
        // shows that folder.
        list.performItemClick(null, Arrays.asList(rows(list)).indexOf(name), 0);
        return folders;
    }

    private static ContextMenuBuilder longPress(FileSystemActivity folders, int position) {
        // This builds the menu a long-press on that row would build, so items can be picked by id
        // without touch events.
        ContextMenuBuilder menu = new ContextMenuBuilder(folders);
        folders.onCreateContextMenu(menu, folders.getListView(), new AdapterView.AdapterContextMenuInfo(folders.getListView(), position, 0));
        return menu;
    }

    /** The titles that the screen's now-playing bar shows as each track runs to its end, until playback stops. */
    private static List<String> playedOn(Activity screen) throws Exception {
        List<String> titles = new ArrayList<String>();
        long id;
        do {
            // Each step records the title shown after 61 simulated seconds. The loop ends at the
            // first step that leaves the audio id unchanged, and that step's title, a repeat, is
            // dropped. Playing Alpha and then Beta records Beta, Beta and returns just Beta.
            id = MusicUtils.sService.getAudioId();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            titles.add(text(screen, R.id.title));
        } while (id != MusicUtils.sService.getAudioId());
        return titles.subList(0, titles.size() - 1);
    }

    @Test
    public void foldersBrowsePlayAndFillPlaylists() throws Exception {
        // C.MP3 has an upper-case extension and is still listed. Music Extra shares the Music
        // prefix but is a separate folder.
        song("Music/C.MP3", "Gamma", "Cy", "C-Sides", "Pop");
        song("Music/Sub/d.mp3", "Delta", "Di", "D-Sides", "Pop");
        song("Music Extra/e.mp3", "Epsilon", "Ed", "E-Sides", "Pop");
        // A text file and a dot-file, which the listing below leaves out.
        TestApp.file("Music/notes.txt", 10);
        TestApp.file("Music/.hidden.mp3", 10);
        FileSystemActivity folders = folder("Music");
        ListView list = folders.getListView();
        // The subfolder comes before the files, and the files sort by name ignoring case, giving
        // a, b, then C.
        assertArrayEquals(new String[] { "Sub", "a.mp3", "b.mp3", "C.MP3" }, rows(list));
        assertEquals("Music", ((TextView) folders.findViewById(R.id.currentDir)).getText().toString());
        // the platform makes the options menu once, here before any playlist exists, and
        // prepares it before each showing
        MenuBuilder options = new MenuBuilder(folders);
        folders.onCreateOptionsMenu(options);

        // a tap plays the file tapped, and the bar and the playing indicator follow
        list.performItemClick(null, 3, 0);
        idle();
        assertEquals("Gamma", text(folders, R.id.title));
        View row = list.getAdapter().getView(3, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.play_indicator).getVisibility());
        // Only the playing file's row shows the indicator. Row 1 is a.mp3.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.play_indicator).getVisibility());

        // long-press a.mp3: queue, a new playlist named in the dialog, then that playlist again
        long a = id("Alpha");
        // Row 1 is a.mp3. Each longPress builds a fresh menu, as each long-press would.
        folders.onContextItemSelected(longPress(folders, 1).findItem(MusicUtils.defs.QUEUE));
        folders.onContextItemSelected(longPress(folders, 1).findItem(MusicUtils.defs.NEW_PLAYLIST));
        // This accepts the name the create dialog offers, which is checked below as "New playlist
        // 1".
        ok();
        assertArrayEquals(new long[] { a }, playlist("New playlist 1"));
        // With a playlist now present, this item appends a.mp3 to it a second time.
        folders.onContextItemSelected(longPress(folders, 1).findItem(MusicUtils.defs.PLAYLIST_SELECTED));
        assertArrayEquals(new long[] { a, a }, playlist("New playlist 1"));

        // the options menu, opened now, offers that playlist; the folder and its subfolder, not
        // "Music Extra", go to the queue after a.mp3, then a new playlist and the one made above
        folders.onPrepareOptionsMenu(options);
        // After prepare, item 6 is titled with the existing playlist's name.
        assertEquals("New playlist 1", options.findItem(6).getTitle().toString());
        folders.onMenuItemSelected(0, options.findItem(7));
        // The list starts after Gamma, the track playing now, because playedOn records titles only
        // after each run to the end.
        assertEquals(Arrays.asList("Alpha", "Gamma", "Delta", "Alpha", "Beta"), playedOn(folders));
        folders.onMenuItemSelected(0, options.findItem(5));
        ok();
        // Four songs go in: the folder's three and the subfolder's Delta, without Music Extra's
        // Epsilon.
        assertEquals(4, playlist("New playlist 2").length);
        folders.onPrepareOptionsMenu(options);
        // The menu is prepared again before this choice. Adding the same four songs takes New
        // playlist 1 from 2 entries to 6.
        folders.onMenuItemSelected(0, options.findItem(6));
        assertEquals(6, playlist("New playlist 1").length);

        // Going back from Music returns to the top level, where Music is listed again.
        folders.findViewById(R.id.back_button).performClick();
        assertTrue(Arrays.asList(rows(list)).contains("Music"));
    }

    @Test
    public void useAsRingtoneAsksForLeaveThenSetsTheFile() throws Exception {
        FileSystemActivity folders = folder("Music");
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) folders.getSystemService(Context.APP_OPS_SERVICE));
        // With write-settings access refused, the action must send the user to this package's
        // settings page and leave the ringtone unset.
        ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), folders.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Row 0 is a.mp3, the Alpha song, since this folder has no subfolder.
        folders.onContextItemSelected(longPress(folders, 0).findItem(131));
        Intent asked = shadowOf(folders).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:" + folders.getPackageName(), asked.getDataString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(folders, RingtoneManager.TYPE_RINGTONE));

        // Once access is allowed, the same item sets the ringtone to Alpha's media-store URI and
        // shows a toast.
        ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), folders.getPackageName(), AppOpsManager.MODE_ALLOWED);
        folders.onContextItemSelected(longPress(folders, 0).findItem(131));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id("Alpha")),
                RingtoneManager.getActualDefaultRingtoneUri(folders, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void queueMovesOnAtCompletionAndTimesRead() throws Exception {
        Cursor songs = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, "title");
        long[] ids = MusicUtils.getSongListForCursor(songs);
        // This starts the title-ordered list at position 0, which is Alpha.
        MusicUtils.playAll(main, songs, 0, false);
        idle();
        assertEquals(ids[0], MusicUtils.sService.getAudioId());
        // Alpha runs out and Beta follows. After Beta the id no longer changes, so Beta is the
        // only title recorded.
        assertEquals(Arrays.asList("Beta"), playedOn(main));

        // makeTimeString takes seconds. An hour or more adds a leading hours field, so 3665
        // seconds, which is 1 hour, 1 minute and 5 seconds, gives 1:01:05.
        assertEquals("0:59", MusicUtils.makeTimeString(main, 59));
        assertEquals("59:59", MusicUtils.makeTimeString(main, 3599));
        assertEquals("1:01:05", MusicUtils.makeTimeString(main, 3665));
    }
}
