/*
 * Reads an ESP32 firmware zip into memory, validates it in depth and returns the three flash
 * images with the addresses they are written to. read collects the entries under per-entry and
 * total size caps, then checks the manifest's format, chip, board and flash-size pairing and
 * version, and matches each listed part to the fixed name-to-address map by offset, size and
 * SHA-256. validateImage and validatePartitions then check the image bytes and the partition
 * table, and the application's embedded descriptor must agree with the manifest version. Each
 * failed require throws IllegalArgumentException with a message, so no partially checked package
 * is returned.
 */
package com.jallato.mobile.flash

import com.jallato.protocol.Esp32RomFlasher
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipInputStream

internal data class FirmwarePackage(
    val version: String,
    val board: String,
    val flashBytes: Int,
    val segments: List<Esp32RomFlasher.Segment>,
) {
    /**
     * Integer division drops any remainder, e.g. 16777216 flash bytes gives "16MB".
     */
    val summary: String get() = "$version · $board · ${flashBytes / (1024 * 1024)}MB"

    companion object {
        /**
         * These are the only image names accepted, and each one's manifest offset must equal its
         * address here exactly.
         */
        private val files = mapOf(
            "bootloader.bin" to 0x1000,
            "partition-table.bin" to 0x8000,
            "application.bin" to 0x10000,
        )

        fun read(stream: InputStream): FirmwarePackage {
            val blobs = linkedMapOf<String, ByteArray>()
            ZipInputStream(stream).use { zip ->
                var extractedTotal = 0
                while (true) {
                    val entry = zip.nextEntry ?: break
                    require(!entry.isDirectory && (entry.name in files || entry.name == "manifest.json")) { "固件包含有不支持的文件" }
                    require(entry.name !in blobs) { "固件包文件重复" }
                    val limit = if (entry.name == "manifest.json") 8 * 1024 else 2 * 1024 * 1024
                    // 多读一个字节，用于判断条目是否超出上限
                    val data = zip.readNBytesCompat(limit + 1)
                    // For the manifest the limit is 8192, so a larger entry yields 8193 bytes and
                    // fails here, while an exactly 8192-byte entry passes.
                    require(data.size <= limit) { "固件文件过大" }
                    extractedTotal += data.size
                    // The cap counts extracted bytes summed over all entries, not compressed
                    // sizes.
                    require(extractedTotal <= MAX_ZIP_BYTES) { "固件包解压后过大" }
                    blobs[entry.name] = data
                }
            }
            require(blobs.keys == files.keys + "manifest.json") { "固件包缺少 manifest 或必要镜像" }

            val manifest = JSONObject(String(blobs.getValue("manifest.json"), Charsets.UTF_8))
            require(manifest.getInt("format") == 1 && manifest.getString("chip") == "esp32") {
                "仅支持示例科技 外呼宝 固件包"
            }
            val flashBytes = manifest.getInt("flashBytes")
            val board = manifest.getString("board")
            // Only two board and size pairs are accepted.
            require((flashBytes == 4 * 1024 * 1024 && board == "generic") || (flashBytes == 16 * 1024 * 1024 && board == "wrover-e")) {
                "板型和容量不匹配"
            }
            val version = manifest.getString("version")
            require(Regex("HTP-USB-\\d+\\.\\d+\\.\\d+").matches(version)) { "固件版本格式无效" }

            val parts = manifest.getJSONArray("parts")
            require(parts.length() == 3) { "需要三部分镜像" }
            val seen = linkedSetOf<String>()
            val segments = ArrayList<Esp32RomFlasher.Segment>()
            for (index in 0 until parts.length()) {
                val part = parts.getJSONObject(index)
                val name = part.getString("file")
                // seen.add returns false for a repeated name, so the three parts must name three
                // different files.
                require(name in files && seen.add(name)) { "镜像区域无效" }
                require(part.getInt("offset") == files.getValue(name)) { "镜像区域无效" }
                val data = blobs.getValue(name)
                // The declared size must equal the actual size, and the hex digest is compared
                // ignoring case.
                require(part.getInt("size") == data.size && part.getString("sha256").equals(Esp32RomFlasher.hex(Esp32RomFlasher.digest("SHA-256", data)), true)) {
                    "固件包 SHA-256 校验失败"
                }
                // The partition table has no image header, so it is checked separately below.
                if (name != "partition-table.bin") validateImage(data, flashBytes)
                segments += Esp32RomFlasher.Segment(files.getValue(name), data)
            }
            validatePartitions(blobs.getValue("partition-table.bin"))
            val application = blobs.getValue("application.bin")
            // The descriptor is read from fixed offsets: a magic word at 32, a version at 48 and a
            // project name at 80, each text field zero-terminated within 32 bytes. The version
            // must equal the manifest version after the fixed prefix is removed.
            require(application.size >= 112 && le32(application, 32) == 0xabcd5432.toInt()) { "缺少 ESP-IDF 应用描述" }
            require(cString(application, 80, 32) == "htp_usb" && "HTP-USB-${cString(application, 48, 32)}" == version) { "应用项目或版本与固件包不符" }
            Esp32RomFlasher.validatePlan(flashBytes, flashBytes, segments)
            // Segments come back in descending address order: application, partition table,
            // bootloader.
            return FirmwarePackage(version, board, flashBytes, segments.sortedByDescending { it.address })
        }

        // 校验 ESP32 镜像头、段校验和以及可选的内部 SHA-256
        private fun validateImage(image: ByteArray, flash: Int) {
            // The 24-byte header must carry the fixed first byte, a segment count of 1 to 16 in
            // byte 1, and zeros in bytes 12 and 13.
            require(image.size >= 24 && image[0].toInt().and(0xff) == 0xe9 && image[1].toInt().and(0xff) in 1..16 && image[12].toInt().and(0xff) == 0 && image[13].toInt().and(0xff) == 0) { "镜像不是原版 外呼宝 固件" }
            // The high nibble of byte 3 must be 2 for 4 MiB flash, and 4 otherwise, which covers
            // 16 MiB, the only other size that read accepts.
            require(image[3].toInt().and(0xff).ushr(4) == if (flash == 4 * 1024 * 1024) 2 else 4) { "镜像标注的 Flash 容量不符" }
            var offset = 24
            // The checksum XORs every segment data byte into 0xef, skipping the 8-byte segment
            // headers.
            var checksum = 0xef
            repeat(image[1].toInt().and(0xff)) {
                require(offset + 8 <= image.size) { "镜像段头不完整" }
                val length = le32(image, offset + 4)
                // le32 is signed, so a length at or above 2^31 reads as negative and is rejected
                // here.
                require(length >= 0 && length <= image.size - offset - 8) { "镜像段长度无效" }
                for (index in offset + 8 until offset + 8 + length) checksum = checksum xor image[index].toInt().and(0xff)
                offset += 8 + length
            }
            // This rounds up to the next multiple of 16 and always advances at least one byte,
            // e.g. 100 becomes 112 and 96 also becomes 112. The checksum sits in the byte just
            // before that boundary.
            offset = ((offset + 16) / 16) * 16
            require(offset - 1 < image.size && image[offset - 1].toInt().and(0xff) == checksum) { "镜像内部校验失败" }
            // A value of 1 in byte 23 means a SHA-256 of all preceding bytes must follow and end
            // the image. A value of 0 means the image ends at the boundary.
            if (image[23].toInt() == 1) {
                require(image.size == offset + 32 && image.copyOfRange(offset, offset + 32).contentEquals(Esp32RomFlasher.digest("SHA-256", image.copyOfRange(0, offset)))) { "镜像内部 SHA-256 无效" }
            } else {
                require(image[23].toInt() == 0 && image.size == offset) { "不支持此镜像封装" }
            }
        }

        private fun validatePartitions(table: ByteArray) {
            // Entries are 32 bytes each; the table needs room for at least four and may be at most
            // 4096 bytes.
            require(table.size >= 32 * 4 && table.size <= 0x1000 && table.size % 32 == 0) { "分区表格式无效" }
            val expected = listOf(
                listOf(1, 2, 0x9000, 0x6000),
                listOf(1, 1, 0xf000, 0x1000),
                listOf(0, 0, 0x10000, 0x1f0000),
            )
            expected.forEachIndexed { index, values ->
                val offset = index * 32
                // Each of the first three entries must start with 0xaa 0x50 and match the expected
                // type, subtype, offset and size, with the flags word at +28 equal to zero.
                require(
                    table[offset] == 0xaa.toByte() && table[offset + 1].toInt() == 0x50 &&
                        table[offset + 2].toInt().and(0xff) == values[0] &&
                        table[offset + 3].toInt().and(0xff) == values[1] &&
                    le32(table, offset + 4) == values[2] && le32(table, offset + 8) == values[3] &&
                        le32(table, offset + 28) == 0,
                ) { "仅支持现有设备分区布局，不能覆盖 NVS / 蓝牙配对区域" }
            }
            // When the entry at 96 starts with two 0xeb bytes, bytes 112 to 127 must hold the MD5
            // of the first 96 bytes and all bytes from 128 onward must be 0xff. Otherwise every
            // byte from 96 onward must be 0xff.
            if (table[96] == 0xeb.toByte() && table[97] == 0xeb.toByte()) {
                require(table.copyOfRange(112, 128).contentEquals(Esp32RomFlasher.digest("MD5", table.copyOfRange(0, 96)))) { "分区表 MD5 校验失败" }
            } else {
                require(table.drop(96).all { it == 0xff.toByte() }) { "分区表含有额外区域" }
                return
            }
            require(table.drop(128).all { it == 0xff.toByte() }) { "分区表含有额外区域" }
        }

        /**
         * Reads a signed little-endian int; every caller checks the buffer length beforehand.
         */
        private fun le32(bytes: ByteArray, offset: Int): Int =
            ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int
        /**
         * Takes the bytes up to the first zero in the fixed window, or the whole window if it
         * holds none.
         */
        private fun cString(bytes: ByteArray, offset: Int, size: Int): String =
            bytes.copyOfRange(offset, offset + size).takeWhile { it.toInt() != 0 }.toByteArray().toString(Charsets.UTF_8)

        /**
         * Loops because read may return fewer bytes than requested, and stops at the limit or at
         * the end of the entry; a zero-byte read just retries.
         */
        private fun InputStream.readNBytesCompat(limit: Int): ByteArray {
            val output = ByteArrayOutputStream()
            val chunk = ByteArray(4096)
            while (output.size() < limit) {
                val read = read(chunk, 0, minOf(chunk.size, limit - output.size()))
                if (read < 0) break
                if (read > 0) output.write(chunk, 0, read)
            }
            return output.toByteArray()
        }
        const val MAX_ZIP_BYTES = 4 * 1024 * 1024
    }
}
