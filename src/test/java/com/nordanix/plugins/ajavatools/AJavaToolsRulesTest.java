/*
 * Tests the three rules the tool jobs build on: comparing expected and computed checksums, mapping
 * the active network to a reachability level, and reading a config's "properties" map. Each test
 * feeds small hand-built configs, in the {"properties": ...} shape that IntegrityChecker,
 * PropertiesUtil and InternalUtil read, and asserts on the result. The reachability test drives
 * Robolectric's shadow ConnectivityManager and queries a single AJTInternet instance after each
 * change.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nordanix.plugins.ajavatools.integrity.IntegrityChecker;
import com.nordanix.plugins.ajavatools.integrity.IntegrityChecker.ChecksumReport;
import com.nordanix.plugins.ajavatools.util.InternalUtil;
import com.nordanix.plugins.ajavatools.util.PropertiesUtil;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules the jobs rest on: checksum comparison, reachability levels, properties parsing. */
@RunWith(RobolectricTestRunner.class)
public class AJavaToolsRulesTest {

    /**
     * Puts kv[0] to kv[1], kv[2] to kv[3] and so on into the "properties" entry, so config("A",
     * "1") gives {properties={A=1}}. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException, because kv[i + 1] is read without a check.
     */
    private static Map<String, Object> config(String... kv) {
        Map<String, Object> props = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            props.put(kv[i], kv[i + 1]);
        }
        Map<String, Object> config = new HashMap<>();
        config.put("properties", props);
        return config;
    }

    @Test
    public void checksumComparison() {
        // The entry CRC property holds "name;crc" items separated by "|". The test expects the
        // malformed item "broken" not to appear among the failures, since only a.txt and b.txt end
        // up in the failed paths.
        List<ChecksumReport> expected = IntegrityChecker.expectedChecksumsFromConfig(config(
                "AUC_APK_MD5", "aa", "AUC_APK_ENTRIES_CRCS", "a.txt;0000000f|broken|b.txt;00000010", "AUC_OBB_MD5", "cc"));
        List<ChecksumReport> actual = Arrays.asList(
                new ChecksumReport("apk", null, "md5", "aa", null),
                new ChecksumReport("apk", "a.txt", "crc", "0000000e", null),
                new ChecksumReport("apk", "extra.txt", "crc", "00000001", null));
        // Failed paths are collected into a TreeSet, so the assertion holds whatever order
        // matchChecksums and filterFailedChecksums return them in.
        List<ChecksumReport> failed = IntegrityChecker.filterFailedChecksums(IntegrityChecker.matchChecksums(expected, actual));
        // a.txt differs and b.txt is missing; the apk md5 matches, the unexpected entry and the OBB
        // (OBB_ENABLED not "true") are not compared
        Set<String> paths = new TreeSet<>();
        for (ChecksumReport f : failed) {
            paths.add(f.path);
        }
        assertEquals("[a.txt, b.txt]", paths.toString());
        // With AUC_ENABLED set to "false", no md5 is requested even though OBB_ENABLED is "true".
        // In the next request AUC_ENABLED is absent, so both apk and obb md5s are requested, and
        // entry CRCs are requested only for the obb, the one archive with an entries property set.
        assertTrue(IntegrityChecker.requestFromConfig(config("AUC_ENABLED", "false", "OBB_ENABLED", "true")).md5s.isEmpty());
        IntegrityChecker.Request r = IntegrityChecker.requestFromConfig(config("OBB_ENABLED", "true", "AUC_OBB_ENTRIES_CRCS", "x;1"));
        assertEquals("[apk, obb] [obb]", r.md5s + " " + r.zipEntryCrcs);
    }

    @Test
    public void reachabilityLevels() {
        AJTInternet internet = new AJTInternet(() -> Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each case is {network type, connected as 1 or 0, expected level}. Mobile gives 1, wifi 2
        // and ethernet 3, while a disconnected wifi network gives 0.
        int[][] cases = {{ConnectivityManager.TYPE_MOBILE, 1, 1}, {ConnectivityManager.TYPE_WIFI, 1, 2},
                {ConnectivityManager.TYPE_ETHERNET, 1, 3}, {ConnectivityManager.TYPE_WIFI, 0, 0}};
        for (int[] c : cases) {
            // Both the detailed state and the plain state come from the same flag, so each info is
            // either fully connected or fully disconnected.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(c[1] == 1 ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, c[0], 0, true, c[1] == 1 ? NetworkInfo.State.CONNECTED
                    : NetworkInfo.State.DISCONNECTED));
            assertEquals(c[2], internet.getNetworkReachability());
        }
        // A null active network info must give REACHABILITY_NOT_REACHABLE rather than throw.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(AJTInternet.REACHABILITY_NOT_REACHABLE, internet.getNetworkReachability());
    }

    @Test
    public void propertiesParsing() {
        // loadConfig gets the Robolectric application as its Context, and the config it loads is
        // expected to set OBB_ENABLED to the string "true".
        Map<String, Object> config = InternalUtil.loadConfig(RuntimeEnvironment.getApplication());
        assertEquals("true", PropertiesUtil.getProperties(config).get("OBB_ENABLED"));
        Map<String, Object> typed = new HashMap<>();
        // The values here are a Boolean and an Integer, not strings. Copying the result into a
        // TreeMap sorts the keys, so the printed map is stable.
        typed.put("properties", new HashMap<>(Map.of("AUC_ENABLED", false, "N", 7)));
        assertEquals("{AUC_ENABLED=false, N=7}", new TreeMap<>(PropertiesUtil.getProperties(typed)).toString());
        // A config with no "properties" entry yields an empty map, and mainObbFileName falls back
        // to "main.obb" when OBB_MAIN_FILENAME is absent.
        assertTrue(PropertiesUtil.getProperties(new HashMap<>()).isEmpty());
        assertEquals("main.obb", InternalUtil.mainObbFileName(new HashMap<>()));
        assertEquals("x.obb", InternalUtil.mainObbFileName(config("OBB_MAIN_FILENAME", "x.obb")));
        // A Boolean false for AUC_ENABLED must drop the apk md5 just as the string "false" did in
        // the checksum test.
        assertFalse(IntegrityChecker.requestFromConfig(typed).md5s.contains("apk"));
    }
}
