/*
 * Uploads queued log rows to a server in batches of at most 50, taken in ascending ID order. Each
 * row becomes one line of text, and the lines are URL-encoded into a single POST field named text.
 * The email preference and the Android ID go in the query string. On HTTP 200 the sent rows are
 * deleted by ID, and the service starts itself again while rows remain, so the queue drains one
 * batch per pass. Errors are written back into the same table as DEBUG rows, so they are uploaded
 * later as well.
 */
package pl.dorbezo.android.remotelog;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RemoteLogSynchronizeIntentService extends IntentService
{
    public RemoteLogSynchronizeIntentService() {
        super("RemoteLogSynchronizeIntentService");
    }

    /**
     * If the service cannot be started, the error is stored in the log table instead of being
     * thrown.
     */
    public static void requestSync(Context context) {
        try {
            context.startService(new Intent(context, RemoteLogSynchronizeIntentService.class));
        } catch (Exception e) {
            LogDatabase.writeLog(context, Log.DEBUG, RemoteLogger.logTag, "Błąd startowania usługi: " + e.getMessage());
        }
    }

    @Override
    protected void onHandleIntent(Intent i) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String api_email = prefs.getString("api_email", "<empty>");
            String api_androidid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // Stays 0 when the table is empty, and the upload below is then skipped.
            int lastID = 0;

            // Reused for each row's timestamp, which is formatted in the device's local time zone.
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String data = "text=";

            LogDatabase logDatabase = new LogDatabase(this);
            SQLiteDatabase db = logDatabase.getReadableDatabase();
            // NOTE: sort order by ascending ID
            Cursor cursor = db.rawQuery("SELECT * FROM Log ORDER BY ID LIMIT 50", null);

            int type = 0;

            // Each row becomes "type|yyyy-MM-dd HH:mm:ss|tag|text" plus a newline. For example,
            // type 3, tag "A" and text "hi" give "3|<time>|A|hi\n". lastID ends as the highest ID
            // in the batch.
            while (cursor.moveToNext()) {
                now.setTime(cursor.getLong(cursor.getColumnIndex("date")));
                lastID = Math.max(lastID, cursor.getInt(cursor.getColumnIndex("ID")));
                type = cursor.getInt(cursor.getColumnIndex("type"));
                String tag = cursor.getString(cursor.getColumnIndex("tag"));
                String text = cursor.getString(cursor.getColumnIndex("text"));
                String linedata = type + "|" + sdf.format(now) + "|" + tag + "|" + text + "\n";
                // Uses the platform default charset, turns spaces into '+' and escapes '|' and the
                // newline, so the whole batch stays one form value after "text=".
                String param = URLEncoder.encode(linedata);
                data += param;
            }

            cursor.close();
            db.close();

            if (lastID > 0) {
                // The email and Android ID are added to the URL as they are, without encoding.
                URL url = new URL(System.getProperty("remotelog.url", "https://device.remotelog.example/remotelog.php") + "?login=" + api_email + "&id=" + api_androidid);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Setting timeouts keeps a stalled server from blocking the worker thread
                // indefinitely.
                connection.setConnectTimeout(20 * 1000); // 20 seconds
                connection.setReadTimeout(10 * 1000); // 10 seconds
                connection.setRequestProperty("User-Agent", "");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // The body must be written before the status is read, because getResponseCode
                // completes the request.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();

                connection.connect();
                int code = connection.getResponseCode();
                // Only 200 counts as delivered. Any other status leaves the rows in place for the
                // next sync.
                if (code == HttpURLConnection.HTTP_OK) {
                    // delete logs
                    SQLiteDatabase writeDb = logDatabase.getWritableDatabase();
                    // Deleting by an ID threshold keeps rows inserted during the upload, which
                    // have higher IDs, for the next batch.
                    writeDb.execSQL("DELETE FROM Log WHERE ID <= " + lastID);
                    writeDb.close();

                    // Each pass removes up to 50 rows, so this repeats until the table is empty or
                    // a request fails.
                    if (LogDatabase.getLogCount(this) > 0) {
                        // Immediately start next synchronization
                        RemoteLogSynchronizeIntentService.requestSync(this);
                    }
                }

                connection.disconnect();
            }
        } catch (Exception e) {
            LogDatabase.writeLog(this, Log.DEBUG, RemoteLogger.logTag, "Błąd podczas wysyłania logów: " + e.getMessage());
        }
    }
}
