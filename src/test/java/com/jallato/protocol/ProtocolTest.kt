/*
 * Pure JVM tests of the bridge protocol: BridgeProtocol framing and its PCM, IMA ADPCM and mu-law
 * encoders, the streaming Parser, BargeInGate, AutoAiPolicy and CallIdleGuard. Frames are checked
 * byte for byte, as 0xAA 0x55, a type byte, a little-endian 16-bit length, then the payload. The
 * lossy encoders are checked by decoding their output in the test against a generated sine, within
 * a tolerance. The remaining tests run a fixed sequence of calls on one instance and check each
 * result, because each object's answers depend on earlier calls.
 */
package com.jallato.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import kotlin.math.sin

class ProtocolTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
    /**
     * The sine has amplitude 8000 and advances 0.07 rad per sample, stored as little-endian 16-bit
     * samples.
     */
    private fun sine(samples: Int) = ByteArray(samples * 2).also { out ->
        for (n in 0 until samples) {
            val value = (8000 * sin(n * 0.07)).toInt()
            out[2 * n] = value.toByte(); out[2 * n + 1] = (value shr 8).toByte()
        }
    }
    /**
     * This reads sample n as little-endian; toShort restores the sign, so bytes 0x00 0x80 give
     * -32768.
     */
    private fun sample(pcm: ByteArray, n: Int) = ((pcm[2 * n + 1].toInt() shl 8) or (pcm[2 * n].toInt() and 0xff)).toShort().toInt()
    /**
     * The check passes only when the block throws IllegalArgumentException; a block that returns
     * normally fails it.
     */
    private fun refused(block: () -> Unit) = assertTrue(runCatching(block).exceptionOrNull() is IllegalArgumentException)

    @Test fun encodesFramesCommandsAndAudio() {
        assertArrayEquals(bytes(0xAA, 0x55, 3, 3, 0, 1, 2, 3), BridgeProtocol.encode(3, bytes(1, 2, 3)))
        // Only the low byte 0x34 of the command id appears before the argument, so the payload
        // length is 2.
        assertArrayEquals(bytes(0xAA, 0x55, 3, 2, 0, 0x34, 9), BridgeProtocol.command(0x1234, bytes(9)))
        // The audio payload is a leading 0, the rate little-endian (48000 = 0xBB80, so 0x80 0xBB),
        // a 1, then the samples.
        assertArrayEquals(bytes(0xAA, 0x55, 2, 6, 0, 0, 0x80, 0xBB, 1, 5, 6), BridgeProtocol.pcmInput(bytes(5, 6), 48000))

        val pcm = sine(320)
        val adpcm = BridgeProtocol.adpcmInput(pcm, 16_000)
        // The ADPCM header has the same layout, with 4 as its leading byte and 16000 as 0x80 0x3E.
        assertEquals(listOf(4, 0x80, 0x3E, 1), adpcm.slice(5..8).map { it.toInt() and 0xff })
        // Decode the IMA payload (header: first sample, step index) and compare with the input.
        val code = adpcm.copyOfRange(9, adpcm.size)
        var predicted = sample(code, 0)
        var index = code[2].toInt()
        for (n in 0 until 320) {
            // Two samples share each byte, and the even sample takes the low nibble.
            val nibble = (code[4 + n / 2].toInt() shr (if (n % 2 == 0) 0 else 4)) and 0xf
            val step = ImaAdpcm.STEP_TABLE[index]
            var delta = step shr 3
            if (nibble and 4 != 0) delta += step
            if (nibble and 2 != 0) delta += step shr 1
            if (nibble and 1 != 0) delta += step shr 2
            predicted = (predicted + if (nibble and 8 != 0) -delta else delta).coerceIn(-32768, 32767)
            index = (index + ImaAdpcm.INDEX_TABLE[nibble and 7]).coerceIn(0, 88)
            // Only samples after the first 41 are compared, each within 600 of a sine of amplitude
            // 8000.
            if (n > 40) assertTrue("sample $n", abs(predicted - sample(pcm, n)) < 600)
        }

        val law = BridgeProtocol.muLawInput(pcm, 8_000)
        // The frame is 5 header bytes plus the 4-byte audio header plus one byte per sample (320).
        assertEquals(5 + 4 + 320, law.size)
        for (n in 0 until 320) {
            // Each byte is inverted before expansion; 0x84 is the mu-law bias, so u = 0 decodes to
            // (132 << 0) - 132 = 0.
            val u = law[9 + n].toInt().inv() and 0xff
            val magnitude = ((((u and 0x0f) shl 3) + 0x84) shl ((u shr 4) and 7)) - 0x84
            val decoded = if (u and 0x80 != 0) -magnitude else magnitude
            assertTrue(abs(decoded - sample(pcm, n)) <= 256)
        }

        // Type 4 is unknown. The command case fails because the id byte pushes the payload past
        // MAX_PAYLOAD.
        refused { BridgeProtocol.encode(4, ByteArray(1)) }
        refused { BridgeProtocol.command(1, ByteArray(BridgeProtocol.MAX_PAYLOAD)) }
        // The refusals cover an odd PCM byte count, a rate of 7999, 640 ADPCM bytes at 8000, empty
        // mu-law input and a rate of 44100.
        refused { BridgeProtocol.pcmInput(ByteArray(3), 16000) }
        refused { BridgeProtocol.pcmInput(ByteArray(2), 7999) }
        refused { BridgeProtocol.adpcmInput(ByteArray(640), 8000) }
        refused { BridgeProtocol.muLawInput(ByteArray(0), 8000) }
        refused { BridgeProtocol.muLawInput(ByteArray(2), 44100) }
    }

    @Test fun parserResyncsAndCounts() {
        val parser = BridgeProtocol.Parser()
        val frames = ArrayList<BridgeProtocol.Frame>()
        val frame = BridgeProtocol.encode(1, bytes(7, 8, 9))
        // split over two feeds, after two junk bytes
        parser.feed(bytes(1, 2) + frame.copyOf(4), 6, frames::add)
        parser.feed(frame.copyOfRange(4, frame.size), 4, frames::add)
        assertEquals(1, frames.size)
        assertArrayEquals(bytes(7, 8, 9), frames[0].payload)
        assertEquals(2, parser.discardedBytes())
        // AA AA 55 still syncs; an empty frame is delivered
        parser.feed(bytes(0xAA, 0xAA, 0x55, 3, 0, 0), 6, frames::add)
        assertEquals(3, frames[1].type)
        assertEquals(0, frames[1].payload.size)
        // an oversized length is malformed, and a frame hidden in its payload is found
        val hidden = bytes(0xAA, 0x55, 2, 0x01, 0x09) + BridgeProtocol.encode(2, bytes(5))
        parser.feed(hidden, hidden.size, frames::add)
        assertEquals(1, parser.malformedHeaders())
        assertArrayEquals(bytes(5), frames[2].payload)
        // an unknown type drops the header; only count bytes are read
        parser.feed(bytes(0xAA, 0x55, 9, 0xAA, 0x55, 1, 1, 0, 4, 0xAA), 9, frames::add)
        assertArrayEquals(bytes(4), frames[3].payload)
        // A count larger than the array is refused.
        refused { parser.feed(ByteArray(2), 3, frames::add) }
    }

    @Test fun bargeInGate() {
        val gate = BargeInGate()
        // long speech confirms at once
        assertTrue(gate.cloudStarted("q1", true, 500))
        assertTrue(gate.cloudEnded())
        // short speech during TTS waits: acknowledgements do not confirm, real words do
        assertFalse(gate.cloudStarted("q2", true, 300))
        assertEquals("q2", gate.pendingQuestion())
        assertFalse(gate.confirmText("嗯嗯!", 400))
        assertFalse(gate.responseAllowed("q2"))
        assertTrue(gate.responseAllowed("other"))
        assertFalse(gate.confirmText("你好", 200))
        // Real words confirm at 240 ms but not at 200 ms.
        assertTrue(gate.confirmText("你好", 240))
        assertTrue(gate.responseAllowed("q2"))
        assertTrue(gate.cloudEnded())
        // "停" needs 160 ms; an unconfirmed question is ignored from then on, and so are unnamed ones
        assertFalse(gate.cloudStarted("q3", true, 100))
        assertFalse(gate.confirmText("停", 150))
        assertFalse(gate.cloudEnded())
        // Ending an unconfirmed question clears the pending id.
        assertEquals("", gate.pendingQuestion())
        assertFalse(gate.responseAllowed("q3"))
        assertFalse(gate.responseAllowed(""))
        assertFalse(gate.cloudStarted("q4", true, 100))
        assertTrue(gate.confirmText("停一下，好吗", 160))
        assertTrue(gate.responseAllowed(""))
        gate.cloudStarted("q5", true, 100)
        gate.localConfirmed()
        assertTrue(gate.cloudEnded())
    }

    @Test fun autoAiPolicyAndIdleGuard() {
        val policy = AutoAiPolicy()
        // The fourth flag set, or the second cleared, blocks eligibility. failed() blocks until
        // manualChoice(true) or a new USB session.
        assertTrue(policy.eligible(true, true, true, false))
        assertFalse(policy.eligible(true, true, true, true))
        assertFalse(policy.eligible(true, false, true, false))
        policy.failed()
        assertFalse(policy.eligible(true, true, true, false))
        policy.manualChoice(true)
        assertTrue(policy.eligible(true, true, true, false))
        policy.manualChoice(false)
        assertFalse(policy.eligible(true, true, true, false))
        policy.newUsbSession()
        assertTrue(policy.eligible(true, true, true, false))

        val guard = CallIdleGuard()
        assertFalse(guard.shouldEnd(true, false, 1000))
        assertFalse(guard.shouldEnd(true, false, 3999))
        // The call ends 3000 ms after the first idle sample at 1000, so at 4000 but not at 3999.
        assertTrue(guard.shouldEnd(true, false, 4000))
        assertFalse(guard.shouldEnd(true, null, 5000))
        // After the null sample at 5000, 6000 is no longer enough to end the call.
        assertFalse(guard.shouldEnd(true, false, 6000))
        assertFalse(guard.shouldEnd(false, false, 9500))
        // With the first flag false or the second true, the call never ends.
        assertFalse(guard.shouldEnd(true, true, 9600))
    }
}
