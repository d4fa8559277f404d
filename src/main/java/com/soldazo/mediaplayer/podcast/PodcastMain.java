/*
 * Shows the user's saved podcasts from PodcastDb as a list, where each row carries the title,
 * last-checked text, latest show title and a stored icon. onCreateView opens the database, wires
 * the add button and row taps to child activities, and calls fillData to load a fresh cursor into
 * the adapter. onActivityResult calls fillData again, so the list picks up whatever a child
 * activity changed. A long press records the row's id and title in fields, and the host's delete
 * dialog later calls deleteSelectedPodcast, which acts on that stored id. The cursor and database
 * stay open from onCreateView until onDestroy closes them.
 */
package com.soldazo.mediaplayer.podcast;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.soldazo.mediaplayer.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class PodcastMain extends Fragment{
    private static final String TAG = "PodcastMain";
    private static final int ACTIVITY_ADD_PODCAST = 0;
    private static final int MENU_ADD_PODCAST = 0;
    private static final int ACTIVITY_VIEW_PODCAST = 1;
    private static final int DIALOG_DELETE_PODCAST = 1;
    private static final int DELETE_PODCAST = 1;
    private String mCurrentPodcastName;
    /**
     * Set by onCreateContextMenu and read later by deleteSelectedPodcast, so it always refers to
     * the row most recently long-pressed.
     */
    private long mSelectedId;
    private ImageView addFeed;
    private ListView podcastList;
    private TextView title;
    private PodcastDb podcastdb;
    private podcastAdapter mAdapter;
    /**
     * Owned by the fragment: fillData closes the old cursor before replacing it, and onDestroy
     * closes the last one.
     */
    private Cursor podcastCursor;
    private InterstitialAd mInterstitialAd;


    @Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.podcast_main,container,false);

        // The ad loads asynchronously, so fillData and onDestroy show it only when isLoaded
        // reports true by then.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        // Must be open before fillData runs, because getPodcastCursor queries it.
        podcastdb = new PodcastDb(getActivity());
        podcastdb.open();

        addFeed =(ImageView) view.findViewById(R.id.addfeed);
        podcastList = (ListView)view.findViewById(android.R.id.list);

        addFeed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),AddPodcast.class);
                // The request code is not checked on return, because onActivityResult reloads the
                // list for any child result.
                startActivityForResult(intent, ACTIVITY_ADD_PODCAST);
            }
        });
        podcastList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, //the listView
                                    View view, // the row view
                                    int position, // the position in the list view
                                    long id) { // the database id for the current row
                // The id is the adapter's item id for the tapped row, and ViewPodcastes receives
                // it as an extra.
                viewpodcast(id);
            }
        });
        // Runs after podcastList is looked up, because fillData sets the list's adapter.
        fillData();
        // Registering the fragment routes long presses to its onCreateContextMenu and
        // onContextItemSelected.
        podcastList.setOnCreateContextMenuListener(this);
        podcastList.setTextFilterEnabled(true);

        return view;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy(){
        // Closes the cursor before the database it was read from.
        podcastCursor.close();
        podcastdb.close();
        super.onDestroy();
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }

    }

    private void fillData() {
        // On the first call the cursor is null. On later calls the previous cursor is closed, so
        // only one stays open.
        if (podcastCursor != null) podcastCursor.close();
        podcastCursor = getPodcastCursor();

        // The from and to arrays are empty because podcastAdapter.getView binds every column
        // itself by cached index.
        mAdapter = new podcastAdapter(getActivity().getApplication(),this,R.layout.list_podcasts_row,podcastCursor,new String[0],new int[0]);
        podcastList.setAdapter(mAdapter);
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }

    }
    protected void viewpodcast(long id) {
        Intent intent = new Intent(getActivity(), ViewPodcastes.class);
        // The row id is passed under the "podcast" extra.
        intent.putExtra("podcast",id);
        startActivityForResult(intent,ACTIVITY_VIEW_PODCAST);

    }
    /**
     * Does nothing until fillData has created an adapter. If the fragment holds no cursor, it
     * closes the host's context menu and posts a message that mReScanHandler receives 1000 ms
     * later.
     */
    public void init(Cursor c) {

        if (mAdapter == null) {
            return;
        }
        mAdapter.changeCursor(c);

        if (podcastCursor == null) {
            getActivity().closeContextMenu();
            mReScanHandler.sendEmptyMessageDelayed(0, 1000);
            return;
        }
    }
    private Cursor getPodcastCursor(){
        return podcastdb.fetchAllPodcasts();
    }
    /**
     * When a message arrives and an adapter exists, queries the database again for all podcasts.
     */
    private Handler mReScanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mAdapter != null) {
                getPodcastCursor();
            }
        }
    };
    /**
     * Builds the icon folder path under external storage and creates any missing directories. The
     * trailing slash lets callers append a filename directly.
     */
    public String getStoragePath(){
        String iconPath = Environment
                .getExternalStorageDirectory().getAbsolutePath();

        File dir;
        iconPath += "/Podcasts/GBpod/.podcastIcons/";

        dir = new File(iconPath);

        if (!dir.exists()) {
            dir.mkdirs();
        }
        return iconPath;
    }
    /**
     * Takes the text after the last '/', so "feeds/show.mp3" gives "show.mp3". It returns "" when
     * there is no slash or the only slash is at index 0, as with "/show.mp3".
     */
    public String getFilename(String itemUrl){
        String filename = "";
        int urlIndex = itemUrl.lastIndexOf('/');
        if(urlIndex > 0){
            filename = itemUrl.substring(urlIndex + 1);
        }
        return filename;
    }

    /**
     * A file of 100 bytes or less counts as not downloaded, so empty or truncated files fail the
     * check.
     */
    public boolean isDownloaded(String url){
        boolean b = false;
        String path = getStoragePath();
        String fileDownloadPath = path + getFilename(url);
        File f = new File(fileDownloadPath);

        if(f.exists() && f.length()> 100){
            b = true;
        }

        return b;

    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo contextmenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.add(0, DELETE_PODCAST,0,"Delete Podcast");
        // The menu's list position moves the shared fragment cursor, so the reads below come from
        // the pressed row.
        podcastCursor.moveToPosition(contextmenuInfo.position);
        try {
            // If the row id column cannot be read, the catch falls back to the id the list reports
            // for that row.
            int rowIdIndex = podcastCursor.getColumnIndexOrThrow(PodcastDb.PODCAST_ROWID);
            mSelectedId = podcastCursor.getLong(rowIdIndex);
        } catch (Exception ex) {
            mSelectedId = contextmenuInfo.id;
        }
        mCurrentPodcastName = podcastCursor.getString(podcastCursor.getColumnIndexOrThrow(PodcastDb.PODCAST_TITLE));
        menu.setHeaderTitle(mCurrentPodcastName);

    }

        @Override
            public boolean onContextItemSelected(MenuItem aItem) {
                switch (aItem.getItemId()) {
                    case DELETE_PODCAST:
                        // The dialog belongs to the host activity, which calls
                        // deleteSelectedPodcast once the user confirms.
                        getActivity().showDialog(DIALOG_DELETE_PODCAST);

                        return true;
                    default:
                        return super.onContextItemSelected(aItem);

                    }

                }

    /**
     * Called by the host's delete dialog once the user said yes.
     */
    public void deleteSelectedPodcast() {
        // Deletes the row recorded by the last context menu, then reloads the list so the row
        // disappears.
        podcastdb.deletePodcast(mSelectedId);
        fillData();
    }

    /**
     * Binds rows itself in getView from column indices that are looked up once. It reuses row
     * views through a ViewHolder kept in each view's tag.
     */
    static class podcastAdapter extends SimpleCursorAdapter
    {
        private Context mContext;
        private PodcastMain mActivity;
        private Cursor mCursor;
        private final LayoutInflater mLayoutInflater;
        private final int mLayout;
        private int titleIdx;
        private int iconUrlIdx;
        private int latestShowIdx;
        private int lastCheckedIdx;
        private int iconIdx;
        public podcastAdapter(Context context, PodcastMain currentactivity, int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);
            mActivity = currentactivity;
            mContext = context;
            // Each lookup throws if its column is missing from the query. With a null cursor,
            // every index stays 0.
            getColumnIndices(cursor);
            mCursor = cursor;
            mLayoutInflater = LayoutInflater.from(mContext);
            mLayout = layout;
        }
        private void getColumnIndices(Cursor cursor) {
            if (cursor != null) {
                titleIdx = cursor.getColumnIndexOrThrow(PodcastDb.PODCAST_TITLE);
                lastCheckedIdx = cursor.getColumnIndexOrThrow(PodcastDb.PODCAST_LAST_CHECKED);
                latestShowIdx = cursor.getColumnIndexOrThrow(PodcastDb.PODCAST_LATEST_SHOW_TITLE);
                iconUrlIdx = cursor.getColumnIndexOrThrow(PodcastDb.PODCAST_ICONURL);
                iconIdx = cursor.getColumnIndexOrThrow(PodcastDb.PODCAST_ICON);
            }
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // If the cursor cannot reach the position, the recycled view is returned unchanged,
            // and it may be null.
            if (mCursor.moveToPosition(position)) {
                ViewHolder vh;
                // A new row is inflated only when no recycled view is offered. Otherwise the
                // holder stored in its tag gives the child views without further lookups.
                if (v == null) {
                    v = mLayoutInflater.inflate(mLayout, null);
                    vh = new ViewHolder();
                    vh.icon = (ImageView) v.findViewById(R.id.icon);
                    vh.icon.setPadding(0,0,1,0);

                    vh.line1 = (TextView) v.findViewById(R.id.list_podcasts_row_title);

                    vh.line2 = (TextView) v.findViewById(R.id.list_podcasts_row_last_checked);

                    vh.line3 = (TextView) v.findViewById(R.id.list_podcasts_row_latest_show);

                    v.setTag(vh);
                } else {
                    vh = (ViewHolder) v.getTag();
                }
                final String title =  mCursor.getString(titleIdx);
                vh.line1.setText(title);
                final String lastChecked = mCursor.getString(lastCheckedIdx);
                vh.line2.setText(lastChecked);
                final String latest = mCursor.getString(latestShowIdx);
                vh.line3.setText(latest);
                final byte[] icon = mCursor.getBlob(iconIdx);

                // A stored icon blob is decoded into a bitmap. Rows without one get the default
                // album-art drawable, so a recycled row never keeps another podcast's icon.
                if(icon!=null){
                    InputStream inIcon =new ByteArrayInputStream(icon);
                    Bitmap bit = BitmapFactory.decodeStream(inIcon);
                    Drawable drawable = new BitmapDrawable(mActivity.getResources(), bit);
                    vh.icon.setImageDrawable(drawable);

                }
                else
                {
                    Resources res = mContext.getResources();
                    vh.icon.setImageDrawable(res.getDrawable(R.drawable.albumart_mp_unknown_list));

                }

            }
            return v;
        }


        private class ViewHolder {
            ImageView icon;
            TextView line1;
            TextView line2;
            TextView line3;
            ImageView play_indicator;

        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Reloads the list for every request code and result code, including cancelled ones.
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "Child activity ended, repopulating data");
        fillData();

    }
}
