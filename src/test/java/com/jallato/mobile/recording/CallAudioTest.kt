package com.jallato.mobile.recording

import android.content.Context
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallAudioTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val id = "mobile-${UUID.randomUUID()}"
    private fun pcm(vararg samples: Int) = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).also { b -> samples.forEach { b.putShort(it.toShort()) } }.array()

    private fun record(ageMs: Long, vararg packets: Triple<Boolean, ByteArray, Int>): Pair<File?, String> {
        val session = CallAudioSession(context, id, SystemClock.elapsedRealtime() - ageMs)
        packets.forEach { (outgoing, bytes, rate) -> session.accept(outgoing, bytes, rate) }
        val done = CompletableFuture<Pair<File?, String>>()
        session.finish { file, message -> done.complete(file to message) }
        return done.get(30, TimeUnit.SECONDS)
    }

    @Test fun mixesBothDirectionsIntoOneWav() {
        val (file, message) = record(0, Triple(false, pcm(100, 200), 8000), Triple(true, pcm(1, 2, 3, 4), 16000), Triple(true, pcm(1), 11025))
        assertEquals("", message)
        assertEquals(file, CallAudioSession.local(context, "${id}_mix.wav"))
        assertArrayEquals(CallAudioFile.header(8) + pcm(101, 102, 203, 204), file!!.readBytes())
    }

    @Test fun emptySessionAndCap() {
        assertEquals(null to "未收到可录制音频", record(0))
        // Packets end 30 minutes after the origin: the first fills the cap, the second is cut.
        val (file, message) = record(1_800_000, Triple(false, pcm(7, 7), 16000), Triple(false, pcm(9), 16000))
        assertEquals("录音达到30分钟上限，已保存前段", message)
        assertEquals(44 + CallAudioFile.MAX_SAMPLES * 2, file!!.length())
    }

    @Test fun finishRecoversTracksOfAnInterruptedProcess() {
        val directory = CallAudioSession.directory(context)
        CallAudioFile(directory, id).apply { append(false, pcm(5), 16000, 0); close() }
        // a new instance continues after the data already on disk
        val recovered = CallAudioFile(directory, id).apply { append(false, pcm(6), 16000, 0) }.finish()
        assertArrayEquals(CallAudioFile.header(4) + pcm(5, 6), recovered!!.readBytes())
        assertEquals(recovered, CallAudioFile(directory, id).finish())
        assertNull(CallAudioSession.local(context, "../$id.wav"))
    }
}
