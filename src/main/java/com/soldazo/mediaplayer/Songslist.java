/*
 * Shows a playlist whose table name arrives in the launching intent. On each creation the local
 * table of that name is dropped and rebuilt, then filled from the text body fetched by the
 * download service, and the list view is bound to it only after the rows are inserted. Tapping a
 * row looks up its stored url by _id, URL-decodes it and starts the video player with it, showing
 * an interstitial ad first when one has loaded. The database handle and the pending call are kept
 * in fields so onDestroy can cancel the call and close the database.
 */
package com.soldazo.mediaplayer;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.net.URLDecoder;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Songslist extends AppCompatActivity{

    /**
     * Static, so it holds the list view of the most recently created instance.
     */
    private static ListView lv;
    private static final String TAG = "Songslist";
    private Cursor cursor;
    /**
     * Set by a long press to the pressed row's _id, and set back to zero by
     * resetListViewElementID.
     */
    private long listViewElementID = 0;
    private InterstitialAd mInterstitialAd;
    private SQLiteDatabase myDataBase;
    private Call<ResponseBody> call;
    /**
     * Table name from the intent, kept so playVideoWithID can query the same table later.
     */
    String mtablename;
    private static final int CONTEXTMENU_PLAY = 0;
    private static final int CONTEXTMENU_DELETE = 1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.show_history);


        lv = (ListView) findViewById(android.R.id.list);
        // The ad is requested at creation so it has time to load before a row is tapped or the
        // screen closes, and isLoaded gates both calls to show.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);

        Intent i = getIntent();
        /* name of the table that holds the playlist entries */
        final String tablename = i.getStringExtra("EXTRA1_STREAM");
        mtablename = tablename;


        /* access the database */
        final LanguageDatabaseHelper helper = new LanguageDatabaseHelper(this);
        myDataBase = helper.getWritableDatabase();


        // Quoting lets a name with spaces or other characters serve as a table identifier, and the
        // same quoted form is used for every statement on this table.
        final String quotedTable = quoteIdentifier(tablename);

        // Dropping first discards rows from an earlier visit, so the table holds only the latest
        // download; on a first visit the table is missing and the SQLException is just logged.
        String sql = "DROP TABLE " + quotedTable + ";";

        try{
            myDataBase.execSQL(sql);
        }catch(final SQLException e){
            Log.e(TAG, "SQLException in delete query: " + e);
        }

        // IF NOT EXISTS keeps this from throwing when the drop failed for another reason and the
        // table is still there.
        sql = "CREATE TABLE IF NOT EXISTS " + quotedTable +  "(_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, timestamp TEXT);";

        try{
            myDataBase.execSQL(sql);
        }catch(final SQLException e){
            Log.e(TAG, "SQLException in create query: " + e);
        }

        final DownloadService service = ServiceGenerator.createService(DownloadService.class);
        // The raw, unquoted name is sent to the service as the playlist key.
        call = service.getlangPlaylists(tablename);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.v(TAG, "success transactions: --------" + response);
                try {

                    // A null body leaves the freshly created table empty and the list unbound.
                    if(response.body() == null)
                        return;

                    // each line is "timestamp,url"; a line without a comma is skipped
                    String history[] = response.body().string().split("\n");

                    for (int i = 0; i < history.length; i++) {
                        // For example "a,b,c" gives timestamp "a" and url "b"; anything after a
                        // second comma is dropped.
                        String element[] = history[i].split(",");
                        if (element.length < 2)
                            continue;
                        final ContentValues values = new ContentValues();
                        values.put("url", element[1]);
                        values.put("timestamp", element[0]);

                        // Rows go in in line order, so the autoincrement _id grows line by line
                        // and the descending sort in fillHistoryList shows the last line first.
                        myDataBase.insertOrThrow(quotedTable, null, values);
                    }
                    // Binding happens only after all inserts, so the cursor sees the whole table.
                    fillHistoryList(tablename);
                } catch (IOException e) {
                    Log.e(TAG, "IOException in reading the playlist: " + e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {

                Log.v(TAG, "Clicked item id = " + id);
                // id is the row's _id, since SimpleCursorAdapter reports the cursor's _id column
                // as the item id.
                playVideoWithID(v, id);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v(TAG, "Long clicked item id = " + id);
                listViewElementID = id;
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

    }

    /**
     * Queries all rows of the table newest first and binds them to the list view through a
     * SimpleCursorAdapter.
     */
    private void fillHistoryList(final String tablename) {

        Log.v(TAG, "calling fillHistoryList()");
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        final String quotedTable = quoteIdentifier(tablename);
        queryBuilder.setTables(quotedTable);

        // most recent query should be at top
        final String[] projectionIn = { quotedTable + "._id",
                quotedTable + ".url", quotedTable + ".timestamp" };
        final String sortOrder = "_id DESC";

        // the Cursor provides read access to the database records
        cursor = queryBuilder.query(myDataBase, projectionIn, null,
                null, null, null, sortOrder);
        // startManagingCursor ties the cursor to the activity lifecycle, so it is deactivated and
        // closed along with the activity.
        startManagingCursor(cursor);

        // binds cursor to (data, columns to display, layout)
        final SimpleCursorAdapter mAdapter;
        // Only the timestamp column is mapped, into the row layout's TextView_Url view.
        mAdapter = new SimpleCursorAdapter(this, R.layout.history_item,
                cursor, new String[] { "timestamp" },
                new int[] { R.id.TextView_Url });

        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(final View view, final Cursor cursor,
                                        final int columnIndex) {
                // Index 1 is url in the projection order (_id, url, timestamp); for it the text is
                // URL-decoded, and an empty value leaves the view unchanged. Any other column
                // returns false, so the adapter binds it as plain text.
                if (columnIndex == 1) {
                    final String result = cursor.getString(columnIndex);
                    final TextView tv = (TextView) view;
                    if (TextUtils.isEmpty(result)) {
                        return true;
                    } else {
                        tv.setText(URLDecoder.decode(result));
                        return true;
                    }
                } else {
                    return false;
                }
            }
        });

        lv.setAdapter(mAdapter);
    }

    private void playVideoWithID(final View v, final long id) {

        // Looks up the one row whose _id matches the clicked item, with the id passed as a bound
        // argument rather than spliced into the SQL.
        final Cursor cur = myDataBase.query(quoteIdentifier(mtablename), new String[] { "url" },
                "_id=?", new String[] { String.valueOf(id) }, null, null, null);

        startManagingCursor(cur);
        final int urlColumn = cur.getColumnIndex("url");
        if (urlColumn < 0) {
            Log.e(TAG, "Column doesn't exist in table");
        } else {
            // When no row matches, nothing is shown or started.
            if (cur.moveToFirst()) {
                final String url = cur.getString(urlColumn);
                Log.v(TAG, "cursor result = " + url);

                // The stored url is percent-encoded; decoding turns "%2F" into "/" before it goes
                // to the player.
                final String encoded = URLDecoder.decode(url);
                Log.v(TAG, "after decoding: " + encoded);

                Log.v(TAG, "playVideoWithID: resetting listViewElementID");

                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }

                // The player is started whether or not the ad was shown.
                Intent intent = new Intent(v.getContext(), VideoPlayer.class);
                intent.putExtra("EXTRA_STREAM", encoded);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy called for HistoryList");
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
        // The call is cancelled so that no answer reaches the closed database; its callback
        // then runs onFailure. Closed last, after the ad check, since no further queries run here.
        call.cancel();
        myDataBase.close();
    }



    /**
     * Clears the long-press selection back to the zero value the field starts with.
     */
    private void resetListViewElementID() {
        listViewElementID = 0;
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b"; a
     * null name becomes the quoted text "null" through String.valueOf.
     */
    private static String quoteIdentifier(final String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }
}
