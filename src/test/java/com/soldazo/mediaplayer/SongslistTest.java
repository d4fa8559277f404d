/*
 * Robolectric tests of the Songslist screen against a local MockWebServer, whose base URL reaches
 * the screen through the system property playlist.server. Each test enqueues answers and opens the
 * screen with a playlist name in the EXTRA1_STREAM extra. It then waits until the server has seen
 * a new request and runs the main looper so the answer is shown. Clicking a row starts
 * VideoPlayer, which the shared TestApp helpers build and resume. A last test only checks that
 * SoundCloud hands out one service object.
 */
package com.soldazo.mediaplayer;

import static com.soldazo.mediaplayer.TestApp.idle;
import static com.soldazo.mediaplayer.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SongslistTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and its own queue
     * of answers.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        server.start();
        // Set after start, once the server has its port, so the screen sends its requests to this
        // server.
        System.setProperty("playlist.server", server.url("/").toString());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** The screen for the playlist, once the server answered and the answer was handled. */
    private ListView open(String playlist) throws Exception {
        // Counted first so that a second open in the same test waits for its own request, not one
        // already served.
        int served = server.getRequestCount();
        Intent intent = new Intent().putExtra("EXTRA1_STREAM", playlist);
        Songslist screen = Robolectric.buildActivity(Songslist.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        waitFor(() -> server.getRequestCount() > served);
        // A request reaching the server does not mean the answer has come back and been posted to
        // the main looper; the pause gives it time before idle runs it.
        Thread.sleep(200);
        idle();
        return list;
    }

    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
    }

    @Test
    public void playlistListsNewestFirstAndPlaysTheDecodedUrl() throws Exception {
        String body = "2020-01-01,a%2Fb+c\n2020-01-02,http%3A%2F%2Fx%2Fv.mp4\n2020-01-03,v3";
        server.enqueue(new MockResponse().setBody(body));
        server.enqueue(new MockResponse().setBody(body));
        ListView list = open("hindi songs");
        // The space in the playlist name is sent percent-encoded as %20 in the path.
        assertEquals("/hindi%20songs", server.takeRequest().getPath());
        assertEquals(3, list.getAdapter().getCount());
        // Rows come newest first: the third line, dated 2020-01-03, is row 0 and the first line is
        // row 2.
        assertEquals("2020-01-03", row(list, 0));
        assertEquals("2020-01-01", row(list, 2));
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, list.getAdapter().getItemId(2));

        VideoPlayer player = TestApp.next((android.app.Activity) list.getContext());
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // Row 2 holds a%2Fb+c, which decodes to a/b c: %2F becomes a slash and + a space.
        assertEquals("a/b c", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // A second open sends a new request and is answered by the second queued body, again
        // giving three rows.
        assertEquals(3, open("hindi songs").getAdapter().getCount());
    }

    @Test
    public void missingPlaylistOrFailingServerLeavesTheListEmpty() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        ListView list = open("none");
        // A 404 leaves the list with no adapter at all, not an empty one.
        assertEquals(null, list.getAdapter());
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        list = open("none");
        assertEquals(null, list.getAdapter());
    }

    @Test
    public void linesWithoutACommaAreSkippedAndAnAnswerAfterCloseIsDropped() throws Exception {
        server.enqueue(new MockResponse().setBody("2020-01-01,v1\n\nbroken\n2020-01-03,v3"));
        assertEquals(2, open("hindi songs").getAdapter().getCount());

        // the screen is closed before the server answers
        int served = server.getRequestCount();
        // The answer is held back 300 ms so the screen is destroyed first; the 600 ms sleep and
        // idle then let it arrive and run, and the test passes if nothing throws.
        server.enqueue(new MockResponse().setBody("2020-01-04,v4").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        Intent intent = new Intent().putExtra("EXTRA1_STREAM", "hindi songs");
        ActivityController<Songslist> closed = Robolectric.buildActivity(Songslist.class, intent).setup();
        waitFor(() -> server.getRequestCount() > served);
        closed.pause().stop().destroy();
        Thread.sleep(600);
        idle();
    }

    @Test
    public void soundCloudHasOneService() {
        assertNotNull(SoundCloud.getService());
        // Repeated calls return the very same object.
        assertSame(SoundCloud.getService(), SoundCloud.getService());
    }
}
