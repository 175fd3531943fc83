/*
 * Immutable per-call snapshot that publish rebuilds on every call change.
 */
package com.jallato.mobile.telecom

data class PhoneCall(
    val id: Int,
    val number: String,
    val name: String,
    val state: Int,
    val connectedAt: Long,
    val accounts: List<SimOption>,
)
