/*
 * Captures the time-sync frame that PacketProcessor passes to its writer and checks it byte by
 * byte with the test's own CRC and AES code. The writer runs on the trampoline scheduler, so the
 * frame is set by the time sendRequest returns. The current time is read just before and just
 * after sending, so a minute rollover during the send cannot fail the date check.
 */
package com.selnonor.ble.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnonor.ble.data.DataProvider;
import com.selnonor.ble.data.DataWriter;
import com.selnonor.ble.protocol.send.RequestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import okio.ByteString;

/**
 * The time sync frame as PacketProcessor hands it to the writer, read back by the frame rules of
 * the protocol notes with this test's own CRC and cipher.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDateTimeFrameTest {
    private byte[] frame;

    @Test
    public void frameCarriesNowUnderTheDefaultCipher() throws Exception {
        PacketProcessor processor = new PacketProcessor(new DataWriter() {
            @Override
            public Completable write(DataProvider dataProvider) {
                frame = dataProvider.getData();
                return Completable.complete();
            }

            @Override
            public Scheduler getWriteScheduler() {
                // Trampoline runs the write on the calling thread, so frame is filled
                // synchronously.
                return Schedulers.trampoline();
            }
        });
        processor.setRandom("A1A2A3A4A5A6"); // a session random must not be used for 0x03
        byte[] before = dateBytes();
        processor.sendRequest(RequestFactory.syncDateTime());
        byte[] after = dateBytes();
        processor.release();

        // The length is little-endian in bytes 1 and 2 and excludes the first three bytes and the
        // two CRC bytes, hence total minus 5.
        int length = (frame[1] & 0xff) | (frame[2] & 0xff) << 8;
        assertEquals(frame.length - 5, length);
        assertArrayEquals(new byte[]{0x5A, frame[1], frame[2], 0x10, 0x00, 0x02, 0x03},
                Arrays.copyOf(frame, 7));
        // The CRC covers every byte before the last two and is stored low byte first.
        int crc = crc16CcittFalse(Arrays.copyOf(frame, frame.length - 2));
        assertEquals(crc, (frame[frame.length - 2] & 0xff) | (frame[frame.length - 1] & 0xff) << 8);

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
                ByteString.decodeHex("090807060504030201000F0E0D0C0B0A").toByteArray(), "AES"));
        // The payload between the seven-byte header and the CRC must decrypt to exactly one
        // 16-byte block.
        byte[] payload = cipher.doFinal(Arrays.copyOfRange(frame, 7, frame.length - 2));
        assertEquals(16, payload.length);
        assertEquals(0x01, payload[0]);
        assertEquals(10, payload[1]);
        byte[] date = Arrays.copyOfRange(payload, 2, 8);
        assertTrue(Arrays.equals(before, date) || Arrays.equals(after, date));
    }

    /** Year (LE), month, day, hour, minute of now. */
    private static byte[] dateBytes() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // The year is stored low byte first. The month adds 1 because Calendar.MONTH counts from
        // 0.
        return new byte[]{(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE)};
    }

    /**
     * CRC-16/CCITT-FALSE: start at 0xFFFF, polynomial 0x1021, most significant bit first, no final
     * XOR. Bits shifted above 16 are ignored by the 0x8000 test and cut off by the final mask.
     */
    private static int crc16CcittFalse(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
