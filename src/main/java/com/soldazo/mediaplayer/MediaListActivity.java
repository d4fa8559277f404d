package com.soldazo.mediaplayer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Arrays;

/**
 * A list of the media store under the custom title bar. A chosen row opens SongsBrowserActivity
 * with its id in the extra that the screen names.
 */
public abstract class MediaListActivity extends ListActivity {
    private String mChoice;

    /**
     * Called from onCreate; each row shows one or two columns.
     */
    protected void show(String title, String choice, Uri uri, String selection, String[] args,
                        String sort, String... columns) {
        mChoice = choice;
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        Cursor cursor = getContentResolver().query(uri, null, selection, args, sort);
        if (cursor != null) {
            startManagingCursor(cursor);
        }
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor, columns,
                Arrays.copyOf(new int[] { android.R.id.text1, android.R.id.text2 }, columns.length), 0));
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        ((TextView) findViewById(R.id.titlebarTitle)).setText(title);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        CharSequence name = ((TextView) v.findViewById(android.R.id.text1)).getText();
        startActivity(new Intent(this, SongsBrowserActivity.class).putExtra(mChoice, id)
                .putExtra("title", name.toString()));
    }
}
