/*
 * Keeps one SQLite row per integer ID in a Location table. Each row holds coordinates, a radius, a
 * state flag, a saved flag, an attempt counter and a timestamp. saveLocation upserts coordinates,
 * radius and state. updateState sets a new state and marks the row unsaved. setSaved marks it
 * saved only while its state still matches, and increaseAttempt counts retries. Each method opens
 * and closes its own database handle, and most writers dump the whole table to the trace log
 * before and after the change.
 */
package com.teldevio.android.app.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teldevio.android.app.helpers.RemoteLogger;

import java.util.Calendar;

public class LocationDatabase extends SQLiteOpenHelper {
    private Context context;

    public LocationDatabase(Context context) {
        super(context, "geo.db", null, LocationDatabase.Version);
        this.context = context;
    }

    /**
     * Reads every row and logs each one on a single line, so before/after dumps show the effect of
     * a change.
     */
    private void logAllRows() {
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery(
                "SELECT * FROM Location", null
        );

        while (c.moveToNext()) {
            String curRow = DatabaseUtils.dumpCurrentRowToString(c);
            curRow = curRow.replace("\n", " ");
            RemoteLogger.logTrace("Location:DB", "ROW: " + curRow);
        }

        c.close();
        db.close();
    }

    /**
     * Uses a fresh helper, so it can be called without an instance. Returns true when at least one
     * row has saved = 0.
     */
    public static boolean hasUnsavedLocations(Context context) {
        LocationDatabase locationDatabase = new LocationDatabase(context);

        SQLiteDatabase db = locationDatabase.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT count(*) FROM Location WHERE saved = 0;", null);

        boolean result = false;

        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        db.close();

        if (count > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Resets saved and attempt to 0 and stamps the date in milliseconds, so the row counts as
     * unsaved in hasUnsavedLocations until setSaved succeeds. If no row has this ID, nothing is
     * written and the logged count is 0.
     */
    public void updateState(int ID, boolean state) {
        logAllRows();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues data = new ContentValues();
        data.clear();
        data.put("saved", 0);
        data.put("attempt", 0);
        data.put("state", state ? 1 : 0);
        data.put("date", Calendar.getInstance().getTime().getTime());

        String where = "ID=" + ID;
        int count = db.update("Location", data, where, null);
        db.close();
        RemoteLogger.logToRemote(context, "Location:DB", "changeState(" + ID + "," + state + "). Zaktualizowano: " + count);
        logAllRows();
    }

    /**
     * Returns -1 when no row has the ID or when the query throws.
     */
    public float getRadius(int ID) {
        logAllRows();
        float radius = -1.0f;
        try {
            SQLiteDatabase db = getReadableDatabase();

            Cursor c = db.rawQuery(
                    "SELECT * FROM Location " +
                            "WHERE ID = " + ID + ";", null
            );

            if (c.moveToFirst()) {
                radius = c.getFloat(c.getColumnIndex("radius"));
            }

            c.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            radius = -1.0f;
        }
        return radius;
    }


    /**
     * Increments first and then re-reads, so the returned value is the new count, e.g. 2 becomes
     * 3. It returns 0 when no row exists.
     */
    public int increaseAttempt(int ID) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(
                "UPDATE Location SET attempt = attempt + 1 WHERE ID = " + ID + ";"
        );

        RemoteLogger.logToRemote(context, "Location:DB", "increaseAttemptd(" + ID + ")");

        int result = 0;

        Cursor c = db.rawQuery(
                "SELECT * FROM Location " +
                        "WHERE ID = " + ID + ";", null
        );

        if (c.moveToFirst()) {
            result = c.getInt(c.getColumnIndex("attempt"));
        }
        c.close();
        db.close();

        return result;
    }

    public void removeLocation(int ID) {
        logAllRows();

        SQLiteDatabase db = getWritableDatabase();

        int count = db.delete("Location", "ID = " + ID, null);
        db.close();
        RemoteLogger.logToRemote(context, "Location:DB", "removeDevice(" + ID + "), count: " + count);

        logAllRows();
    }

    public void saveLocation(int ID, double lat, double lon, float radius, boolean state) {
        logAllRows();
        RemoteLogger.logTrace("Location:DB", "setLocation(" + ID + "," + lat + "," + lon + "," + radius + ")");
        ContentValues data = new ContentValues();

        data.clear();
        data.put("ID", ID);
        data.put("latitude", lat);
        data.put("longitude", lon);
        data.put("radius", radius);
        data.put("state", state ? 1 : 0);

        SQLiteDatabase db = this.getWritableDatabase();
        // Updates in place and inserts only when no row matched. The saved, attempt and date
        // columns are not set here, so a newly inserted row gets the defaults 0 and a NULL date.
        int count = db.update("Location", data, "ID=" + ID, null);
        if (count == 0) {
            db.insertWithOnConflict("Location", null, data, SQLiteDatabase.CONFLICT_REPLACE);
        }

        db.close();
        logAllRows();
    }

    public boolean setSaved(int ID, boolean state) {
        logAllRows();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues data = new ContentValues();
        data.clear();
        data.put("saved", 1);

        // Matches only when the stored state equals the given one, so if updateState changed the
        // state in between, the row stays unsaved and false is returned.
        int rowsAffected = db.update("Location", data, "ID=" + ID + " AND state" + " = " + (state ? "1" : "0"), null);
        db.close();
        RemoteLogger.logTrace("Location:DB", "setSaved(" + ID + "," + state + "). Rows: " + rowsAffected);
        logAllRows();
        return rowsAffected == 1;
    }

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    private final static int Version = 3;

    @Override
    public void onCreate(SQLiteDatabase db) {
        String create = "CREATE TABLE Location (" +
                " ID INTEGER" +
                ",latitude REAL" +
                ",longitude REAL" +
                ",radius REAL" +
                ",date INTEGER" +
                ",saved INTEGER NOT NULL DEFAULT 0" +
                ",state INTEGER NOT NULL DEFAULT 0" +
                ",attempt INTEGER NOT NULL DEFAULT 0" +
                ");";
        db.execSQL(create);

        // The unique index lets ID act as a key and gives CONFLICT_REPLACE something to conflict
        // on.
        String uniqueIndex = "CREATE UNIQUE INDEX idxSN ON Location(ID); ";
        db.execSQL(uniqueIndex);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade drops the table and recreates it, whatever the old and new versions are,
        // so all stored rows are lost.
        String drop = "DROP TABLE Location;";
        db.execSQL(drop);
        onCreate(db);
    }

}
