/*
 * Stores a call's incoming and outgoing audio as two raw 16 kHz, 16-bit mono tracks, then mixes
 * them into one WAV file. append places each packet in its track by its end timestamp and writes
 * it through a cached file handle. finish closes those handles, sums the two tracks chunk by chunk
 * into a temporary file, moves it over the output and deletes the tracks. Both tracks are capped
 * at MAX_SAMPLES, and limited records whether any audio was cut.
 */
package com.jallato.mobile.recording

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.max

internal class CallAudioFile(private val directory: File, private val id: String) {
  private val tracks = arrayOf(File(directory, "$id-in.pcm"), File(directory, "$id-out.pcm"))
  /**
   * Cursors count samples, not bytes, and start from any track already on disk, so a reopened id
   * appends after the earlier audio.
   */
  private val cursors = LongArray(2) { index -> tracks[index].takeIf(File::exists)?.length()?.div(2) ?: 0L }
  private val handles = arrayOfNulls<RandomAccessFile>(2)
  var limited = false
    private set

  init {
    require(id.matches("mobile-[a-f0-9-]{36}".toRegex()))
    directory.mkdirs()
  }

  fun append(outgoing: Boolean, pcm: ByteArray, rate: Int, endMs: Long) {
    require(rate == 8000 || rate == 16000)
    require(pcm.size % 2 == 0)
    // 8 kHz input is upsampled to 16 kHz by repeating each sample.
    val multiplier = 16_000 / rate
    val samples = (pcm.size / 2) * multiplier
    val index = if (outgoing) 1 else 0
    // endMs times 16 is the end position in samples, so the packet is placed to end at its
    // timestamp but never before the cursor. For example, at endMs 1000 with 320 bytes at 8 kHz,
    // there are 320 samples and start is 15680; with a cursor of 15000, samples 15000 to 15679
    // stay unwritten.
    val start = max(cursors[index], endMs.coerceAtLeast(0) * 16 - samples)
    // At or past MAX_SAMPLES the count clamps to zero, so the packet is dropped and limited is
    // set.
    val count = minOf(samples.toLong(), MAX_SAMPLES - start).coerceAtLeast(0).toInt()
    if (count < samples) limited = true
    if (count == 0) return
    val converted = ByteArray(count * 2)
    for (sample in 0 until count) {
      // Dividing by the multiplier repeats each source sample: at 8 kHz, output samples 0 and 1
      // both read source bytes 0 and 1.
      val source = sample / multiplier * 2
      val target = sample * 2
      converted[target] = pcm[source]
      converted[target + 1] = pcm[source + 1]
    }
    val handle = handles[index] ?: RandomAccessFile(tracks[index], "rw").also { handles[index] = it }
    handle.seek(start * 2)
    handle.write(converted)
    cursors[index] = start + count
  }

  fun finish(): File? {
    close()
    // Length is in bytes: the longer track, capped at 30 minutes of 16-bit samples. The shorter
    // track is padded with zeros because each new buffer starts zeroed.
    val length = tracks.maxOf { it.takeIf(File::exists)?.length() ?: 0L }.coerceAtMost(MAX_SAMPLES * 2)
    val output = File(directory, "${id}_mix.wav")
    val temporary = File(directory, "${id}_mix.wav.part")
    if (length == 0L) {
      tracks.forEach(File::delete)
      // With no track data, only an earlier mix that holds more than the 44-byte header is
      // returned.
      return output.takeIf { it.isFile && it.length() > 44 }
    }
    val inputs = tracks.map { if (it.exists()) RandomAccessFile(it, "r") else null }
    try {
      RandomAccessFile(temporary, "rw").use { result ->
        result.setLength(0)
        result.write(header(length.toInt()))
        var offset = 0L
        while (offset < length) {
          val chunkSize = minOf(8_192L, length - offset).toInt()
          val buffers = inputs.map { input ->
            ByteArray(chunkSize).also { buffer ->
              if (input != null && offset < input.length()) {
                // Offsets rise from 0 in step with each file pointer, so reading in sequence
                // without a seek stays aligned.
                input.readFully(buffer, 0, minOf(chunkSize.toLong(), input.length() - offset).toInt())
              }
            }
          }
          // Sum both tracks sample by sample, clamped to the 16-bit range.
          val mixed = ByteArray(chunkSize)
          for (byte in 0 until chunkSize step 2) {
            val value = (sample(byte, buffers[0]) + sample(byte, buffers[1])).coerceIn(-32768, 32767)
            mixed[byte] = value.toByte()
            mixed[byte + 1] = (value shr 8).toByte()
          }
          result.write(mixed)
          offset += chunkSize
        }
        // The contents are synced before the rename so the output never names unflushed data.
        result.fd.sync()
      }
      inputs.forEach { it?.close() }
      try {
        Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
      } catch (_: AtomicMoveNotSupportedException) {
        Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING)
      }
      tracks.forEach(File::delete)
    } finally {
      inputs.forEach { it?.close() }
      // After a successful move this has nothing left to remove; after a failure it deletes the
      // partial file.
      temporary.delete()
    }
    return output
  }

  /**
   * Builds a signed little-endian 16-bit value; masking the low byte stops sign extension from
   * corrupting the high bits.
   */
  private fun sample(index: Int, buffer: ByteArray) =
    ((buffer[index + 1].toInt() shl 8) or (buffer[index].toInt() and 0xff)).toShort().toInt()

  fun close() {
    for (index in handles.indices) {
      handles[index]?.close()
      handles[index] = null
    }
  }

  companion object {
    /**
     * 28,800,000 samples, which is 30 minutes at 16 kHz.
     */
    const val MAX_SAMPLES = 16_000L * 1_800

    /**
     * The header describes mono PCM at 16,000 Hz and 16 bits, with a byte rate of 32,000 and a
     * block align of 2; the RIFF size is the data size plus 36.
     */
    fun header(size: Int): ByteArray =
      ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(size + 36).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000)
        .putShort(2).putShort(16).put("data".toByteArray()).putInt(size).array()
  }
}
