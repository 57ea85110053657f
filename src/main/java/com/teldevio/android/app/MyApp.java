/*
 * Sets up process-wide state when the application starts. It starts the remote logging library,
 * logs a banner with app and device details, and creates the single ApiClient that other classes
 * reach through getApiClient(). When remote logging is on, it wraps the default uncaught-exception
 * handler so crashes are logged first. navigation and deviceApi are static fields shared across
 * the app.
 */
package com.teldevio.android.app;

import android.app.Application;
import android.os.Build;

import com.teldevio.android.app.api.ApiClient;
import com.teldevio.android.app.api.DeviceApi;

import pl.dorbezo.android.remotelog.RemoteLogger;

public class MyApp extends Application {
    /**
     * Null until onCreate assigns it, so getApiClient() returns null and isTestEnvironment()
     * returns false before then.
     */
    private static ApiClient apiClient;

    public static DeviceNavigation navigation = new DeviceNavigation();

    public static ApiClient getApiClient() {
        return apiClient;
    }

    public static DeviceApi deviceApi;

    /**
     * Builds a text dump: the message, each stack frame on an indented line, then the cause chain
     * recursively. An exception with two frames and one cause yields its message, two frame lines
     * and a Caused by line holding the cause's own dump. A null message is concatenated as the
     * text null.
     */
    public static String describeThrowable(Throwable t) {
        String ret = t.getMessage();

        for (StackTraceElement el : t.getStackTrace()) {
            ret += "\n    " + el.toString();
        }

        if (t.getCause() != null) {
            ret += "\n Caused by: " + describeThrowable(t.getCause());
        }

        return ret;
    }

    public static boolean isTestEnvironment() {
        if (apiClient != null)
            return apiClient.getClientAttrs().contains("test");

        return false;
    }

    public static boolean isExtendedMode() {
        return isTestEnvironment();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            RemoteLogger.init(getApplicationContext());
        } catch(Exception e) {
            // The imported RemoteLogger is the library being initialised; the helpers logger is
            // written out in full because the two simple names clash.
            com.teldevio.android.app.helpers.RemoteLogger.logTrace("MyApp", "RemoteLog init error: " + e.getMessage());
        }
        String info = "" + "\n ********************************************************************************" +
                "\n * App version: 1.1.0.10 (248)" +
                "\n * OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")" +
                "\n * OS API Level: " + Build.VERSION.SDK_INT +
                "\n * Device: " + Build.DEVICE +
                "\n * Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")" +
                "\n ********************************************************************************";
        com.teldevio.android.app.helpers.RemoteLogger.logTrace("MyApp", info);
        apiClient = new ApiClient(this);

        if (RemoteLogger.isEnabled()) {
            com.teldevio.android.app.helpers.RemoteLogger.logTrace("MyApp", "******* REMOTE LOG ENABLE *******");
            Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The previous handler is kept, so normal crash handling still runs after the log
            // line; with none, the process exits with status 2.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                com.teldevio.android.app.helpers.RemoteLogger.logDebug(
                        "MyApp", "Global exception [" + (defaultExceptionHandler != null) + "]:  "
                                + describeThrowable(throwable));

                if (defaultExceptionHandler != null) {
                    defaultExceptionHandler.uncaughtException(thread, throwable);
                } else {
                    System.exit(2);
                }
            });
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        com.teldevio.android.app.helpers.RemoteLogger.logTrace("MyApp", "MyApp.onTerminate()");
    }
}
