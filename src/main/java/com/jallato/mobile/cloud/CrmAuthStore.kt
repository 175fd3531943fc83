package com.jallato.mobile.cloud

import android.content.Context

/** The saved CRM login, in the app's private preferences. */
class CrmAuthStore(context: Context) {
    private val preferences = context.getSharedPreferences("crm_auth", Context.MODE_PRIVATE)

    fun session(): CrmSession? {
        val token = preferences.getString("token", null) ?: return null
        return CrmSession(token, preferences.getString("username", "").orEmpty(), preferences.getString("scope", "").orEmpty())
    }

    fun save(session: CrmSession) {
        preferences.edit().putString("token", session.token).putString("username", session.username)
            .putString("scope", session.scope).apply()
    }

    fun clear() {
        preferences.edit().remove("token").remove("username").remove("scope").apply()
    }
}
