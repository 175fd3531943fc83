package com.jallato.mobile.cloud

import android.app.job.JobParameters
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jallato.mobile.data.CallRecord
import com.jallato.mobile.data.LocalStore
import com.jallato.mobile.device.DeviceRuntime
import com.jallato.mobile.recording.CallAudioFile
import com.jallato.mobile.recording.CallAudioSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import stubs.CrmServer
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CallSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = CrmServer.shared
    private val store = LocalStore(context)
    private val user = "agent-${UUID.randomUUID()}"
    private val scope = "scope-$user"

    private fun signIn() {
        server.account(user, "secret", scope)
        CrmAuthStore(context).save(CrmApi().login(user, "secret"))
    }

    private fun call(number: String = "13800138000", state: String = "none", id: String = "mobile-${UUID.randomUUID()}") =
        CallRecord(id, scope, number, 1_000, 2_000, listOf("你好"), recordingState = state, recordingFile = "${id}_mix.wav")
            .also(store::add)

    /** Starts the job as the system does and waits for it to finish, or for [stop] to end it. */
    private fun runJob(stop: Boolean = false): ShadowJobService {
        val service = Robolectric.buildService(CallSyncJobService::class.java).create().get()
        val params = Shadow.newInstanceOf(JobParameters::class.java)
        assertTrue(service.onStartJob(params))
        if (stop) assertTrue(service.onStopJob(params))
        val shadow = shadowOf(service)
        val deadline = System.currentTimeMillis() + (if (stop) 1_000 else 10_000)
        while (!shadow.isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return shadow
    }

    private fun record(call: CallRecord) = store.calls().single { it.id == call.id }

    @Test fun syncsCallsAndRecordings() {
        signIn()
        val plain = call()
        val ready = call(state = "ready")
        val wav = CallAudioSession.directory(context).apply { mkdirs() }.resolve(ready.recordingFile)
        wav.writeBytes(CallAudioFile.header(2) + byteArrayOf(1, 2))
        val missing = call(state = "ready")
        val interrupted = call(state = "processing").also { CallAudioFile(CallAudioSession.directory(context), it.id).apply { append(true, ByteArray(4) { 3 }, 16000, 0); close() } }
        val lost = call(state = "processing")
        val revision = DeviceRuntime.state.value.historyRevision

        val job = runJob()
        assertTrue(job.isJobFinished)
        assertFalse(job.isRescheduleNeeded)
        assertEquals("CRM-$scope-1", record(plain).receipt)
        assertEquals(listOf("13800138000"), server.calls.getValue(scope).map { it.getString("number") }.distinct())
        assertEquals(scope to CrmQuota(5, 100), AccountQuotaRuntime.state.value)
        assertTrue(DeviceRuntime.state.value.historyRevision > revision)
        assertEquals("$CRM_URL/recordings/${ready.id}.wav", record(ready).remoteUrl)
        assertEquals(wav.readBytes().toList(), server.recordings.getValue(ready.id).toList())
        assertEquals("error" to "本机录音文件不存在", record(missing).let { it.recordingState to it.recordingError })
        assertEquals("进程中断后已恢复录音", record(interrupted).recordingError)
        assertTrue(server.recordings.getValue(interrupted.id).size > 44)
        assertEquals("error" to "未找到可恢复录音", record(lost).let { it.recordingState to it.recordingError })
    }

    @Test fun failuresRetryUnlessUnauthorized() {
        signIn()
        val blank = call(number = " ")
        val next = call()
        val failed = runJob()
        assertTrue(failed.isRescheduleNeeded)
        assertEquals("通话号码为空", record(blank).syncError)
        assertFalse(record(next).synced)

        server.expireSessions(user)
        val expired = runJob()
        assertTrue(expired.isJobFinished)
        assertFalse(expired.isRescheduleNeeded)
    }

    @Test fun scopeChangeAndStopEndTheRun() {
        signIn()
        val waiting = call()
        val revision = DeviceRuntime.state.value.historyRevision
        val stopped = runJob(stop = true)
        assertFalse(stopped.isJobFinished)
        assertEquals(revision, DeviceRuntime.state.value.historyRevision)

        server.moveAccount(user, "scope-other")
        val moved = runJob()
        assertFalse(moved.isRescheduleNeeded)
        assertFalse(record(waiting).synced)
    }
}
