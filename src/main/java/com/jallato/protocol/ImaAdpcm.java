package com.jallato.protocol;

/**
 * IMA ADPCM for one frame of 16-bit little-endian mono PCM. Each frame stands alone: a 4-byte
 * header (first sample, little-endian, then the step index and a zero byte) is followed by one
 * 4-bit code a sample, the earlier sample in the low nibble.
 */
public final class ImaAdpcm {
    private ImaAdpcm() {}

    static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8};
    static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60,
            66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
            408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878,
            2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845,
            8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086,
            29794, 32767};

    public static byte[] encode(byte[] pcm16le) {
        int samples = pcm16le.length / 2;
        byte[] out = new byte[4 + (samples + 1) / 2];
        int predicted = sample(pcm16le, 0);
        int index = 0;
        out[0] = (byte) predicted;
        out[1] = (byte) (predicted >> 8);
        out[2] = (byte) index;
        for (int n = 0; n < samples; n++) {
            int step = STEP_TABLE[index];
            int difference = sample(pcm16le, n) - predicted;
            int code = 0;
            if (difference < 0) {
                code = 8;
                difference = -difference;
            }
            // The decoder rebuilds the same delta from the code, so the predictor tracks what it hears.
            int delta = step >> 3;
            if (difference >= step) { code |= 4; difference -= step; delta += step; }
            if (difference >= step >> 1) { code |= 2; difference -= step >> 1; delta += step >> 1; }
            if (difference >= step >> 2) { code |= 1; delta += step >> 2; }
            predicted = Math.max(-32768, Math.min(32767, predicted + ((code & 8) != 0 ? -delta : delta)));
            index = Math.max(0, Math.min(88, index + INDEX_TABLE[code & 7]));
            out[4 + n / 2] |= (byte) ((n & 1) == 0 ? code : code << 4);
        }
        return out;
    }

    private static int sample(byte[] pcm, int n) {
        return (short) ((pcm[2 * n] & 0xFF) | (pcm[2 * n + 1] << 8));
    }
}
