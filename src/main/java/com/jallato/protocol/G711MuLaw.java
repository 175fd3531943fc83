package com.jallato.protocol;

/** ITU-T G.711 mu-law: one byte a sample of 16-bit little-endian mono PCM. */
public final class G711MuLaw {
    private G711MuLaw() {}

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    public static byte[] encode(byte[] pcm16le) {
        if ((pcm16le.length & 1) != 0) throw new IllegalArgumentException("PCM16 frame");
        byte[] out = new byte[pcm16le.length / 2];
        for (int n = 0; n < out.length; n++) {
            int value = (short) ((pcm16le[2 * n] & 0xFF) | (pcm16le[2 * n + 1] << 8));
            int sign = value < 0 ? 0x80 : 0;
            int magnitude = Math.min(Math.abs(value), CLIP) + BIAS;
            // The segment is the position of the highest set bit above bit 7.
            int exponent = 7;
            while (exponent > 0 && (magnitude & (0x4000 >> (7 - exponent))) == 0) exponent--;
            int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
            out[n] = (byte) ~(sign | (exponent << 4) | mantissa);
        }
        return out;
    }
}
