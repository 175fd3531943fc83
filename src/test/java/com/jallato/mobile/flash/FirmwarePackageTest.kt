package com.jallato.mobile.flash

import com.jallato.protocol.Esp32RomFlasher
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FirmwarePackageTest {
    private fun le32(value: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()

    /** An ESP32 image of one segment, with its checksum and, when asked, its SHA-256. */
    private fun image(data: ByteArray, hashed: Boolean): ByteArray {
        val header = ByteArray(24).also { it[0] = 0xe9.toByte(); it[1] = 1; it[3] = 0x20; it[23] = if (hashed) 1 else 0 }
        val body = header + le32(0x3f400020) + le32(data.size) + data
        val padded = body.copyOf((body.size + 16) / 16 * 16)
        padded[padded.size - 1] = data.fold(0xef) { sum, byte -> sum xor (byte.toInt() and 0xff) }.toByte()
        return if (hashed) padded + Esp32RomFlasher.digest("SHA-256", padded) else padded
    }

    private val application = image(ByteArray(96).also { data ->
        le32(0xabcd5432.toInt()).copyInto(data, 0)
        "1.2.3".toByteArray().copyInto(data, 16)
        "htp_usb".toByteArray().copyInto(data, 48)
    }, hashed = true)

    private val partitions = ByteArray(160) { 0xff.toByte() }.also { table ->
        listOf(listOf(1, 2, 0x9000, 0x6000), listOf(1, 1, 0xf000, 0x1000), listOf(0, 0, 0x10000, 0x1f0000)).forEachIndexed { index, entry ->
            (byteArrayOf(0xaa.toByte(), 0x50, entry[0].toByte(), entry[1].toByte()) + le32(entry[2]) + le32(entry[3]) + ByteArray(20)).copyInto(table, index * 32)
        }
        table[96] = 0xeb.toByte(); table[97] = 0xeb.toByte()
        Esp32RomFlasher.digest("MD5", table.copyOfRange(0, 96)).copyInto(table, 112)
    }

    private fun read(
        board: String = "generic",
        bootloader: ByteArray = image(ByteArray(16) { it.toByte() }, hashed = false),
        table: ByteArray = partitions,
        hash: (String, ByteArray) -> String = { _, data -> Esp32RomFlasher.hex(Esp32RomFlasher.digest("SHA-256", data)) },
        extra: String? = null,
        skip: String? = null,
    ): Result<FirmwarePackage> {
        val images = linkedMapOf("bootloader.bin" to (0x1000 to bootloader), "partition-table.bin" to (0x8000 to table), "application.bin" to (0x10000 to application))
        val parts = images.entries.joinToString(",") { (name, image) ->
            """{"file":"$name","offset":${image.first},"size":${image.second.size},"sha256":"${hash(name, image.second)}"}"""
        }
        val manifest = """{"format":1,"chip":"esp32","flashBytes":4194304,"board":"$board","version":"HTP-USB-1.2.3","parts":[$parts]}"""
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            (images.mapValues { it.value.second } + ("manifest.json" to manifest.toByteArray()) + listOfNotNull(extra?.let { it to ByteArray(1) }))
                .filterKeys { it != skip }
                .forEach { (name, data) -> out.putNextEntry(ZipEntry(name)); out.write(data); out.closeEntry() }
        }
        return runCatching { FirmwarePackage.read(ByteArrayInputStream(zip.toByteArray())) }
    }

    @Test fun readsAPackage() {
        val firmware = read().getOrThrow()
        assertEquals("HTP-USB-1.2.3 · generic · 4MB", firmware.summary)
        assertEquals(listOf(0x10000, 0x8000, 0x1000), firmware.segments.map { it.address })
        assertEquals(application.toList(), firmware.segments[0].data.toList())
    }

    @Test fun refusesBadPackages() {
        val message = { result: Result<FirmwarePackage> -> (result.exceptionOrNull() as IllegalArgumentException).message }
        assertEquals("固件包 SHA-256 校验失败", message(read(hash = { _, _ -> "00" })))
        assertEquals("固件包含有不支持的文件", message(read(extra = "notes.txt")))
        assertEquals("固件包缺少 manifest 或必要镜像", message(read(skip = "bootloader.bin")))
        assertEquals("板型和容量不匹配", message(read(board = "wrover-e")))
        assertEquals("分区表 MD5 校验失败", message(read(table = partitions.copyOf().also { it[120] = 0 })))
        assertEquals("分区表含有额外区域", message(read(table = partitions.copyOf().also { it[96] = 0 })))
        // A bootloader that runs into the partition table is refused by the flash plan.
        assertEquals("镜像区域重叠", message(read(bootloader = image(ByteArray(0x7000), hashed = false))))
    }
}
