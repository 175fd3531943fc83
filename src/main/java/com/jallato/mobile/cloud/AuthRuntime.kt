package com.jallato.mobile.cloud

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** expired: the saved login was refused by the CRM; reason says why the user must sign in again. */
data class AuthStatus(val expired: Boolean = false, val reason: String = "")

/** 进程内全局登录状态。 */
object AuthRuntime {
    private val mutable = MutableStateFlow(AuthStatus())
    val state = mutable.asStateFlow()

    internal fun update(status: AuthStatus) {
        mutable.value = status
    }
}
