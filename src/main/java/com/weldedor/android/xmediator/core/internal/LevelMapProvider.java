/*
 * Metrics provider that returns a base map plus extra maps chosen by detail level. collect always
 * includes the base map and adds the medium map only at MEDIUM and the high map only at HIGH, with
 * UNSET resolved to the fixed LOW level. initialize replaces the base map with a new empty one,
 * and close clears it.
 */
package com.weldedor.android.xmediator.core.internal;

import android.app.Application;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

public final class LevelMapProvider implements MetricsProvider {
    public final LinkedHashMap highMap;
    public final MemoryLevel level;
    public LinkedHashMap map;
    public final LinkedHashMap mediumMap;

    public LevelMapProvider() {
        // The level is fixed at LOW and is used only to resolve UNSET requests.
        MemoryLevel memoryLevel = MemoryLevel.LOW;
        this.level = memoryLevel;
        this.map = new LinkedHashMap();
        this.mediumMap = new LinkedHashMap();
        this.highMap = new LinkedHashMap();
    }

    @Override
    public final void initialize(Application application) {
        this.map = new LinkedHashMap();
    }

    @Override
    public final void close() {
        this.map.clear();
    }

    @Override
    public final Map collect(MemoryLevel memoryLevel) {
        memoryLevel.getClass();
        if (memoryLevel == MemoryLevel.UNSET) {
            memoryLevel = this.level;
        }
        // MapsKt.plus builds a new map, and on duplicate keys the later map wins. At HIGH the
        // medium map is not included, so only the base and high entries are returned.
        return MapsKt.plus(MapsKt.plus(this.map, memoryLevel == MemoryLevel.MEDIUM ? this.mediumMap : MapsKt.emptyMap()), memoryLevel == MemoryLevel.HIGH ? this.highMap : MapsKt.emptyMap());
    }
}
