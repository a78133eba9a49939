package com.weldedor.android.xmediator.core.debuggingsuite.memory.presentation

import com.weldedor.android.xmediator.core.internal.PssSnapshot

/**
 * UI-facing snapshot of the Memory Inspector screen.
 */
data class MemoryInspectorState(
    val disabled: Boolean = false,
    // Java heap.
    val javaHeapUsedMb: Long = 0L,
    val javaHeapMaxMb: Long = 0L,
    val javaHeapUsedPercent: Double = 0.0,
    val javaHeapReservedMb: Long = 0L,
    // Native heap.
    val nativeHeapAllocatedMb: Long = 0L,
    val nativeHeapSizeMb: Long = 0L,
    // System RAM.
    val sysAvailRamMb: Long = 0L,
    val sysTotalRamMb: Long = 0L,
    val sysAvailRamPercent: Double = 0.0,
    val sysThresholdMb: Long = 0L,
    val sysIsLowMemory: Boolean = false,
    val sysIsLowRamDevice: Boolean = false,
    // Memory classes.
    val sysMemoryClassMb: Int = 0,
    val sysLargeMemoryClassMb: Int = 0,
    val deviceRamTier: String = "",
    // PSS (latest snapshot, null until one is available).
    val latestPss: PssSnapshot? = null,
    val pssTotalPeakMb: Long = 0L,
    // Uptime, sequence, deltas and peaks.
    val sdkUptimeMillis: Long = 0L,
    val lastSequence: Long = 0L,
    val javaHeapDeltaMb: Long = 0L,
    val javaHeapPeakMb: Long = 0L,
    val nativeHeapDeltaMb: Long = 0L,
    val nativeHeapPeakMb: Long = 0L,
    val minAvailRamPercent: Double = 0.0,
    val trimCount: Int = 0,
    // Chart range and time series.
    val selectedRange: MemoryChartRange = MemoryChartRange.ALL,
    val javaHeapSeries: List<MemoryChartPoint> = emptyList(),
    val nativeHeapSeries: List<MemoryChartPoint> = emptyList(),
    val availRamSeries: List<MemoryChartPoint> = emptyList(),
    val totalPssSeries: List<MemoryChartPoint> = emptyList(),
    val graphicsPssSeries: List<MemoryChartPoint> = emptyList(),
    val trimMarkers: List<MemoryTrimMarker> = emptyList(),
)
