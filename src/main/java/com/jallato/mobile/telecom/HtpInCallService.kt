/*
 * Mirrors the telecom framework's calls into the shared CallRuntime state and keeps CallActivity
 * and an ongoing call notification in step with them. Each added call gets a serial id and a
 * callback that runs on the main looper. Every add, removal, state change or details change
 * rebuilds the PhoneCall list through publish, which then refreshes or cancels the notification.
 * Audio changes update mute and route on their own. When the last call leaves, the number and
 * transcript held in DeviceRuntime are stored as a CallRecord and a sync job is scheduled.
 */
package com.jallato.mobile.telecom

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import com.jallato.mobile.R
import com.jallato.mobile.cloud.CallSyncJobService
import com.jallato.mobile.cloud.CrmAuthStore
import com.jallato.mobile.data.CallRecord
import com.jallato.mobile.data.LocalStore
import com.jallato.mobile.device.DeviceRuntime
import java.util.UUID

class HtpInCallService : InCallService() {
    /**
     * Only ever incremented, so no id is reused while this instance lives; the pre-increment makes
     * the first id 1.
     */
    private var serial = 0
    /**
     * Kept so each callback can be unregistered when its call is removed or the service is
     * destroyed.
     */
    private val callbacks = mutableMapOf<Call, Call.Callback>()

    override fun onCreate() {
        super.onCreate()
        CallRuntime.service = this
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        // Read before the new call is inserted, so it tells whether this call starts a fresh
        // session.
        val noOtherCall = CallRuntime.calls.isEmpty()
        CallRuntime.calls[++serial] = call
        val callback = object : Call.Callback() {
            override fun onStateChanged(call: Call, state: Int) = publish()
            override fun onDetailsChanged(call: Call, details: Call.Details) = publish()
        }
        callbacks[call] = callback
        // Callbacks are delivered on the main looper, so publish runs on the main thread.
        call.registerCallback(callback, Handler(Looper.getMainLooper()))
        // Only a first call, with no active or pending call in DeviceRuntime, resets the number,
        // connect time and transcript. A second call joining keeps the data of the call already in
        // progress.
        if (noOtherCall && !DeviceRuntime.state.value.callActive && !DeviceRuntime.state.value.dialPending) {
            DeviceRuntime.update {
                it.copy(
                    lastCallNumber = call.details.handle?.schemeSpecificPart.orEmpty(),
                    callConnectedAt = 0L,
                    callTranscript = emptyList(),
                )
            }
        }
        publish()
        showUi()
    }

    override fun onCallRemoved(call: Call) {
        callbacks.remove(call)?.let(call::unregisterCallback)
        // Calls are keyed by serial id, so removal has to match on the value.
        CallRuntime.calls.entries.removeAll { it.value == call }
        publish()
        // The record is saved only once no call remains, and it takes the connect time of this
        // last removed call.
        if (CallRuntime.calls.isEmpty()) saveCall(call.details.connectTimeMillis)
        super.onCallRemoved(call)
    }

    /**
     * The last call leaving ends the call record: it is kept under the signed-in scope for the
     * CRM sync. Without a session there is no scope to keep it under.
     */
    private fun saveCall(connectedAt: Long) {
        val scope = CrmAuthStore(this).session()?.scope ?: return
        val device = DeviceRuntime.state.value
        LocalStore(this).add(
            CallRecord(
                id = "mobile-${UUID.randomUUID()}",
                sourceScope = scope,
                number = device.lastCallNumber,
                connectedAt = connectedAt,
                endTime = System.currentTimeMillis(),
                transcript = device.callTranscript,
            )
        )
        // Scheduled after the record is added, so the job can find it.
        CallSyncJobService.schedule(this)
    }

    override fun onBringToForeground(showDialpad: Boolean) = showUi()

    /**
     * Audio fields are kept apart from the call list. Publish copies only the calls, so the two
     * updates never overwrite each other.
     */
    override fun onCallAudioStateChanged(audioState: CallAudioState) {
        CallRuntime.update {
            it.copy(
                muted = audioState.isMuted,
                route = audioState.route,
                supportedRoutes = audioState.supportedRouteMask,
            )
        }
    }

    private fun showUi() {
        // A failure to start the activity is ignored; the notification still opens CallActivity.
        runCatching {
            startActivity(
                Intent(this, CallActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            )
        }
    }

    private fun publish() {
        val phoneManager = getSystemService(TelecomManager::class.java)
        // Cleared and refilled on every publish, so only the accounts of current calls can be
        // looked up.
        CallRuntime.handles.clear()
        val calls = CallRuntime.calls.map { (id, call) ->
            val details = call.details
            // This extra holds the phone accounts a call may be placed on. A call without it gets
            // no options.
            val handles = details.extras
                ?.getParcelableArrayList<PhoneAccountHandle>("selectPhoneAccountAccounts")
                ?: emptyList()
            val accounts = handles.map { handle ->
                val key = "${handle.componentName.flattenToString()}|${handle.id}"
                CallRuntime.handles[key] = handle
                // If the lookup throws or finds no label, the fixed fallback label is used.
                val label = runCatching {
                    phoneManager.getPhoneAccount(handle)?.label?.toString()
                }.getOrNull() ?: "手机卡"
                SimOption(key, label)
            }
            PhoneCall(
                id = id,
                number = details.handle?.schemeSpecificPart.orEmpty(),
                name = details.callerDisplayName.orEmpty(),
                state = call.state,
                connectedAt = details.connectTimeMillis,
                accounts = accounts,
            )
        }
        CallRuntime.update { it.copy(calls = calls) }
        notifyCall()
    }

    private fun notifyCall() {
        val manager = getSystemService(NotificationManager::class.java)
        val primary = CallRuntime.primary()
        if (primary == null) {
            // Cancel and notify must use the same id, 32, so this removes the posted notification.
            manager.cancel(32)
            return
        }
        val channelId = "phone-call"
        // The channel is built again on each refresh under the same id, with its sound turned off.
        val channel = NotificationChannel(
            channelId,
            "电话通话",
            NotificationManager.IMPORTANCE_HIGH,
        ).also {
            it.setSound(null, null)
        }
        manager.createNotificationChannel(channel)
        // Request code 0 with UPDATE_CURRENT means every refresh reuses one PendingIntent that
        // opens CallActivity.
        val openCall = PendingIntent.getActivity(
            this,
            0,
            Intent(this, CallActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Falls back from the name to the number, then to fixed text when both are blank.
        val title = primary.name.ifBlank { primary.number.ifBlank { "电话通话" } }
        val builder = Notification.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_htp)
            .setOngoing(true)
            .setContentTitle(title)
            .setContentText(
                if (primary.state == Call.STATE_RINGING) "来电" else "点击查看通话与实时对话",
            )
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(openCall)
        // Only a ringing call gets the full-screen intent.
        if (primary.state == Call.STATE_RINGING) builder.setFullScreenIntent(openCall, true)
        // CallStyle needs API 31. Older versions get plain actions instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val caller = Person.Builder()
                .setName(primary.name.ifBlank { primary.number.ifBlank { "来电" } })
                .setImportant(true)
                .build()
            val style = if (primary.state == Call.STATE_RINGING) {
                Notification.CallStyle.forIncomingCall(
                    caller,
                    notifyCallControl(primary, "reject"),
                    notifyCallControl(primary, "answer"),
                )
            } else {
                Notification.CallStyle.forOngoingCall(
                    caller,
                    notifyCallControl(primary, "hangup"),
                )
            }
            builder.setStyle(style)
        } else {
            // On older versions a ringing call has no reject action, so its hang-up action is sent
            // as "hangup".
            if (primary.state == Call.STATE_RINGING) {
                builder.addAction(
                    Notification.Action.Builder(null, "接听", notifyCallControl(primary, "answer")).build(),
                )
            }
            builder.addAction(
                Notification.Action.Builder(null, "挂断", notifyCallControl(primary, "hangup")).build(),
            )
        }
        // A failure to post the notification is ignored.
        runCatching { manager.notify(32, builder.build()) }
    }

    /**
     * The request code is id × 10 + 1 for answer and + 2 otherwise. For id 3, answer uses 31, and
     * reject and hangup both use 32; their intent actions keep them apart.
     */
    private fun notifyCallControl(call: PhoneCall, action: String): PendingIntent =
        PendingIntent.getBroadcast(
            this,
            call.id * 10 + if (action == "answer") 1 else 2,
            Intent(this, CallActionReceiver::class.java)
                .setAction(action)
                .putExtra("id", call.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    override fun onDestroy() {
        // Releases every callback this instance registered.
        callbacks.forEach { (call, callback) -> call.unregisterCallback(callback) }
        callbacks.clear()
        // A newer instance may already have set itself as the service in onCreate. Only the
        // instance still registered resets the shared state.
        if (CallRuntime.service === this) {
            CallRuntime.service = null
            CallRuntime.calls.clear()
            CallRuntime.handles.clear()
            // This also returns mute and route to their defaults.
            CallRuntime.update { PhoneCallState() }
        }
        getSystemService(NotificationManager::class.java).cancel(32)
        super.onDestroy()
    }
}
