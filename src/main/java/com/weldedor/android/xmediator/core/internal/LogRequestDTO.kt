/*
 * Serializable payload pairing app and device details with a list of log entries.
 */
package com.weldedor.android.xmediator.core.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class LogRequestDTO(
    val app: AppDTO,
    val device: DeviceDTO,
    val logs: List<LogDTO>,
)
