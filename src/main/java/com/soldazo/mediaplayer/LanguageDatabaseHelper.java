/*
 * Opens the SQLite database "playlists.db" at version 1. Creating and upgrading do nothing, so the
 * database starts without tables of its own.
 */
package com.soldazo.mediaplayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the online playlists; Songslist creates a table per playlist itself.
 */
public class LanguageDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "playlists.db";
    /**
     * Raising this number makes the helper call onUpgrade, which as written leaves every table as
     * it is.
     */
    private static final int DATABASE_VERSION = 1;

    public LanguageDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
