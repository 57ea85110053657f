/*
 * Owns the "gcm.db" SQLite file with its single gcm table of received messages, and is used by
 * both the activity and the messaging service. Each write method opens a writable database, runs
 * one statement and closes it. The schema version is 2, and onUpgrade drops and recreates the
 * table, so a version bump discards all stored messages.
 */
package com.teldevio.android.app.gcm;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

public class GcmRegistrar extends SQLiteOpenHelper {
    public GcmRegistrar(Context context) {
        super(context, "gcm.db", null, 2);
    }

    public void insert(long date, int deviceId, String title, String body) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.clear();
        values.put("DevId", deviceId);
        // Callers pass seconds; the table stores milliseconds, for example 1500 becomes 1500000,
        // so Date compares directly with Calendar millisecond times.
        values.put("Date", date * 1000);
        values.put("Topic", title);
        values.put("Message", body);
        // No Id is supplied, so AUTOINCREMENT assigns a new key and the replace policy only
        // matters on a primary-key clash.
        db.insertWithOnConflict("gcm", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        // The always-true clause deletes every row.
        db.delete("gcm", "1=1", null);
        db.close();
    }

    public void deleteById(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("gcm", "Id=" + id, null);
        db.close();
    }

    /**
     * The cutoff is 60 days before now, in milliseconds, which matches the stored Date units.
     */
    public void deleteExpired() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -60);

        SQLiteDatabase db = getWritableDatabase();
        db.delete("gcm", "Date < " + c.getTimeInMillis(), null);
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sql = "CREATE TABLE gcm (";

        sql += " Id INTEGER PRIMARY KEY AUTOINCREMENT";
        sql += ",DevId INTEGER";
        sql += ",Date INTEGER";
        sql += ",Topic TEXT";
        sql += ",Message TEXT";
        sql += ");";

        sqLiteDatabase.execSQL(sql);
        // The Date index serves the range delete in deleteExpired.
        sqLiteDatabase.execSQL("CREATE INDEX idxDate ON gcm(Date);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL("DROP TABLE gcm;");
        onCreate(sqLiteDatabase);
    }
}
