package com.ixreno.ble;

import android.util.SparseArray;

import java.util.Arrays;

/**
 * The advertisement's data structures, each kept under its AD type. A type that appears twice
 * keeps the later data.
 */
public final class LeScanRecord {
    /**
     * Keyed by AD type; put replaces the data of an earlier structure of the same type.
     */
    private final SparseArray<byte[]> dataByType = new SparseArray<>();

    private LeScanRecord() {
    }

    /**
     * Each structure is one length byte (counting the type byte and the data), one type byte and
     * the data. A zero length ends the significant part, and what follows is padding. Null input,
     * or a structure that runs past the end of the bytes, gives an empty record.
     */
    public static LeScanRecord parseFromBytes(byte[] bytes) {
        LeScanRecord record = new LeScanRecord();
        if (bytes == null) {
            return record;
        }
        int pos = 0;
        while (pos < bytes.length) {
            // Masked with 0xFF so lengths 128 to 255 read as positive.
            int length = bytes[pos++] & 0xFF;
            if (length == 0) {
                break;
            }
            // The length covers the type byte and the data, so pos + length is the next length
            // byte. For example, 02 01 06 gives type 0x01 with the data 06.
            if (pos + length > bytes.length) {
                // The structures parsed so far are discarded too.
                return new LeScanRecord();
            }
            int type = bytes[pos] & 0xFF;
            record.dataByType.put(type, Arrays.copyOfRange(bytes, pos + 1, pos + length));
            pos += length;
        }
        return record;
    }
}
