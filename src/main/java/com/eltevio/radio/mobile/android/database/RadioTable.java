/*
 * Holds the SQL statement that creates the radio table; only name and logo are declared NOT NULL,
 * and _id as INTEGER PRIMARY KEY becomes SQLite's rowid.
 */
package com.eltevio.radio.mobile.android.database;

/**
 * SQL tableau which representing the radio table
 */
public final class RadioTable {
    public static final String CREATE_RADIO_TABLE = "CREATE TABLE " +  "radio" + " (" +
            "_id" + " INTEGER PRIMARY KEY," +
            "number" + " INTEGER" + "," +
            "name" + " TEXT NOT NULL" + "," +
            "logo" + " TEXT NOT NULL" + "," +
            "streamUrl" + " TEXT" + "," +
            "state" + " INTEGER" + "," +
            "favorite" + " INTEGER" + "," +
            "position"  + " INTEGER" +" )";
}
