/*
 * Stores chart schemas as XML text in one SQLite file with a single Schema table, whose devid
 * column ties each row to a device. Each instance is bound to one device id, which saveSchema
 * writes into new and updated rows. Every method opens the database and closes it again before
 * returning.
 */
package com.teldevio.android.app.chart;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teldevio.android.app.helpers.RemoteLogger;

public class SchemaDatabase extends SQLiteOpenHelper {
    /**
     * Used by saveSchema as the devid of rows it writes; ChartSchemaAdapter reads it to filter
     * rows by device.
     */
    private long devId;

    public SchemaDatabase(long devId, Context context) {
        super(context, "SchemaChart.db", null, 1);
        this.devId = devId;
        RemoteLogger.logTrace("SchemaDB", "Uchwyt dla bazy danych. ID: " + devId);
    }

    public void deleteSchema(long id) {

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        // Deletes by row id only, whatever the device id of this instance.
        int rowsDeleted = sqLiteDatabase.delete("Schema", "id = ?", new String[] {
                String.valueOf(id)
        });
        sqLiteDatabase.close();
        RemoteLogger.logTrace("SchemaDB", "Delete db. ID: " + id + " usuniętych wierszy: " + rowsDeleted);
    }

    public long getDevId() {
        return devId;
    }

    public void saveSchema(ChartSchema schema) {

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("devid", this.devId);
        values.put("name", schema.chartName);
        values.put("data", schema.toXml());

        RemoteLogger.logTrace("SchemaDB", "devid: " + devId);
        RemoteLogger.logTrace("SchemaDB", "name: " + schema.chartName);
        RemoteLogger.logTrace("SchemaDB", "data:" + schema.toXml());

        // A negative id marks a schema not yet stored; insert gives it the new row id, or -1 on
        // failure, in which case the next save inserts again.
        if(schema.id < 0) {
            schema.id = sqLiteDatabase.insert("Schema", null, values);
            RemoteLogger.logTrace("SchemaDB", "Insert into db. ID: " + schema.id);

        } else {
            // An update keeps the row id but rewrites devid, name and data from this instance and
            // schema.
            int rowsUpdated = sqLiteDatabase.update("Schema", values, "id = ?", new String[] {
                    String.valueOf(schema.id)
            });
            RemoteLogger.logTrace("SchemaDB", "Update db. ID: " + schema.id + " zaktualizowanych wierszy: " + rowsUpdated);
        }

        sqLiteDatabase.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id is generated by SQLite and becomes ChartSchema.id after an insert.
        db.execSQL("CREATE TABLE Schema (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "devid INTEGER, name TEXT, data TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
