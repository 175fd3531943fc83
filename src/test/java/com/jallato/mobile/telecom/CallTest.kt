/*
 * Drives HtpInCallService through its IInCallService binder the way Telecom would, feeding it
 * ParcelableCalls and recording every IInCallAdapter request it makes in `sent`. The tests then
 * check what CallRuntime, DeviceRuntime, the call notification, CallActivity and the call sync job
 * make of those calls. The add and update helpers idle the main looper after each binder call, so
 * the service's reactions have landed before any assertion. Controls coming from CallRuntime, from
 * the notification's PendingIntents and from the Compose call screen are all checked by comparing
 * `sent` with the exact adapter calls expected, in order. DeviceRuntime is reset after every test
 * because the tests write into it and later tests compare its whole state.
 */
package com.jallato.mobile.telecom

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.ParcelableCall
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import com.jallato.mobile.cloud.CallSyncJobService
import com.jallato.mobile.cloud.CrmApi
import com.jallato.mobile.cloud.CrmAuthStore
import com.jallato.mobile.data.CallRecord
import com.jallato.mobile.data.LocalStore
import com.jallato.mobile.device.DeviceRuntime
import com.jallato.mobile.device.DeviceState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.CrmServer
import java.lang.reflect.Proxy
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * An empty rule starts no activity; only callScreenControlsTheCall launches one, CallActivity,
     * through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The controller is kept so that reset can destroy this same service instance at the end of
     * the test.
     */
    private val controller = Robolectric.buildService(HtpInCallService::class.java).create()
    private val service = controller.get()
    /**
     * Casting the binder lets the test call the same entry points Telecom uses: setInCallAdapter,
     * addCall, updateCall and onCallAudioStateChanged.
     */
    private val telecom = service.onBind(null) as IInCallService
    /**
     * Its component flattens to KEY, so the SimOption id "$KEY|1" refers to this handle, and
     * chooseSim(2, "$KEY|1") is expected to send it in phoneAccountSelected.
     */
    private val sim = PhoneAccountHandle(ComponentName("com.android.phone", "Sim"), "1")
    /**
     * Holds the ParcelableCall first sent for each id; update copies it and changes only the
     * state.
     */
    private val calls = mutableMapOf<String, ParcelableCall>()
    /**
     * Each entry has the form name(args), for example "answerCall(c1, 0)", so a test can compare
     * the joined list with one string.
     */
    private val sent = mutableListOf<String>() // what reached Telecom

    @Before fun bindTelecom() {
        // Robolectric's stand-in Phone has no listener and a dead adapter: unbinding drops it, so that Telecom's
        // setInCallAdapter builds a real Phone around an adapter recording every request.
        service.onUnbind(null)
        // Only methods declared on IInCallAdapter itself are recorded. Inherited ones, such as
        // asBinder from IInterface and Object's methods, are not.
        telecom.setInCallAdapter(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { p, m, a ->
            if (m.declaringClass == IInCallAdapter::class.java) sent += "${m.name}(${a.orEmpty().joinToString()})"
            // The value of the `when` is the handler's result. hashCode and equals behave by
            // identity so the proxy can be kept and compared; every other call returns null.
            when (m.name) { "hashCode" -> 0; "equals" -> p === a[0]; else -> null }
        } as IInCallAdapter)
        idle()
    }

    @After fun reset() {
        controller.destroy()
        DeviceRuntime.update { DeviceState() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The SIM choices travel in the call extras under "selectPhoneAccountAccounts", the list the
     * service turns into SimOptions. With the default empty list, a call offers no SIM choice.
     */
    private fun add(id: String, state: Int, number: String = N, name: String = "", caps: Int = 0, sims: List<PhoneAccountHandle> = listOf()) {
        val extras = Bundle().apply { putParcelableArrayList("selectPhoneAccountAccounts", ArrayList(sims)) }
        calls[id] = ParcelableCall.ParcelableCallBuilder().setId(id).setState(state).setHandle(Uri.fromParts("tel", number, null))
            .setCallerDisplayName(name).setCapabilities(caps).setExtras(extras)
            .setChildCallIds(listOf()).setConferenceableCallIds(listOf()).createParcelableCall()
        telecom.addCall(calls[id]); idle()
    }
    /**
     * The state is always applied to the call as it was first added, so other fields keep their
     * values. For example, c2 keeps CAPABILITY_HOLD when it is set to STATE_HOLDING.
     */
    private fun update(id: String, state: Int) {
        telecom.updateCall(ParcelableCall.ParcelableCallBuilder.fromParcelableCall(calls[id]).setState(state).createParcelableCall()); idle()
    }
    /**
     * This returns null once the service has removed notification 32; the first test relies on
     * that after the call disconnects.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(32)
    /**
     * This returns the EXTRA_CALL_TYPE value followed by the intent action of each button, in
     * order. A ringing call gives [CALL_TYPE_INCOMING, "reject", "answer"].
     */
    private fun actions() = notification().run {
        listOf(extras.getInt(Notification.EXTRA_CALL_TYPE)) + actions.map { shadowOf(it.actionIntent).savedIntent.action }
    }

    @Test fun addedCallIsPublishedRecordedNotifiedAndShown() {
        // Only handle "1" is registered with a label; handle "2" is not, and the expected
        // SimOption shows it with the fallback label "手机卡".
        service.getSystemService(TelecomManager::class.java).registerPhoneAccount(PhoneAccount.builder(sim, "移动").build())
        // These stale values must be replaced by the new ringing call. Only lastCallNumber = N may
        // remain afterwards.
        DeviceRuntime.update { it.copy(lastCallNumber = "old", callConnectedAt = 5, callTranscript = listOf("hi")) }
        add("c1", Call.STATE_RINGING, name = "张三", sims = listOf(sim, PhoneAccountHandle(sim.componentName, "2")))
        val sims = listOf(SimOption("$KEY|1", "移动"), SimOption("$KEY|2", "手机卡"))
        // The Telecom id "c1" is published as the numeric id 1; ids are given from 1 in the order
        // calls are added in each test.
        assertEquals(listOf(PhoneCall(1, N, "张三", Call.STATE_RINGING, 0, sims)), CallRuntime.state.value.calls)
        assertEquals(DeviceState(lastCallNumber = N), DeviceRuntime.state.value)
        assertEquals(listOf(Notification.CallStyle.CALL_TYPE_INCOMING, "reject", "answer"), actions())
        // A ringing call also brings CallActivity to the front.
        assertEquals(ComponentName(app, CallActivity::class.java), shadowOf(app).nextStartedActivity.component)
        update("c1", Call.STATE_DISCONNECTED)
        assertEquals(listOf<PhoneCall>(), CallRuntime.state.value.calls)
        assertNull(notification())
        // A call already under way keeps its record.
        DeviceRuntime.update { it.copy(callActive = true, lastCallNumber = "old") }
        // Because callActive was already set, this dialing call leaves lastCallNumber unchanged,
        // and its notification is the ongoing kind with a single hang-up action.
        add("c2", Call.STATE_DIALING, "10086")
        assertEquals("old", DeviceRuntime.state.value.lastCallNumber)
        assertEquals(listOf(Notification.CallStyle.CALL_TYPE_ONGOING, "hangup"), actions())
    }

    /**
     * The timeout bounds the polling loop below in case the job never finishes.
     */
    @Test(timeout = 60_000) fun endedCallIsSavedAndSynced() {
        add("c0", Call.STATE_ACTIVE)
        update("c0", Call.STATE_DISCONNECTED)
        // Without a session nothing is kept.
        assertEquals(listOf<CallRecord>(), LocalStore(app).calls())
        // A fresh user gets a fresh scope on the shared server, so its call list starts empty. The
        // receipt "CRM-<scope>-<count>" is therefore "CRM-scope-$user-1".
        val user = "agent-${UUID.randomUUID()}"
        CrmServer.shared.account(user, "secret", "scope-$user")
        CrmAuthStore(app).save(CrmApi().login(user, "secret"))
        add("c1", Call.STATE_ACTIVE)
        DeviceRuntime.update { it.copy(callTranscript = listOf("您好")) }
        update("c1", Call.STATE_DISCONNECTED)
        // Ending a call while a session is saved schedules job 73110 for CallSyncJobService.
        assertEquals(CallSyncJobService::class.java.name, app.getSystemService(JobScheduler::class.java).getPendingJob(73110)?.service?.className)
        // The test runs the job itself, creating the service and calling onStartJob with blank
        // JobParameters.
        val job = Robolectric.buildService(CallSyncJobService::class.java).create().get()
        job.onStartJob(Shadow.newInstanceOf(JobParameters::class.java))
        // Completion is awaited by polling jobFinished every 20 ms rather than by idling the
        // looper.
        while (!shadowOf(job).isJobFinished) Thread.sleep(20)
        val saved = LocalStore(app).calls().single()
        assertEquals(listOf(N, listOf("您好"), "CRM-scope-$user-1"), listOf(saved.number, saved.transcript, saved.receipt))
        assertEquals(N, CrmServer.shared.calls.getValue("scope-$user").single().getString("number"))
    }

    @Test fun controlsReachTheirCall() {
        add("c1", Call.STATE_RINGING)
        add("c2", Call.STATE_ACTIVE, "+86 139-0013-9000", caps = Call.Details.CAPABILITY_HOLD, sims = listOf(sim))
        with(CallRuntime) {
            // hold(1) sends nothing because c1 is ringing and has no hold capability. hold(2) on
            // the active c2, which has CAPABILITY_HOLD, sends holdCall.
            answer(1); reject(1); hold(1)
            // chooseSim with "none" sends nothing; the SIM id sends phoneAccountSelected with the
            // matching handle.
            hold(2); chooseSim(2, "$KEY|1"); chooseSim(2, "none"); tone(2, '5'); stopTone(2); hangup(2)
            update("c2", Call.STATE_HOLDING)
            // With c2 now holding, the same hold(2) sends unholdCall, so hold toggles on the
            // call's state.
            hold(2)
            add("c3", Call.STATE_DIALING, "10086")
            add("c4", Call.STATE_DIALING, "0086 138 0013 8000")
            // Numbers are compared after their country prefixes and separators are removed. Only
            // "0086-13900139000" gives true, and it spells c2's number 13900139000.
            assertEquals(listOf(false, false, true), listOf("10086", "+86$N", "0086-13900139000").map(::hangupNumber))
            // Mute flips the published state; a route needs a published mask that allows it.
            mute(); route(CallAudioState.ROUTE_SPEAKER)
            telecom.onCallAudioStateChanged(CallAudioState(true, CallAudioState.ROUTE_EARPIECE, 9)); idle()
            assertEquals(PhoneCallState(state.value.calls, true, CallAudioState.ROUTE_EARPIECE, 9), state.value)
            // The published mask is 9, which is EARPIECE (1) plus SPEAKER (8). BLUETOOTH (2) is
            // refused and SPEAKER gives setAudioRoute(8, null); mute() now sends mute(false)
            // because the published state is muted.
            mute(); route(CallAudioState.ROUTE_BLUETOOTH); route(CallAudioState.ROUTE_SPEAKER)
        }
        val expected = "answerCall(c1, 0), rejectCall(c1, false, null), holdCall(c2), phoneAccountSelected(c2, $sim, false), " +
            "playDtmfTone(c2, 5), stopDtmfTone(c2), disconnectCall(c2), unholdCall(c2), disconnectCall(c2), " +
            "mute(true), mute(false), setAudioRoute(8, null)"
        assertEquals(expected, sent.joinToString())
    }

    @Test fun notificationActionsReachTheirCall() {
        add("c1", Call.STATE_RINGING)
        add("c2", Call.STATE_ACTIVE, "13900139000")
        // While c1 rings, the notification is for c1, and its reject and answer actions both go to
        // c1. After c1 disconnects, the notification's hang-up action goes to c2.
        fire()
        update("c1", Call.STATE_DISCONNECTED)
        fire()
        assertEquals(listOf("rejectCall(c1, false, null)", "answerCall(c1, 0)", "disconnectCall(c2)"), sent)
    }

    private fun fire() {
        // Each action's PendingIntent is sent; idling afterwards lets its handler run before the
        // next assertion.
        notification().actions.forEach { it.actionIntent.send() }
        idle()
    }

    @Test fun callScreenControlsTheCall() {
        add("c1", Call.STATE_RINGING, name = "张三")
        ActivityScenario.launch(CallActivity::class.java).use {
            compose.onNodeWithText("张三").assertExists()
            compose.onNodeWithText("来电").assertExists()
            // Answer and reject are both clicked while the call is still ringing, and each reaches
            // Telecom in click order.
            compose.onNodeWithText("接听").performClick()
            compose.onNodeWithText("拒接").performClick()
            // The screen follows the call's state: after the call becomes active it shows "通话中"
            // and offers hang-up.
            update("c1", Call.STATE_ACTIVE)
            compose.onNodeWithText("通话中").assertExists()
            compose.onNodeWithText("挂断").performClick()
        }
        assertEquals(listOf("answerCall(c1, 0)", "rejectCall(c1, false, null)", "disconnectCall(c1)"), sent)
    }

    private companion object {
        const val N = "13800138000"
        /**
         * This equals the flattened form of the component of `sim`; SimOption ids are built as
         * "$KEY|<account id>".
         */
        const val KEY = "com.android.phone/Sim"
    }
}
