/*
 * Thin wrappers over a logger class of the same name in another package. Each method forwards the
 * tag and message with its own fixed level number and returns 0. logToRemote goes through the
 * database entry point and also passes the context.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;

public final class RemoteLogger {

  public static int logToRemote(Context context, String tag, String message) {

      pl.dorbezo.android.remotelog.RemoteLogger.logToDatabase(context, 0, tag, message);
      return 0;
  }

  public static int logTrace(String tag, String message) {
      pl.dorbezo.android.remotelog.RemoteLogger.log(0, tag, message);
      return 0;
  }
  
  public static int logDebug(String tag, String message) {

      pl.dorbezo.android.remotelog.RemoteLogger.log(3, tag, message);
      return 0;
  }

  public static int logDebugException(String tag, String message, Throwable ex) {

      pl.dorbezo.android.remotelog.RemoteLogger.log(3, tag, message);
      return 0;
  }

  public static int logInfo(String tag, String message) {

      pl.dorbezo.android.remotelog.RemoteLogger.log(1, tag, message);
      return 0;
  }

  public static int logWarning(String tag, String message) {

      pl.dorbezo.android.remotelog.RemoteLogger.log(2, tag, message);
      return 0;
  }
}
