package com.jallato.mobile.device

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-process state of the 外呼宝 bridge device and of the call record it keeps. The device itself
 * is not part of this source: this holds only what the app's screens and services read and write.
 */
object DeviceRuntime {
    private val mutable = MutableStateFlow(DeviceState())
    val state = mutable.asStateFlow()

    internal fun update(transform: (DeviceState) -> DeviceState) {
        mutable.value = transform(mutable.value)
    }
}

enum class UsbStatus { Disconnected, Connected }

/**
 * callConnectedAt is epoch milliseconds, 0 until the call connects; historyRevision moves whenever
 * the call history changes, so screens reload it.
 */
data class DeviceState(
    val status: UsbStatus = UsbStatus.Disconnected,
    val firmware: String = "",
    val aiEnabled: Boolean = false,
    val callActive: Boolean = false,
    val dialPending: Boolean = false,
    val lastCallNumber: String = "",
    val callConnectedAt: Long = 0L,
    val callTranscript: List<String> = emptyList(),
    val historyRevision: Long = 0L,
) {
    val connected: Boolean get() = status == UsbStatus.Connected
}
