/*
 * Compares checksums of the installed APK and, optionally, the main OBB file against expected
 * values held in config properties. runChecks(Context, config) turns the config into a Request
 * naming which packs to MD5 whole and which to read entry CRCs from, and maps pack names to files.
 * The returned Observable computes those values through Checksum when subscribed, folds the
 * emitted Reports into one, and pairs them with the expected list by pack, path and checksum type.
 * Callers can then narrow the merged list with the filter methods and isFailed to find mismatches.
 */
package com.nordanix.plugins.ajavatools.integrity;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;

import static com.nordanix.plugins.ajavatools.util.Common.get;
import static com.nordanix.plugins.ajavatools.util.Common.require;
import static com.nordanix.plugins.ajavatools.util.Common.str;
import static com.nordanix.plugins.ajavatools.util.InternalUtil.getApkPath;
import static com.nordanix.plugins.ajavatools.util.InternalUtil.getObbPath;
import static com.nordanix.plugins.ajavatools.util.InternalUtil.mainObbFileName;
import static com.nordanix.plugins.ajavatools.util.PropertiesUtil.getProperties;

public class IntegrityChecker {

  /**
   * Pack names serve as keys in getFileMap, as entries of Request and as ChecksumReport.pack, so
   * all of these must use the same strings for matchChecksums to pair expected and actual reports.
   */
  private static final String PACK_APK = "apk";
  private static final String PACK_OBB = "obb";

  private static final String CHECKSUM_MD5 = "md5";
  private static final String CHECKSUM_CRC = "crc";

  private static final String PROP_AUC_ENABLED = "AUC_ENABLED";
  private static final String PROP_AUC_APK_MD5 = "AUC_APK_MD5";
  private static final String PROP_AUC_APK_ENTRIES_CRCS = "AUC_APK_ENTRIES_CRCS";
  private static final String PROP_OBB_ENABLED = "OBB_ENABLED";
  private static final String PROP_AUC_OBB_MD5 = "AUC_OBB_MD5";
  private static final String PROP_AUC_OBB_ENTRIES_CRCS = "AUC_OBB_ENTRIES_CRCS";

  public static Observable<Report> runChecks(Context context, Map<String, Object> config) {
    // The Request and file map are built when this method is called, but hashing only runs once
    // the returned Observable is subscribed.
    Observable<Report> actual = runChecks(requestFromConfig(config), getFileMap(context, config));
    final List<ChecksumReport> expected = expectedChecksumsFromConfig(config);
    return actual //
            .reduce(new Report(new ArrayList<ChecksumReport>()), new Func2<Report, Report, Report>() {
              @Override
              public Report call(Report acc, Report report) {
                List<ChecksumReport> checksums = new ArrayList<>(acc.checksums);
                checksums.addAll(report.checksums);
                List<Throwable> failures = new ArrayList<>(acc.failures);
                failures.addAll(report.failures);
                return new Report(checksums, failures);
              }
            }).map(new Func1<Report, Report>() {
              @Override
              public Report call(Report actual) {
                // The final list holds every expected entry, with an actual value filled in where
                // one was computed, followed by computed values that had no expectation.
                List<ChecksumReport> checksumReports = matchChecksums(expected, actual.checksums);
                return new Report(checksumReports, actual.failures);
              }
            });
  }

  public static Request requestFromConfig(Map<String, Object> config) {
    require(config != null, "config == null");

    Collection<String> md5Files = new ArrayList<>();
    Collection<String> crcFiles = new ArrayList<>();

    Map<String, String> properties = getProperties(config);
    // AUC_ENABLED defaults to "true" when absent; any other value, such as "TRUE", disables every
    // check, the OBB checks included.
    if (TextUtils.equals("true", get(properties, PROP_AUC_ENABLED, "true"))) {
      md5Files.add(PACK_APK);

      // Entry CRCs are read only when expected CRCs are configured, while the APK MD5 is computed
      // whenever checks are enabled, even without AUC_APK_MD5.
      if (!TextUtils.isEmpty(get(properties, PROP_AUC_APK_ENTRIES_CRCS))) {
        crcFiles.add(PACK_APK);
      }

      // OBB_ENABLED has no default here, so OBB checks run only when it is set to exactly "true".
      if (TextUtils.equals("true", get(properties, PROP_OBB_ENABLED))) {
        md5Files.add(PACK_OBB);

        if (!TextUtils.isEmpty(get(properties, PROP_AUC_OBB_ENTRIES_CRCS))) {
          crcFiles.add(PACK_OBB);
        }
      }
    }

    return new Request(md5Files, crcFiles);
  }

  public static List<ChecksumReport> expectedChecksumsFromConfig(Map<String, Object> config) {
    require(config != null, "config == null");

    List<ChecksumReport> checksums = new ArrayList<>();
    Map<String, String> properties = getProperties(config);
    if (TextUtils.equals("true", get(properties, PROP_AUC_ENABLED, "true"))) {
      Map<String, String> apkCrcs = parseMap(get(properties, PROP_AUC_APK_ENTRIES_CRCS));
      for (Map.Entry<String, String> p : apkCrcs.entrySet()) {
        // Expected reports leave actualChecksum null until matchChecksums fills it. CRCs are
        // produced as lowercase 8-digit hex and compared case-sensitively, so configured values
        // must use that form.
        checksums.add(new ChecksumReport(PACK_APK, p.getKey(), CHECKSUM_CRC, null, p.getValue()));
      }
      String apkMd5 = get(properties, PROP_AUC_APK_MD5);
      if (!TextUtils.isEmpty(apkMd5)) {
        // The whole-pack MD5 uses a null path, the same as the computed MD5 report, so their keys
        // match.
        checksums.add(new ChecksumReport(PACK_APK, null, CHECKSUM_MD5, null, apkMd5));
      }

      if (TextUtils.equals("true", get(properties, PROP_OBB_ENABLED))) {
        Map<String, String> obbCrcs = parseMap(get(properties, PROP_AUC_OBB_ENTRIES_CRCS));
        for (Map.Entry<String, String> p : obbCrcs.entrySet()) {
          checksums.add(new ChecksumReport(PACK_OBB, p.getKey(), CHECKSUM_CRC, null, p.getValue()));
        }
        String obbMd5 = get(properties, PROP_AUC_OBB_MD5);
        if (!TextUtils.isEmpty(obbMd5)) {
          checksums.add(new ChecksumReport(PACK_OBB, null, CHECKSUM_MD5, null, obbMd5));
        }
      }
    }

    return checksums;
  }

  public static Observable<Report> runChecks(final Request request, final Map<String, File> fileMap) {
    require(request != null, "request == null");
    require(fileMap != null, "fileMap == null");
    return Observable.create(new Observable.OnSubscribe<Report>() {
      @Override
      public void call(Subscriber<? super Report> subscriber) {
        List<ChecksumReport> checksums = new ArrayList<>();
        List<Throwable> failures = new ArrayList<>();
        // A RuntimeException for one pack is recorded in failures and the loop moves on, so the
        // remaining packs are still checked.
        for (String f : request.md5s) {
          try {
            File ff = fileMap.get(f);
            String md5 = Checksum.md5File(ff);
            checksums.add(new ChecksumReport(f, null, CHECKSUM_MD5, md5, null));
          } catch (RuntimeException e) {
            failures.add(e);
          }
        }
        for (String f : request.zipEntryCrcs) {
          try {
            File ff = fileMap.get(f);
            Map<String, String> crcs = Checksum.readCrcZipEntries(ff);
            for (Map.Entry<String, String> p : crcs.entrySet()) {
              checksums.add(new ChecksumReport(f, p.getKey(), CHECKSUM_CRC, p.getValue(), null));
            }
          } catch (RuntimeException e) {
            failures.add(e);
          }
        }
        // Emits a single Report and completes; no scheduler is set here, so the file reading runs
        // on the subscribing thread.
        subscriber.onNext(new Report(checksums, failures));
        subscriber.onCompleted();
      }
    });
  }

  public static List<ChecksumReport> matchChecksums(List<ChecksumReport> expected, List<ChecksumReport> actual) {
    require(expected != null, "expected == null");
    require(actual != null, "actual == null");
    // If actual holds two reports with the same key, the later one overwrites the earlier.
    Map<String, ChecksumReport> actualMap = new ArrayMap<>();
    for (ChecksumReport r : actual) {
      actualMap.put(getKey(r), r);
    }
    List<ChecksumReport> ret = new ArrayList<>();
    for (ChecksumReport r : expected) {
      String key = getKey(r);
      // remove makes each actual report pair with at most one expected report; whatever remains
      // after this loop had no expectation and is appended with a null expectedChecksum.
      ChecksumReport actualR = actualMap.remove(key);
      if (actualR == null) {
        // With no computed value the expected report keeps a null actualChecksum, which isFailed
        // counts as a failure.
        ret.add(r);
      } else {
        ret.add(new ChecksumReport(r.pack, r.path, r.checksumType, actualR.actualChecksum, r.expectedChecksum));
      }
    }
    for (ChecksumReport r : actualMap.values()) {
      ret.add(r);
    }
    return ret;
  }

  public static List<ChecksumReport> filterChecksumType(String type, List<ChecksumReport> reports) {
    require(reports != null, "reports == null");
    List<ChecksumReport> ret = new ArrayList<>();
    for (ChecksumReport r : reports) {
      if (TextUtils.equals(r.checksumType, type)) {
        ret.add(r);
      }
    }
    return ret;
  }

  public static List<ChecksumReport> filterPacks(List<ChecksumReport> reports) {
    require(reports != null, "reports == null");
    List<ChecksumReport> ret = new ArrayList<>();
    for (ChecksumReport r : reports) {
      // Whole-pack checksums have an empty path; filterFiles below takes the opposite case,
      // checksums of entries inside a pack.
      if (!TextUtils.isEmpty(r.pack) && TextUtils.isEmpty(r.path)) {
        ret.add(r);
      }
    }
    return ret;
  }

  public static List<ChecksumReport> filterFiles(List<ChecksumReport> reports) {
    require(reports != null, "reports == null");
    List<ChecksumReport> ret = new ArrayList<>();
    for (ChecksumReport r : reports) {
      if (!TextUtils.isEmpty(r.pack) && !TextUtils.isEmpty(r.path)) {
        ret.add(r);
      }
    }
    return ret;
  }

  public static List<ChecksumReport> filterFailedChecksums(List<ChecksumReport> reports) {
    require(reports != null, "reports == null");
    List<ChecksumReport> ret = new ArrayList<>();
    for (ChecksumReport r : reports) {
      if (isFailed(r)) {
        ret.add(r);
      }
    }
    return ret;
  }

  public static boolean isFailed(ChecksumReport report) {
    require(report != null, "report == null");
    // Reports without an expectation never fail. Example: expected "1a2b3c4d" with actual null, or
    // with actual "1A2B3C4D", is failed.
    return report.expectedChecksum != null && !TextUtils.equals(report.expectedChecksum, report.actualChecksum);
  }

  public static Map<String, File> getFileMap(Context context, Map<String, Object> config) {
    require(context != null, "context == null");
    require(config != null, "config == null");
    Map<String, File> ret = new ArrayMap<>();
    // The APK is always mapped; "obb" is mapped only when getObbPath returns a file, so otherwise
    // runChecks gets null for that pack.
    ret.put(PACK_APK, getApkPath(context));
    String mainObbFileName = mainObbFileName(config);
    File obbPath = getObbPath(context, mainObbFileName);
    if (obbPath != null) {
      ret.put(PACK_OBB, obbPath);
    }
    return ret;
  }

  private static String getKey(ChecksumReport r) {
    // Example keys: "apk!null!md5" for the whole-APK MD5 and "apk!classes.dex!crc" for an entry
    // CRC; string concatenation turns a null path into "null".
    return r.pack + '!' + r.path + '!' + r.checksumType;
  }

  // Parses "key;value|key;value" pairs; malformed pairs are skipped.
  private static Map<String, String> parseMap(String p) {
    Map<String, String> ret = new ArrayMap<>();
    // Example: "classes.dex;1a2b3c4d|res/a.png;00ff00ff" gives two entries; fields after the
    // second in a pair are ignored, and a repeated key keeps its last value.
    String[] ss = str(p).split("\\|");
    for (String s : ss) {
      String[] kv = s.split(";");
      if (kv.length >= 2) {
        ret.put(kv[0], kv[1]);
      }
    }
    return ret;
  }

  /**
   * md5s names packs to hash whole and zipEntryCrcs names packs whose entry CRCs are read; each
   * name is looked up in the file map.
   */
  public static class Request {
    public final Collection<String> md5s;
    public final Collection<String> zipEntryCrcs;

    public Request(Collection<String> md5s, Collection<String> zipEntryCrcs) {
      this.md5s = md5s;
      this.zipEntryCrcs = zipEntryCrcs;
    }
  }

  public static class Report {
    public final List<ChecksumReport> checksums;
    public final List<Throwable> failures;

    public Report(List<ChecksumReport> checksums) {
      this(checksums, new ArrayList<Throwable>());
    }

    public Report(List<ChecksumReport> checksums, List<Throwable> failures) {
      require(checksums != null, "checksums == null");
      require(failures != null, "failures == null");
      this.checksums = checksums;
      this.failures = failures;
    }
  }

  /**
   * path is null for whole-pack checksums; actualChecksum is null when nothing was computed and
   * expectedChecksum is null when no value was configured.
   */
  public static class ChecksumReport {
    public final String pack;
    public final String path;
    public final String checksumType;
    public final String actualChecksum;
    public final String expectedChecksum;

    public ChecksumReport(String pack, String path, String checksumType, String actualChecksum, String expectedChecksum) {
      this.pack = pack;
      this.path = path;
      this.checksumType = checksumType;
      this.actualChecksum = actualChecksum;
      this.expectedChecksum = expectedChecksum;
    }
  }
}
