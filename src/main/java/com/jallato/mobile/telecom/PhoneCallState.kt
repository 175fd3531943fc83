/*
 * Holds the published calls and audio state; the defaults describe a state with no calls.
 */
package com.jallato.mobile.telecom

import android.telecom.CallAudioState

data class PhoneCallState(
    val calls: List<PhoneCall> = emptyList(),
    val muted: Boolean = false,
    val route: Int = CallAudioState.ROUTE_EARPIECE,
    val supportedRoutes: Int = 0,
)
