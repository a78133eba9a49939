/*
 * Turns a map of session ids to segmentation stats into a list of SessionSummary objects, one per
 * entry, in the map's iteration order. For each entry, the durations are scaled down, the ad-type
 * stats are re-keyed and summarised, and the adapter stats become AdapterSummary items.
 */
package com.weldedor.android.xmediator.core.internal;

import com.etermax.xmediator.core.domain.waterfall.entities.request.AdType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public abstract class SegmentationStatsMapper {
    public static ArrayList toStatsList(LinkedHashMap map) {
        // A null map yields null rather than an empty list, while an empty map yields an empty
        // list.
        if (map == null) {
            return null;
        }
        ArrayList result = new ArrayList<>(map.size());
        for (Map.Entry item : (Set<Map.Entry>) map.entrySet()) {
            String session = (String) item.getKey();
            SegmentationStats stats = (SegmentationStats) item.getValue();
            SessionStats sessionStats = stats.sessionStats;
            // Durations are converted from milliseconds to seconds
            int activeDuration = (int) (sessionStats.activeDuration / 1000);
            // Integer division truncates, so 2599 ms becomes 2 s.
            int totalDuration = (int) (sessionStats.totalDuration / 1000);
            Map adTypeStats = sessionStats.adTypeStats;
            LinkedHashMap adTypes = new LinkedHashMap<>(MapsKt.mapCapacity(adTypeStats.size()));
            for (Map.Entry entry : (Set<Map.Entry>) adTypeStats.entrySet()) {
                // Keys become AdType.getValue(); if two ad types return the same value, the later
                // entry replaces the earlier one.
                adTypes.put(((AdType) entry.getKey()).getValue(), entry.getValue());
            }
            LinkedHashMap adTypes2 = new LinkedHashMap<>(MapsKt.mapCapacity(adTypes.size()));
            for (Map.Entry entry : (Set<Map.Entry>) adTypes.entrySet()) {
                Object key = entry.getKey();
                AdTypeStats adTypeStat = (AdTypeStats) entry.getValue();
                adTypeStat.getClass();
                adTypes2.put(key, new AdTypeSummary(adTypeStat.impressions, adTypeStat.sumEcpm, adTypeStat.closes, adTypeStat.sumDuration));
            }
            Iterable iterable = stats.adapterStats.entries;
            // Presizes to the collection's size, or to 10 when the entries are not a Collection.
            ArrayList adapterSummaries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            for (AdapterStats adapterStat : (Iterable<AdapterStats>) iterable) {
                adapterStat.getClass();
                int errorResponses = adapterStat.errorResponses;
                // A zero or negative error count is sent as null, so 0 gives null and 3 gives 3.
                adapterSummaries.add(new AdapterSummary(adapterStat.adapterVersion, adapterStat.adapterName, adapterStat.networkVersion, errorResponses > 0 ? Integer.valueOf(errorResponses) : null));
            }
            result.add(new SessionSummary(session, activeDuration, totalDuration, adTypes2, adapterSummaries));
        }
        return result;
    }
}
