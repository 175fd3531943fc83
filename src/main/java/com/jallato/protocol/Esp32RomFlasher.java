package com.jallato.protocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** What a firmware package needs of the ESP32 ROM flasher: its segment plan and its checks. */
public final class Esp32RomFlasher {
    private Esp32RomFlasher() {}

    /** One image written at a flash address. */
    public record Segment(int address, byte[] data) {}

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) out.append(Character.forDigit((value >> 4) & 0xF, 16)).append(Character.forDigit(value & 0xF, 16));
        return out.toString();
    }

    public static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalArgumentException("不支持的摘要算法 " + algorithm, exception);
        }
    }

    /**
     * Refuses a plan whose package flash size disagrees with the chip's, or whose segments are
     * empty, leave the flash or overlap one another.
     */
    public static void validatePlan(int packageFlashBytes, int chipFlashBytes, List<Segment> segments) {
        if (packageFlashBytes <= 0 || packageFlashBytes != chipFlashBytes) {
            throw new IllegalArgumentException("固件包 Flash 容量与设备不符");
        }
        List<Segment> ordered = new ArrayList<>(segments);
        ordered.sort(Comparator.comparingInt(Segment::address));
        long end = 0;
        for (Segment segment : ordered) {
            if (segment.address() < 0 || segment.data().length == 0
                    || (long) segment.address() + segment.data().length > packageFlashBytes) {
                throw new IllegalArgumentException("镜像超出 Flash 范围");
            }
            if (segment.address() < end) throw new IllegalArgumentException("镜像区域重叠");
            end = (long) segment.address() + segment.data().length;
        }
    }
}
