package org.sybelix.codec.binary.util;

/**
 * Base64 (RFC 4648 alphabet, '=' padding, no line breaks): encode for whole arrays, decode
 * through BaseNCodec.
 */
public class Base64 extends BaseNCodec {
    private static final byte[] alphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    private static final byte[] values = new byte[128];

    static {
        java.util.Arrays.fill(values, (byte) -1);
        for (int i = 0; i < alphabet.length; i++) values[alphabet[i]] = (byte) i;
    }

    // Bits of the group being decoded; the byte casts below drop what earlier groups left.
    private int bits;

    public Base64() {
        super(3, 4, 0, 0);
    }

    public byte[] encode(byte[] data) {
        if (data == null) return null;
        byte[] out = new byte[(data.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            int n = Math.min(3, data.length - i);
            int group = (data[i] & 0xFF) << 16;
            if (n > 1) group |= (data[i + 1] & 0xFF) << 8;
            if (n > 2) group |= data[i + 2] & 0xFF;
            out[o++] = alphabet[(group >> 18) & 63];
            out[o++] = alphabet[(group >> 12) & 63];
            out[o++] = n > 1 ? alphabet[(group >> 6) & 63] : pad;
            out[o++] = n > 2 ? alphabet[group & 63] : pad;
        }
        return out;
    }

    /**
     * Decodes length bytes; a negative length (or a pad) ends the input and writes out the bytes
     * of a last, partial group. Characters outside the alphabet are skipped.
     */
    void process(byte[] input, int offset, int length) {
        if (eof) return;
        if (length < 0) eof = true;
        for (int i = 0; i < length && !eof; i++) {
            byte value = input[offset + i];
            if (value == pad) {
                eof = true;
            } else if (isInAlphabet(value)) {
                bits = (bits << 6) | values[value];
                modulus = (modulus + 1) % 4;
                if (modulus == 0) {
                    ensureCapacity(3);
                    buffer[pos++] = (byte) (bits >> 16);
                    buffer[pos++] = (byte) (bits >> 8);
                    buffer[pos++] = (byte) bits;
                }
            }
        }
        if (eof && modulus > 1) {
            ensureCapacity(2);
            if (modulus == 2) {
                buffer[pos++] = (byte) (bits >> 4);
            } else {
                buffer[pos++] = (byte) (bits >> 10);
                buffer[pos++] = (byte) (bits >> 2);
            }
            modulus = 0;
        }
    }

    protected boolean isInAlphabet(byte value) {
        return value >= 0 && values[value] != -1;
    }
}
