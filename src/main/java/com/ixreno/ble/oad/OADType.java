/*
 * Lists the OTA protocols an OADProxy subclass may set as its oadType.
 */
package com.ixreno.ble.oad;

public enum OADType
{
    phy6202_oad
}
