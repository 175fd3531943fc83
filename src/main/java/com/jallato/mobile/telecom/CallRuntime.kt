/*
 * Keeps one process-wide call snapshot as a StateFlow, alongside the live telecom Call objects
 * keyed by the same ids, and forwards UI commands to them. Other code fills calls, handles and
 * service and publishes changes through update. Commands look up the live Call by id and do
 * nothing when it is absent. Muting and audio routing go through the registered service.
 */
package com.jallato.mobile.telecom

import android.telecom.Call
import android.telecom.PhoneAccountHandle
import android.telecom.VideoProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 进程内全局通话状态。 */
object CallRuntime {
    private val mutable = MutableStateFlow(PhoneCallState())
    val state = mutable.asStateFlow()

    internal var service: HtpInCallService? = null
    internal val calls = LinkedHashMap<Int, Call>()
    internal val handles = mutableMapOf<String, PhoneAccountHandle>()

    internal fun update(transform: (PhoneCallState) -> PhoneCallState) {
        mutable.value = transform(mutable.value)
    }

    /**
     * Picks a ringing call first, then an active one, then whatever is listed first; returns null
     * when there are no calls.
     */
    fun primary(): PhoneCall? =
        state.value.calls.firstOrNull { it.state == Call.STATE_RINGING }
            ?: state.value.calls.firstOrNull { it.state == Call.STATE_ACTIVE }
            ?: state.value.calls.firstOrNull()

    fun answer(id: Int) {
        calls[id]?.answer(VideoProfile.STATE_AUDIO_ONLY)
    }
    fun reject(id: Int) {
        calls[id]?.reject(false, null)
    }
    fun hangup(id: Int) {
        calls[id]?.disconnect()
    }

    /**
     * Example: "+86 138-0013-8000" keeps digits "8613800138000", loses "86", giving "13800138000".
     */
    private fun normalized(value: String): String =
        value.filter { it.isDigit() }.removePrefix("0086").removePrefix("86").takeLast(11)

    /** 只有匹配到唯一未断开的通话时才挂断。 */
    fun hangupNumber(number: String): Boolean {
        val expected = normalized(number)
        // Numbers shorter than seven digits after normalizing never match.
        if (expected.length < 7) return false
        val matches = state.value.calls.filter { it.state != Call.STATE_DISCONNECTED && normalized(it.number) == expected }
        // Zero or several matching calls both refuse, so the wrong call is never hung up.
        if (matches.size != 1) return false
        // Also returns false when the snapshot lists the call but no live Call is stored for that
        // id.
        calls[matches.single().id]?.disconnect() ?: return false
        return true
    }

    fun hold(id: Int) {
        // 处于 HOLDING 时恢复通话，否则在支持保持时请求 hold。
        val call = calls[id] ?: return
        when {
            call.state == Call.STATE_HOLDING -> call.unhold()
            call.details.can(Call.Details.CAPABILITY_HOLD) -> call.hold()
        }
    }

    fun chooseSim(id: Int, key: String) {
        val handle = handles[key] ?: return
        calls[id]?.phoneAccountSelected(handle, false)
    }

    /**
     * Toggles relative to the published muted flag, so it depends on that flag being current.
     */
    fun mute() { service?.setMuted(!state.value.muted) }
    fun route(route: Int) {
        // 只允许当前支持的音频路由。
        if (state.value.supportedRoutes and route != 0) service?.setAudioRoute(route)
    }
    fun tone(id: Int, digit: Char) { calls[id]?.playDtmfTone(digit) }
    fun stopTone(id: Int) { calls[id]?.stopDtmfTone() }
}
