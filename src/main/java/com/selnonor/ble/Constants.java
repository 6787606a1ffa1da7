/*
 * Holds result codes, event codes and user-type values for the bluetooth package as constants;
 * only the encryption switch and the two user types are visible outside the package.
 * JS_EVENT_BLUETOOTH_DEVICE_DISCONNECTED and JS_EVENT_BLUETOOTH_DEVICE_DISCONNECTED_3 carry the
 * same value "3".
 */
package com.selnonor.ble;

public class Constants {
    private Constants() {
    }

    static final String FAILURE_CODE_STRING = "0";

    static final String SUCCESS_CODE_STRING = "1";

    static final int FAILURE_CODE_INT = 0;

    static final int SUCCESS_CODE_INT = 1;

    static final int FAILURE_CODE_INT_NO_DEVICE_WITH_SPECIFIED_MAC = 2;

    static final String JS_EVENT_BLUETOOTH_OFF = "0";

    static final String JS_EVENT_BLUETOOTH_ON = "1";

    static final String JS_EVENT_BLUETOOTH_DEVICE_DISCONNECTED = "3";

    public static final boolean ENABLE_PACKET_ENCRYPTION = true;

    static final int CAR_CONTROL_STATUS_ON = 0;

    static final int CAR_CONTROL_STATUS_OFF = 1;

    public static final int USER_TYPE_GUEST = 0;

    public static final int USER_TYPE_OWNER = 1;

    static final String JS_EVENT_BLUETOOTH_DEVICE_DISCONNECTED_3 = "3";

    static final String JS_EVENT_BLUETOOTH_DEVICE_DISCONNECTED_4 = "4";

}
