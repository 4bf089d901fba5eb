/*
 * Sends messages to the Android log only while a static switch is on. Every public overload goes
 * through one private method, which adds the calling class's simple name, method and line in front
 * of the message.
 */
package com.sollevia.common.util;

import android.util.Log;

/**
 * Basic debug logger with automatic detection of calling class name.
 */
public class DebugLog {
  private static final String DEFAULT_TAG = "SOLLEVIA_LIB";
  private static final String MESSAGE_FORMAT = "%s.%s():%d | %s";
  /**
   * Starts off, and ChaconDioApplication also turns it off at start-up, so nothing is logged
   * unless setEnabled(true) is called.
   */
  private static boolean sEnabled = false;

  public static void setEnabled(boolean enabled) {
    sEnabled = enabled;
  }

  public static boolean isEnabled() {
    return sEnabled;
  }

  private static void _log(int level, String tag, String msg) {
    if (sEnabled && msg != null)
      Log.println(level, tag, getMessage(msg));
  }

  public static void log(int level, String msg) {
    _log(level, DEFAULT_TAG, msg);
  }

  public static void log(int level, String tag, String msg) {
    _log(level, tag, msg);
  }


  public static void d(String msg) {
    _log(Log.DEBUG, DEFAULT_TAG, msg);
  }

  public static void d(String tag, String msg) {
    _log(Log.DEBUG, tag, msg);
  }

  public static void e(String msg) {
    _log(Log.ERROR, DEFAULT_TAG, msg);
  }

  public static void e(String tag, String msg) {
    _log(Log.ERROR, tag, msg);
  }

  public static void i(String msg) {
    _log(Log.INFO, DEFAULT_TAG, msg);
  }

  public static void i(String tag, String msg) {
    _log(Log.INFO, tag, msg);
  }

  private static String getMessage(String msg) {
    // The fixed index 5 depends on the exact call depth of getMessage, then _log, then one public
    // overload. Adding another wrapper level would make the prefix name the wrong frame.
    String fullClassName = Thread.currentThread().getStackTrace()[5].getClassName();
    // Keeps only the text after the last dot, so "a.b.Foo" becomes "Foo".
    String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
    String method = Thread.currentThread().getStackTrace()[5].getMethodName();
    int line = Thread.currentThread().getStackTrace()[5].getLineNumber();

    return String.format(MESSAGE_FORMAT, className, method, line, msg);
  }

  public static void printStackTrace(Exception e) {
    if (sEnabled && e != null) {
      e.printStackTrace();
    }
  }

}
