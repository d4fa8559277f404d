/*
 * Lists the shows of one podcast. onCreate opens PodcastDb for the activity's lifetime and titles
 * the window from the podcast row. onResume builds a new cursor-backed two-line list of show
 * titles and dates. A tap passes the show's row id and the podcast id on to ViewEpisodes. The
 * database is closed in onDestroy.
 */
package com.soldazo.mediaplayer.podcast;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The shows of the podcast of the "podcast" extra, newest first; a chosen one opens ViewEpisodes.
 */
public class ViewPodcastes extends ListActivity {
    private PodcastDb podcastDb;
    private long podcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        podcastDb = new PodcastDb(this);
        podcastDb.open();
        // This is -1 when the extra is absent. The window title is then set only if fetchPodcast
        // returns rows for that id.
        podcast = getIntent().getLongExtra("podcast", -1);
        Cursor c = podcastDb.fetchPodcast(podcast);
        if (c.getCount() > 0) {
            setTitle(c.getString(c.getColumnIndexOrThrow(PodcastDb.PODCAST_TITLE)));
        }
        c.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refilled on each return, as an episode may have been deleted
        Cursor shows = podcastDb.fetchAllShowsForPodcast(podcast);
        // The activity takes over this cursor's lifecycle, closing it when the activity is
        // destroyed.
        startManagingCursor(shows);
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, shows,
                new String[] { PodcastDb.SHOW_TITLE, PodcastDb.SHOW_DATE },
                new int[] { android.R.id.text1, android.R.id.text2 }, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // id is the clicked row's _id column, as SimpleCursorAdapter reports it, so ViewEpisodes
        // receives a show row id, not a list position.
        startActivity(new Intent(this, ViewEpisodes.class).putExtra("show", id).putExtra("podcast", podcast));
    }

    @Override
    protected void onDestroy() {
        podcastDb.close();
        super.onDestroy();
    }
}
