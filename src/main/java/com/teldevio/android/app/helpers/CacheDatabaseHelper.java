/*
 * Keeps a local SQLite table of cached readings per device and room, each row keyed by a timestamp
 * and carrying four real values and an integer status. deleteOldEntries drops rows older than a
 * day and clearEntries empties the table. getLatestDate reports the newest stored timestamp for
 * one device and room pair. Each public method opens its own database handle and closes it before
 * returning. Any change of schema version, up or down, drops the table and recreates it empty.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

/**
 * Helper do SQLite
 */
public class CacheDatabaseHelper extends SQLiteOpenHelper {

	public CacheDatabaseHelper(Context context) {
		super(context, "cache.db", null, 13);
	}

	public void deleteOldEntries() {
		// The cutoff is now minus 86,400,000 ms in epoch milliseconds, so Date must be stored in
		// the same unit. For example, at now = 1,000,000,000 the rows with Date below 913,600,000
		// are deleted.
		long ts = Calendar.getInstance().getTime().getTime();
		// Kasuj starsze niz 1 dzień
		ts -= 86400000;
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM Cache WHERE Date < " + ts + ";");
		db.close();
	}

	public void clearEntries() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM Cache;");
		db.close();
	}
	
	/**
	 * Sorts the pair's rows by Date descending and reads only the first one. It returns 0 when the
	 * pair has no rows, so 0 means nothing is cached.
	 */
	public long getLatestDate(long deviceId,int roomId){
		long date=0;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT Date FROM Cache WHERE DevId = "+deviceId+" AND RoomId = "+roomId+ " ORDER BY Date DESC LIMIT 1;",null);
		if(cursor.moveToFirst()){
			date=cursor.getLong(0);
		}
		cursor.close();
		db.close();
		return date;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(new StringBuilder()
			.append("CREATE TABLE Cache (")
				.append(" DevId INTEGER")
				.append(",RoomId INTEGER")
				.append(",Date INTEGER")
				.append(",ValueTemp REAL")
				.append(",ValueTSP REAL")
				.append(",ValueRh REAL")
				.append(",ValueHeadPos REAL")
				.append(",Status INTEGER")
			.append(");").toString()
		);
		
		// The unique index rejects a second row with the same DevId, RoomId and Date. idxDate
		// serves the Date range deletes.
		db.execSQL("CREATE UNIQUE INDEX idxCache ON Cache(DevId, RoomId,Date); ");
        db.execSQL("CREATE INDEX idxDate ON Cache(Date);");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE Cache;");
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration is done: an upgrade loses every cached row, the same as a downgrade.
		db.execSQL("DROP TABLE Cache;");
		onCreate(db);
	}

}
