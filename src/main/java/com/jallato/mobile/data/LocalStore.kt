package com.jallato.mobile.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * One finished call kept on the phone until the CRM has it. recordingState is "none",
 * "processing" (still being written), "ready" (a WAV to upload) or "error".
 */
data class CallRecord(
    val id: String,
    val sourceScope: String,
    val number: String,
    val connectedAt: Long,
    val endTime: Long,
    val transcript: List<String> = emptyList(),
    val synced: Boolean = false,
    val receipt: String = "",
    val syncError: String = "",
    val recordingState: String = "none",
    val recordingFile: String = "",
    val recordingError: String = "",
    val remoteUrl: String = "",
) {
    val recordingPending: Boolean get() = recordingState == "ready" && remoteUrl.isEmpty()
}

/** The call history, as one JSON file in the app's private files. */
class LocalStore(context: Context) {
    private val file = File(context.filesDir, "calls.json")

    fun calls(): List<CallRecord> = synchronized(lock) {
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            val transcript = item.getJSONArray("transcript")
            CallRecord(
                id = item.getString("id"),
                sourceScope = item.getString("sourceScope"),
                number = item.getString("number"),
                connectedAt = item.getLong("connectedAt"),
                endTime = item.getLong("endTime"),
                transcript = List(transcript.length()) { transcript.getString(it) },
                synced = item.getBoolean("synced"),
                receipt = item.getString("receipt"),
                syncError = item.getString("syncError"),
                recordingState = item.getString("recordingState"),
                recordingFile = item.getString("recordingFile"),
                recordingError = item.getString("recordingError"),
                remoteUrl = item.getString("remoteUrl"),
            )
        }
    }

    fun add(call: CallRecord) = synchronized(lock) { write(calls() + call) }

    /** A receipt marks the call synced; without one the error is kept for the history. */
    fun markCallSync(id: String, scope: String, error: String = "", receipt: String? = null) = change(id, scope) {
        if (receipt != null) it.copy(synced = true, receipt = receipt, syncError = "") else it.copy(syncError = error)
    }

    /** Null leaves a field as it is. */
    fun markRecording(id: String, scope: String, state: String? = null, error: String? = null, remoteUrl: String? = null) = change(id, scope) {
        it.copy(
            recordingState = state ?: it.recordingState,
            recordingError = error ?: it.recordingError,
            remoteUrl = remoteUrl ?: it.remoteUrl,
        )
    }

    private fun change(id: String, scope: String, transform: (CallRecord) -> CallRecord) = synchronized(lock) {
        write(calls().map { if (it.id == id && it.sourceScope == scope) transform(it) else it })
    }

    private fun write(calls: List<CallRecord>) {
        val array = JSONArray()
        calls.forEach { call ->
            array.put(
                JSONObject()
                    .put("id", call.id).put("sourceScope", call.sourceScope).put("number", call.number)
                    .put("connectedAt", call.connectedAt).put("endTime", call.endTime)
                    .put("transcript", JSONArray(call.transcript)).put("synced", call.synced)
                    .put("receipt", call.receipt).put("syncError", call.syncError)
                    .put("recordingState", call.recordingState).put("recordingFile", call.recordingFile)
                    .put("recordingError", call.recordingError).put("remoteUrl", call.remoteUrl),
            )
        }
        val temporary = File(file.path + ".part")
        temporary.writeText(array.toString())
        temporary.renameTo(file)
    }

    private companion object {
        val lock = Any()
    }
}
