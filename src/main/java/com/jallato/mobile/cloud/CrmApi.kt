package com.jallato.mobile.cloud

import com.jallato.mobile.data.CallRecord
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The CRM's address: this machine, where the CRM stand-in listens. */
const val CRM_URL = "http://127.0.0.1:18730"

/** A signed-in CRM login; scope names the account whose data it reaches. */
data class CrmSession(val token: String, val username: String, val scope: String)

data class CrmQuota(val used: Int, val limit: Int)

/** An answer of the CRM other than success; unauthorized means the login is no longer valid. */
class CrmException(message: String, val unauthorized: Boolean = false) : Exception(message)

/** The CRM's HTTP API. Calls block, so they run off the main thread. */
class CrmApi(private val baseUrl: String = CRM_URL) {
    fun login(username: String, password: String): CrmSession =
        session(request("POST", "/api/login", null, JSONObject().put("username", username).put("password", password)))

    /** Signs in with a Microsoft token, which the CRM checks with Microsoft. */
    fun loginMicrosoft(idToken: String): CrmSession =
        session(request("POST", "/api/login/microsoft", null, JSONObject().put("idToken", idToken)))

    /** The session as the CRM sees it now; its scope may have changed since sign-in. */
    fun verify(session: CrmSession): CrmSession = session(request("GET", "/api/session", session))

    /** Sends a finished call and returns the CRM's receipt for it. */
    fun syncCall(session: CrmSession, call: CallRecord): String = request(
        "POST", "/api/calls", session,
        JSONObject()
            .put("id", call.id).put("number", call.number).put("connectedAt", call.connectedAt)
            .put("endTime", call.endTime).put("transcript", JSONArray(call.transcript)),
    ).getString("receipt")

    fun userQuota(session: CrmSession): CrmQuota =
        request("GET", "/api/quota", session).let { CrmQuota(it.getInt("used"), it.getInt("limit")) }

    /** Uploads a call's WAV and returns the address the CRM keeps it at. */
    fun uploadRecording(session: CrmSession, call: CallRecord, file: File): String =
        request("PUT", "/api/calls/${call.id}/recording", session, file.readBytes()).getString("url")

    /** Unclaimed contacts of the customer pool whose name, or phone number, holds the query. */
    fun searchPool(session: CrmSession, query: String, byPhone: Boolean): List<OutboundContact> {
        val path = "/api/pool?by=${if (byPhone) "phone" else "name"}&q=${URLEncoder.encode(query, "UTF-8")}"
        val contacts = request("GET", path, session).getJSONArray("contacts")
        return List(contacts.length()) { index ->
            contacts.getJSONObject(index).run {
                OutboundContact(getString("id"), getString("name"), getString("phone"), optString("whatsapp"), optString("origin"))
            }
        }
    }

    /** Claims the contacts for the signed-in account and returns the ids the CRM gave it. */
    fun claimPool(session: CrmSession, ids: Collection<String>): List<String> {
        val claimed = request("POST", "/api/pool/claim", session, JSONObject().put("ids", JSONArray(ids))).getJSONArray("claimed")
        return List(claimed.length()) { claimed.getString(it) }
    }

    /** Asks the CRM to delete the account and its data; returns the request's number. */
    fun requestAccountDeletion(session: CrmSession): String =
        request("POST", "/api/account/deletion", session).getString("request")

    /** The release set the server publishes: the app, its notes and the device firmware. */
    fun releases(): JSONObject = request("GET", "/api/releases", null)

    private fun session(json: JSONObject) = CrmSession(json.getString("token"), json.getString("username"), json.getString("scope"))

    private fun request(method: String, path: String, session: CrmSession?, body: Any? = null): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            session?.let { connection.setRequestProperty("Authorization", "Bearer ${it.token}") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", if (body is ByteArray) "audio/wav" else "application/json")
                connection.outputStream.use { it.write(if (body is ByteArray) body else body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            val text = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            if (code !in 200..299) {
                val message = runCatching { JSONObject(text).getString("error") }.getOrDefault("CRM 请求失败（$code）")
                throw CrmException(message, unauthorized = code == 401)
            }
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }
}
