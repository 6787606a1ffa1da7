/*
 * Builds the instruction that removes keys by id. A null id removes all keys (tag 1, length 4, no
 * id bytes), one id removes that key (tag 2, length 10), and a list removes each listed key (tag
 * 3). Ids are hex strings turned into bytes with Okio's decodeHex, which throws
 * IllegalArgumentException on odd-length or non-hex input.
 */
package com.selnonor.ble.protocol.send;

import android.support.annotation.NonNull;

import com.selnonor.ble.protocol.Packet;

import java.util.List;

import okio.Buffer;
import okio.ByteString;

class UnregisterKeyRequest extends Request {
    private static final byte CMD_ID = 0x06;

    private static final byte LENGTH_UNREGISTER_ALL = 4;
    private static final byte LENGTH_UNREGISTER_SINGLE_KEY = 10;

    private static final byte TAG_UNREGISTER_ALL = 1;
    private static final byte TAG_UNREGISTER_SINGLE_KEY = 2;
    private static final byte TAG_UNREGISTER_MULTIPLE_KEY = 3;


    /**
     * @param keyId the keyID, or null to unregister all keys
     */
    UnregisterKeyRequest(String keyId) {
        super(new Body(TYPE_INSTRUCTION_MSG_ID, CMD_ID, new Payload(keyId)));
    }

    /**
     * @param keyIdList need to remove
     */
    UnregisterKeyRequest(List<String> keyIdList) {
        super(new Body(TYPE_INSTRUCTION_MSG_ID, CMD_ID, new KeyListPayload(keyIdList)));
    }


    static class KeyListPayload extends Packet.Payload {
        private List<String> keyList;

        KeyListPayload(@NonNull List<String> keyList) {
            this.keyList = keyList;
        }

        @Override
        public byte getTag() {
            return TAG_UNREGISTER_MULTIPLE_KEY;
        }

        @Override
        public byte getValueLength() {
            // Counts 6 bytes per key on top of the base 4, so two keys give 16; the sum is cast to
            // a byte, so 21 keys (130) wrap to a negative value.
            return (byte) (LENGTH_UNREGISTER_ALL + keyList.size() * 6);
        }

        @Override
        public void writeValueWithoutTimestamp(Buffer buffer) {
            // Ids are written back to back in list order; an empty list gives tag 3, length 4 and
            // no id bytes.
            for (String keyId : keyList) {
                buffer.write(ByteString.decodeHex(keyId));
            }
        }
    }


    static class Payload extends Packet.Payload {
        private String keyId;

        Payload(String keyId) {
            this.keyId = keyId;
        }

        @Override
        public byte getTag() {
            return keyId == null ? TAG_UNREGISTER_ALL : TAG_UNREGISTER_SINGLE_KEY;
        }

        @Override
        public byte getValueLength() {
            return keyId == null ? LENGTH_UNREGISTER_ALL : LENGTH_UNREGISTER_SINGLE_KEY;
        }

        @Override
        public void writeValueWithoutTimestamp(Buffer buffer) {
            if (keyId != null) {
                buffer.write(ByteString.decodeHex(keyId));
            }
        }
    }
}
