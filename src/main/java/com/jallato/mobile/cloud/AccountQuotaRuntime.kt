package com.jallato.mobile.cloud

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The signed-in account's call quota, by scope, as the CRM last reported it. */
object AccountQuotaRuntime {
    private val mutable = MutableStateFlow<Pair<String, CrmQuota>?>(null)
    val state = mutable.asStateFlow()

    fun ready(scope: String, quota: CrmQuota) {
        mutable.value = scope to quota
    }
}
