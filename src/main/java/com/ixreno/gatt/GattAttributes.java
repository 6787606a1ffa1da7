package com.ixreno.gatt;

import java.util.UUID;

public final class GattAttributes {
    /**
     * The descriptor a client writes to switch a characteristic's notifications on or off.
     */
    public static final UUID Client_Characteristic_Configuration =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * This class only holds constants and is never instantiated.
     */
    private GattAttributes() {
    }
}
