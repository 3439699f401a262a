/*
 * Static helpers that move integers between big-endian byte arrays, packed decimal (BCD) nibbles
 * and hex text, and print byte arrays and buffers as hex. Every multi-byte integer conversion puts
 * the most significant byte first. The BCD and hex-nibble encoders prefill the output with 0xFF
 * and use nibble 15 as filler, and toBCDString and toHexString stop at the first 15 nibble, so
 * encoded values read back without their padding. A 128-entry table filled once at class load
 * decides which bytes isAsciiString accepts.
 */
package com.norvilix.utms.uTMS_Util;

import com.norvilix.ualib.util.ByteBufferWrapper;

import java.nio.ByteBuffer;

public class ByteUtil {
    /**
     * Indexed by ASCII code 0 to 127; only letters, digits, space, tab, CR, LF and the listed
     * punctuation are true, so backslash, DEL and the other control codes stay false.
     */
    private static boolean[] isPrintable = new boolean[128];
    static {
        for (char b='A'; b<='Z'; b++) isPrintable[b] = true;
        for (char b='a'; b<='z'; b++) isPrintable[b] = true;
        for (char b='0'; b<='9'; b++) isPrintable[b] = true;
        isPrintable[' '] = true;
        isPrintable['\''] = true;
        isPrintable['('] = true;
        isPrintable[')'] = true;
        isPrintable['+'] = true;
        isPrintable[','] = true;
        isPrintable['-'] = true;
        isPrintable['.'] = true;
        isPrintable['/'] = true;
        isPrintable[':'] = true;
        isPrintable['='] = true;
        isPrintable['?'] = true;
        isPrintable['_'] = true;
        isPrintable[';'] = true;
        isPrintable['\"'] = true;
        isPrintable['['] = true;
        isPrintable[']'] = true;
        isPrintable['<'] = true;
        isPrintable['>'] = true;
        isPrintable['\r'] = true;
        isPrintable['\n'] = true;
        isPrintable['\t'] = true;
        isPrintable['&'] = true;
        isPrintable['!'] = true;
        isPrintable['@'] = true;
        isPrintable['#'] = true;
        isPrintable['$'] = true;
        isPrintable['%'] = true;
        isPrintable['^'] = true;
        isPrintable['*'] = true;
        isPrintable['+'] = true;
        isPrintable['|'] = true;
        isPrintable['{'] = true;
        isPrintable['}'] = true;
        isPrintable['~'] = true;
        isPrintable['`'] = true;
    }

    /**
     * Masking drops the sign extension of the byte-to-int widening: byte 0xFF gives 255, not -1.
     */
    public static int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }

    // 3 개의 Byte 로 길이를 표현한다.
    public static int getLengthFrom3Bytes (byte [] bytes) {
        // Reads only the first three bytes, big-endian; fewer than three throws
        // ArrayIndexOutOfBoundsException. Example {0x01,0x02,0x03} gives 65536 + 512 + 3 = 66051.
        return (unsignedByteToInt(bytes[0]) << 16) + (unsignedByteToInt(bytes[1]) << 8) + unsignedByteToInt(bytes[2]);
    }

    /**
     * Lengths 2 to 4 are read big-endian with each byte unsigned, e.g. {0x01,0x00} gives 256, but
     * a single byte is returned signed (0xFF gives -1) and a 4-byte value with the top bit set
     * comes out negative. Any other length, including empty, returns -1, which cannot be told
     * apart from a decoded -1.
     */
    public static int toInt(byte [] data) {
        if (data.length == 1) {
            return data[0];
        } else if (data.length == 2) {
            return (unsignedByteToInt(data[0]) << 8) + unsignedByteToInt(data[1]);
        } else if (data.length == 3) {
            return (unsignedByteToInt(data[0]) << 16) + (unsignedByteToInt(data[1]) << 8) + unsignedByteToInt(data[2]);
        } else if (data.length == 4) {
            return (unsignedByteToInt(data[0]) << 24) + (unsignedByteToInt(data[1]) << 16) + (unsignedByteToInt(data[2]) << 8) + unsignedByteToInt(data[3]);
        }
        return -1;
    }

    /**
     * Only a lowercase "0x" prefix is stripped; pairs of hex digits become bytes, an odd trailing
     * digit is dropped by the floor in length / 2, and a non-hex pair throws
     * NumberFormatException. Example "0x1aff" gives {0x1a, (byte) 0xff}.
     */
    public static byte[] hexStrToOctet(String hexStr) {
        if (hexStr.startsWith("0x")) {
            hexStr = hexStr.substring(2);
        }
        byte[] ret = new byte[hexStr.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }

    /**
     * Keeps only the low 16 bits, high byte first: 0x12345 gives {0x23, 0x45}.
     */
    public static byte[] toBytes4Short (int number) {
        byte[] ret = new byte[2];
        ret[0] = (byte)(number>>8);
        ret[1] = (byte)(number);
        return ret;
    }

    /**
     * Four bytes, high byte first: 258 gives {0x00, 0x00, 0x01, 0x02}.
     */
    public static byte[] toBytes (int number) {
        byte[] ret = new byte[4];
        ret[0] = (byte)(number>>24);
        ret[1] = (byte)(number>>16);
        ret[2] = (byte)(number>>8);
        ret[3] = (byte)(number);
        return ret;
    }

    public static byte[] toBytes (long number) {
        byte[] ret = new byte[8];
        ret[0] = (byte)(number>>56);
        ret[1] = (byte)(number>>48);
        ret[2] = (byte)(number>>40);
        ret[3] = (byte)(number>>32);
        ret[4] = (byte)(number>>24);
        ret[5] = (byte)(number>>16);
        ret[6] = (byte)(number>>8);
        ret[7] = (byte)(number);
        return ret;
    }

    /**
     * Picks the shortest two's complement length whose signed range holds the value; 8388607 and
     * -8388608 are the 3-byte limits. Example 200 exceeds 127, so it takes two bytes {0x00, (byte)
     * 0xC8}, while -128 fits one byte {0x80}.
     */
    public static byte[] toMinimumBytes (int number) {
        byte[] ret = null;
        if (number <= Byte.MAX_VALUE && number >= Byte.MIN_VALUE) {
            ret = new byte[1];
            ret[0] = (byte) number;
        } else if (number <= Short.MAX_VALUE && number >= Short.MIN_VALUE) {
            ret = new byte[2];
            ret[0] = (byte) (number >> 8);
            ret[1] = (byte) (number);
        } else if (number <= 8388607 && number >= -8388608) {
            ret = new byte[3];
            ret[0] = (byte) (number >> 16);
            ret[1] = (byte) (number >> 8);
            ret[2] = (byte) (number);
        } else {
            ret = new byte[4];
            ret[0] = (byte) (number >> 24);
            ret[1] = (byte) (number >> 16);
            ret[2] = (byte) (number >> 8);
            ret[3] = (byte) (number);
        }

        return ret;
    }

    /**
     * Values in int range go to the int overload; the rest take 5 to 7 bytes by the signed limits
     * of 40, 48 and 56 bits, and the last branch covers every long so ret is never null. Example
     * 4294967296 gives five bytes {0x01, 0, 0, 0, 0}.
     */
    public static byte[] toMinimumBytes (long number) {
        byte[] ret = null;
        if (number <= Integer.MAX_VALUE && number >= Integer.MIN_VALUE) {
            return toMinimumBytes((int)number);
        } else if (number <= 549755813887L && number >= -549755813888L) {
            ret = new byte[5];
            ret[0] = (byte)(number>>32);
            ret[1] = (byte)(number>>24);
            ret[2] = (byte)(number>>16);
            ret[3] = (byte)(number>>8);
            ret[4] = (byte)(number);
        } else if (number <= 140737488355327L && number >= -140737488355328L) {
            ret = new byte[6];
            ret[0] = (byte)(number>>40);
            ret[1] = (byte)(number>>32);
            ret[2] = (byte)(number>>24);
            ret[3] = (byte)(number>>16);
            ret[4] = (byte)(number>>8);
            ret[5] = (byte)(number);
        } else if (number <= 36028797018963967L && number >= -36028797018963968L) {
            ret = new byte[7];
            ret[0] = (byte)(number>>48);
            ret[1] = (byte)(number>>40);
            ret[2] = (byte)(number>>32);
            ret[3] = (byte)(number>>24);
            ret[4] = (byte)(number>>16);
            ret[5] = (byte)(number>>8);
            ret[6] = (byte)(number);
        } else if (number <= Long.MAX_VALUE && number >= Long.MIN_VALUE) {
            ret = new byte[8];
            ret[0] = (byte)(number>>56);
            ret[1] = (byte)(number>>48);
            ret[2] = (byte)(number>>40);
            ret[3] = (byte)(number>>32);
            ret[4] = (byte)(number>>24);
            ret[5] = (byte)(number>>16);
            ret[6] = (byte)(number>>8);
            ret[7] = (byte)(number);
        }
        return ret;
    }

    /**
     * Reads the low nibble first, then the high nibble, and skips a high nibble of 15 as filler
     * without stopping. Example {0x21, 0xF3} gives "12" then "3", so "123".
     */
    public static String toNBCDString(byte[] data) {
        StringBuilder buf = new StringBuilder();

        for(int i = 0; i < data.length; ++i) {
            buf.append((int)data[i] & 15);
            if (((int)data[i] & 240) != 240) {
                buf.append(((int)data[i] & 240) >> 4);
            }
        }

        return buf.toString();
    }

    /**
     * High nibble first, and the scan ends at the first nibble of 15 in either half. Example
     * {0x12, 0x3F, 0x45} gives "12", then "3", then stops, so "123".
     */
    public static String toBCDString(byte[] data) {
        StringBuilder buf = new StringBuilder();

        for(int i = 0; i < data.length; ++i) {
            if (((int)data[i] & 240) == 240) {
                break;
            }

            buf.append(((int)data[i] & 240) >> 4);
            if (((int)data[i] & 15) == 15) {
                break;
            }

            buf.append((int)data[i] & 15);
        }

        return buf.toString();
    }

    /**
     * Same nibble order and stop rule as toBCDString, but each nibble is formatted with "%x";
     * masking with 15 after the shift removes the sign bits of negative bytes.
     */
    public static String toHexString(byte[] data) {
        StringBuilder buf = new StringBuilder();

        for(int i = 0; i < data.length; ++i) {
            if (((int)data[i] & 240) == 240) {
                break;
            }

            buf.append(StringUtil.sprintf("%x", (int)data[i] >> 4 & 15));
            if (((int)data[i] & 15) == 15) {
                break;
            }

            buf.append(StringUtil.sprintf("%x", (int)data[i] & 15));
        }

        return buf.toString();
    }

    /**
     * An empty digit string, such as from a leading 0xFF byte, or a value beyond int range throws
     * NumberFormatException and yields 0, so 0 also marks failure. Example {0x12, 0x34, 0xFF}
     * gives 1234.
     */
    public static int cvtBCDBytesToInteger(byte[] data) {
        String value = toBCDString(data);
        int intValue = 0;

        try {
            intValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            intValue = 0;
        }

        return intValue;
    }

    /**
     * Same as the int version, with a long result holding up to 19 digits; an empty or overflowing
     * string also gives 0.
     */
    public static long cvtBCDBytesToLong(byte[] data) {
        String value = toBCDString(data);
        long longValue = 0L;

        try {
            longValue = Long.parseLong(value);
        } catch (NumberFormatException e) {
            longValue = 0L;
        }

        return longValue;
    }

    /**
     * Packs two decimal digits per byte, first character in the high nibble; an odd count ends
     * with filler 15, unused bytes stay 0xFF, and digits beyond 2 * size are dropped. Example
     * "12345" with size 4 gives {0x12, 0x34, 0x5F, 0xFF}. An empty string makes dval zero-length,
     * so the write to dval[0] throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] toBCDBytes(String data, int size) {
        int[] dval = new int[data.length()];
        byte[] hex = new byte[size];
        dval[0] = 15;

        int i;
        for(i = data.length() - 1; i >= 0; --i) {
            dval[i] = Character.digit(data.charAt(i), 10);
        }

        for(int j = 0; j < size; ++j) {
            hex[j] = -1;
        }

        i = 0;
        int len = data.length();

        int j;
        for(j = 0; i < len && j < size; ++j) {
            if (i + 1 < len) {
                hex[j] = (byte)(dval[i] << 4 | dval[i + 1]);
            } else {
                hex[j] = (byte)(dval[i] << 4 | 15);
            }

            i += 2;
        }

        return hex;
    }

    /**
     * Widens to long and reuses the long encoder.
     */
    public static byte[] toBCDBytes(int intVal, int size) {
        return toBCDBytes((long)intVal, size);
    }

    /**
     * Negative values are clamped to 0. dval[1..i] collects decimal digits least significant
     * first, and dval[0] = 15 sits below the lowest digit as filler; a 50-slot array covers the 19
     * digits a long can have.
     */
    public static byte[] toBCDBytes(long intVal, int size) {
        int[] dval = new int[50];
        byte[] hex = new byte[size];
        if (intVal < 0L) {
            intVal = 0L;
        }

        dval[0] = 15;

        int i;
        int j;
        for(i = 1; i < dval.length; ++i) {
            dval[i] = (int)(intVal % 10);
            intVal /= 10L;
            if (intVal == 0L) {
                break;
            }
        }

        for(j = 0; j < size; ++j) {
            hex[j] = -1;
        }

        // Walks from the most significant digit down, two per byte, so an odd count picks up the
        // filler and a short size keeps the leading digits. Example 123 with size 3: i = 3 packs
        // 0x12, i = 1 packs 3 with filler to 0x3F, and the last byte stays 0xFF. Zero gives 0x0F.
        for(j = 0; i > 0 && j < size; ++j) {
            hex[j] = (byte)(dval[i] << 4 | dval[i - 1]);
            i -= 2;
        }

        return hex;
    }

    public static byte[] toHexBytes(int intVal, int size) {
        return toHexBytes((long) intVal, size);
    }

    /**
     * Same layout as the long BCD encoder but with base-16 digits. Example 0x1A3 with size 2:
     * digits 3, 10, 1 give {0x1A, 0x3F}.
     */
    public static byte[] toHexBytes(long intVal, int size) {
        int[] dval = new int[50];
        byte[] hex = new byte[size];

        if (intVal < 0L) {
            intVal = 0L;
        }

        dval[0] = 15;

        int i;
        int j;
        for(i = 1; i < dval.length; ++i) {
            dval[i] = (int)(intVal % 16);
            intVal /= 16L;
            if (intVal == 0L) {
                break;
            }
        }

        for(j = 0; j < size; ++j) {
            hex[j] = -1;
        }

        for(j = 0; i > 0 && j < size; ++j) {
            hex[j] = (byte)(dval[i] << 4 | dval[i - 1]);
            i -= 2;
        }

        return hex;
    }

    /**
     * Tens go in the high nibble and units in the low, so 45 gives 0x45; values of 100 or more
     * overflow the high nibble, e.g. 123 gives 12 << 4 | 3 = 0xC3.
     */
    public static byte toBCDByte(int intVal) {
        if (intVal < 0) {
            intVal = 0;
        }

        byte hex = (byte) (intVal / 10 << 4 | intVal % 10);
        return hex;
    }

    public static String toString(byte data) {
        return StringUtil.sprintf("0x%02x", data);
    }

    /**
     * Two hex digits per byte after a single "0x"; an empty array gives "" rather than "0x".
     */
    public static String toString(byte[] data) {
        StringBuilder buf = new StringBuilder();
        if (data.length > 0) {
            buf.append("0x");
            for(int i = 0; i < data.length; ++i) {
                buf.append(StringUtil.sprintf("%02x", data[i]));
            }
        }
        return buf.toString();
    }
    public static String toString(ByteBuffer data) {
        return toStringToLimit(data);
    }

    public static String toString(ByteBufferWrapper data) {
        return toStringToLimit(data);
    }

    /**
     * Uses absolute get(i) from index 0 up to limit, so position is left unchanged and bytes
     * before the position are included.
     */
    public static String toStringToLimit(ByteBuffer data) {
        StringBuilder buf = new StringBuilder();
        if (data.limit() > 0) {
            buf.append("0x");
            for(int i = 0; i < data.limit(); ++i) {
                buf.append(StringUtil.sprintf("%02x", data.get(i)));
            }
        }
        return buf.toString();
    }

    /**
     * Same loop as the ByteBuffer version, over the wrapper's limit and indexed get.
     */
    public static String toStringToLimit(ByteBufferWrapper data) {
        StringBuilder buf = new StringBuilder();
        if (data.limit() > 0) {
            buf.append("0x");
            for(int i = 0; i < data.limit(); ++i) {
                buf.append(StringUtil.sprintf("%02x", data.get(i)));
            }
        }
        return buf.toString();
    }
    /**
     * Dumps bytes from 0 up to position, adding a space after every eighth byte and a newline
     * after every sixteenth, e.g. i = 7 gives a space and i = 15 a newline. The guard tests limit,
     * so a buffer with limit above 0 and position 0 gives just "0x".
     */
    public static String toStringToPosition(ByteBuffer data) {
        StringBuilder buf = new StringBuilder();
        if (data.limit() > 0) {
            buf.append("0x");
            for(int i = 0; i < data.position(); ++i) {
                buf.append(StringUtil.sprintf("%02x", data.get(i)));
                if (i%16 == 15)  {
                    buf.append("\n");
                } else if (i%8 == 7) {
                    buf.append(" ");
                }
            }
        }
        return buf.toString();
    }

    /**
     * Same range as the ByteBuffer version, without the space and newline grouping.
     */
    public static String toStringToPosition(ByteBufferWrapper data) {
        StringBuilder buf = new StringBuilder();
        if (data.limit() > 0) {
            buf.append("0x");
            for(int i = 0; i < data.position(); ++i) {
                buf.append(StringUtil.sprintf("%02x", data.get(i)));
            }
        }
        return buf.toString();
    }

    /**
     * One byte is returned signed; two bytes are combined big-endian and cast, so {0xFF, 0xFF}
     * gives -1; any other length also returns -1.
     */
    public static short toShort(byte[] data) {
        if (data.length == 1) {
            return data[0];
        } else {
            return data.length == 2 ? (short)((unsignedByteToInt(data[0]) << 8) + unsignedByteToInt(data[1])) : -1;
        }
    }

    /**
     * null gives false and an empty array gives true. The high-bit test runs first because a byte
     * of 0x80 or more is negative as an int and would index the table out of bounds.
     */
    public static boolean isAsciiString(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        for(int i=0; i<bytes.length; i++) {
            if ((((int)bytes[i] & 0x80) != 0) || !isPrintable[(int)bytes[i]]) {
                return false;
            }
        }
        return true;
    }

}
