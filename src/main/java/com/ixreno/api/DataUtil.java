package com.ixreno.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DataUtil {

    private DataUtil() {
    }

    /**
     * Two hex digits per byte, either case, no separators ("1A2b" gives 0x1A 0x2B).
     */
    public static byte[] hexToByteArray(String hex) {
        // An odd length drops the last digit, so "ABC" gives the single byte 0xAB. A character
        // that is not a hex digit makes parseInt throw.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Parsing goes through an int, so "FF" becomes the byte -1.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Upper-case hex with a space between bytes, as the logs print responses ("00 87").
     */
    public static String byteArrayToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }

    /**
     * Packets of size bytes in order; the last one holds what is left and can be shorter.
     */
    public static List<byte[]> splitData(byte[] data, int size) {
        List<byte[]> packets = new ArrayList<>();
        // size must be above zero, or the loop never ends. Five bytes with size 2 give packets of
        // 2, 2 and 1 bytes. Empty data gives an empty list.
        for (int i = 0; i < data.length; i += size) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(i + size, data.length)));
        }
        return packets;
    }

    /**
     * The bytes of hexToByteArray in reverse order, so "00011000" gives 0x00 0x10 0x01 0x00
     * (a big-endian hex number written little-endian).
     */
    public static byte[] hexToReversedByteArray(String hex) {
        byte[] data = hexToByteArray(hex);
        // Swaps in place from both ends. With an odd count the middle byte stays where it is.
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte b = data[i];
            data[i] = data[j];
            data[j] = b;
        }
        return data;
    }
}
