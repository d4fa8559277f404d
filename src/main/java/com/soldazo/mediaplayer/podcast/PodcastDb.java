/*
 * Stores podcasts and their shows in a two-table SQLite database and downloads podcast feeds over
 * HTTP. open() must run before any data method, since it sets the db handle. It copies a prebuilt
 * database from the app's assets when no openable file exists at the fixed path, then opens a
 * writable handle through DatabaseHelper, which creates or rebuilds the tables. Rows are addressed
 * by numeric row ids spliced into where clauses, and adding a show also refreshes its podcast's
 * latest-show columns. PodcastFeedReader fetches a feed, parses it with a SAX handler and returns
 * the resulting Podcast tagged with the requested url.
 */
package com.soldazo.mediaplayer.podcast;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class PodcastDb 
{
	private static final String TAG = "PodcastDb";

    private static String DATABASE_NAME = "podcastdata.db"; 
    /**
     * DB_PATH plus DATABASE_NAME is the single file that checkDataBase probes and copyDataBase
     * writes; DATABASE_NAME is also the asset name and the name handed to the helper.
     */
    private static String DB_PATH = "/data/data/com.soldazo.mediaplayer/databases/"; 
    /**
     * Raising this value makes onUpgrade drop both tables and recreate them empty, so every stored
     * row is lost.
     */
    private static int DATABASE_VERSION = 1;
    public static String DATABASE_PODCASTS_TABLE = "podcasts";
    public static String DATABASE_SHOWS_TABLE = "shows";
    
    public static String PODCAST_ROWID = "_id";
    public static String PODCAST_TITLE = "title";
    public static String PODCAST_DESCRIPTION = "description";
    public static String PODCAST_URL = "url";
    public static String PODCAST_ICONURL = "iconurl";
    public static String PODCAST_LAST_CHECKED = "last_checked";
    public static String PODCAST_LATEST_SHOW_ID = "latest_show_id";
    public static String PODCAST_LATEST_SHOW_TITLE = "latest_show_title";
    public static String PODCAST_ICON = "icon";
    
    public static String SHOW_ROWID = "_id";
    public static String SHOW_PODCAST = "podcast";
    public static String SHOW_TITLE = "title";
    public static String SHOW_DESCRIPTION = "description";
    public static String SHOW_URL = "url";
    public static String SHOW_DATE = "show_date";
    /**
     * The file size is kept in a column named length, matching Show.length.
     */
    public static String SHOW_FILE_SIZE = "length";
    public static String SHOW_TYPE = "type";

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private Context context;
    
    /**
     * Value holder for one feed item; setTitle, setDescription and setUrl trim their argument, so
     * passing null to them throws NullPointerException, while setType and setDate store the value
     * as given.
     */
    public static class Show
    {
    	private String title;
        private String description;
        private String url;
        private long length;
        
        public String getTitle() {
			return title;
		}
		public void setTitle(String title)
		{
			this.title = title.trim();
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description.trim();
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) { 
			this.url = url.trim();
		}
		private Date date;
		public Date getDate() {
			return date;
		}
		public void setDate(Date date) {
			this.date = date;
		}
		public void setLength(long length)
		{
			this.length = length;
		}
		public long getLength()
		{
			return length;
		}
		public void setType(String type)
		{
			this.type = type;
		}
		public String getType()
		{
			return type;
		}
		private String type;
		
		public String toString()
		{
			return "Show(title='"+title+"',description='"+description+"',url='"+url+"',length='"+length+"',type='"+type+"')";
		}
    }
    
    /**
     * Value holder for a feed and its shows; title and description are trimmed on set, url and
     * icon url are stored unchanged, and setShows keeps the caller's list object itself rather
     * than a copy.
     */
    public static class Podcast 
    {
    	private String title;
        private String description;
        private String url;
        private String IconUrl;
        private List<Show> shows;
        
        public Podcast()
        {
        	shows = new ArrayList<Show>();
        }
        
        public String getTitle() {
			return title;
		}
		public void setTitle(String title) 
		{
			this.title = title.trim();
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) 
		{
			this.description = description.trim();
		}
		public String getIconUrl()
		{
		    return IconUrl;
		}
		public void setIconUrl(String iconUrl)
		{
		    IconUrl = iconUrl;
		}
		public List<Show> getShows() {
			return shows;
		}
		public void setShows(List<Show> items) {
			this.shows = items;
		}
		public void addShow(Show item)
		{
			this.shows.add(item);
		}
		
		public String getUrl()
		{
			return this.url;
		}
		public void setUrl(String value)
		{
			this.url = value;
		}	
		
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("Podcast(");
			builder.append("title='");
			builder.append(title);
			builder.append("',description='");
			builder.append(description);
			builder.append("',url='");
			builder.append(url);
			builder.append("',IconUrl='");
			builder.append(IconUrl);
			builder.append("',shows=[");
			// The first flag puts a comma only between shows, so two shows give
			// shows=[Show(...),Show(...)] and an empty list gives shows=[].
			boolean first = true;
			for(Show s : shows)
			{
				if (!first) builder.append(",");
				builder.append(s.toString());
				first = false;
			}
			builder.append("]");
			builder.append(")");
			return builder.toString();
		}
    }
    
    /**
     * SQLiteOpenHelper calls onCreate when the opened file has no schema version yet and onUpgrade
     * when its stored version is lower than the one passed to the constructor.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // last_checked defaults to CURRENT_TIMESTAMP so createPodcast need not set it; the
            // icon blob is filled later by updatePodcastIcon and the latest_show columns by
            // updateLatestShow.
            db.execSQL("create table " + DATABASE_PODCASTS_TABLE + 
            		" (" + PODCAST_ROWID + " integer primary key autoincrement, " +
            		PODCAST_TITLE + " text not null, " + 
            		PODCAST_DESCRIPTION + " text, " +
            		PODCAST_URL + " text not null, " +
            		PODCAST_ICONURL + " text not null, " +
            		PODCAST_LAST_CHECKED + " text not null default CURRENT_TIMESTAMP, " +
            		PODCAST_LATEST_SHOW_ID + " integer, " +
            		PODCAST_LATEST_SHOW_TITLE + " text, " +
            		PODCAST_ICON + " blob );");
            
            // podcast holds the owning podcast's _id as a plain integer; show_date defaults to
            // CURRENT_TIMESTAMP, whose yyyy-MM-dd HH:mm:ss text has the same layout as
            // dateToSqliteDateString, so sorting by the text sorts by time.
            db.execSQL("create table " + DATABASE_SHOWS_TABLE + 
            		" (" + SHOW_ROWID + " integer primary key autoincrement, " +
            		SHOW_PODCAST + " integer not null, " +
            		SHOW_TITLE + " text not null, " + 
            		SHOW_DESCRIPTION + " text, " +
            		SHOW_URL + " text not null, " +
            		SHOW_FILE_SIZE + " integer, " +
            		SHOW_TYPE + " text, " +
            		SHOW_DATE+ " text not null default CURRENT_TIMESTAMP );");
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Dropping before onCreate is needed because the create statements have no IF NOT
            // EXISTS and would fail on existing tables.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_PODCASTS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_SHOWS_TABLE);
            onCreate(db);
        }
    }  
    
    public PodcastDb(Context ctx) 
    {
        this.context = ctx;
    }
    
    public void open() throws SQLException 
    {
        // A new helper is built on every open; close() closes it, and db must not be used again
        // until open runs once more.
        dbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        // When the check fails and the copy throws IOException, opening still goes on, leaving the
        // helper to create the database through onCreate.
        boolean dbexist = checkDataBase();
        if(!dbexist)
        {
            try
            {
                //Copy the database from assets, before any connection opens the file
                copyDataBase();
            }
            catch (IOException e)
            {
            }
        }
        // getWritableDatabase opens or creates the file and runs onCreate or onUpgrade as the
        // stored version requires.
        db = dbHelper.getWritableDatabase();
    }
    
    public void close()
    {
        dbHelper.close();
    }
    
    /**
     * Returns true only when the file exists and SQLite can open it read-only; a missing file or
     * one that fails to open gives false.
     */
    private boolean checkDataBase(){
        SQLiteDatabase checkDB = null;

        try{
            String myPath = DB_PATH + DATABASE_NAME;
            File f = new File(myPath);
            if(f.exists()) 
            {
                checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            }

        }
        catch(SQLiteException e)
        {
            //database doesn't exist yet.
        }

        if(checkDB != null)
        {
            // The probe handle is closed at once so it is not left open beside the writable one
            // from the helper.
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Streams the asset into DB_PATH in 1024-byte chunks after creating the directory, overwriting
     * any file already there; the loop ends when read returns -1 at end of stream.
     */
    private void copyDataBase() throws IOException
    {
        InputStream mInput = context.getAssets().open(DATABASE_NAME);
        String outFileName = DB_PATH + DATABASE_NAME;
        new File(DB_PATH).mkdirs();
        OutputStream mOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = mInput.read(buffer)) > 0)
        {
            mOutput.write(buffer, 0, length);
        }
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }
    
    /**
     * Returns the new row id, or -1 when the insert fails, for instance when title, url or iconUrl
     * is null, since those columns are not null.
     */
    public long createPodcast(String title, String description, String url, String iconUrl) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(PODCAST_TITLE, title);
        initialValues.put(PODCAST_DESCRIPTION, description);
        initialValues.put(PODCAST_URL, url);
        initialValues.put(PODCAST_ICONURL, iconUrl);
        
        return db.insert(DATABASE_PODCASTS_TABLE, null, initialValues);
    }
    
    /**
     * Stores every byte written to data so far as the icon blob; returns true only when a podcast
     * with rowId exists.
     */
    public boolean updatePodcastIcon(long rowId, ByteArrayOutputStream data) 
    {
    	ContentValues args = new ContentValues();
        args.put(PODCAST_ICON, data.toByteArray());

        return db.update(DATABASE_PODCASTS_TABLE, args, PODCAST_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Removes only the podcasts row; rows in the shows table that refer to it are not touched
     * here.
     */
    public boolean deletePodcast(long rowId) 
    {
        return db.delete(DATABASE_PODCASTS_TABLE, PODCAST_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Return a Cursor over the list of all podcasts in the database
     * 
     * @return Cursor over all podcasts
     */
    public Cursor fetchAllPodcasts() 
    {
        // Unfiltered and unordered; the caller owns the returned cursor and must close it.
        return db.query(DATABASE_PODCASTS_TABLE,
        		new String[] { PODCAST_ROWID, PODCAST_TITLE, PODCAST_DESCRIPTION,
        		PODCAST_URL, PODCAST_LAST_CHECKED , PODCAST_LATEST_SHOW_TITLE,
        		PODCAST_LATEST_SHOW_ID, PODCAST_ICONURL, PODCAST_ICON}, null, null, null, null, null);
    }

    /**
     * Return a Cursor positioned at the podcast that matches the given rowId
     * 
     * @param rowId id of podcast to retrieve
     * @return Cursor positioned to matching podcast, if found
     */
    public Cursor fetchPodcast(long rowId) throws SQLException 
    {
        // Unlike fetchAllPodcasts this leaves out the latest_show columns.
        Cursor mCursor =
            db.query(true, DATABASE_PODCASTS_TABLE,
            		new String[] { PODCAST_ROWID, PODCAST_TITLE, PODCAST_DESCRIPTION,
            		PODCAST_URL, PODCAST_LAST_CHECKED, PODCAST_ICONURL, PODCAST_ICON }, PODCAST_ROWID + "=" + rowId, null,
                    null, null, null, null);
        if (mCursor != null) 
        {
            // When no podcast has rowId, moveToFirst returns false and the cursor is empty, so
            // callers should check getCount before reading columns.
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Icon url and icon blob are left unchanged.
     */
    public boolean updatePodcast(long rowId, String title, String description, String url) 
    {
        ContentValues args = new ContentValues();
        args.put(PODCAST_TITLE, title);
        args.put(PODCAST_DESCRIPTION, description);
        args.put(PODCAST_URL, url);

        return db.update(DATABASE_PODCASTS_TABLE, args, PODCAST_ROWID + "=" + rowId, null) > 0;
    }
    
    public static String dateToSqliteDateString(Date date) 
    { 
    	// For DateTime data types in SQLite usage: 2010-01-01 14:23:12 
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
    	if (date != null) 
    	{ 
	    	return sdf.format(date);
    	} 
    	else 
    	{ 
    		return null; 
    	} 
 	}
    
    public void updateDate(Date date, long id)
    {
    	ContentValues values = new ContentValues();
    	// A null date leaves last_checked unchanged; otherwise only the podcast whose _id equals
    	// id is updated.
    	if (date != null)
    	{
    		values.put(PODCAST_LAST_CHECKED, dateToSqliteDateString(date));
    		db.update(DATABASE_PODCASTS_TABLE, values, PODCAST_ROWID + "=" + id, null);
    	}
    }
    
    /**
     * Adds a new Show
     * @param podcast row id of the podcast the show belongs to
     * @return the rowid of the inserted row
     */
    public long addShow(long podcast, String title, String description, String url, Date date, long length, String type) 
    {
    	long retval;
    	ContentValues values = new ContentValues();
    	values.put(SHOW_PODCAST,podcast);
    	values.put(SHOW_TITLE,title);
    	values.put(SHOW_DESCRIPTION,description);
    	values.put(SHOW_URL,url);
    	values.put(SHOW_FILE_SIZE,length);
    	values.put(SHOW_TYPE,type);
    	// Without a date the column falls back to CURRENT_TIMESTAMP, so an undated show counts as
    	// added now when updateLatestShow picks the newest.
    	if (date != null) 
    	{
    		values.put(SHOW_DATE,dateToSqliteDateString(date));
    	}
    	// insert returns -1 on failure; the latest-show refresh below runs either way.
    	retval = db.insert(DATABASE_SHOWS_TABLE, null,values);
    	// update the podcast's latest show from its newest show
    	updateLatestShow(podcast);
    	return retval;
    }
    
    /**
     * Copies the id and title of the podcast's show with the greatest show_date text into its
     * podcast row; with no shows nothing changes, and among shows with equal dates SQL defines no
     * order, so any of them may be chosen.
     */
    private void updateLatestShow(long podcastId)
    {
        Cursor c = db.query(DATABASE_SHOWS_TABLE,
        		new String[] { SHOW_ROWID, SHOW_TITLE},
        		SHOW_PODCAST + "=" + podcastId, null, null, null, SHOW_DATE + " desc");													
        String showTitle;
        long showId;
        try
        {
	        if (c.moveToFirst())
	        {
	        	showTitle = c.getString(c.getColumnIndex(SHOW_TITLE));
	        	showId = c.getLong(c.getColumnIndex(SHOW_ROWID));
	        	ContentValues args = new ContentValues();
	            args.put(PODCAST_LATEST_SHOW_ID, showId);
	            args.put(PODCAST_LATEST_SHOW_TITLE, showTitle);
	            db.update(DATABASE_PODCASTS_TABLE, args, PODCAST_ROWID + "=" + podcastId, null);
	        }
        }
        finally
        {
        	// Closing in finally frees the cursor even when reading a column or the update throws.
        	c.close();
        }
    }
    
    /**
    * Handle ' quotes
    */
    public String handleQuotes(String value)
    {
    	// Builds an SQL string literal by wrapping value in single quotes and doubling the quotes
    	// inside, so it's becomes 'it''s'; a null value throws NullPointerException.
    	return "'" + value.replace("'","''") + "'";
    }
    
    /**
     * Deletes a show from the database
     * @param rowId id of the show
     * @return true if a row was deleted
     */
    public boolean deleteShow(long rowId)
    {
    	return db.delete(DATABASE_SHOWS_TABLE, SHOW_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Return a Cursor over all shows of a podcast, newest first
     * 
     * @param rowId id of the podcast
     * @return Cursor over the podcast's shows
     */
    public Cursor fetchAllShowsForPodcast(long rowId) 
    {
        // Newest first by show_date text; the caller owns the cursor.
        return db.query(true, DATABASE_SHOWS_TABLE,
            		new String[] { SHOW_ROWID, SHOW_PODCAST, SHOW_TITLE, SHOW_DESCRIPTION,
            		SHOW_URL, SHOW_DATE, SHOW_FILE_SIZE, SHOW_TYPE}, SHOW_PODCAST + "=" + rowId, null,
                    null, null, SHOW_DATE + " desc", null);
    }
    
    public boolean containsShow(long podcastId, String showName)
    {
    	// The title is compared with =, which in SQLite's default collation is exact and
    	// case-sensitive, with no trimming.
    	showName = handleQuotes(showName);
    	boolean retval = false;
    	Cursor mCursor =
        	db.query(true, DATABASE_SHOWS_TABLE, 
        			new String[] { SHOW_ROWID, SHOW_PODCAST, SHOW_TITLE },
        			SHOW_PODCAST + "=" + podcastId + " AND " + SHOW_TITLE + "=" + showName,
        			null, null, null, null, null);
    	
    	if (mCursor.getCount() > 0)
    	{
    		retval = true;
    		mCursor.close();
    	}
    	else
    	{
    		mCursor.close();
    	}
    	return retval;
    }
    
    public boolean containsPodcast(String podcastUrl)
    {
    	// Matches only an identical url string; the cursor is closed on both branches before
    	// returning.
    	podcastUrl = handleQuotes(podcastUrl);
    	boolean retval = false;
    	Cursor mCursor =
        	db.query(true, DATABASE_PODCASTS_TABLE, 
        			new String[] { PODCAST_ROWID, PODCAST_URL},
        			PODCAST_URL + "=" + podcastUrl,
        			null, null, null, null, null);
    	
    	if (mCursor.getCount() > 0)
    	{
    		retval = true;
    		mCursor.close();
    	}
    	else
    	{
    		mCursor.close();
    	}
    	return retval;
    }
    
    /**
     * Return a Cursor positioned at the show that matches the given rowId
     * @param rowId id of the show
     * @return Cursor positioned to matching show, if found
     */
    public Cursor fetchShow(long rowId) throws SQLException 
    {
        Cursor mCursor =
            db.query(true, DATABASE_SHOWS_TABLE,
            		new String[] { SHOW_ROWID, SHOW_PODCAST, SHOW_TITLE,
            		SHOW_DESCRIPTION, SHOW_URL, SHOW_DATE, SHOW_FILE_SIZE,
            		SHOW_TYPE}, SHOW_ROWID + "=" + rowId, null,
                    null, null, null, null);
        // As in fetchPodcast, an unknown rowId yields an empty cursor on which moveToFirst has
        // returned false.
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Updates a show
     * @param rowId id of the show
     * @return true if a row was updated
     */
    public boolean updateShow(long rowId, String title, String description,
    		String url, long length, String type) 
    {
        // The owning podcast and show_date are left unchanged, and the podcast's latest-show
        // columns are not refreshed.
        ContentValues args = new ContentValues();
        args.put(SHOW_TITLE, title);
        args.put(SHOW_DESCRIPTION, description);
        args.put(SHOW_URL, url);
        args.put(SHOW_FILE_SIZE, length);
        args.put(SHOW_TYPE, type);

        return db.update(DATABASE_SHOWS_TABLE, args, SHOW_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Updates the file size of a show
     * @param rowId id of the show
     * @param filesize new file size
     * @return true if a row was updated
     */
    public boolean updateShowFilesize(long rowId, long filesize) 
    {
    	ContentValues args = new ContentValues();
        args.put(SHOW_FILE_SIZE, filesize);
        return db.update(DATABASE_SHOWS_TABLE, args, SHOW_ROWID + "=" + rowId, null) > 0;
    }
    
	/**
	 * Holds no state; its only work is the static readPodcastFromUrl.
	 */
	public static class PodcastFeedReader 
	{
		public PodcastFeedReader() 
		{

		}
	
		/**
		 * Every failure, whether download, an HTTP status of 300 or above (BasicResponseHandler
		 * throws for those), parser creation or parsing, comes out as a RuntimeException carrying
		 * the cause.
		 */
		public static PodcastDb.Podcast readPodcastFromUrl (String url)
				throws RuntimeException 
		{
			// Get the XML
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			BasicResponseHandler responseHandler = new BasicResponseHandler();
			String response;
			try 
			{
				response = httpclient.execute(request, responseHandler);
			} 
			catch (Exception e) 
			{
				throw new RuntimeException("Could not download from url '" + url
						+ "'", e);
			}
			finally
			{
				// The connection manager is shut down on success and failure alike, so the client
				// is never reused.
				httpclient.getConnectionManager().shutdown();
			}
	
			// Parse the XML
			PodcastFeedHandler feedhandler = new PodcastFeedHandler();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
				// setFeature throws when a parser does not support a feature; that is ignored and
				// parsing goes on with the parser's defaults.
				try
				{
					// Feeds never need external entities
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e)
				{
				}
				SAXParser parser = null;
				try 
				{
					parser = factory.newSAXParser();
				} catch (Exception e) 
				{
					throw new RuntimeException("Could not create XML parser", e);
				}
	
			// The downloaded text is turned back into bytes with the platform default charset
			// before the parser reads it.
			InputStream is = new ByteArrayInputStream(response.getBytes());
			try 
			{
				parser.parse(is, feedhandler);
			} catch (Exception e) 
			{
				throw new RuntimeException("Failed to parse feed", e);
			}
			Podcast podcast = feedhandler.getPodcast();
			// The result always carries the url it was fetched from.
			podcast.setUrl(url);
			return podcast;
		}
	}
}
