/*
 * Turns numeric OAD status codes into readable messages, using a SparseArray that the static
 * initializer fills once when the class loads. getMessage is the only lookup, and a code without
 * an entry yields a generic text that carries the number. Only codes 0 to 3 have named constants;
 * codes 4 to 16 are stored under literal keys.
 */
package com.ixreno.ble.oad;

import android.util.SparseArray;

public class OADStatus
{
    public static final int SUCCESS = 0;
    public static final int CRC_ERR = 1;
    public static final int FLASH_ERR = 2;
    public static final int BUFFER_OFL = 3;

    /**
     * Keyed by status code, shared by all callers, and not changed after the static block.
     */
    private static final SparseArray<String> messages = new SparseArray<>();

    static
    {
        messages.put(SUCCESS, "OAD succeeded");
        messages.put(CRC_ERR, "The downloaded image’s CRC doesn’t match the one expected from the image header");
        messages.put(FLASH_ERR, "Flash function failure such as flashOpen/flashRead/flash write/flash erase");
        messages.put(BUFFER_OFL, "The block number of the received packet doesn’t match the one requested, an overflow has occurred.");
        messages.put(4, "OAD start command received, while OAD is already is progress");
        messages.put(5, "OAD data block received with OAD start process");
        messages.put(6, "OAD enable command received without complete OAD image download");
        messages.put(7, "Memory allocation fails/ used only for backward compatibility");
        messages.put(8, "Image is too big");
        messages.put(9, "Stack and flash boundary mismatch, program entry mismatch");
        messages.put(10, "Invalid image ID received");
        messages.put(11, "BIM/image header/firmware version mismatch");
        messages.put(12, "Start OAD process / Image Identify message/image payload authentication/validation fail");
        messages.put(13, "Data length extension or OAD control point characteristic not supported");
        messages.put(14, "OAD image payload download complete");
        messages.put(15, "Internal (target side) error code used to halt the process if a CCCD has not been enabled");
        messages.put(16, "OAD Image ID has been tried too many times and has timed out. Device will disconnect.");
    }

    public static String getMessage(int status)
    {
        // indexOfKey is negative for a missing key, so a code such as 17 returns "Unknown OAD
        // Status: 17" instead of the null that get would give.
        return messages.indexOfKey(status) < 0
                ? "Unknown OAD Status: " + status : messages.get(status);
    }
}
