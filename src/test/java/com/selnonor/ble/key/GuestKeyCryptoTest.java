/*
 * Checks that GuestKeyCrypto.encrypt and decrypt round-trip the eight key fields as one
 * comma-joined string. It also checks that decrypt answers "" for any text that is not such a key,
 * instead of throwing.
 */
package com.selnonor.ble.key;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class GuestKeyCryptoTest {

    @Test
    public void decryptGivesBackTheEightFields() {
        String text = GuestKeyCrypto.encrypt("13800000001", "0a0b0c0d0e0f", "201901011200201901021200",
                "AA:BB:CC:DD:EE:FF", "VIN00000000000001", "PSDN1", "SUV", "沪A12345");

        assertEquals("13800000001,0a0b0c0d0e0f,201901011200201901021200,AA:BB:CC:DD:EE:FF,"
                + "VIN00000000000001,PSDN1,SUV,沪A12345", GuestKeyCrypto.decrypt(text));
    }

    @Test
    public void foreignTextGivesEmpty() {
        assertEquals("", GuestKeyCrypto.decrypt("https://example.com/not-a-key"));
        // Seed 7 makes the 500 inputs the same on every run. Each input is 16 to 96 bytes in steps
        // of 16, encoded as Base64 without line breaks.
        Random random = new Random(7);
        for (int i = 0; i < 500; i++) {
            byte[] bytes = new byte[16 * (1 + random.nextInt(6))];
            random.nextBytes(bytes);
            assertEquals("", GuestKeyCrypto.decrypt(Base64.encodeToString(bytes, Base64.NO_WRAP)));
        }
    }
}
