/*
 * Records one call by queuing PCM packets from callers and writing them into a CallAudioFile on a
 * single worker thread. accept stamps each packet with the milliseconds since origin and drops it
 * if the queue is full. finish stops intake; the worker drains the queue, mixes the file and hands
 * a result with a status message to the completion callback through deliver. A shared set of ids
 * tells other code which recordings are still being written.
 */
package com.jallato.mobile.recording

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class CallAudioSession(
  context: Context,
  private val id: String,
  private val origin: Long,
) {
  private data class Packet(val outgoing: Boolean, val pcm: ByteArray, val rate: Int, val end: Long)

  private val file = CallAudioFile(directory(context), id)
  private val queue = ArrayBlockingQueue<Packet>(200)
  private val executor = Executors.newSingleThreadExecutor()
  @Volatile private var dropped = false
  @Volatile private var failed = false
  @Volatile private var finishing = false
  private var result: Pair<File?, String>? = null
  private var completion: ((File?, String) -> Unit)? = null
  private var delivered = false

  init {
    running.add(id)
    executor.execute {
      try {
        // A lack of free space is raised as an exception so that it takes the failure path below.
        if (directory(context).usableSpace <= 192L * 1024 * 1024) {
          throw IllegalStateException("录音存储空间不足")
        }
        // The 50 ms poll timeout lets the loop see finishing, and the loop exits only when the
        // queue is empty too, so no queued packet is lost.
        while (!finishing || queue.isNotEmpty()) {
          val packet = queue.poll(50, TimeUnit.MILLISECONDS) ?: continue
          file.append(packet.outgoing, packet.pcm, packet.rate, packet.end)
        }
        val output = file.finish()
        val message = when {
          output == null -> "未收到可录制音频"
          // Messages follow a set order: a missing output comes first, then the 30-minute limit,
          // then dropped packets.
          file.limited -> "录音达到30分钟上限，已保存前段"
          dropped -> "部分音频未录入"
          else -> ""
        }
        deliver(output to message)
      } catch (_: Exception) {
        failed = true
        runCatching { file.close() }
        deliver(null to "录音保存失败，请检查存储空间")
      } finally {
        running.remove(id)
        // Shutting down from inside its own task is allowed; the thread ends once this task
        // returns.
        executor.shutdown()
      }
    }
  }

  @Synchronized
  fun accept(outgoing: Boolean, bytes: ByteArray, rate: Int) {
    // The 32,768-byte cap limits a packet to 16,384 samples.
    if (finishing || failed || rate !in setOf(8_000, 16_000) || bytes.size % 2 != 0 || bytes.size > 32_768) return
    // The copy keeps later changes to the caller's array out of the queue; offer never blocks, so
    // a full queue of 200 drops the packet.
    if (!queue.offer(Packet(outgoing, bytes.copyOf(), rate, SystemClock.elapsedRealtime() - origin))) {
      dropped = true
    }
  }

  fun finish(done: (File?, String) -> Unit) {
    // Taking the same lock as accept means no packet can be queued after finishing is set.
    synchronized(this) {
      completion = done
      finishing = true
    }
    deliver()
  }

  // Invokes the completion once both the callback and the result are available.
  private fun deliver(value: Pair<File?, String>? = null) {
    // Both the worker and finish call this, and only the second of the two to arrive runs the
    // callback; delivered stops it from running twice. The callback runs outside the lock, and any
    // exception it throws is swallowed.
    val notice = synchronized(this) {
      if (value != null) result = value
      val callback = completion
      val current = result
      if (callback == null || current == null || delivered) return
      delivered = true
      callback to current
    }
    runCatching { notice.first(notice.second.first, notice.second.second) }
  }

  companion object {
    private val running = ConcurrentHashMap.newKeySet<String>()

    fun inProgress(id: String) = id in running

    fun directory(context: Context) = File(context.noBackupFilesDir, "call-recordings")

    /**
     * Only names that match the mix pattern are resolved, and only files longer than the 44-byte
     * header are returned.
     */
    fun local(context: Context, name: String) =
      name.takeIf { it.matches(Regex("mobile-[a-f0-9-]{36}_mix\\.wav")) }
        ?.let { File(directory(context), it) }
        ?.takeIf { it.isFile && it.length() > 44 }
  }
}
