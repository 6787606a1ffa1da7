/*
 * Builds the owner authentication request used for both binding and login, always with command
 * 0x01. The two forms differ only by vin. A non-null vin selects the bind tag and length and
 * appends vin's bytes; a null vin, as passed by ownerLogin, selects the login tag and length. The
 * fields pin, phone number and security code are written first in both forms.
 */
package com.selnonor.ble.protocol.send;

import com.selnonor.ble.protocol.Packet;
import com.selnonor.ble.protocol.PacketUtils;
import com.selnonor.util.Log;

import okio.Buffer;
import okio.ByteString;

class OwnerAuthRequest extends Request {
    private static final byte CMD_ID = 0x01;

    static Request ownerBindKey(String pin, String phoneNum, String vin, String securityCode) {
        return new OwnerAuthRequest(pin, phoneNum, vin, securityCode);
    }

    static Request ownerLogin(String pin, String phoneNum, String securityCode) {
        return new OwnerAuthRequest(pin, phoneNum, null, securityCode);
    }

    private OwnerAuthRequest(String pin, String phoneNum, String vin, String securityCode) {
        super(new Body(TYPE_INSTRUCTION_MSG_ID, CMD_ID, new Payload(pin, phoneNum, vin, securityCode)));
    }

    /**
     * Because vin is final, the tag, the declared length and the bytes written always agree for a
     * given instance.
     */
    private static class Payload extends Packet.Payload {
        private static final byte BIND_TAG = 0x01;
        /**
         * The bind length is 17 more than the login length, and vin is the only extra field the
         * bind form writes.
         */
        private static final byte BIND_LENGTH = 42;
        private static final byte LOGIN_TAG = 0x02;
        private static final byte LOGIN_LENGTH = 25;
        private final String pin;
        private final String phoneNum;
        private final String vin;
        private final String securityCode;

        private Payload(String pin, String phoneNum, String vin, String securityCode) {
            this.pin = pin;
            this.phoneNum = phoneNum;
            this.vin = vin;
            this.securityCode = securityCode;
        }

        @Override
        public byte getTag() {
            // A null vin is how a login is told apart from a bind, so an empty but non-null vin
            // still produces a bind request.
            return vin == null ? LOGIN_TAG : BIND_TAG;
        }

        @Override
        public byte getValueLength() {
            return vin == null ? LOGIN_LENGTH : BIND_LENGTH;
        }

        @Override
        public void writeValueWithoutTimestamp(Buffer buffer) {
            buffer.write(ByteString.decodeHex(pin));
            PacketUtils.writeNumeric(buffer, phoneNum);
            PacketUtils.writeNumeric(buffer, securityCode);

            if (vin != null) {
                Log.d("OwnerAuth", "bind");
                // getBytes() uses the platform default charset, and the bytes are written with no
                // padding or truncation.
                byte[] bytes = vin.getBytes();
                buffer.write(bytes);
            } else {
                Log.d("OwnerAuth", "login");
            }
        }
    }
}
