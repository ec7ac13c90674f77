package com.weltarix.guilib.util;

/**
 * Big-endian conversions between ints and the byte fields of the SRFB packet headers.
 */
public class BytesConverter {

    /**
     * The low 24 bits of v as 3 bytes, most significant first.
     */
    public static byte[] int24_2_bytes(int v) {
        return new byte[]{(byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static int bytes_2_int24(byte[] b) {
        return bytes_2_int24(b, 0);
    }

    /**
     * Unsigned, 0 to 0xFFFFFF, so a length over 8 MiB never reads as negative.
     */
    public static int bytes_2_int24(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 16) | ((b[offset + 1] & 0xff) << 8) | (b[offset + 2] & 0xff);
    }

    public static int bytes_2_int(byte[] b) {
        return bytes_2_int(b, 0);
    }

    public static int bytes_2_int(byte[] b, int offset) {
        return (b[offset] << 24) | bytes_2_int24(b, offset + 1);
    }

    public static byte[] int_2_bytes(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
