/*
 * Reads the plugin's JSON config from the app's assets into plain Java maps and lists, and reports
 * app locations and the version: files dir, external files dir, APK, OBB file and versionCode. The
 * map loadConfig returns is what mainObbFileName reads through PropertiesUtil, and the name that
 * yields is what getObbPath looks for.
 */
package com.nordanix.plugins.ajavatools.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalUtil {
  /** The plugin's config (JSON) in the app's assets. */
  public static final String CONFIG_ASSET = "ajavatools.json";
  private static final String DEFAULT_MAIN_OBB = "main.obb";

  /** The config as nested maps and lists; empty when the app ships none. */
  public static Map<String, Object> loadConfig(Context context) {
    InputStream is = null;
    try {
      is = context.getAssets().open(CONFIG_ASSET);
      // The \A delimiter matches only at the start of input, so next() returns the whole stream as
      // one token; an empty file has no token and throws, which the general catch rethrows.
      String text = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
      return toMap(new JSONObject(text));
    } catch (FileNotFoundException e) {
      // Only a missing asset counts as having no config; bad JSON or other read errors come out as
      // unchecked exceptions.
      return new HashMap<>();
    } catch (Exception e) {
      throw Common.propagate(e);
    } finally {
      // Runs on every path, the early returns included, so the asset stream is closed each time.
      Common.close(is);
    }
  }

  /** OBB_MAIN_FILENAME of the properties, with the launcher's default. */
  public static String mainObbFileName(Map<String, Object> config) {
    return Common.get(PropertiesUtil.getProperties(config), "OBB_MAIN_FILENAME", DEFAULT_MAIN_OBB);
  }

  public static File getFilesDir(Context context) {
    return context.getFilesDir();
  }

  public static File getExternalFilesDir(Context context) {
    return context.getExternalFilesDir(null);
  }

  public static File getApkPath(Context context) {
    return new File(context.getApplicationInfo().sourceDir);
  }

  /** The OBB in the app's OBB folder, where the launcher saves it; null while it is not there. */
  public static File getObbPath(Context context, String obbFileName) {
    File obb = new File(context.getObbDir(), obbFileName);
    // isFile is false both for a missing file and for a directory of that name, so both give null.
    return obb.isFile() ? obb : null;
  }

  public static int getVersionCode(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw Common.propagate(e);
    }
  }

  private static Map<String, Object> toMap(JSONObject o) throws JSONException {
    Map<String, Object> ret = new HashMap<>();
    for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
      String key = keys.next();
      ret.put(key, toValue(o.get(key)));
    }
    return ret;
  }

  private static Object toValue(Object v) throws JSONException {
    if (v instanceof JSONObject) {
      return toMap((JSONObject) v);
    }
    if (v instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) v).length(); i++) {
        list.add(toValue(((JSONArray) v).get(i)));
      }
      return list;
    }
    // JSON null becomes Java null, so the key stays with a null value; e.g.
    // {"a":null,"b":[1,{"c":true}]} gives a to null and b to a list of 1 and a map with c to true.
    return v == JSONObject.NULL ? null : v;
  }
}
