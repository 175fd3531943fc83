package com.jallato.mobile.telecom

/** A phone account a call may be placed on: key indexes CallRuntime.handles, label is shown. */
data class SimOption(val key: String, val label: String)
