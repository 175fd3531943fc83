/*
 * Runs a background job that pushes ended call records and their audio to the CRM for the
 * signed-in scope. schedule queues the job. onStartJob launches runSync on an IO coroutine, and
 * onStopJob cancels it. runSync first repairs recordings stuck in "processing", then syncs each
 * call record before uploading its audio, rechecking the stored session scope so a sign-out or
 * account switch halts work. finish bumps historyRevision and reports completion with a retry
 * flag.
 */
package com.jallato.mobile.cloud

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.jallato.mobile.data.LocalStore
import com.jallato.mobile.device.DeviceRuntime
import com.jallato.mobile.device.DeviceState
import com.jallato.mobile.recording.CallAudioFile
import com.jallato.mobile.recording.CallAudioSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class CallSyncJobService : JobService() {
    /**
     * Holds the running sync coroutine so onStopJob can cancel it; each onStartJob replaces it.
     */
    private var task: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // Each start gets its own scope, and runSync catches its own failures, so a sync error
        // never escapes the launch.
        task = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runSync(params)
        }
        // Returning true keeps the job active until jobFinished is called from finish.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        task?.cancel()
        // Returning true asks JobScheduler to reschedule with the backoff set in schedule.
        return true
    }

    private fun CoroutineScope.runSync(params: JobParameters) {
        var reschedule = false
        try {
            val authStore = CrmAuthStore(this@CallSyncJobService)
            // Without a saved session there is nothing to sync; the finally block still calls
            // finish, with reschedule false.
            val saved = authStore.session() ?: return
            val api = CrmApi()
            val current = api.verify(saved)
            // A scope mismatch ends the job without retry rather than writing data under the wrong
            // account.
            if (current.scope != saved.scope) {
                return
            }
            val store = LocalStore(this@CallSyncJobService)

            // Recover recordings left in "processing" by an interrupted process
            store.calls()
                .filter {
                    it.sourceScope == current.scope &&
                        it.endTime > 0L &&
                        it.recordingState == "processing"
                }
                .forEach { call ->
                    ensureActive()
                    // forEach is inline, so this returns from runSync itself, and finish still
                    // runs.
                    if (authStore.session()?.scope != current.scope) return
                    if (!CallAudioSession.inProgress(call.id)) {
                        try {
                            val recovered = CallAudioFile(
                                CallAudioSession.directory(this@CallSyncJobService),
                                call.id,
                            ).finish()
                            // A null result from finish means no audio could be rebuilt, so the
                            // state is "error"; otherwise "ready".
                            store.markRecording(
                                id = call.id,
                                scope = call.sourceScope,
                                state = if (recovered == null) "error" else "ready",
                                error = if (recovered == null) "未找到可恢复录音" else "进程中断后已恢复录音",
                            )
                        } catch (exception: Exception) {
                            store.markRecording(
                                id = call.id,
                                scope = call.sourceScope,
                                state = "error",
                                error = "中断录音恢复失败",
                            )
                        }
                    }
                }

            // Re-read after recovery so updated recording states are seen. A call qualifies if its
            // record is unsynced or its audio is still pending.
            val candidates = store.calls().filter {
                it.sourceScope == current.scope &&
                    (!it.synced || it.recordingPending) &&
                    it.endTime > 0L
            }
            for (call in candidates) {
                ensureActive()
                if (authStore.session()?.scope != current.scope) break
                try {
                    if (!call.synced) {
                        val receipt = api.syncCall(current, call)
                        store.markCallSync(call.id, call.sourceScope, receipt = receipt)
                        // A failed quota refresh is ignored so it cannot turn a completed sync
                        // into a recorded failure.
                        runCatching {
                            AccountQuotaRuntime.ready(current.scope, api.userQuota(current))
                        }
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrown so cancellation propagates instead of being stored as a sync error.
                    throw cancelled
                } catch (exception: Exception) {
                    val message = if (exception is CrmException) exception.message ?: "" else "网络异常，等待重试"
                    store.markCallSync(call.id, call.sourceScope, message)
                    // Retry unless the CRM reported unauthorized. The loop stops here, so later
                    // calls wait for the next run.
                    reschedule = exception !is CrmException || !exception.unauthorized
                    break
                }

                // Reloads the call because the candidates snapshot predates markCallSync. An
                // already synced call with pending audio arrives here directly.
                val latest = store.calls().firstOrNull {
                    it.id == call.id && it.sourceScope == current.scope
                }
                if (latest != null && latest.recordingPending && authStore.session()?.scope == current.scope) {
                    try {
                        val file = CallAudioSession.local(this@CallSyncJobService, latest.recordingFile)
                        if (file == null) {
                            store.markRecording(
                                id = latest.id,
                                scope = latest.sourceScope,
                                state = "error",
                                error = "本机录音文件不存在",
                            )
                            // Skips the upload and the historyRevision bump for this call; the
                            // loop moves on.
                            continue
                        }
                        val remote = api.uploadRecording(current, latest, file)
                        store.markRecording(
                            id = latest.id,
                            scope = latest.sourceScope,
                            remoteUrl = remote,
                        )
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (exception: Exception) {
                        val message = if (exception is CrmException) exception.message ?: "" else "录音上传失败，等待重试"
                        store.markRecording(
                            id = latest.id,
                            scope = latest.sourceScope,
                            error = message,
                        )
                        // reschedule reflects the latest failure, so an unauthorized error after a
                        // network error disables retry.
                        reschedule = exception !is CrmException || !exception.unauthorized
                        if (exception is CrmException && exception.unauthorized) break
                    }
                }
                // Bumps historyRevision after each handled call so DeviceState observers can
                // refresh.
                DeviceRuntime.update { state: DeviceState ->
                    state.copy(historyRevision = state.historyRevision + 1L)
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            // Failures outside the loop, such as verify, follow the same retry rule.
            reschedule = exception !is CrmException || !exception.unauthorized
        } finally {
            finish(params, reschedule)
        }
    }

    private fun CoroutineScope.finish(params: JobParameters, reschedule: Boolean) {
        // After onStopJob cancels the scope, jobFinished is skipped and historyRevision is not
        // bumped.
        if (!isActive) return
        DeviceRuntime.update { state: DeviceState ->
            state.copy(historyRevision = state.historyRevision + 1L)
        }
        jobFinished(params, reschedule)
    }

    companion object {
        fun schedule(context: Context) {
            // A fixed job id means a later schedule call replaces a pending job instead of adding
            // a duplicate.
            val job = JobInfo.Builder(
                73110,
                ComponentName(context, CallSyncJobService::class.java),
            )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1_000L)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build()
            // The backoff set above applies when jobFinished requests a retry.
            context.getSystemService(JobScheduler::class.java).schedule(job)
        }
    }
}
