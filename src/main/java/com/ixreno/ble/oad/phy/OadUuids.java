/*
 * GATT UUIDs of the PHY OTA service and its command, notify and data characteristics, used by
 * PhyOADProxy; they differ only in the last digit of the first group.
 */
package com.ixreno.ble.oad.phy;

import java.util.UUID;

class OadUuids
{
    static final UUID serviceUuid = UUID.fromString("5833ff01-9b8b-5191-6142-22a4536ef123");
    static final UUID cmdUuid = UUID.fromString("5833ff02-9b8b-5191-6142-22a4536ef123");
    static final UUID notifyUuid = UUID.fromString("5833ff03-9b8b-5191-6142-22a4536ef123");
    static final UUID dataUuid = UUID.fromString("5833ff04-9b8b-5191-6142-22a4536ef123");
}
