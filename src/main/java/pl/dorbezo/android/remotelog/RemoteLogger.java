/*
 * Holds a static context and an enabled flag for logging calls across the app. init must run
 * first: until then the context is null and log stores nothing. Each accepted line is written to
 * the database, and a sync is requested once the oldest stored row is more than a minute old.
 */
package pl.dorbezo.android.remotelog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class RemoteLogger {

    private static Context context;
    private static boolean enabled;
    protected static String logTag = "RemoteLog";

    public static void log(int level, String tag, String text) {
        logToDatabase(context, level, tag, text);
    }

    public static void logToDatabase(Context context, int level, String tag, String text) {
        // Logging is skipped when no context is given or remote logging is turned off.
        if ((context != null) && (enabled != false)) {
            LogDatabase.writeLog(context, level, tag, text);
            // Requests are batched, so no upload starts until the oldest queued row passes the
            // one-minute mark.
            if (LogDatabase.hasOldLogs(context)) {
                synchronize(context);
            }
        }
    }

    public static void synchronize(Context context) {
        Log.d(logTag, "Synchronize()");
        RemoteLogSynchronizeIntentService.requestSync(context);
    }

    public static void init(Context context) {
        Log.d(logTag, "Init");
        RemoteLogger.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is read from "remote_log", which defaults to off.
        enabled = prefs.getBoolean("remote_log", false);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Before init, only the in-memory flag changes. init later reloads the flag from preferences
     * and replaces it.
     */
    public static void setEnabled(boolean value) {
        Log.d(logTag, "setEnabled(" + value + ")");
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("remote_log", value).apply();
        }
        enabled = value;
    }

}
