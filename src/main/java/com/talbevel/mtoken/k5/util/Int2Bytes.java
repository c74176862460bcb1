/*
 * Converts between an int and a byte array in either byte order: int2byte writes the low len bytes
 * of the value, and the bytes2int overloads read the whole array, its first len bytes, or len
 * bytes from an offset, masking each byte with 0xff so no sign bits spread.
 */
package com.talbevel.mtoken.k5.util;

/**
 * int2Bytes and vice versa
 * 
 */
public class Int2Bytes {

    public static byte[] int2byte(int value, int len, boolean isBigEnd) {
        byte[] result = new byte[len];

        if (isBigEnd) {
            for (int i = 0; i < len; i++) {
                // Byte i goes i places from the end, so 0x1234 with len 2 gives {0x12, 0x34}; the
                // loop below gives {0x34, 0x12}.
                result[len - i - 1] = (byte) ((value >> i * 8) & 0xff);
            }

            return result;
        }

        for (int i = 0; i < len; i++) {
            result[i] = (byte) ((value >> i * 8) & 0xff);
        }

        return result;
    }

    public static int bytes2int(byte[] bytes, boolean isBigEnd) {
        int addr = bytes[0] & 0xff;

        if (isBigEnd) {
            for (int i = 1; i < bytes.length; i++) {
                // Each step shifts earlier bytes up, so {0x12, 0x34} reads as 0x1234; an empty
                // array throws on bytes[0].
                addr = (addr << 8) | (bytes[i] & 0xff);
            }

            return addr;
        }

        for (int i = 1; i < bytes.length; i++) {
            addr |= (bytes[i] & 0xff) << (i * 8);
        }

        return addr;
    }

    public static int bytes2int(byte[] bytes, int len, boolean isBigEnd) {
        int addr = bytes[0] & 0xff;

        if (isBigEnd) {
            for (int i = 1; i < len; i++) {
                addr = (addr << 8) | (bytes[i] & 0xff);
            }

            return addr;
        }

        for (int i = 1; i < len; i++) {
            addr |= (bytes[i] & 0xff) << (i * 8);
        }

        return addr;
    }

    public static int bytes2int(byte[] bytes, int off, int len, boolean isBigEnd) {
        // Reads bytes off through off + len - 1, which must lie inside the array.
        int addr = bytes[off] & 0xff;

        if (isBigEnd) {
            for (int i = 1; i < len; i++) {
                addr = (addr << 8) | (bytes[off + i] & 0xff);
            }

            return addr;
        }

        for (int i = 1; i < len; i++) {
            addr |= (bytes[off + i] & 0xff) << (i * 8);
        }

        return addr;
    }
}
