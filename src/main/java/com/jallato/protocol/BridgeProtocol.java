/*
 * Builds and parses the framed byte stream that carries audio and events. Each frame is 0xAA 0x55,
 * a type byte, a little-endian 16-bit payload length and up to 2048 payload bytes. encode writes
 * that layout, and command and the three audio builders prepend their own payload header before
 * calling it. Parser rebuilds frames from arbitrary byte chunks and keeps its state across feed
 * calls, so a frame split over several reads still completes.
 */
package com.jallato.protocol;

import java.util.Arrays;
import java.util.function.Consumer;

public final class BridgeProtocol {
    private BridgeProtocol() {}

    public static final int AUDIO_OUT = 1;
    public static final int AUDIO_IN = 2;
    public static final int EVENT = 3;
    /**
     * Upper bound on payload length, which both encode and Parser reject when exceeded.
     */
    public static final int MAX_PAYLOAD = 2048;

    public record Frame(int type, byte[] payload) {}

    public static byte[] encode(int type, byte[] payload) {
        if (type < AUDIO_OUT || type > EVENT || payload.length > MAX_PAYLOAD) {
            throw new IllegalArgumentException("Invalid frame");
        }
        // Five header bytes come before the payload, so a 300-byte payload gets the length bytes
        // 0x2C then 0x01.
        byte[] out = new byte[payload.length + 5];
        out[0] = (byte) 0xAA;
        out[1] = (byte) 0x55;
        out[2] = (byte) type;
        out[3] = (byte) payload.length;
        out[4] = (byte) (payload.length >>> 8);
        System.arraycopy(payload, 0, out, 5, payload.length);
        return out;
    }

    public static byte[] command(int command, byte[] arguments) {
        // The command byte leads the payload, so arguments longer than 2047 bytes make encode
        // throw.
        byte[] payload = new byte[arguments.length + 1];
        payload[0] = (byte) command;
        System.arraycopy(arguments, 0, payload, 1, arguments.length);
        return encode(EVENT, payload);
    }

    public static byte[] pcmInput(byte[] pcm, int rate) {
        // The PCM must hold whole 16-bit samples and leave room for the 4-byte audio header inside
        // MAX_PAYLOAD.
        if ((pcm.length & 1) != 0 || pcm.length > MAX_PAYLOAD - 4 || rate < 8000 || rate > 48000) {
            throw new IllegalArgumentException("Invalid PCM16 frame");
        }
        byte[] payload = new byte[pcm.length + 4];
        payload[0] = 0; // PCM16
        // The audio header is a codec byte, the sample rate low byte then high byte, and the
        // channel count, so 16000 is written as 0x80, 0x3E.
        payload[1] = (byte) rate;
        payload[2] = (byte) (rate >>> 8);
        payload[3] = 1; // Monaural
        System.arraycopy(pcm, 0, payload, 4, pcm.length);
        return encode(AUDIO_IN, payload);
    }

    public static byte[] adpcmInput(byte[] pcm, int rate) {
        // rate / 25 bytes is 20 ms of 16-bit samples: 320 bytes at 8000 Hz and 640 bytes at 16000
        // Hz.
        if ((rate != 8_000 && rate != 16_000) || pcm.length != rate / 25) {
            throw new IllegalArgumentException("IMA 20ms PCM");
        }
        byte[] encoded = ImaAdpcm.encode(pcm);
        byte[] payload = new byte[encoded.length + 4];
        payload[0] = 4; // IMA ADPCM
        payload[1] = (byte) rate;
        payload[2] = (byte) (rate >> 8);
        payload[3] = 1;
        System.arraycopy(encoded, 0, payload, 4, encoded.length);
        return encode(AUDIO_IN, payload);
    }

    public static byte[] muLawInput(byte[] pcm, int rate) {
        // Up to 640 input bytes are accepted, and the encoded payload plus its header must still
        // fit MAX_PAYLOAD or encode throws.
        if (pcm.length > 640 || pcm.length == 0 || (rate != 8_000 && rate != 16_000)) {
            throw new IllegalArgumentException("Bluetooth audio frame");
        }
        byte[] encoded = G711MuLaw.encode(pcm);
        byte[] payload = new byte[encoded.length + 4];
        payload[0] = 3; // G.711 mu-law
        payload[1] = (byte) rate;
        payload[2] = (byte) (rate >> 8);
        payload[3] = 1;
        System.arraycopy(encoded, 0, payload, 4, encoded.length);
        return encode(AUDIO_IN, payload);
    }

    public static final class Parser {
        private final byte[] payload = new byte[MAX_PAYLOAD];
        /**
         * State 0 hunts for 0xAA, 1 expects 0x55, 2 reads the type, 3 and 4 read the length, and 5
         * collects the payload.
         */
        private int state;
        private int type;
        private int length;
        private int position;
        private long discarded;
        private long malformed;

        public long discardedBytes() { return discarded; }
        public long malformedHeaders() { return malformed; }

        public void feed(byte[] source, int count, Consumer<Frame> listener) {
            if (count < 0 || count > source.length) throw new IllegalArgumentException("Invalid count");
            for (int index = 0; index < count; index++) {
                int value = source[index] & 0xFF;
                switch (state) {
                    case 0 -> {
                        if (value == 0xAA) state = 1;
                        else discarded++;   // Count bytes outside any frame.
                    }
                    // A repeated 0xAA keeps waiting for 0x55, so AA AA 55 still syncs, while any
                    // other byte restarts the hunt without being counted.
                    case 1 -> state = value == 0x55 ? 2 : (value == 0xAA ? 1 : 0);
                    case 2 -> {
                        type = value;
                        state = type >= AUDIO_OUT && type <= EVENT ? 3 :
                                (value == 0xAA ? 1 : 0);
                    }
                    case 3 -> {
                        length = value;
                        state = 4;
                    }
                    case 4 -> {
                        length |= value << 8;
                        position = 0;
                        // An oversized length is counted as malformed and restarts the hunt, so
                        // the bytes that follow are scanned as noise.
                        if (length > MAX_PAYLOAD) {
                            state = 0;
                            malformed++;
                        } else if (length == 0) {
                            state = 0;
                            listener.accept(new Frame(type, new byte[0]));
                        } else {
                            state = 5;
                        }
                    }
                    case 5 -> {
                        payload[position++] = (byte) value;
                        if (position == length) {
                            // The state resets before the listener runs, and the payload is copied
                            // because the buffer is reused for the next frame.
                            state = 0;
                            listener.accept(new Frame(type, Arrays.copyOf(payload, length)));
                        }
                    }
                    default -> throw new IllegalStateException("Parser state");
                }
            }
        }
    }
}
