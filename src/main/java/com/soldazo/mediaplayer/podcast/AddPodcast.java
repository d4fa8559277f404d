/*
 * Takes the feed URL the user typed. An empty URL or one already stored is rejected at once; any
 * other is read on a new thread. The podcast row, its shows, any downloaded icon and the update
 * date go into the PodcastDb opened in onCreate. The outcome is posted back to the UI thread,
 * which either finishes with RESULT_OK or shows a toast.
 */
package com.soldazo.mediaplayer.podcast;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.soldazo.mediaplayer.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * Subscribes to the podcast feed at the URL given: the feed is read off the main thread and
 * stored with its shows and icon.
 */
public class AddPodcast extends Activity {
    private PodcastDb podcastDb;
    private EditText urlText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_podcast);
        podcastDb = new PodcastDb(this);
        podcastDb.open();
        urlText = (EditText) findViewById(R.id.podcast_url);
        findViewById(R.id.add_podcast).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Spaces around a pasted URL are removed before the checks.
                subscribe(urlText.getText().toString().trim());
            }
        });
    }

    @Override
    protected void onDestroy() {
        podcastDb.close();
        super.onDestroy();
    }

    private void subscribe(final String url) {
        if (url.length() == 0) {
            tell("Enter the URL of a podcast feed");
        } else if (podcastDb.containsPodcast(url)) {
            tell("This podcast is already subscribed");
        } else {
            // Network reads may not run on the main thread, so the whole store runs on this thread
            // and only its outcome is posted back.
            new Thread() {
                public void run() {
                    final boolean stored = store(url);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (stored) {
                                // RESULT_OK tells the screen that opened this one that a podcast
                                // was added.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                tell("Could not read the podcast feed");
                            }
                        }
                    });
                }
            }.start();
        }
    }

    private boolean store(String url) {
        PodcastDb.Podcast podcast;
        try {
            // Only a RuntimeException from reading counts as an unreadable feed, and in that case
            // nothing is written.
            podcast = PodcastDb.PodcastFeedReader.readPodcastFromUrl(url);
        } catch (RuntimeException e) {
            return false;
        }
        // The podcast row is written first because every show needs its id.
        long id = podcastDb.createPodcast(podcast.getTitle(), podcast.getDescription(), url, podcast.getIconUrl());
        for (PodcastDb.Show show : podcast.getShows()) {
            podcastDb.addShow(id, show.getTitle(), show.getDescription(), show.getUrl(), show.getDate(),
                    show.getLength(), show.getType());
        }
        // An empty icon URL skips the download.
        if (!podcast.getIconUrl().isEmpty()) {
            try (InputStream in = new URL(podcast.getIconUrl()).openStream()) {
                ByteArrayOutputStream icon = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies the icon 8 KB at a time until read returns no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    icon.write(buffer, 0, n);
                }
                podcastDb.updatePodcastIcon(id, icon);
            } catch (Exception e) {
                // the list shows the placeholder art instead
            }
        }
        // The date is stamped last, after the shows and the icon, even when the icon download
        // failed.
        podcastDb.updateDate(new Date(), id);
        return true;
    }

    private void tell(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
