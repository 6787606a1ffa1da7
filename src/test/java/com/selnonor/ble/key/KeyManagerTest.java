/*
 * Exercises KeyManager on top of KeyStore: binding owner and guest keys, listing them by phone and
 * type, expiring a guest key, and picking a guest key. KeyManager.getInstance returns the one
 * shared instance, so state from earlier tests remains. Each test therefore keeps to its own phone
 * numbers and VINs, and no test depends on another test's keys being absent.
 */
package com.selnonor.ble.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.selnonor.util.Toast;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * KeyManager and KeyStore with BleKey and GuestKey. The singletons live for the JVM, so each test
 * uses its own phone, VIN and PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {
    /**
     * An end time far beyond any test run, so guest keys given it never count as expired.
     */
    private static final String FUTURE = "209912312359";

    private final KeyManager keyManager = KeyManager.getInstance();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // MMKV and Toast are initialized before each test so the stores can persist and
        // ShadowToast can capture the expiry message.
        MMKV.initialize(app);
        Toast.init(app);
    }

    @Test
    public void boundKeysAreListedByPhoneAndType() {
        keyManager.afterBound(BleKey.owner("13800000001", "VIN00000000000001", "mac1", "0a0b0c0d", "123456"));
        keyManager.afterBound(BleKey.guest("13800000001", "VIN00000000000002", "mac2", "0a0b0c0d0e0f",
                "201901011200", FUTURE, ""));
        keyManager.afterBound(BleKey.guest("13800000009", "VIN00000000000003", "mac3", "0a0b0c0d0e01",
                "201901011200", FUTURE, ""));

        // Type 1 lists only the owner key and type 0 only the guest key on the same phone. The
        // guest key on 13800000009 is excluded by phone.
        List<BleKey> owned = keyManager.getBoundKeys("13800000001", 1);
        List<BleKey> received = keyManager.getBoundKeys("13800000001", 0);
        assertEquals(1, owned.size());
        assertEquals("VIN00000000000001", owned.get(0).getVin());
        assertEquals("0a0b0c0d", owned.get(0).getKey());
        assertEquals(1, received.size());
        assertEquals("VIN00000000000002", received.get(0).getVin());
        assertEquals(FUTURE, received.get(0).getEndTime());
    }

    @Test
    public void expiredGuestKeyIsMarkedInvalidAndKeptSo() {
        String vin = "VIN00000000000004";
        keyManager.afterBound(BleKey.guest("13800000002", vin, "mac4", "0a0b0c0d0e02",
                "201901011200", "201901021200", ""));

        // The end time has passed, so lookup returns null and shows a toast. The key stays stored
        // but is flagged invalid, both in KeyStore and in the bound list.
        assertNull(keyManager.getBleKeyIfExists(vin, 0));
        assertEquals("钥匙已过期！", ShadowToast.getTextOfLatestToast());
        assertTrue(KeyStore.getInstance().getBleKey(vin, 0).isInvalid());
        assertTrue(keyManager.getBoundKeys("13800000002", 0).get(0).isInvalid());
    }

    @Test
    public void unusedOfflineKeyIsChosenBeforeOnlineKey() {
        keyManager.afterBound(BleKey.owner("13800000003", "VIN00000000000005", "mac5", "1a1b1c1d", "123456"));
        GuestKey online = new GuestKey("0000000000a1");
        online.setOnlineKey(true);
        keyManager.saveGuestKey(online);
        // An offline key received after an online key was saved still takes priority when an
        // unused guest key is requested.
        keyManager.onNewOfflineKeyReceived("0000000000b2");

        assertEquals("0000000000b2", keyManager.getUnusedGuestKey().getKey());
    }

    @Test
    public void fiveUsedOnlineKeysReachTheLimit() {
        keyManager.afterBound(BleKey.owner("13800000004", "VIN00000000000006", "mac6", "2a2b2c2d", "123456"));
        for (int i = 0; i < 5; i++) {
            // Each online key gets a phone and a validity window, which the test treats as used.
            // Five of them with no unused key must make getUnusedGuestKey throw
            // IllegalStateException with the limit message.
            GuestKey online = new GuestKey("00000000000" + i, "1390000000" + i, "201901011200", FUTURE);
            online.setOnlineKey(true);
            keyManager.saveGuestKey(online);
        }

        try {
            keyManager.getUnusedGuestKey();
            fail("no unused key and five online keys must throw");
        } catch (IllegalStateException expected) {
            assertEquals("钥匙数量达到上限", expected.getMessage());
        }
    }
}
