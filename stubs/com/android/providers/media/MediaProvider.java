/*
 * Stand-in for the system's media store (content://media/...), which does not exist under
 * Robolectric. A small SQLite provider for authority "media": before each query it indexes the
 * audio files under external storage, hidden ones left out as the system's scanner does (title,
 * artist, album and genre from MediaMetadataRetriever, else the file's name and "<unknown>"), and
 * it answers audio media, artists, albums, genres and their members, playlists and their members,
 * on any volume. Register it with Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.List;

public class MediaProvider extends ContentProvider {
    private static final String[] EXTENSIONS = { ".aac", ".mp3", ".wav", ".ogg", ".midi", ".3gp", ".m4a", ".amr", ".flac" };

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // An in-memory database, so nothing outlives the provider instance, whereas the system
        // provider keeps its data in database files.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT, artist TEXT,"
                + " album TEXT, genre TEXT, mime_type TEXT, artist_id INTEGER, album_id INTEGER, genre_id INTEGER)");
        mDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
        mDb.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        mDb.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, count(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        mDb.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, count(*) AS numsongs FROM audio GROUP BY album_id");
        mDb.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio GROUP BY genre_id");
        mDb.execSQL("CREATE VIEW genre_members AS SELECT _id, _id AS audio_id, title, artist, album, _data, genre_id FROM audio");
        mDb.execSQL("CREATE VIEW playlist_audio AS SELECT m._id AS _id, m.audio_id, m.play_order, m.playlist_id,"
                + " a.title, a.artist, a.album, a._data FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan(Environment.getExternalStorageDirectory());
        // path: volume/audio/kind[/id[/members]]
        List<String> seg = uri.getPathSegments();
        String kind = seg.get(2);
        String id = seg.size() > 3 ? seg.get(3) : null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String where = null;
        if (seg.size() > 4) {
            qb.setTables(kind.equals("genres") ? "genre_members" : "playlist_audio");
            where = kind.equals("genres") ? "genre_id=?" : "playlist_id=?";
        } else {
            qb.setTables(kind.equals("media") ? "audio" : kind);
            where = id != null ? "_id=?" : null;
        }
        if (where != null) {
            selection = DatabaseUtils.concatenateWhere(selection, where);
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { id });
        }
        return qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> seg = uri.getPathSegments();
        ContentValues v = new ContentValues(values);
        String table = seg.get(2).equals("media") ? "audio" : seg.get(2);
        if (seg.size() > 4) {
            table = "playlist_members";
            v.put("playlist_id", Long.parseLong(seg.get(3)));
        }
        return ContentUris.withAppendedId(uri, mDb.insert(table, null, v));
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isHidden()) {
                continue;
            } else if (f.isDirectory()) {
                scan(f);
            } else if (isAudio(f.getName())
                    && DatabaseUtils.queryNumEntries(mDb, "audio", "_data=?", new String[] { f.getPath() }) == 0) {
                add(f);
            }
        }
    }

    private static boolean isAudio(String name) {
        for (String extension : EXTENSIONS) {
            if (name.toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private void add(File f) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(f.getPath());
        } catch (RuntimeException e) {
            // an unreadable file keeps the fallback names
        }
        String name = f.getName();
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("mime_type", "audio/" + name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        v.put("title", orElse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), name));
        v.put("artist", orElse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), "<unknown>"));
        v.put("album", orElse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), "<unknown>"));
        v.put("genre", orElse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE), "<unknown>"));
        long id = mDb.insert("audio", null, v);
        // an artist, album or genre is known by the first track that has it
        mDb.execSQL("UPDATE audio SET artist_id = (SELECT min(_id) FROM audio a WHERE a.artist = audio.artist),"
                + " album_id = (SELECT min(_id) FROM audio a WHERE a.album = audio.album),"
                + " genre_id = (SELECT min(_id) FROM audio a WHERE a.genre = audio.genre) WHERE _id = ?",
                new Object[] { id });
    }

    private static String orElse(String value, String fallback) {
        return value != null ? value : fallback;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI in this stub, whereas the system provider returns a
        // type for its content URIs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted and 0 is returned, whereas the system provider deletes the matching
        // rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No row is changed and 0 is returned, whereas the system provider updates the matching
        // rows.
        return 0;
    }
}
