/*
 * Values are read from getAll, so a stored type that differs from the one asked for gives a
 * conversion or the default instead of a ClassCastException.
 */
package com.nordanix.plugins.ajavatools.util;

import android.content.SharedPreferences;

/** Reads a preference whatever type it was written with (int, long, string). */
public class SharedPreferencesUtil {

  public static long getPropertyLong(SharedPreferences prefs, String name, long defaultValue) {
    Object value = prefs.getAll().get(name);
    if (value instanceof Number) {
      // Floating values truncate, e.g. 4.7f gives 4.
      return ((Number) value).longValue();
    }
    if (value instanceof String) {
      try {
        // "42" gives 42; "4.2" or "abc" fails to parse and gives the default, as do a boolean and
        // a missing key.
        return Long.parseLong((String) value);
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  public static String getPropertyString(SharedPreferences prefs, String name, String defaultValue) {
    Object value = prefs.getAll().get(name);
    return value != null ? String.valueOf(value) : defaultValue;
  }
}
