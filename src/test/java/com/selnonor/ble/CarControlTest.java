package com.selnonor.ble;

import com.selnonor.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.selnonor.ble.CarSession.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CarControlTest {
    /**
     * The CarSession constructor clears car.received after login, so every test starts with an
     * empty frame log.
     */
    private CarSession s;

    @Before
    public void setUp() {
        s = new CarSession();
    }

    @After
    public void tearDown() {
        s.destroy();
    }

    @Test
    public void eachKeyReachesTheCarAsItsCommandBytes() {
        // key, status (0 = on), the first four value bytes the car reads
        Object[][] cases = {
                {"LOCK", 0, 0x20, 0, 0, 0}, {"LOCK", 1, 0x40, 0, 0, 0},
                {"LIGHT", 0, 0, 0x08, 0, 0}, {"LIGHT", 1, 0, 0x04, 0, 0},
                {"WINDOW", 0, 0xE0, 0, 0, 0}, {"WINDOW", 1, 0xC0, 0, 0, 0},
                {"TRUNK", 0, 0x80, 0, 0, 0}, {"SEARCH", 0, 0xA0, 0, 0, 0},
                {"ENGINE", 0, 0x10, 0, 0, 0}, {"ENGINE", 1, 0x01, 0, 0, 0},
                {"AIR", 0, 0, 2, 0, 0}, {"AIR", 1, 0, 1, 0, 0},
                {"SKYLIGHT", 0, 0, 0, 0, 0x80}, {"SKYLIGHT", 1, 0x02, 0, 0, 0}};
        // Each case is checked alone: clearing received first makes the size check count only this
        // key's frames.
        for (Object[] c : cases) {
            s.car.received.clear();
            // 1 is the success result here; the same call gives 0 further down, once the car's cmd
            // 7 answer is set to -1.
            assertEquals(c[0] + " " + c[1], 1, call(r -> s.ble.ocCarControlStatusWithKey((String) c[0], (int) c[1], r)));
            // Waits up to 3 s for at least one frame and keeps only those with cmd 7 and tag 3.
            List<byte[]> frames = s.frames(1, 7, 3);
            // Exactly one frame per key, so a repeated send fails here.
            assertEquals(1, s.car.received.size());
            // Only the first four value bytes are expected set; bytes 4 to 7 must be zero. For
            // example, LIGHT with status 1 expects {0, 0x04, 0, 0, 0, 0, 0, 0}.
            byte[] expected = new byte[8];
            for (int i = 0; i < 4; i++) {
                // The array holds boxed Integers; the byte cast keeps the low 8 bits, so 0xE0 is
                // stored as -32.
                expected[i] = (byte) (int) (Integer) c[2 + i];
            }
            assertArrayEquals(c[0] + " " + c[1], expected, Arrays.copyOf(frames.get(0), 8));
        }

        // a late answer to another command is not taken for the answer the car never gave
        s.car.push(2, 8, 1, 1, 0);
        // A message of msgId 2 and cmd 8 is pushed first, and the car then answers cmd 7 with -1,
        // so the module must give 0 rather than take the cmd 8 message as its reply.
        s.car.answer(7, -1);
        assertEquals(0, call(r -> s.ble.ocCarControlStatusWithKey("LOCK", 0, r)));
        s.car.answer(7, null);

        s.car.received.clear();
        // A key outside the table gives 0.
        assertEquals(0, call(r -> s.ble.ocCarControlStatusWithKey("HORN", 0, r)));
        // After disconnecting and 100 ms of ticks, even LOCK gives 0, and the final assertion
        // shows nothing reached the car.
        s.ble.ocDisconnectDevice(3);
        Host.run(100);
        assertEquals(0, call(r -> s.ble.ocCarControlStatusWithKey("LOCK", 0, r)));
        assertEquals(0, s.car.received.size());
    }

    @Test
    public void engineResultFourSecondsLater() {
        assertEquals(1, call(r -> s.ble.ocCarControlStatusWithKey("ENGINE", 0, r)));
        // A cmd 3, tag 9 notification whose sixth value byte is 0x06 sets the engine state that
        // the start result reports.
        s.notify(3, 9, 0, 0, 0, 0, 0, 0x06); // the engine runs
        Host.run(3500);
        // At 3.5 s no result has been sent yet, so the report is delayed past that point.
        assertEquals(List.of(), s.host.events("OCSendEngineError"));
        // await keeps ticking for up to 5 s; a start while the engine runs reports code 1.
        assertEquals(List.of(Map.of("code", "1", "reason", "发动机已启动")), s.await("OCSendEngineError", 1));

        assertEquals(1, call(r -> s.ble.ocCarControlStatusWithKey("ENGINE", 1, r)));
        // Stopping here gives code 0 as the second event; get(1) is used because events
        // accumulate.
        assertEquals(Map.of("code", "0", "reason", "熄火失败"), s.await("OCSendEngineError", 2).get(1));

        s.notify(3, 9, 0, 0, 0, 0, 0, 0); // the engine stops
        assertEquals(1, call(r -> s.ble.ocCarControlStatusWithKey("ENGINE", 0, r)));
        // A tag 3 notification arriving before the result is due makes its sixth value byte, 0x08,
        // choose the reason of the code 0 report.
        s.notify(3, 3, 0, 0, 0, 0, 0, 0x08); // power-on feedback: a valid key inside
        Host.run(3500);
        assertEquals(Map.of("code", "0", "reason", "上电反馈: 有效钥匙在车内 "), s.await("OCSendEngineError", 3).get(2));
    }

    @Test
    public void carStatusReachesJsAndIsReplayedRefreshedAndReset() {
        // unlocked, trunk closed, light on, key ON, windows closed
        s.notify(3, 6, 0x00, 0x10, 0, 0x04, 0, 0x02, 0, 0);
        // The expected data for the notification above: LOCK and LIGHT are 1 and the other six are
        // 0.
        Map<String, Object> unlocked = status(1, 1, 0, 0, 0, 0, 0, 0);
        assertEquals(List.of(unlocked), s.await("OCSendCarStatus", 1));
        s.notify(3, 6, 0x00, 0x10, 0, 0x04, 0, 0x02, 0, 0);
        s.notify(3, 6, 0x00, 0x10, 0, 0x04, 0, 0x00, 0, 0); // key off
        assertEquals(List.of(Map.of("keyStatus", "1", "cModeStatus", "0")), s.await("OCSendOFFStatus", 1));
        // After the repeat and the key-off notification there are exactly two status events, both
        // with the same data.
        assertEquals(List.of(unlocked, unlocked), s.await("OCSendCarStatus", 2));
        // Tag 3 with value bytes 8 and 9 set to 0x06 turns cModeStatus to 1 in the next OFF event.
        s.notify(3, 3, 0, 0, 0, 0, 0, 0, 0x06, 0x06); // engine started by BLE, start feedback code 6
        assertEquals(Map.of("keyStatus", "1", "cModeStatus", "1"), s.await("OCSendOFFStatus", 2).get(1));

        // The sync replays the last status and OFF state as new events and also sends OCSendToRN
        // with type 3 and distance 2.
        s.ble.ocSynCarStatus();
        assertEquals(unlocked, s.await("OCSendCarStatus", 3).get(2));
        assertEquals(Map.of("keyStatus", "1", "cModeStatus", "1"), s.await("OCSendOFFStatus", 3).get(2));
        assertEquals(List.of(Map.of("code", "0", "type", "3", "distance", "2", "reason", "请离开车辆2米以上")),
                s.await("OCSendToRN", 1));

        // A 500 ms pause and resume sends nothing new; the count stays at 3.
        s.host.activityController.pause();
        Host.run(500);
        s.host.activityController.resume();
        Host.run(500);
        assertEquals(3, s.host.events("OCSendCarStatus").size());
        // A pause of 3.1 s followed by a resume sends a fourth status event and a fourth OFF
        // event.
        s.host.activityController.pause();
        Host.run(3100);
        s.host.activityController.resume();
        assertEquals(unlocked, s.await("OCSendCarStatus", 4).get(3));
        assertEquals(4, s.await("OCSendOFFStatus", 4).size());

        // After a disconnect, the sync reports all zeros and keyStatus 0, while cModeStatus stays
        // 1.
        s.ble.ocDisconnectDevice(3);
        Host.run(200);
        s.ble.ocSynCarStatus();
        assertEquals(status(0, 0, 0, 0, 0, 0, 0, 0), s.await("OCSendCarStatus", 5).get(4));
        assertEquals(Map.of("keyStatus", "0", "cModeStatus", "1"), s.await("OCSendOFFStatus", 5).get(4));
    }

    /** OCSendCarStatus's data for these states of LOCK, LIGHT, WINDOW, TRUNK, ENGINE, AIR, SKYLIGHT, SEARCH. */
    private static Map<String, Object> status(int... on) {
        // The first four values go under "left" and the last four under "right"; fewer than eight
        // arguments throw ArrayIndexOutOfBoundsException.
        String[] keys = {"LOCK", "LIGHT", "WINDOW", "TRUNK", "ENGINE", "AIR", "SKYLIGHT", "SEARCH"};
        Object[] items = new Object[8];
        for (int i = 0; i < 8; i++) {
            items[i] = Map.of("key", keys[i], "status", String.valueOf(on[i]));
        }
        return Map.of("left", List.of(items[0], items[1], items[2], items[3]),
                "right", List.of(items[4], items[5], items[6], items[7]));
    }
}
