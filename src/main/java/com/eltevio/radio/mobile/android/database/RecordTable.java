/*
 * Holds the SQL statement that creates the record table, whose radio_id column references the
 * radio table's number column rather than its _id.
 */
package com.eltevio.radio.mobile.android.database;

/**
 * SQL tableau which representing the store record table
 */
public final class RecordTable {
    /**
     * All columns except _id and id are declared NOT NULL, so each insert must supply every one of
     * them.
     */
    public static final String CREATE_RECORD_TABLE = "CREATE TABLE " +  "record" + " (" +
            "_id" + " INTEGER PRIMARY KEY," +
            "id"  + " INTEGER" + "," +
            "name"  + " TEXT NOT NULL" +"," +
            "startTime"  + " TEXT NOT NULL" +"," +
            "endTime"  + " TEXT NOT NULL" +"," +
            "filePath"  + " TEXT NOT NULL" +"," +
            "radio_id"  + " TEXT NOT NULL"+
            "," + " FOREIGN KEY(" + "radio_id" + ") REFERENCES " + "radio" +"("+ "number" +")" +
            " )";
}
