/*
 * Reports device and process memory figures as a map, adding more detail the higher the requested
 * level. initialize gets the ActivityManager and takes a first MemoryInfo snapshot. collect
 * refreshes that snapshot at most once per 3 seconds and always returns device total, free, free
 * percentage and low-memory threshold. At level ordinal 2 and above it adds Java runtime heap
 * figures, and at ordinal 3 and above it adds Debug.MemoryInfo summary stats. close drops the
 * snapshot, after which collect returns an empty map.
 */
package com.weldedor.android.xmediator.core.internal;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Debug;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class MemoryStatsProvider implements MetricsProvider {
    public ActivityManager activityManager;
    /**
     * Starts at 0, so the first collect always refreshes the snapshot.
     */
    public long lastRefreshMillis;
    /**
     * Fixed at LOW and used in place of UNSET.
     */
    public final MemoryLevel level;
    public ActivityManager.MemoryInfo memoryInfo;
    /**
     * Refresh window in milliseconds; within it, collect reuses the last snapshot.
     */
    public final long refreshIntervalMillis;

    public MemoryStatsProvider() {
        MemoryLevel memoryLevel = MemoryLevel.LOW;
        this.level = memoryLevel;
        this.refreshIntervalMillis = 3000L;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        this.memoryInfo = memoryInfo;
    }

    @Override // com.weldedor.android.xmediator.core.internal.MetricsProvider
    public final void initialize(Application application) {
        Object systemService = application.getSystemService("activity");
        // Throws NullPointerException if the activity service is unavailable, before the manager
        // is stored.
        systemService.getClass();
        ActivityManager activityManager = (ActivityManager) systemService;
        this.activityManager = activityManager;
        activityManager.getMemoryInfo(this.memoryInfo);
    }

    @Override // com.weldedor.android.xmediator.core.internal.MetricsProvider
    public final void close() {
        this.memoryInfo = null;
    }

    @Override
    public final Map collect(MemoryLevel memoryLevel) {
        memoryLevel.getClass();
        // The comparison is strict: after a refresh at 0 ms, a collect at 3000 ms reuses the
        // snapshot and one at 3001 ms refreshes it. The timestamp advances even when no refresh
        // happens because the manager or snapshot is null.
        if (System.currentTimeMillis() - this.lastRefreshMillis > this.refreshIntervalMillis) {
            this.lastRefreshMillis = System.currentTimeMillis();
            ActivityManager activityManager = this.activityManager;
            if (activityManager != null && this.memoryInfo != null) {
                activityManager.getMemoryInfo(this.memoryInfo);
            }
        }
        MemoryLevel memoryLevel2 = memoryLevel == MemoryLevel.UNSET ? this.level : memoryLevel;
        // Once close has run, the snapshot is gone and any level gets an empty map.
        if (this.memoryInfo == null) {
            return MapsKt.emptyMap();
        }
        Locale locale = Locale.US;
        String localize = LocalizedKeys.localize(locale, "MEMORY_TOTAL", locale);
        ActivityManager.MemoryInfo memoryInfo = this.memoryInfo;
        memoryInfo.getClass();
        // Dividing bytes by 1048576 gives whole MiB, truncated, so 3,500,000,000 bytes becomes
        // 3337.
        Pair pair = TuplesKt.to(localize, Long.valueOf(memoryInfo.totalMem / 1048576));
        // These keys are the constant names lowercased with the US locale, for example
        // memory_free.
        String localize2 = "MEMORY_FREE".toLowerCase(locale);
        localize2.getClass();
        ActivityManager.MemoryInfo memoryInfo2 = this.memoryInfo;
        memoryInfo2.getClass();
        Pair pair2 = TuplesKt.to(localize2, Long.valueOf(memoryInfo2.availMem / 1048576));
        String localize3 = "MEMORY_FREE_PERCENTAGE".toLowerCase(locale);
        localize3.getClass();
        ActivityManager.MemoryInfo memoryInfo3 = this.memoryInfo;
        memoryInfo3.getClass();
        double d = memoryInfo3.availMem;
        ActivityManager.MemoryInfo memoryInfo4 = this.memoryInfo;
        memoryInfo4.getClass();
        // The percentage is truncated to an int, so 1.5 GiB available out of 4 GiB gives 37.
        Pair pair3 = TuplesKt.to(localize3, Integer.valueOf((int) ((d / memoryInfo4.totalMem) * 100.0d)));
        String localize4 = "MEMORY_THRESHOLD".toLowerCase(locale);
        localize4.getClass();
        ActivityManager.MemoryInfo memoryInfo5 = this.memoryInfo;
        memoryInfo5.getClass();
        Map mapOf = MapsKt.mapOf(pair, pair2, pair3, TuplesKt.to(localize4, Long.valueOf(memoryInfo5.threshold / 1048576)));
        // Below ordinal 2 an empty map is used, which makes the later merge a no-op.
        Map linkedHashMap = memoryLevel2.ordinal() >= 2 ? new LinkedHashMap() : MapsKt.emptyMap();
        if (memoryLevel2.ordinal() >= 2) {
            Runtime runtime = Runtime.getRuntime();
            // Used memory is the heap allocated so far minus its free part. The free percentage is
            // measured against maxMemory, so a 256 MiB max with 64 MiB used gives 75.
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            int i = (int) ((((double) runtime.maxMemory() - usedMemory) / runtime.maxMemory()) * 100.0d);
            String localize5 = "MEMORY_APP_USAGE".toLowerCase(locale);
            localize5.getClass();
            linkedHashMap.put(localize5, Long.valueOf(usedMemory / 1048576));
            String localize6 = "MEMORY_APP_FREE_PERCENTAGE".toLowerCase(locale);
            localize6.getClass();
            linkedHashMap.put(localize6, Integer.valueOf(i));
            String localize7 = "MEMORY_APP_MAX".toLowerCase(locale);
            localize7.getClass();
            linkedHashMap.put(localize7, Long.valueOf(runtime.maxMemory() / 1048576));
        }
        Map plus = MapsKt.plus(mapOf, linkedHashMap);
        Map debugMap = MapsKt.emptyMap();
        // Debug stats take three passes: keep only known summary names, convert the KiB string
        // values to MiB, then rename them to output keys.
        if (memoryLevel2.ordinal() >= 3) {
            Debug.MemoryInfo memoryInfo6 = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memoryInfo6);
            Map<String, String> memoryStats = memoryInfo6.getMemoryStats();
            memoryStats.getClass();
            LinkedHashMap linkedHashMap2 = new LinkedHashMap();
            for (Map.Entry<String, String> entry : memoryStats.entrySet()) {
                // toLocalizedKey returns "" for any unknown name, so this check drops those
                // entries.
                if (toLocalizedKey(entry).length() > 0) {
                    linkedHashMap2.put(entry.getKey(), entry.getValue());
                }
            }
            LinkedHashMap linkedHashMap3 = new LinkedHashMap(MapsKt.mapCapacity(linkedHashMap2.size()));
            for (Map.Entry entry2 : (Set<Map.Entry>) linkedHashMap2.entrySet()) {
                Object key = entry2.getKey();
                Object value = entry2.getValue();
                value.getClass();
                // Long.parseLong throws NumberFormatException on a non-numeric value. Integer
                // division truncates, so "20480" KiB becomes 20 MiB and "1500" becomes 1.
                linkedHashMap3.put(key, Long.valueOf(Long.parseLong((String) value) / 1024));
            }
            Map linkedHashMap4 = new LinkedHashMap(MapsKt.mapCapacity(linkedHashMap3.size()));
            for (Map.Entry entry3 : (Set<Map.Entry>) linkedHashMap3.entrySet()) {
                linkedHashMap4.put(toLocalizedKey(entry3), entry3.getValue());
            }
            debugMap = linkedHashMap4;
        }
        // On duplicate keys the debug map's value replaces the earlier one.
        return MapsKt.plus(plus, debugMap);
    }

    /**
     * Maps each of the eight Debug.MemoryInfo summary stat names to an output key. collect relies
     * on the empty result for unknown names to filter them out.
     */
    public static String toLocalizedKey(Map.Entry entry) {
        String localizedKey;
        switch ((String) entry.getKey()) {
            case "summary.code":
                Locale locale = Locale.US;
                localizedKey = LocalizedKeys.localize(locale, "MEMORY_HEAP_CODE_USAGE", locale);
                break;
            case "summary.native-heap":
                Locale locale2 = Locale.US;
                localizedKey = LocalizedKeys.localize(locale2, "MEMORY_HEAP_NATIVE_USAGE", locale2);
                break;
            case "summary.java-heap":
                Locale locale3 = Locale.US;
                localizedKey = LocalizedKeys.localize(locale3, "MEMORY_HEAP_JAVA_USAGE", locale3);
                break;
            case "summary.total-pss":
                Locale locale4 = Locale.US;
                localizedKey = LocalizedKeys.localize(locale4, "MEMORY_APP_USAGE", locale4);
                break;
            case "summary.private-other":
                Locale locale5 = Locale.US;
                localizedKey = LocalizedKeys.localize(locale5, "MEMORY_HEAP_OTHER_USAGE", locale5);
                break;
            case "summary.stack":
                Locale locale6 = Locale.US;
                localizedKey = LocalizedKeys.localize(locale6, "MEMORY_HEAP_STACK_USAGE", locale6);
                break;
            case "summary.system":
                Locale locale7 = Locale.US;
                localizedKey = LocalizedKeys.localize(locale7, "MEMORY_HEAP_SYSTEM_USAGE", locale7);
                break;
            case "summary.graphics":
                Locale locale8 = Locale.US;
                localizedKey = LocalizedKeys.localize(locale8, "MEMORY_HEAP_GRAPHIC_USAGE", locale8);
                break;
            default:
                // Unknown stats have no key and are filtered out
                localizedKey = "";
                break;
        }
        return localizedKey;
    }
}
