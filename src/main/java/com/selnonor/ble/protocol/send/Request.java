/*
 * Base request that serializes a packet as header, body and CRC. assemble and assembleEncrypted
 * take the same steps but use the plain or the encrypted body length and bytes. The CRC is taken
 * after the header and body have been written, so it covers the form actually sent.
 */
package com.selnonor.ble.protocol.send;

import android.support.annotation.NonNull;

import com.selnonor.ble.protocol.Packet;
import com.selnonor.ble.protocol.PacketUtils;

import okio.Buffer;

public class Request extends Packet {
    private Header header;
    private Body body;

    protected Request(@NonNull Body body) {
        this(new Header(), body);
    }

    protected Request(@NonNull Header header, @NonNull Body body) {
        this.header = header;
        this.body = body;
    }

    @Override
    protected byte getMsgId() {
        return TYPE_INSTRUCTION_MSG_ID;
    }

    @Override
    public byte getCmdId() {
        // The constructors are annotated @NonNull, so this check guards against a null passed in
        // anyway.
        if (body == null) {
            throw new IllegalStateException("body == null, and not override this method !");
        }
        return body.getCmdId();
    }

    @NonNull
    public byte[] assemble() {
        Buffer request = new Buffer();
        // The header needs the body length before the body is written, which is why the length is
        // computed first.
        header.assemble(request, body.getLength());
        body.assemble(request);

        int crc = PacketUtils.crc16CCITTFalseCheck(request);
        // writeShortLe writes the low 16 bits of crc as two bytes, low byte first.
        request.writeShortLe(crc);

        // The whole buffer is copied into an array sized to its byte count, which drains the
        // buffer.
        byte[] result = new byte[(int) request.size()];
        request.read(result);
        return result;
    }

    public @NonNull
    byte[] assembleEncrypted(PayloadCrypto crypto) {
        Buffer request = new Buffer();
        header.assemble(request, body.getLengthEncrypted());
        body.assembleEncrypted(request, crypto);

        // The CRC is taken over the encrypted body, not the plain one.
        int crc = PacketUtils.crc16CCITTFalseCheck(request);

        request.writeShortLe(crc);

        byte[] result = new byte[(int) request.size()];
        request.read(result);
        return result;
    }
}
