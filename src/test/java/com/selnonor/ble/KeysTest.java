/*
 * Tests key storage through BluetoothModule as the host calls it. storedBindings seeds the
 * KeyManager singleton with owner and guest bindings and checks judging, listing, cleaning,
 * deleting and a safe-code change. ownersGuestKeysWithTheCar logs in through CarSession and feeds
 * the car's key sync. It then creates, modifies and deletes guest keys while checking which
 * requests reach the car. The helpers resolve promises through Host.Result and flatten the results
 * into maps and strings, and sync builds the car's 35-byte sync messages.
 */
package com.selnonor.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.selnonor.Host;
import com.selnonor.ble.key.BleKey;
import com.selnonor.ble.key.GuestKey;
import com.selnonor.ble.key.KeyManager;
import com.selnonor.car.CarStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Stored bindings and an owner's guest keys, through BluetoothModule as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    /**
     * An end time in the twelve-digit yyyyMMddHHmm form the bindings use, far enough ahead that
     * the key is not expired.
     */
    private static final String FUTURE = "209912312359";
    /**
     * The phone whose bindings are judged and listed; the VINOTHER guest belongs to another phone.
     */
    private static final String PHONE = "13800000101";

    private Host host;
    private BluetoothModule module;

    @After
    public void tearDown() {
        // Each test assigns host itself, so tearDown depends on that assignment.
        host.destroy();
    }

    @Test
    public void storedBindings() {
        host = new Host();
        module = host.module("BluetoothModule");
        KeyManager keyManager = KeyManager.getInstance();
        keyManager.afterBound(BleKey.owner(PHONE, "VINOWNER000000101", "AA:00:00:00:01:01", "a1b2c3d4", "654321"));
        keyManager.afterBound(BleKey.guest("13800000199", "VINOTHER000000199", "AA:00:00:00:01:99",
                "0a0b0c0d0e99", "201901011200", FUTURE, ""));
        // Guest bindings 102 to 106 for PHONE: 103 and 106 have passed end dates, and 104 has an
        // empty MAC.
        for (String[] g : new String[][]{{"102", FUTURE}, {"103", "201901021200"}, {"104", FUTURE}, {"105", FUTURE},
                {"106", "201901021200"}}) {
            keyManager.afterBound(BleKey.guest(PHONE, "VINGUEST000000" + g[0], g[0].equals("104") ? "" : "AA:00:00:00:01:02",
                    "0a0b0c0d0" + g[0], "201901011200", g[1], ""));
        }

        // rType 1 judges an owner binding and returns pin and safe code; the same VIN with rType 0
        // gives "0".
        assertEquals(Map.of("vinNO", "VINOWNER000000101", "pin", "a1b2c3d4", "safeCode", "654321"),
                map(judge("VINOWNER000000101", 1)));
        assertEquals("0", judge("VINOWNER000000101", 0));
        assertEquals(Map.of("vinNO", "VINGUEST000000102", "pin", "0a0b0c0d0102"),
                map(judge("VINGUEST000000102", 0)));
        // no mac: unbound; expired: a toast once and stored as invalid
        assertEquals("0", judge("VINGUEST000000104", 0));
        // The count is taken after 104, so the two judgements of expired 103 are shown to produce
        // exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        assertEquals("0", judge("VINGUEST000000103", 0));
        assertEquals("0", judge("VINGUEST000000103", 0));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("钥匙已过期！", ShadowToast.getTextOfLatestToast());

        // The owner list holds only PHONE's owner binding. The guest list leaves out 104, rewrites
        // the end time as "yyyy-MM-dd HH:mm" and flags 103 and 106 with isExpired 1.
        assertEquals(List.of(Map.of("bindStatus", "1", "vinNO", "VINOWNER000000101")), bound(1, PHONE));
        assertEquals(List.of(
                Map.of("bindStatus", "1", "vinNO", "VINGUEST000000102", "validTime", "2099-12-31 23:59", "isExpired", "0"),
                Map.of("bindStatus", "1", "vinNO", "VINGUEST000000103", "validTime", "2019-01-02 12:00", "isExpired", "1"),
                Map.of("bindStatus", "1", "vinNO", "VINGUEST000000105", "validTime", "2099-12-31 23:59", "isExpired", "0"),
                Map.of("bindStatus", "1", "vinNO", "VINGUEST000000106", "validTime", "2019-01-02 12:00", "isExpired", "1")),
                bound(0, PHONE));

        // logged in with 102: the invalid received keys go (106 flagged by the listing alone); another vin
        // is removed, the current one unbinds
        judge("VINGUEST000000102", 0);
        assertEquals(1, call(p -> module.ocCleanExpiredKeys(0, p)));
        assertEquals(1, call(p -> module.ocGuestDeleteOneKeysRecord("VINGUEST000000105", 0, p)));
        // Only 102 remains: cleaning removed 103 and 106, and 105 was deleted by name.
        assertEquals(List.of("VINGUEST000000102"), vins(bound(0, PHONE)));
        // Deleting the current VIN also gives 1 and empties the list.
        assertEquals(1, call(p -> module.ocGuestDeleteOneKeysRecord("VINGUEST000000102", 0, p)));
        assertEquals(List.of(), bound(0, PHONE));
        assertEquals(0, call(p -> module.ocCleanExpiredKeys(0, p)));

        // a new safe code clears the phone's keys and the owner's guest keys
        judge("VINOWNER000000101", 1);
        // One owner-created guest key, so the safe-code change below has something to clear.
        keyManager.saveGuestKey(new GuestKey("0000000001a1", "13900000101", "201901011200", FUTURE));
        assertEquals(1, created().size());
        // After the change, the created keys and PHONE's owner bindings are gone, while the other
        // phone's guest binding stays.
        module.ocModifySafeCode(PHONE);
        assertEquals(List.of(), created());
        assertEquals(List.of(), bound(1, PHONE));
        assertFalse(bound(0, "13800000199").isEmpty());
    }

    @Test
    public void ownersGuestKeysWithTheCar() {
        CarSession session = new CarSession();
        host = session.host;
        module = session.ble;
        CarStandIn car = session.car;
        // The default period and a null note, as they appear after the key and status digits of
        // each created entry.
        String period = " 2019-01-01 12:00 至 2099-12-31 23:59 null";
        // the first ten offline, later ones online
        String[] synced = {"000000000001 13900000001 2099", "000000000002 13900000002 2019", "000000000003",
                "000000000004", "000000000005", "000000000006", "000000000007", "000000000008", "000000000009",
                "00000000000a", "00000000000b 13900000011 2099", "00000000000c 13900000012 2019"};
        // Only keys with a phone are listed. Status is "0" for the first ten (offline) and "1" for
        // the rest (online), and isExpired is 1 for an end year of 2019, giving "00", "01", "10"
        // and "11".
        sync(car, synced);
        assertEquals(List.of("000000000001 13900000001 00" + period,
                "000000000002 13900000002 01 2019-01-01 12:00 至 2019-12-31 23:59 null",
                "00000000000b 13900000011 10" + period,
                "00000000000c 13900000012 11 2019-01-01 12:00 至 2019-12-31 23:59 null"), created());
        // The last key is replaced by d with no phone and no begin date; d is refused and c is
        // dropped, which leaves three entries.
        String[] resynced = Arrays.copyOf(synced, 12);
        resynced[11] = "00000000000d - 2099"; // an end date alone is refused
        sync(car, resynced); // local keys the sync lacks are dropped
        assertEquals(3, created().size());

        // unused offline keys first, then online keys from the car, five at most
        car.received.clear();
        // An end time written with slashes is refused as "0 0" without a request.
        assertEquals("0 0", create("2019/01/01 12:00", "", 0));
        // The eight unused offline keys from the sync (03 to 0a) are handed out without any
        // command to the car.
        for (int i = 0; i < 8; i++) {
            assertEquals("1 0", create("2099-12-31 23:59", "", 0));
        }
        assertEquals(List.of(), car.cmds());
        // With the offline keys used up, the next key is asked from the car with cmd 5 and tag 1.
        assertEquals("1 1", create("2099-12-31 23:59", "", 0));
        assertEquals(List.of(5), car.cmds());
        assertEquals(1, car.received.get(0).tag);
        // The new key's six bytes are read from the request's value and appear in the list with
        // the account and note passed by create.
        String online = hex(car.received.get(0).value, 6);
        assertTrue(created().contains(online + " 13900000100 10 2019-01-01 12:00 至 2099-12-31 23:59 note"));
        // Three more online keys make five online keys in all, counting 0b, so the next create is
        // refused with "0 0" and sends nothing.
        for (int i = 0; i < 3; i++) {
            assertEquals("1 1", create("2099-12-31 23:59", "", 0));
        }
        assertEquals("0 0", create("2099-12-31 23:59", "", 0));
        assertEquals(List.of(5, 5, 5, 5), car.cmds());

        // changing a key's period and note
        assertEquals("1 0", create("2099-01-01 10:00", "000000000001", 1));
        assertEquals("1 1", create("2019-06-01 10:00", online, 1));
        assertEquals("0 1", create("2099-01-01 10:00", "0000000000ee", 1));
        assertTrue(created().contains("000000000001 13900000001 00 2019-01-01 12:00 至 2099-01-01 10:00 note"));

        // deleting one key: owner only, unknown ones without the car, an offline key brings a new one
        car.received.clear();
        // rType 0 is refused with 0, and the unknown key ee gives 1; neither sends a command.
        assertEquals(0, call(p -> module.ocDeleteOneKeysRecord("", "00000000000b", 0, p)));
        assertEquals(1, call(p -> module.ocDeleteOneKeysRecord("", "0000000000ee", 1, p)));
        assertEquals(List.of(), car.cmds());
        // Deleting online key 0b sends cmd 6 with tag 2 and the key's six bytes.
        assertEquals(1, call(p -> module.ocDeleteOneKeysRecord("", "00000000000b", 1, p)));
        car.offlineKeys = new String[]{"0000000000aa"};
        assertEquals(1, call(p -> module.ocDeleteOneKeysRecord("", "000000000001", 1, p)));
        assertEquals(List.of(6, 6), car.cmds());
        assertEquals("00000000000b 2", hex(car.received.get(0).value, 6) + " " + car.received.get(0).tag);
        assertEquals("000000000001 2", hex(car.received.get(1).value, 6) + " " + car.received.get(1).tag);
        assertEquals("1 0", create("2099-12-31 23:59", "", 0));
        assertEquals(List.of(6, 6), car.cmds());
        List<String> keys = keys(created());
        assertTrue(keys.contains("0000000000aa"));
        assertFalse(keys.contains("000000000001") || keys.contains("00000000000b"));

        // deleting all: only the invalid keys, in one request; ten new offline keys come back
        car.received.clear();
        car.offlineKeys = new String[10];
        for (int i = 0; i < 10; i++) {
            car.offlineKeys[i] = "0000000001a" + i;
        }
        // Only the invalid keys, 02 (ended 2019) and the online key modified to end in 2019-06, go
        // out in one tag 3 request whose 16-byte value begins with both keys.
        assertEquals(1, call(p -> module.ocDeleteAllKeysRecord("", 1, p)));
        assertEquals(List.of(6), car.cmds());
        assertEquals(3, car.received.get(0).tag);
        assertEquals("000000000002" + online, hex(car.received.get(0).value, 12));
        assertEquals(16, car.received.get(0).value.length);
        keys = keys(created());
        assertFalse(keys.contains("000000000002") || keys.contains(online));
        // The ten offline keys from the car's new list are handed out in turn, each as "1 0".
        for (int i = 0; i < 10; i++) {
            assertEquals("1 0", create("2099-12-31 23:59", "", 0));
        }
        // A second delete-all still sends exactly one cmd 6.
        assertEquals(1, call(p -> module.ocDeleteAllKeysRecord("", 1, p)));
        assertEquals(List.of(6), car.cmds());
    }

    /**
     * The car's key sync after login: "key [phone endYear]" each (phone "-": no phone and no begin
     * date), then the end of the sync.
     */
    private static void sync(CarStandIn car, String... keys) {
        // One answer is expected per key pushed; the end-of-sync message is not counted.
        int answers = car.received.size() + keys.length;
        for (String key : keys) {
            String[] parts = key.split(" ");
            // Payload layout: tag 1 and length 33, then 6 key bytes at 2, 11 phone digits at 8,
            // and 12 date bytes at 19 (begin and end, each as year low byte, year high byte,
            // month, day, hour, minute).
            int[] payload = new int[35];
            payload[0] = 1;
            payload[1] = 33;
            for (int i = 0; i < 6; i++) {
                // Two hex characters make each key byte; for example "00000000000b" gives a last
                // byte of 11.
                payload[2 + i] = Integer.parseInt(parts[0].substring(2 * i, 2 * i + 2), 16);
            }
            if (parts.length > 1) {
                for (int i = 0; i < 11 && !parts[1].equals("-"); i++) {
                    // Phone digits are stored as values 0 to 9, not as ASCII.
                    payload[8 + i] = parts[1].charAt(i) - '0';
                }
                int end = Integer.parseInt(parts[2]);
                // Years are little-endian: 2019 becomes 0xE3 followed by 0x07.
                System.arraycopy(new int[]{2019 & 0xFF, 2019 >> 8, 1, 1, 12, 0, end & 0xFF, end >> 8, 12, 31, 23, 59},
                        0, payload, 19, 12);
                if (parts[1].equals("-")) {
                    // "-" zeroes the six begin-date bytes, and the phone bytes stay zero as well.
                    Arrays.fill(payload, 19, 25, 0);
                }
            }
            car.push(2, 4, payload);
        }
        // End of the sync: tag 2, length 1, value 0.
        car.push(2, 4, 2, 1, 0);
        for (int i = 0; i < 300 && car.received.size() < answers; i++) {
            Host.run(10);
        }
        // The extra 200 ms lets surplus frames arrive, so the exact count check catches them.
        Host.run(200);
        assertEquals(answers, car.received.size());
    }

    private String create(String end, String modifyKey, int isModify) {
        // Account, note and begin time are fixed; only the end time, the key to modify and
        // isModify vary.
        Map<String, Object> result = map(call(p -> module.ocCreateKeysRecord("", "13900000100", "note",
                "2019-01-01 12:00", end, modifyKey, isModify, "1", p)));
        return result.get("code") + " " + result.get("status");
    }

    private static String hex(byte[] bytes, int count) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // The Formatter turns a negative byte into its unsigned value, so 0xE3 prints as "e3".
            hex.append(String.format("%02x", bytes[i]));
        }
        return hex.toString();
    }

    private static List<String> keys(List<String> created) {
        List<String> keys = new ArrayList<>();
        for (String entry : created) {
            // The first twelve characters of each entry are the key's hex.
            keys.add(entry.substring(0, 12));
        }
        return keys;
    }

    private Object judge(String vin, int rType) {
        return call(p -> module.ocJudgeHaveInputRecord(vin, rType, PHONE, p));
    }

    /**
     * Same as CarSession.call, but typed for module methods that take a Promise; Host.Result is
     * passed as one.
     */
    static Object call(Consumer<Promise> method) {
        Host.Result result = new Host.Result();
        method.accept(result);
        return result.get();
    }

    static Map<String, Object> map(Object value) {
        return ((WritableMap) value).toHashMap();
    }

    private List<Object> bound(int rType, String phone) {
        return ((WritableArray) call(p -> module.ocGetNativeBindKeysRecord(rType, phone, p))).toArrayList();
    }

    /** ocGetNativeCreateKeysRecord's entries as "key account statusIsExpired timeLimit desc". */
    private List<String> created() {
        List<String> entries = new ArrayList<>();
        for (Object entry : ((WritableArray) call(p -> module.ocGetNativeCreateKeysRecord("", 1, p))).toArrayList()) {
            Map<?, ?> m = (Map<?, ?>) entry;
            // Status and isExpired are joined without a space, so an online key that is not
            // expired reads "10".
            entries.add(m.get("key") + " " + m.get("account") + " " + m.get("status") + m.get("isExpired")
                    + " " + m.get("timeLimit") + " " + m.get("desc"));
        }
        return entries;
    }

    private static List<Object> vins(List<Object> entries) {
        List<Object> vins = new ArrayList<>();
        for (Object entry : entries) {
            vins.add(((Map<?, ?>) entry).get("vinNO"));
        }
        return vins;
    }
}
