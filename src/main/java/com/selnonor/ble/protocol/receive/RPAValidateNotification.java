/*
 * Holds the two check signals that decode reads from payload bytes 6 and 7 for tag 0x08. It builds
 * the reply as a StatusRequest whose payload has tag 0x02 and whose first value byte is the XOR of
 * the two signals.
 */
package com.selnonor.ble.protocol.receive;

import com.selnonor.ble.protocol.send.StatusRequest;

/**
 * 平行泊车校验通知，应答两个信号的异或值
 */
public class RPAValidateNotification extends Notification {

    static final byte TAG = 0x08;

    private byte signal1;
    private byte signal2;

    public RPAValidateNotification(byte signal1, byte signal2) {
        this.signal1 = signal1;
        this.signal2 = signal2;
    }

    public Response getResponse() {
        // For example, signals 0x5A and 0x0F give 0x5A ^ 0x0F = 0x55.
        byte result = (byte) (signal1 ^ signal2);
        return new Response(result);
    }

    public static class Response extends StatusRequest {
        public Response(byte result) {
            super(new Payload(result));
        }

        static class Payload extends StatusRequest.Payload {

            private static final byte TAG = 0x02;

            @Override
            public byte getTag() {
                return TAG;
            }

            private byte result;

            public Payload(byte result) {
                this.result = result;
            }

            @Override
            public void fillValue(byte[] value) {
                value[0] = result;
            }

        }
    }

}
