/*
 * Keeps recording metadata in the SQLite "record" table alongside the mp3 files on disk.
 * saveRecording derives the end time from the file's media duration and stores the station number
 * as radio_id. getRecordings reads rows back joined to the radio table on that number.
 * deleteRecording removes a row and then its file. deleteUnusedFiles removes mp3 files in the
 * recording directory that no row references. Each method opens and closes its own DatabaseHelper.
 */
package com.eltevio.radio.mobile.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eltevio.radio.mobile.android.database.DatabaseHelper;
import com.eltevio.radio.mobile.android.model.Recording;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.util.DateFormats;
import com.eltevio.radio.mobile.android.util.RadioUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This class provide SQLite interactions data for a recording dataSource.
 */
public class SqlRecordRepository implements RecordDataSource {

    /**
     * The constructor is private, so this field holds the only instance callers can reach.
     */
    public static final RecordDataSource INSTANCE = new SqlRecordRepository();

    private SqlRecordRepository() {
    }

    /**
     * Returns absolute paths of regular files ending in ".mp3" (case-sensitive) in the recording
     * directory, without descending into subfolders.
     */
    private List<String> listRecordingFiles(Context context) {
        List<String> recordingFiles = Collections.emptyList();
        try {
            String directory = RadioUtils.getRecordingDirectory(context);
            File folder = new File(directory);
            // listFiles returns null when the directory is missing or unreadable. The resulting
            // exception is caught, and the immutable empty list is returned.
            File[] listOfFiles = folder.listFiles();
            recordingFiles = new ArrayList<>(listOfFiles.length);
            for (File file : listOfFiles) {
                if (file.isFile() && file.getName().endsWith(".mp3")) {
                    recordingFiles.add(file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordingFiles;
    }

    /**
     * Return a {@link List} of {@link Recording} recordings.
     *
     * @return a List of {@link Recording}s or an empty list.
     * @see RecordDataSource#getRecordings(Context)
     */
    @Override
    public List<Recording> getRecordings(Context context) {
        List<Recording> recordingList = Collections.emptyList();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        // This is an inner join on the station number, so a recording whose station row is gone is
        // not returned.
        String sql = "SELECT " +
                "record._id, " +
                "record.name, " +
                "record.startTime, " +
                "record.endTime, " +
                "record.filePath, " +
                "radio._id, " +
                "radio.number, " +
                "radio.name, " +
                "radio.logo, " +
                "record.radio_id " +
                "FROM " +
                "record , radio " +
                "WHERE " +
                "record.radio_id=" +
                "radio.number";
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[0]);
        if (cursor.moveToFirst()) {
            recordingList = new ArrayList<>();
            // The try wraps the whole loop, so a date that fails to parse ends reading, and only
            // the recordings built before it are returned.
            try {
                while (!cursor.isAfterLast()) {
                    Recording recording = new Recording();
                    recording.setRowId(cursor.getInt(0));
                    recording.setTitle(cursor.getString(1));
                    // Times are stored as text in DateFormats.fileNameFormat, the same format
                    // saveRecording writes.
                    recording.setStartTime(DateFormats.fileNameFormat.parse(cursor.getString(2)));
                    recording.setEndTime(DateFormats.fileNameFormat.parse(cursor.getString(3)));
                    recording.setFilePath(cursor.getString(4));
                    Station station = new Station();
                    station.setRowId(cursor.getInt(5));
                    station.setStationId(cursor.getInt(6));
                    station.setName(cursor.getString(7));
                    station.setLogoUrl(cursor.getString(8));
                    recording.setStation(station);
                    recordingList.add(recording);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        databaseHelper.close();
        return recordingList;
    }

    /**
     * @see RecordDataSource#saveRecording(Context, Recording)
     */
    @Override
    public void saveRecording(Context context, Recording recording) {
        // The end time is the start plus the file's duration, so a start of 10:00:00 and a
        // duration of 90000 ms give 10:01:30. Start time and station must be non-null.
        long durationMillis = RadioUtils.getMediaDuration(context, recording.getFilePath());
        recording.setEndTime(new Date(recording.getStartTime().getTime() + durationMillis));
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", recording.getTitle());
        contentValues.put("startTime", DateFormats.fileNameFormat.format(recording.getStartTime()));
        contentValues.put("endTime", DateFormats.fileNameFormat.format(recording.getEndTime()));
        contentValues.put("filePath", recording.getFilePath());
        // Stores the station number, which getRecordings joins on radio.number.
        contentValues.put("radio_id", recording.getStation().getStationId());
        db.insert("record", null, contentValues);
        databaseHelper.close();
    }

    /**
     * Delete useless recording files
     */
    @Override
    public void deleteUnusedFiles(Context context) {
        // Paths are compared as exact strings with absolute file paths. Every path in the record
        // table is kept, also one whose station row is gone and that getRecordings does not list.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        Cursor cursor = databaseHelper.getReadableDatabase().query("record", new String[]{"filePath"},
                null, null, null, null, null);
        // Every stored path is collected before the directory is scanned, so the cursor and
        // database are closed before any file is touched.
        List<String> recordPathList = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            recordPathList.add(cursor.getString(0));
        }
        cursor.close();
        databaseHelper.close();
        List<String> recordingFiles = listRecordingFiles(context);
        for (String file : recordingFiles) {
            // Only files absent from the table are removed; deleteQuietly does not throw if a
            // removal fails.
            if (!recordPathList.contains(file)) {
                FileUtils.deleteQuietly(new File(file));
            }
        }
    }

    /**
     * @see RecordDataSource#deleteRecording(Context, Recording)
     */
    @Override
    public boolean deleteRecording(Context context, Recording recording) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Rows are matched by exact file path, so a path stored in a different form than
        // getFilePath returns is not removed.
        int rowNumber = db.delete("record",
                "filePath=?",
                new String[]{recording.getFilePath()});
        databaseHelper.close();
        // Because of the short-circuit, the file is deleted only when at least one row was
        // removed. True means both the row and the file are gone.
        return rowNumber > 0 && new File(recording.getFilePath()).delete();
    }
}
