/*
 * Bundles Android helpers for a game behind one object: launching another installed package or a
 * fallback URL, scheduling a relaunch of this app before exiting, reading config-derived
 * properties, a read-once restored flag, broadcasts, clipboard, sharing, zip listing and a
 * signing-certificate check. The constructor takes the context, UI, exit callback, config map and
 * intent sender once, and every method shares them. Integrity checks run once on an IO thread and
 * are replayed, so the caller's callback and the internal logger see the same report. The logger
 * turns that report into log-event intents, which it sends through the injected sender after a
 * ten-second delay.
 */
package com.nordanix.plugins.ajavatools;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.nordanix.plugins.ajavatools.integrity.IntegrityChecker;
import com.nordanix.plugins.ajavatools.util.Common;
import com.nordanix.plugins.ajavatools.util.IIntentSender;
import com.nordanix.plugins.ajavatools.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

public class AJTUtil {
  /**
   * The preferences file and key behind isDataRestored; this class only ever reads or removes the
   * key and never sets it to true.
   */
  private static final String SHAREDPREF_NAME = "ajt";
  private static final String SHAREDPREF_KEY_RESTORED = "restored";

  /**
   * Receives the outcome of runIntegrityChecks(callback): onSuccess for each report the check
   * stream emits, onFailure with the error the stream ends with.
   */
  public interface IntegrityCheckerReportCallback {
    void onSuccess(IntegrityChecker.Report report);

    void onFailure(Throwable failureReason);
  }

  private final Logger mLog = LoggerFactory.getLogger(AJTUtil.class.getName());
  private final Context mContext;
  private final AJTUI mUI;
  private final Runnable mExitApp;
  private final Map<String, Object> mConfig;
  private final IIntentSender mSender;

  /**
   * Keeps the application context rather than the context passed in, so an Activity handed to the
   * constructor is not held alive by this object.
   */
  public AJTUtil(Context context, AJTUI ui, Runnable exitApp, Map<String, Object> config, IIntentSender sender) {
    mContext = context.getApplicationContext();
    mUI = ui;
    mExitApp = exitApp;
    mConfig = config;
    mSender = sender;
  }
  
  /**
   * Scans the installed packages for an exact name match and starts that package's launch intent,
   * returning true only in that case. Otherwise it opens altUrl with a VIEW intent when altUrl is
   * non-empty, yet still returns false. Any exception thrown on the way is logged, and the method
   * then returns false.
   */
  public boolean launchGame(String packageName, String altUrl) {
    mLog.trace("launchGame({}, {})", packageName, altUrl);
    try {
      PackageManager pm = mContext.getPackageManager();

      List<PackageInfo> packageList = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
      
      for(PackageInfo p : packageList) {
        if(TextUtils.equals(p.packageName, packageName)) {
          mLog.debug("Game Found - Launching");
          Intent i = pm.getLaunchIntentForPackage(packageName);
          i.addCategory(Intent.CATEGORY_LAUNCHER);
          mContext.startActivity(i);
          return true;
        }
      }
      
      mLog.debug("Game Not Found");
      
      if(!TextUtils.isEmpty(altUrl)) {
        mLog.debug("Launching Alt URL");
        
        // FLAG_ACTIVITY_NEW_TASK is needed because mContext is an application context, not an
        // Activity.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(altUrl))
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
              Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        
        mContext.startActivity(i);
      }
    } catch(Exception e) {
      mLog.warn("Failed to launch game", e);
    }
    
    return false;
  }

  public void relaunchGame() {
    // Uses a default delay of 2000 ms.
    relaunchGame(2 * 1000);
  }

  /**
   * On the UI thread, it builds a PendingIntent for this app's own launch intent and arms a
   * one-shot alarm for it. Only then does it run the exit callback, because the alarm must already
   * be registered when the process goes away.
   */
  public void relaunchGame(final int delayMS) {
    mLog.trace("relaunchGame({})", delayMS);

    Common.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        // Set the pending intent
        PendingIntent pi = PendingIntent.getActivity(
          mContext, 0,
          mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName()), PendingIntent.FLAG_IMMUTABLE
        );

        // Use the AlarmManager to auto-launch the app
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm uses wall-clock time and wakes the device: with delayMS 2000 it fires two
        // seconds after the current System.currentTimeMillis().
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMS, pi);

        // Now quit the game & let AlarmManager pick up firing the activity for us
        mExitApp.run();
      }
    });
  }

  /**
   * The fallback applies only when the key is absent or maps to null; an empty string is returned
   * as it is.
   */
  public String getProperty(String key, String fallback) {
    String ret = getProperty(key);
    return ret != null ? ret : fallback;
  }

  public String getProperty(String key) {
    return getProperties().get(key);
  }
  
  /**
   * Each call asks PropertiesUtil for the properties of the current config; this class keeps no
   * copy of its own.
   */
  public Map<String, String> getProperties() {
    return PropertiesUtil.getProperties(getConfig());
  }

  /**
   * Returns the same map instance the constructor received.
   */
  public Map<String,Object> getConfig() {
    return mConfig;
  }

  /**
   * Acts as a read-once flag: a stored true is returned once and then removed. apply() writes to
   * disk asynchronously, but it updates the in-memory preferences at once, so a second call in the
   * same process already returns false.
   */
  public boolean isDataRestored() {
    SharedPreferences prefs = mContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
    boolean restored = prefs.getBoolean(SHAREDPREF_KEY_RESTORED, false);
    //  Reset it right away so next request is false
    if(restored) {
      prefs.edit().remove(SHAREDPREF_KEY_RESTORED).apply();
    }

    return restored;
  }

  public void sendBroadcast(String action, String uri) {
    mLog.trace("sendBroadcast({}, {})", action, uri);

    // Replace the first "external" in the URI with the external storage path.
    if(uri != null && uri.contains("external")) {
      File storage = Environment.getExternalStorageDirectory();
      uri = uri.replaceFirst("external", "file://"+storage);
    }

    mContext.sendBroadcast(new Intent(action, Uri.parse(uri)));
  }
  
  public void copyToClipboard(String copyText) {
    mLog.trace("copyToClipboard({})", copyText);

    // This requires running on the UI thread
    Common.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        // On API 11 (Honeycomb) and later the ClipData-based manager is used; older devices fall
        // back to the deprecated text clipboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          setClipboardText11(copyText);
        } else {
          setClipboardText(copyText);
        }
      }
    });
  }

  /**
   * Compares the hashCode of each signing certificate with two accepted values and returns
   * silently on a match. If nothing matches, or the lookup throws, it shows a toast, blocks the
   * calling thread for three seconds so the toast can be seen, and then runs the exit callback.
   */
  public void verifySignature() {
    mLog.trace("verifySignature()");

    String packageName = mContext.getPackageName();
    Resources resources = mContext.getResources();

    try {
      PackageManager pm = mContext.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

      for (Signature sig : pi.signatures) {
        int sigCode = sig.hashCode();
        if(sigCode == 694135933 || sigCode == -1781156031) {
          // Accepted signature found
          return;
        }
      }
    }
    catch (Exception e) {
      mLog.error("Failed to get signatures", e);
    }

    mLog.warn("verifySignature() failed");

    // The message comes from a string resource looked up by name in the app's own package, so that
    // resource must exist in the app.
    final String msg = resources.getString(resources.getIdentifier("string/invalid_signature", null, packageName));
    mUI.showToast(msg);
    try {
      Thread.sleep(3*1000);
    }
    catch (Exception e) {
      // Flow through
    }
    mExitApp.run();
  }

  /**
   * Takes the URI that DeepLinkLauncher stored and clears it, so a second call returns "" until
   * another VIEW intent arrives.
   */
  public String consumeLaunchUriString() {
    mLog.trace("consumeLaunchUriString()");
    String ret = DeepLinkLauncher.consumeLaunchUriString();
    // Return an empty string instead of null
    return ret != null ? ret : "";
  }

  /**
   * The checks start and are logged even when callback is null. Because the stream is replayed, a
   * callback attached after the report was produced still receives it.
   */
  public void runIntegrityChecks(final IntegrityCheckerReportCallback callback) {
    Observable<IntegrityChecker.Report> report = runIntegrityChecks();
    if(callback != null) {
      report.subscribe(new Action1<IntegrityChecker.Report>() {
        @Override
        public void call(IntegrityChecker.Report report) {
          callback.onSuccess(report);
        }
      }, new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
          callback.onFailure(throwable);
        }
      });
    }
  }


  /**
   * Returns the full entry names of the non-directory entries, in the order of the zip's entries.
   * IOException is rethrown through Common.propagate, and the finally block hands zip to
   * Common.close on every path, including null when opening failed.
   */
  public List<String> listFilesInZip(File path) {
    ZipFile zip = null;

    try {
      zip = new ZipFile(path);

      Enumeration<? extends ZipEntry> entries = zip.entries();
      List<String> names = new ArrayList<String>();
      if (entries != null) {
        while (entries.hasMoreElements()) {
          ZipEntry ze = entries.nextElement();
          if (!ze.isDirectory()) {
            names.add(ze.getName());
          }
        }
      }

      return names;
    } catch (IOException e) {
      throw Common.propagate(e);
    }
    finally {
      Common.close(zip);
    }
  }

  /**
   * Sends plain text with ACTION_SEND, limited to one app when a package is given. No chooser is
   * built here, so the system resolves the target itself. When no app can handle the intent,
   * startActivity fails and the error is only logged.
   */
  public void shareText(String prefillText, String applicationPackageName) {
    Intent shareIntent = new Intent();

    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, prefillText);

    if (!TextUtils.isEmpty(applicationPackageName)) {
      shareIntent.setPackage(applicationPackageName);
    }

    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

    try {
      mContext.startActivity(shareIntent);
    } catch (ActivityNotFoundException e) {
      mLog.error("Failed to find specified application.", e);
    }
  }

  public void shareLocalImage(String imagePath, String prefillText, String applicationPackageName) {
    if (TextUtils.isEmpty(imagePath)) {
      mLog.error("Image path can't be null or empty.");
    } else {
      Intent shareIntent = new Intent();

      shareIntent.setAction(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
      shareIntent.setType("image/*");
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      if (!TextUtils.isEmpty(prefillText)) {
        shareIntent.putExtra(Intent.EXTRA_TEXT, prefillText);
      }

      if (!TextUtils.isEmpty(applicationPackageName)) {
        shareIntent.setPackage(applicationPackageName);
      } else {
        // This will let the user explicitly select which application to use
        shareIntent = Intent.createChooser(shareIntent, "");
      }

      shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

      try {
        mContext.startActivity(shareIntent);
      } catch (ActivityNotFoundException e) {
        mLog.error("Failed to find specified application.", e);
      }
    }
  }

  /**
   * Each call builds a fresh base intent, so extras added for one event never leak into the next.
   */
  private static Intent createLogEvent() {
    return new Intent("com.nordanix.intent.action.LOG_EVENT")
      .putExtra("st1", "ANDROID")
      .putExtra("st2", "INTEGRITY");
  }

  /**
   * The start time is taken when this method is called, which is just before connect(). single()
   * passes on exactly one report; none or several become an error, which is reported as a BUG
   * event. After a ten-second delay the method sends one CHECK event with per-pack md5 values and
   * the duration, one FAILED event per recorded failure, and one CORRUPTED event per distinct
   * corrupted pack.
   */
  private static void logIntegrityReport(Observable<IntegrityChecker.Report> report, final IIntentSender sender) {
    final long started = System.nanoTime();
    report
      .map(new Func1<IntegrityChecker.Report, IntegrityReportData>() {
        @Override
        public IntegrityReportData call(IntegrityChecker.Report report) {
          long finished = System.nanoTime();
          // Integer division truncates: 1,999,999 ns gives 1 ms.
          long durationMs = (finished - started) / (1000 * 1000);
          return new IntegrityReportData(report, durationMs);
        }
      })
      .single()
      .delay(10, TimeUnit.SECONDS)
      .subscribe(new Action1<IntegrityReportData>() {
        @Override
        public void call(IntegrityReportData reportData) {
          IntegrityChecker.Report report = reportData.report;
          List<IntegrityChecker.ChecksumReport> packMd5sList = IntegrityChecker.filterChecksumType("md5", IntegrityChecker.filterPacks(report.checksums));
          Bundle checkData = new Bundle();
          // Indexes the md5 entries by pack so that each CORRUPTED event can attach the actual and
          // expected md5. If two entries share a pack, the later one wins both here and in the
          // bundle.
          SimpleArrayMap<String, IntegrityChecker.ChecksumReport> packMd5s = new SimpleArrayMap<>();
          for (IntegrityChecker.ChecksumReport r : packMd5sList) {
            packMd5s.put(r.pack, r);
            // For example, pack "base" is stored under the key "md5-base".
            checkData.putString("md5-" + r.pack, r.actualChecksum);
          }
          checkData.putLong("duration", reportData.durationMs);
          sender.send(createLogEvent()
              .putExtra("st3", "CHECK")
              .putExtra("data", checkData)
          );

          // Report failures.
          for (Throwable t : report.failures) {
            Bundle data = new Bundle();
            data.putString("m", t.getMessage());
            sender.send(createLogEvent()
                .putExtra("st3", "FAILED")
                .putExtra("n", cutEventName(t.getClass().getSimpleName()))
                .putExtra("data", data)
            );
          }

          // Report corrupted packs.
          List<IntegrityChecker.ChecksumReport> corrupted = IntegrityChecker.filterFailedChecksums(report.checksums);
          // The HashSet collapses several failed checksums of one pack into a single event; events
          // follow set iteration order, not report order.
          Collection<String> corruptedPacks = new HashSet<>();
          for (IntegrityChecker.ChecksumReport r : corrupted) {
            corruptedPacks.add(r.pack);
          }
          for (String pack : corruptedPacks) {
            Bundle data = new Bundle();
            // This is null when the pack had no md5 entry, and the event then carries only crc
            // values.
            IntegrityChecker.ChecksumReport packChecksums = packMd5s.get(pack);
            if (packChecksums != null) {
              data.putString("md5-actual", packChecksums.actualChecksum);
              data.putString("md5-expected", packChecksums.expectedChecksum);
            }
            // This loop adds only this pack's own failed crc files to its event.
            for (IntegrityChecker.ChecksumReport r : IntegrityChecker.filterChecksumType("crc", IntegrityChecker.filterFiles(corrupted))) {
              if (!TextUtils.equals(r.pack, pack)) {
                continue;
              }
              // Only the file name forms the key: the path "data/levels/l1.bin" becomes
              // "crc/l1.bin", so same-named files in different folders overwrite each other.
              data.putString("crc/" + new File(r.path).getName(), r.actualChecksum);
            }
            sender.send(createLogEvent()
                .putExtra("st3", "CORRUPTED")
                .putExtra("n", cutEventName(pack))
                .putExtra("data", data)
            );
          }
        }
      }, new Action1<Throwable>() {
        // Errors from the check stream, the map step, single() or the delay arrive here and are
        // sent as a single BUG event.
        @Override
        public void call(Throwable throwable) {
          // Report unexpected errors.
          Bundle data = new Bundle();
          data.putString("m", throwable.getMessage());
          sender.send(createLogEvent()
              .putExtra("st3", "BUG")
              .putExtra("n", cutEventName(throwable.getClass().getSimpleName()))
              .putExtra("data", data)
          );
        }
      });
  }

  /**
   * Caps names at 32 characters: a 40-character class name keeps its first 32.
   */
  private static String cutEventName(String name) {
    return name.length() > 32 ? name.substring(0, 32) : name;
  }

  /**
   * Pairs the report with its measured duration so both pass single() and delay() as one item.
   */
  private static class IntegrityReportData {

    public final IntegrityChecker.Report report;
    public final long durationMs;

    private IntegrityReportData(IntegrityChecker.Report report, long durationMs) {
      this.report = report;
      this.durationMs = durationMs;
    }
  }

  @SuppressWarnings("deprecation")
  private void setClipboardText(String text) {
    android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

    if (clipboardManager == null) {
      mLog.error("Failed to get the Clipboard Service");
    } else {
      clipboardManager.setText(text);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setClipboardText11(String text) {
    ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

    if (clipboardManager == null) {
      mLog.error("Failed to get the Clipboard Service");
    } else {
      // The clip is labelled with this app's package name.
      clipboardManager.setPrimaryClip(ClipData.newPlainText(mContext.getPackageName(), text));
    }
  }

  /**
   * subscribeOn moves the checks off the caller's thread, and replay() caches what they emit so
   * every subscriber gets the same report from one run. The logger subscribes before connect()
   * starts that run, and the caller subscribes to the returned stream afterwards.
   */
  private Observable<IntegrityChecker.Report> runIntegrityChecks() {
    Observable<IntegrityChecker.Report> report = IntegrityChecker.runChecks(mContext, getConfig());
    ConnectableObservable<IntegrityChecker.Report> ret = report
        .subscribeOn(Schedulers.io())
        .replay();
    logIntegrityReport(ret, mSender);
    ret.connect();
    return ret;
  }
}
