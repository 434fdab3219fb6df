/*
 * Stores radio stations in the SQLite "radio" table and refreshes them from a remote JSON list.
 * fetchRadiosFromUrl downloads and parses the list. saveAllRadios then merges it with the stored
 * rows: known stations keep their local favorite flag and position, new ones are inserted, and
 * entries whose state is 0 are removed. Rows are matched by the station number column, never by
 * _id. Each method opens its own DatabaseHelper and closes it before returning, so calls share no
 * open connection.
 */
package com.eltevio.radio.mobile.android.storage;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.eltevio.radio.mobile.android.database.DatabaseHelper;
import com.eltevio.radio.mobile.android.model.Station;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provide SQLite interactions data for a radio dataSource.
 */
public class SqlRadioRepository implements RadioDataSource {

    /**
     * The constructor is private, so this field holds the only instance callers can reach.
     */
    public static final RadioDataSource INSTANCE = new SqlRadioRepository();

    private SqlRadioRepository() {
    }

    /**
     * Reads "radio" rows ordered by number, only rows with favorite = 1 when favoritesOnly is true.
     * With no rows the immutable empty list is returned, so callers must not add to it.
     */
    private List<Station> queryRadios(Context context, boolean favoritesOnly) {
        List<Station> radioList = Collections.emptyList();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String selection = null;
        String[] selectionArgs = null;

        if (favoritesOnly) {
            selection = "favorite =?";
            selectionArgs = new String[]{"1"};
        }

        // The column order here fixes the cursor indices 0 to 7 read below, so both lists must
        // change together.
        Cursor cursor = db.query("radio", new String[]{
                        "_id",
                        "number",
                        "name",
                        "logo",
                        "streamUrl",
                        "state",
                        "favorite",
                        "position"
                },
                selection,
                selectionArgs,
                null, null,
                "number ASC");
        if (cursor.moveToFirst()) {
            radioList = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                Station station = new Station();
                station.setRowId(cursor.getInt(0));
                station.setStationId(cursor.getInt(1));
                station.setName(cursor.getString(2));
                station.setLogoUrl(cursor.getString(3));
                station.setStreamUrl(cursor.getString(4));
                station.setState(cursor.getInt(5));
                // Favorite is stored as the integer 1 or 0; any other stored value reads back as
                // false.
                station.setFavorite(cursor.getInt(6) == 1);
                station.setPosition(cursor.getInt(7));

                radioList.add(station);
                cursor.moveToNext();
            }
        }
        cursor.close();

        databaseHelper.close();

        return radioList;
    }

    /**
     * Writes every editable column of one station to the row with the same number, leaving number
     * and _id as they are. It returns the count of changed rows, 0 when no row has that number,
     * and 0 without opening the database when station is null.
     */
    private int updateRadio(Context context, Station station) {
        int count = 0;
        if (station != null) {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", station.getName());
            contentValues.put("logo", station.getLogoUrl());
            contentValues.put("streamUrl", station.getStreamUrl());
            contentValues.put("state", station.getState());
            contentValues.put("favorite", station.isFavorite() ? 1 : 0);
            contentValues.put("position", station.getPosition());

            count = db.update("radio", contentValues,
                    "number =?",
                    new String[]{String.valueOf(station.getStationId())});
            databaseHelper.close();
        }
        return count;
    }

    /**
     * @see RadioDataSource#getAllRadios(Context)
     */
    @Override
    public List<Station> getAllRadios(Context context) {
        return queryRadios(context, false);
    }

    /**
     * @param context The application context, used to read the app signature.
     * @param url     The URL of the radios list file to load.
     * @return a {@link List} of {@link Station} radios. Return an
     * empty list if any error.
     */
    @Override
    public List<Station> fetchRadiosFromUrl(Context context, String url) {
        List<Station> radioList = Collections.emptyList();
        // Keeps the URL up to and including the last slash, so "a/b/list.json" gives "a/b/". With
        // no slash, lastIndexOf returns -1 and the prefix is empty.
        String mediaBaseUrl = url.substring(0, url.lastIndexOf("/") + 1);
        try {
            OkHttpClient client = new OkHttpClient();
            String pubkey = "";
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo appInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

                // Each parsed certificate overwrites pubkey, so the header carries the issuer name
                // of the last certificate in the array. It stays empty when the package lookup
                // fails or no certificate parses.
                for (Signature signature : appInfo.signatures) {
                    byte[] cert = signature.toByteArray();
                    InputStream input = new ByteArrayInputStream(cert);
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X509");
                        X509Certificate c = (X509Certificate) cf.generateCertificate(input);
                        pubkey = c.getIssuerDN().toString();
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Request httpRequest = new Request
                    .Builder()
                    .url(url)
                    .header("KEY", pubkey)
                    .build();
            // execute() is a blocking network call, so this method must not run on the Android
            // main thread.
            String jsonString = client.newCall(httpRequest).execute().body().string();
            JSONObject json = new JSONObject(jsonString);
            // A missing "radios" key or malformed JSON throws, and the outer catch returns the
            // empty list set above.
            JSONArray array = json.getJSONArray("radios");

            radioList = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                int number = object.getInt("number");
                String name = object.getString("name");
                // Logo names in the JSON are relative to the folder holding the list file.
                String logo = mediaBaseUrl + object.getString("logo");
                String streamUrl = object.getString("streamUrl");
                int state = 0;
                // isNull is true both for a missing key and for a JSON null, so either case yields
                // state 0.
                if (!object.isNull("state")) {
                    state = object.getInt("state");
                }
                // The initial position is the number minus one: number 1 gets position 0 and
                // number 3 gets position 2.
                radioList.add(new Station(number, name, logo, streamUrl, state, number - 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return radioList;
    }

    /**
     * @see RadioDataSource#addFavorite(Context, Station)
     */
    @Override
    public void addFavorite(Context context, Station station) {
        // The caller's Station object is changed too, so it matches the stored row afterwards.
        station.setFavorite(true);
        updateRadio(context, station);
    }

    /**
     * Save radios (local + remote data)
     *
     * @see RadioDataSource#saveAllRadios(Context, List)
     */
    @Override
    public void saveAllRadios(Context context, List<Station> stations) {
        // Local rows are keyed by station number so that each remote station finds its stored copy
        // in one lookup.
        List<Station> localStations = getAllRadios(context);
        SparseArray<Station> localMap = new SparseArray<>(localStations.size());
        for (Station station : localStations) {
            localMap.put(station.getStationId(), station);
        }
        List<Station> radiosToInsert = new ArrayList<>();
        List<Integer> radiosToDelete = new ArrayList<>();
        List<Station> radiosToUpdate = new ArrayList<>();
        for (Station station : stations) {
            Station localStation = localMap.get(station.getStationId());
            if (localStation != null) {
                // The user's favorite flag and ordering come from the local row and override the
                // remote values.
                station.setFavorite(localStation.isFavorite());
                station.setPosition(localStation.getPosition());
                radiosToUpdate.add(station);
            } else {
                radiosToInsert.add(station);
            }
            // A state 0 station is still inserted or updated first and then deleted, so it ends up
            // absent. Local stations missing from the remote list are left untouched. For example,
            // with local 5 and remote 5 and 7 (7 in state 0), 5 is updated and 7 is inserted and
            // then removed.
            if (station.getState() == 0) {
                radiosToDelete.add(station.getStationId());
            }
        }
        this.insertRadios(context, radiosToInsert);
        this.updateAllRadios(context, radiosToUpdate);
        // The delete runs only when at least one number was collected.
        if (!radiosToDelete.isEmpty()) {
            this.deleteRadios(context, radiosToDelete);
        }
    }

    /**
     * Update the given radios in the DB, matched by their number.
     *
     * @return the number of rows changed by the last update
     */
    @Override
    public int updateAllRadios(Context context, List<Station> stations) {
        // One connection serves every update in the loop and is closed once at the end.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        int count = 0;
        for (Station station : stations) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", station.getName());
            contentValues.put("logo", station.getLogoUrl());
            contentValues.put("streamUrl", station.getStreamUrl());
            contentValues.put("state", station.getState());
            contentValues.put("favorite", station.isFavorite() ? 1 : 0);
            contentValues.put("position", station.getPosition());

            count = db.update("radio", contentValues,
                    "number =?",
                    new String[]{String.valueOf(station.getStationId())});
        }
        databaseHelper.close();
        return count;
    }

    /**
     * @see RadioDataSource#removeFavorite(Context, Station)
     */
    @Override
    public void removeFavorite(Context context, Station station) {
        station.setFavorite(false);
        updateRadio(context, station);
    }

    /**
     * Insert the given radios in SQLite DB
     */
    public void insertRadios(Context context, List<Station> stations) {
        // A null list is a no-op and opens no database.
        if (stations != null) {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            SQLiteDatabase db = databaseHelper.getWritableDatabase();

            for (Station station : stations) {
                ContentValues contentValues = new ContentValues();
                // Unlike the update paths, insert writes the number column, since it is the key
                // every other method matches on.
                contentValues.put("number", station.getStationId());
                contentValues.put("name", station.getName());
                contentValues.put("logo", station.getLogoUrl());
                contentValues.put("streamUrl", station.getStreamUrl());
                contentValues.put("state", station.getState());
                contentValues.put("favorite", station.isFavorite() ? 1 : 0);
                contentValues.put("position", station.getPosition());

                db.insert("radio", null, contentValues);
            }
            databaseHelper.close();
        }
    }

    /**
     * Delete radios with the given numbers from DB
     */
    public void deleteRadios(Context context, List<Integer> numbers) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // The numbers are joined into the SQL text, so [3, 7] becomes "DELETE FROM radio WHERE
        // number IN (3,7)". They are Integers, so no quoting is needed.
        db.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s)",
                "radio", "number",
                TextUtils.join(",", numbers)));
        databaseHelper.close();
    }

}
