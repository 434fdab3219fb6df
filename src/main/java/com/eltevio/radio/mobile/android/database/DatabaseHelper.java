/*
 * Opens the app's SQLite database at schema version 1, creating the radio and record tables from
 * their SQL constants and rebuilding both from scratch whenever the stored version differs, in
 * either direction.
 */
package com.eltevio.radio.mobile.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Radio database utility class
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, "MyRadioAndroid.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(RadioTable.CREATE_RADIO_TABLE);
        db.execSQL(RecordTable.CREATE_RECORD_TABLE);
    }

    /**
     * Any version change discards every stored radio and recording before the tables are
     * recreated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop tables if they exist
        db.execSQL("DROP TABLE IF EXISTS radio");
        db.execSQL("DROP TABLE IF EXISTS record");
        // Create new tables
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

}
