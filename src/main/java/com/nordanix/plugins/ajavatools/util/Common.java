/*
 * Static helpers shared across the plugin: argument checks, turning any throwable into something a
 * caller can throw unchecked, running work on the main thread, quiet closing, map lookups with
 * defaults, null as empty text, and joining values with a separator.
 */
package com.nordanix.plugins.ajavatools.util;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class Common {

  public static void require(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }

  /** Wraps a checked error unchecked; the caller throws what this returns. */
  public static RuntimeException propagate(Throwable t) {
    if (t instanceof RuntimeException) {
      return (RuntimeException) t;
    }
    if (t instanceof Error) {
      // Errors are rethrown as they are rather than wrapped, so for them this method never
      // returns.
      throw (Error) t;
    }
    return new RuntimeException(t);
  }

  /** Runs at once on the main thread, else posts to it. */
  public static void runOnUIThread(Runnable runnable) {
    // Comparing loopers tells whether this is the main thread; there the runnable runs before this
    // method returns, elsewhere it runs later.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      new Handler(Looper.getMainLooper()).post(runnable);
    }
  }

  public static void close(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // nothing to do
      }
    }
  }

  public static String get(Map<String, String> map, String key) {
    return get(map, key, null);
  }

  public static String get(Map<String, String> map, String key, String defValue) {
    String ret = map.get(key);
    return ret != null ? ret : defValue;
  }

  /** null as "". */
  public static String str(String s) {
    return s != null ? s : "";
  }

  public static String stringJoin(String separator, Serializable[] items) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < items.length; i++) {
      if (i > 0) {
        sb.append(separator);
      }
      // Each item is appended by its string form, so null shows as "null"; e.g. ", " with {1, "a"}
      // gives "1, a".
      sb.append(items[i]);
    }
    return sb.toString();
  }
}
