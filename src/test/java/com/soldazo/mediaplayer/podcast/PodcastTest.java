/*
 * Robolectric tests of the podcast screens, subscriptions, feed parsing, downloads and playback,
 * run against a MockWebServer. Its dispatcher serves a three-show RSS feed at /feed.xml and 3000
 * zero bytes for any .mp3 or .png. Each test starts from MainActivity on its podcasts tab. Helpers
 * subscribe through the AddPodcast activity, open the shows and episode screens, and bind the
 * playback and download services by hand. The firstEpisode latch holds the answer for /ep1.mp3 for
 * up to ten seconds, so that a download can be seen in progress, and stop releases it before
 * shutting the server down.
 */
package com.soldazo.mediaplayer.podcast;

import static com.soldazo.mediaplayer.TestApp.idle;
import static com.soldazo.mediaplayer.TestApp.next;
import static com.soldazo.mediaplayer.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.time.Duration;
import static org.junit.Assert.assertFalse;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.soldazo.mediaplayer.MainActivity;
import com.soldazo.mediaplayer.R;
import com.soldazo.mediaplayer.TestApp;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    final MockWebServer server = new MockWebServer();
    MainActivity main;
    PodcastMain podcasts;

    /**
     * Counted down by a test, or by stop, to let the held /ep1.mp3 answer go.
     */
    final CountDownLatch firstEpisode = new CountDownLatch(1);

    /** A feed with an image and three shows, whose enclosures of 3000 bytes the server serves. */
    String feed() {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            // Show i is dated 0i January 2024, so Episode 3 is the newest; the leading 0 only fits
            // i below 10.
            items.append("<item><title>Episode ").append(i).append("</title><description>Show ").append(i)
                    .append("</description><pubDate>Mon, 0").append(i).append(" Jan 2024 10:00:00 +0000</pubDate>")
                    .append("<enclosure url=\"").append(server.url("/ep" + i + ".mp3"))
                    .append("\" length=\"3000\" type=\"audio/mpeg\"/></item>");
        }
        // The icon URL points at this server, so subscribing also fetches 3000 bytes of icon.
        return "<rss version=\"2.0\"><channel><title>Local Show</title><description>Talk</description><image><url>"
                + server.url("/icon.png") + "</url><title>Logo</title></image>" + items + "</channel></rss>";
    }

    @Before
    public void start() throws Exception {
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/feed.xml")) {
                    return new MockResponse().setBody(feed());
                } else if (path.endsWith(".mp3") || path.endsWith(".png")) {
                    try {
                        // the first episode waits for the test, so that its download is still on
                        firstEpisode.await(path.equals("/ep1.mp3") ? 10 : 0, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    // Every enclosure and icon gets the same 3000-byte body, matching the length
                    // the feed declares.
                    return new MockResponse().setBody(new Buffer().write(new byte[3000]));
                }
                // Any other path, such as /missing.xml, gets 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // The media store provider and the one-minute media info are registered before
        // MainActivity is built, so the app sees them from its start.
        TestApp.media();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the tab puts the podcasts fragment in place; idle lets that run before the
        // fragment is looked up by id.
        main.findViewById(R.id.tab_podcasts).performClick();
        idle();
        podcasts = (PodcastMain) main.getFragmentManager().findFragmentById(R.id.podcasts);
    }

    @After
    public void stop() throws Exception {
        // Released before shutdown so a dispatcher thread still waiting on /ep1.mp3 returns at
        // once instead of holding for up to ten seconds.
        firstEpisode.countDown();
        server.shutdown();
    }

    ListView list() {
        return (ListView) podcasts.getView().findViewById(android.R.id.list);
    }

    /** Subscribes through the add button; returns the message told, or null. */
    String subscribe(String url) throws Exception {
        // Toasts are counted first so that only a message from this attempt is taken as the
        // failure.
        int told = ShadowToast.shownToastCount();
        podcasts.getView().findViewById(R.id.addfeed).performClick();
        // Peeked, not taken, so next can still take the same intent; it is kept to hand a result
        // back.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        AddPodcast add = next(main);
        ((EditText) add.findViewById(R.id.podcast_url)).setText(url);
        add.findViewById(R.id.add_podcast).performClick();
        // AddPodcast either finishes on success or shows a toast on failure; waitFor stops at
        // whichever comes first.
        waitFor(() -> add.isFinishing() || ShadowToast.shownToastCount() > told);
        if (add.isFinishing()) {
            // Robolectric does not deliver the finished activity's result, so RESULT_OK is passed
            // to main by hand, after which the list shows the new podcast.
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
            idle();
            return null;
        }
        return ShadowToast.getTextOfLatestToast();
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void subscribeShowsThePodcastOrTellsWhy() throws Exception {
        // The list starts with an adapter but no rows.
        assertEquals(0, list().getAdapter().getCount());
        String url = server.url("/feed.xml").toString();
        assertEquals(null, subscribe(url));
        assertEquals(1, list().getAdapter().getCount());
        View row = list().getAdapter().getView(0, null, list());
        assertEquals("Local Show", text(row, R.id.list_podcasts_row_title));
        // The row shows the newest show's title, Episode 3 by its date.
        assertEquals("Episode 3", text(row, R.id.list_podcasts_row_latest_show));
        // The last-checked time is shown as yyyy-MM-dd HH:mm:ss.
        assertTrue(text(row, R.id.list_podcasts_row_last_checked).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        PodcastDb db = new PodcastDb(main);
        db.open();
        Cursor c = db.fetchAllPodcasts();
        c.moveToFirst();
        // The icon is stored in the database as the 3000 bytes the server sent for /icon.png.
        assertEquals(3000, c.getBlob(c.getColumnIndex(PodcastDb.PODCAST_ICON)).length);

        // An empty URL, a repeat of a subscribed URL and a URL answering 404 each give their own
        // toast, and none of them adds a row.
        assertEquals("Enter the URL of a podcast feed", subscribe(""));
        assertEquals("This podcast is already subscribed", subscribe(url));
        assertEquals("Could not read the podcast feed", subscribe(server.url("/missing.xml").toString()));
        assertEquals(1, list().getAdapter().getCount());
    }

    /** The shows screen of the first podcast, opened from the list. */
    ViewPodcastes openPodcast() {
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, list().getAdapter().getItemId(0));
        // Clicking the row starts ViewPodcastes, which next builds and resumes.
        return next(main);
    }

    String row(ListView list, int i) {
        return text(list.getAdapter().getView(i, null, list), android.R.id.text1);
    }

    @Test
    public void podcastListsItsShowsNewestFirstAndOpensOne() throws Exception {
        subscribe(server.url("/feed.xml").toString());
        ViewPodcastes shows = openPodcast();
        assertEquals("Local Show", shows.getTitle().toString());
        assertEquals(3, shows.getListView().getCount());
        assertEquals("Episode 3", row(shows.getListView(), 0));
        assertEquals("Episode 1", row(shows.getListView(), 2));
        // The click passes no view; position 2 and its id pick Episode 1, the oldest.
        shows.getListView().performItemClick(null, 2, shows.getListAdapter().getItemId(2));
        ViewEpisodes episode = next(shows);
        assertEquals("Episode 1", text(episode.getWindow().getDecorView(), R.id.ViewShowTitle));
        assertEquals("Show 1", text(episode.getWindow().getDecorView(), R.id.ViewShowDescription));
    }

    /** Long-press on the first podcast, "Delete Podcast", and the host's dialog. */
    void delete(int button) {
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        // The menu is built and its item chosen by calling the fragment directly, as a long-press
        // would.
        podcasts.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(list(), 0, 0));
        assertEquals("Delete Podcast", menu.getItem(0).getTitle().toString());
        // Choosing the item only opens a confirmation dialog; the given button then decides.
        podcasts.onContextItemSelected(menu.getItem(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        subscribe(server.url("/feed.xml").toString());
        // The negative button keeps the podcast; only the positive one deletes it.
        delete(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list().getAdapter().getCount());
        delete(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list().getAdapter().getCount());
    }

    /**
     * Runs PodcastFeedHandler over the XML through the platform SAX parser, with no network
     * involved.
     */
    static PodcastDb.Podcast parse(String xml) throws Exception {
        PodcastFeedHandler handler = new PodcastFeedHandler();
        javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser()
                .parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
        return handler.getPodcast();
    }

    @Test
    public void feedHandlerCopesWithMissingElementsAndReadsItunesImage() throws Exception {
        PodcastDb.Podcast podcast = parse("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<itunes:image href=\" http://h/i.png \"/><item><title> Only </title><pubDate>soon</pubDate></item>"
                + "<item><enclosure url=\"http://h/e.mp3\" length=\"x\"/></item></channel></rss>");
        // A missing channel title and description come back as empty strings, not null.
        assertEquals("", podcast.getTitle());
        assertEquals("", podcast.getDescription());
        // The itunes:image href is used as the icon, with its surrounding spaces trimmed.
        assertEquals("http://h/i.png", podcast.getIconUrl());
        assertEquals(2, podcast.getShows().size());
        PodcastDb.Show first = podcast.getShows().get(0);
        assertEquals("Only", first.getTitle());
        // A show without an enclosure gets an empty URL, and an unparsable pubDate such as soon
        // gives a null date.
        assertEquals("", first.getUrl());
        assertEquals(null, first.getDate());
        PodcastDb.Show second = podcast.getShows().get(1);
        assertEquals("", second.getTitle());
        assertEquals("http://h/e.mp3", second.getUrl());
        // A length that is not a number, x here, is read as 0.
        assertEquals(0, second.getLength());
    }

    /**
     * Filled by the first openEpisode call of a test and reused by later calls in the same test.
     */
    PodcastDownloadService downloads;
    IPodcastPlaybackService playback;
    ViewPodcastes shows;

    /**
     * What the platform does for a started service and Robolectric does not: the service is
     * created, and the download service gets its start intent.
     */
    IBinder create(Class<?> service) {
        // A one-slot array, since the anonymous callback cannot assign a local variable.
        IBinder[] binder = new IBinder[1];
        main.getApplication().bindService(new Intent(main, service), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder b) {
                binder[0] = b;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected; without it binder[0] would still be null.
        idle();
        return binder[0];
    }

    /** The episode screen of the show at that row of the first podcast, from the app's start. */
    ViewEpisodes openEpisode(int row) throws Exception {
        // Only the first call in a test subscribes and binds; later calls reuse shows and both
        // services.
        if (shows == null) {
            subscribe(server.url("/feed.xml").toString());
            shows = openPodcast();
            playback = IPodcastPlaybackService.Stub.asInterface(create(PodcastPlaybackService.class));
            // The download service's binder is its ServiceStub, through which the service object
            // itself is reached for direct calls.
            downloads = ((PodcastDownloadService.ServiceStub) create(PodcastDownloadService.class)).mService.get();
        }
        shows.getListView().performItemClick(null, row, shows.getListAdapter().getItemId(row));
        ViewEpisodes episode = next(shows);
        // Drains every service intent the app has started since the last drain.
        for (Intent i; (i = shadowOf(main.getApplication()).getNextStartedService()) != null; ) {
            // Robolectric lists bound intents too; the start intent is the one with the folder
            if (i.hasExtra(PodcastDownloadService.OUTDIR)) {
                // Handed to the service as its first start, since Robolectric does not run
                // onStartCommand for a started service.
                downloads.onStartCommand(i, 0, 1);
            }
        }
        return episode;
    }

    String url(int show) {
        return server.url("/ep" + show + ".mp3").toString();
    }

    File file(int show) {
        // Where the test expects downloaded episodes to be written.
        return new File(Environment.getExternalStorageDirectory(), "Podcasts/GBpod/ep" + show + ".mp3");
    }

    @Test
    public void downloadsFromMenuAndPromptRunInTurn() throws Exception {
        // Row 2 is Episode 1, the oldest, whose enclosure is url(1).
        ViewEpisodes episode = openEpisode(2);
        MenuBuilder menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        assertEquals("Download Episode", menu.getItem(1).getTitle().toString());
        // Item 1 queues the download and closes the screen; the server holds ep1.mp3 back, so it
        // stays DOWNLOADING.
        episode.onMenuItemSelected(0, menu.getItem(1));
        idle();
        assertTrue(episode.isFinishing());
        assertEquals(PodcastDownloadService.DOWNLOADING, downloads.getStatus(url(1)));

        // Row 1 is Episode 2; it has no file, so Play asks to download it, and the positive button
        // queues it as WAITING behind Episode 1.
        episode = openEpisode(1);
        episode.findViewById(R.id.btnPlay).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PodcastDownloadService.WAITING, downloads.getStatus(url(2)));
        assertEquals(PodcastDownloadService.NOTQUEUED, downloads.getStatus(url(3)));
        // Releasing ep1.mp3 lets both downloads finish in turn; NOTQUEUED for url(2) marks the end
        // of the queue.
        firstEpisode.countDown();
        waitFor(() -> downloads.getStatus(url(2)) == PodcastDownloadService.NOTQUEUED);
        assertEquals(3000, file(1).length());
        assertEquals(3000, file(2).length());
    }

    @Test
    public void downloadQueueCancelsWaitingAndCurrentUrls() throws Exception {
        // Opened only to subscribe and get both services; the screen is closed at once.
        openEpisode(0).finish();
        for (int show = 1; show <= 3; show++) {
            downloads.Add(url(show));
        }
        // Episode 1 starts downloading and is held by the server while 2 and 3 wait.
        downloads.Start();
        idle();
        // Cancelling a waiting URL drops it from the queue and leaves the others as they were.
        downloads.Cancel(url(3));
        assertEquals(PodcastDownloadService.NOTQUEUED, downloads.getStatus(url(3)));
        assertEquals(PodcastDownloadService.WAITING, downloads.getStatus(url(2)));
        // Cancelling the current download moves the queue on, so url(2) becomes DOWNLOADING.
        downloads.Cancel(url(1));
        idle();
        assertEquals(PodcastDownloadService.NOTQUEUED, downloads.getStatus(url(1)));
        assertEquals(PodcastDownloadService.DOWNLOADING, downloads.getStatus(url(2)));
        firstEpisode.countDown();
        waitFor(() -> downloads.getStatus(url(2)) == PodcastDownloadService.NOTQUEUED);
        assertEquals(3000, file(2).length());
        // Neither cancelled episode leaves a file behind.
        assertFalse(file(1).exists() || file(3).exists());
    }

    @Test
    public void playPauseSeekAndStepThroughEpisodes() throws Exception {
        // A file for Episode 1 already exists, so Play starts playback instead of asking to
        // download.
        TestApp.file("Podcasts/GBpod/ep1.mp3", 3000);
        ViewEpisodes episode = openEpisode(2);
        ImageButton play = (ImageButton) episode.findViewById(R.id.btnPlay);
        play.performClick();
        // Advances the main looper clock by 3 s of playback of the one-minute file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(playback.isPlaying());
        assertEquals(R.drawable.ic_mp_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        View screen = episode.getWindow().getDecorView();
        assertEquals("0:03", text(screen, R.id.currenttime));
        assertEquals("1:00", text(screen, R.id.totaltime));
        SeekBar bar = (SeekBar) episode.findViewById(R.id.songProgressBar);
        // The bar runs to 1000: 3000 ms of 60000 ms gives 50.
        assertEquals(50, bar.getProgress());

        episode.findViewById(R.id.btnBackward).performClick();
        idle();
        // Stepping back from 3000 ms stops at 0 rather than going below it.
        assertEquals(0, playback.position());
        episode.findViewById(R.id.btnForward).performClick();
        idle();
        // One forward step is 5000 ms.
        assertEquals(5000, playback.position());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 970, true);
        idle();
        // A user seek to 970 of 1000 maps to 970 / 1000 * 60000 = 58200 ms.
        assertEquals(58200, playback.position());
        play.performClick();
        idle();
        assertFalse(playback.isPlaying());
        assertEquals(R.drawable.ic_mp_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        episode.findViewById(R.id.btnForward).performClick();
        idle();
        // Forward from 58200 ms would reach 63200 ms; it is capped at the 60000 ms duration, and
        // it works while paused.
        assertEquals(60000, playback.position());
        episode.findViewById(R.id.btnNext).performClick();
        // Next moves from Episode 1 to Episode 2, the newer show.
        assertEquals("Episode 2", text(screen, R.id.ViewShowTitle));
        episode.findViewById(R.id.btnPrevious).performClick();
        episode.findViewById(R.id.btnPrevious).performClick();
        assertEquals("Episode 3", text(screen, R.id.ViewShowTitle));
    }

    static Object field(Object o, String name) throws Exception {
        // Reads a private field declared on the object's own class; getDeclaredField does not find
        // inherited fields.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void leavingAnEpisodeClosesItsShowsAndDatabase() throws Exception {
        subscribe(server.url("/feed.xml").toString());
        ViewPodcastes shows = openPodcast();
        shows.getListView().performItemClick(null, 0, shows.getListAdapter().getItemId(0));
        // Built with a controller rather than next, so the test can pause, stop and destroy it.
        ActivityController<ViewEpisodes> episode = Robolectric.buildActivity(ViewEpisodes.class,
                shadowOf(shows).getNextStartedActivity()).setup();
        // Both are read before destroy, because they are the objects checked afterwards.
        Cursor showsCursor = (Cursor) field(episode.get(), "showsCursor");
        SQLiteDatabase db = (SQLiteDatabase) field(field(episode.get(), "podcastDb"), "db");
        episode.pause().stop().destroy();
        assertTrue(showsCursor.isClosed());
        // Destroying the screen must close its shows cursor and the database it opened.
        assertFalse(db.isOpen());
    }

    @Test
    public void deleteEpisodeAsksFirst() throws Exception {
        // Row 0 is Episode 3, the newest.
        ViewEpisodes episode = openEpisode(0);
        MenuBuilder menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        // Item 0 deletes the episode once the dialog is confirmed, then closes the screen.
        episode.onMenuItemSelected(0, menu.getItem(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(episode.isFinishing());
        ListView left = openPodcast().getListView();
        assertEquals(2, left.getCount());
        // Reopening the podcast lists the two that remain, with Episode 2 now first.
        assertEquals("Episode 2", row(left, 0));
    }
}
