package com.jallato.mobile

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jallato.mobile.cloud.AuthRuntime
import com.jallato.mobile.cloud.AuthStatus
import com.jallato.mobile.cloud.CrmApi
import com.jallato.mobile.cloud.CrmAuthStore
import com.jallato.mobile.cloud.CrmException
import com.jallato.mobile.cloud.CrmSession
import com.jallato.mobile.cloud.OutboundContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import stubs.MicrosoftSignIn

/** Sign-in and customer pool state of the app's screens; CRM work runs off the main thread. */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val authStore = CrmAuthStore(application)
    private val preferences = application.getSharedPreferences("login", Context.MODE_PRIVATE)
    private val api = CrmApi()

    var cloudBusy by mutableStateOf(false)
        private set
    var authChecking by mutableStateOf(false)
        private set
    var authenticated by mutableStateOf(false)
        private set
    var hasSavedSession by mutableStateOf(authStore.session() != null)
        private set
    var cloudMessage by mutableStateOf("")
    // The sign-in screen shows cloudMessage; status is the name its Microsoft callback writes.
    var status by this::cloudMessage
    var cloudError by mutableStateOf("")
        private set
    // Only the username is remembered, never the password.
    var loginUsername by mutableStateOf(preferences.getString("username", "").orEmpty())
    var rememberAccount by mutableStateOf(preferences.contains("username"))
    var showCloudLogin by mutableStateOf(false)

    var poolQuery by mutableStateOf("")
    var poolByPhone by mutableStateOf(false)
    var poolBusy by mutableStateOf(false)
        private set
    var poolError by mutableStateOf("")
        private set
    var pool by mutableStateOf(emptyList<OutboundContact>())
        private set
    var poolSelected by mutableStateOf(emptySet<OutboundContact>())
        private set

    fun loginCloud(username: String, password: String) {
        cloudBusy = true
        cloudError = ""
        viewModelScope.launch {
            try {
                signedIn(withContext(Dispatchers.IO) { api.login(username, password) })
                preferences.edit().apply { if (rememberAccount) putString("username", username) else remove("username") }.apply()
            } catch (exception: Exception) {
                cloudError = exception.message ?: "网络异常，请稍后重试"
            } finally {
                cloudBusy = false
            }
        }
    }

    fun loginWithMicrosoft(done: (Boolean, String) -> Unit) {
        cloudBusy = true
        viewModelScope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { api.loginMicrosoft(MicrosoftSignIn.acquireToken()) } }
            result.onSuccess(::signedIn)
            cloudBusy = false
            done(result.isSuccess, result.fold({ "Accesso effettuato come ${it.username}" }, { it.message ?: "Accesso con Microsoft non riuscito" }))
        }
    }

    fun restoreLogin() = checkAuth()

    /** Checks the saved login with the CRM; a refused one has expired and is dropped. */
    fun checkAuth() {
        val saved = authStore.session() ?: run {
            cloudError = "没有保存的登录"
            cloudMessage = cloudError
            return
        }
        authChecking = true
        viewModelScope.launch {
            try {
                signedIn(withContext(Dispatchers.IO) { api.verify(saved) })
            } catch (exception: Exception) {
                if (exception is CrmException && exception.unauthorized) {
                    authStore.clear()
                    hasSavedSession = false
                    AuthRuntime.update(AuthStatus(expired = true, reason = exception.message.orEmpty()))
                } else {
                    cloudError = exception.message ?: "网络异常，请稍后重试"
                    cloudMessage = cloudError
                }
            } finally {
                authChecking = false
            }
        }
    }

    private fun signedIn(session: CrmSession) {
        authStore.save(session)
        hasSavedSession = true
        authenticated = true
        cloudError = ""
        AuthRuntime.update(AuthStatus())
    }

    fun searchPool() {
        val query = poolQuery.trim()
        if (query.isEmpty()) {
            poolError = if (poolByPhone) "请输入手机号" else "请输入客户名称"
            return
        }
        pooled { session ->
            pool = withContext(Dispatchers.IO) { api.searchPool(session, query, poolByPhone) }
            poolSelected = emptySet()
        }
    }

    fun selectPool(row: OutboundContact) {
        poolSelected = if (row in poolSelected) poolSelected - row else poolSelected + row
    }

    /** Claims the selected contacts on the CRM; they leave the pool list. */
    fun claimPool() {
        val chosen = poolSelected.map { it.id }
        pooled { session ->
            val claimed = withContext(Dispatchers.IO) { api.claimPool(session, chosen) }
            pool = pool.filter { it.id !in claimed }
            poolSelected = emptySet()
        }
    }

    private fun pooled(work: suspend (CrmSession) -> Unit) {
        val session = authStore.session() ?: run {
            poolError = "请先登录"
            return
        }
        poolBusy = true
        poolError = ""
        viewModelScope.launch {
            try {
                work(session)
            } catch (exception: Exception) {
                poolError = exception.message ?: "网络异常，请稍后重试"
            } finally {
                poolBusy = false
            }
        }
    }
}
