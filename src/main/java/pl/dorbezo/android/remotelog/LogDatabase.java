/*
 * Keeps log lines in a local SQLite table that acts as a queue until they are uploaded. writeLog
 * adds one timestamped row, and the sync service later reads and deletes rows by ID. getLogCount
 * and hasOldLogs inspect the queue so callers can decide when to upload. Every static helper opens
 * its own helper and database and closes both before returning.
 */
package pl.dorbezo.android.remotelog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

public class LogDatabase extends SQLiteOpenHelper
{
    /**
     * Raising this number runs onUpgrade on existing installs, which drops and recreates the Log
     * table, so any rows still queued are lost.
     */
    public static final int DATABASE_VERSION = 5;

    public LogDatabase(Context context) {
        super(context, "remotelog.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT ID only grows, which lets the sync service delete exactly the rows it
        // sent by comparing IDs; date holds milliseconds since the epoch.
        String sql = "CREATE TABLE Log (";
            sql += " ID INTEGER PRIMARY KEY AUTOINCREMENT";
            sql += ",type INTEGER";
            sql += ",date INTEGER";
            sql += ",tag TEXT";
            sql += ",text TEXT";
        sql += ");";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE Log;");
        onCreate(db);
    }

    /**
     * Any failure is printed and swallowed, so logging never throws to the caller. No ID is
     * supplied, so CONFLICT_REPLACE never matches an existing row and each call adds a new one.
     */
    public static void writeLog(Context context, int type, String tag, String text) {
        try {
            LogDatabase logDatabase = new LogDatabase(context);
            SQLiteDatabase db = logDatabase.getWritableDatabase();

            ContentValues row = new ContentValues();

            row.clear();
            // Stored in milliseconds, the unit hasOldLogs compares against.
            row.put("date", Calendar.getInstance().getTime().getTime());
            row.put("type", type);
            row.put("tag", tag);
            row.put("text", text);
            db.insertWithOnConflict("Log", null, row, SQLiteDatabase.CONFLICT_REPLACE);

            db.close();
            logDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getLogCount(Context context)
    {
        int count = 0;
        LogDatabase logDatabase = new LogDatabase(context);
        SQLiteDatabase db = logDatabase.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT count(*) FROM Log", null);
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        db.close();
        logDatabase.close();
        return count;
    }

    /**
     * Compares the earliest stored date with now in whole seconds. For example, a gap of 61000 ms
     * gives 61, which is over 60, so it returns true; a gap of 60999 ms divides down to 60 and
     * returns false.
     */
    public static boolean hasOldLogs(Context context) {
        boolean hasold = false;
        LogDatabase logDatabase = new LogDatabase(context);
        SQLiteDatabase db = logDatabase.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT min(date) FROM Log", null);
        if (c.moveToFirst()) {
            long timeNow = Calendar.getInstance().getTime().getTime();
            long timeLog = c.getLong(0);
            // the oldest log is older than a minute
            if ((timeNow - timeLog) / 1000 > 60) {
                hasold = true;
            }
        }
        c.close();
        db.close();
        logDatabase.close();
        return hasold;
    }
}
