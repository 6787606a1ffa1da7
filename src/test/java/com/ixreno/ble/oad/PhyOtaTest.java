package com.ixreno.ble.oad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import com.ixreno.ble.BleService;
import com.ixreno.ble.oad.phy.PhyOADProxy;
import com.ixreno.target.Phy6202StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhyOtaTest {
    private static final String TARGET = "C0:11:22:33:44:5F";
    // partition 0: 330 bytes from 1100:0000 at flash 0; partition 1: 9 bytes from 1101:2000 at 0 + 330 + 16 - 2
    private static final String HEADER0 = "02 00 00 00 00 00 00 00 00 11 4A 01 00 00 CB 6B";
    private static final String HEADER1 = "02 01 58 01 00 00 00 20 01 11 09 00 00 00 60 52";

    /**
     * Every listener callback appends here, so one list shows the order of prepared, progress and
     * finished together.
     */
    private final List<String> events = new ArrayList<>();
    private final OADListener listener = new OADListener() {
        @Override
        public void onPrepared(String address) {
            events.add("prepared " + address);
        }

        @Override
        public void onProgressChanged(String address, int sent, int total, long spentMs) {
            // Progress is logged as sent/total. Total 339 is the two partitions' 330 + 9 bytes.
            events.add(sent + "/" + total);
        }

        @Override
        public void onFinished(String address, int total, long spentMs) {
            events.add("finished " + total);
        }
    };
    private BleService service;
    private String file;

    @Before
    public void setUp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The service is taken straight from its local binder instead of through bindService.
        service = ((BleService.LocalBinder) Robolectric.setupService(BleService.class).onBind(null)).getService(null);
        service.initialize();
        // The resource URI becomes a file path because prepare takes a path string.
        file = new File(getClass().getResource("/ota/two-partitions.hex").toURI()).getPath();
    }

    private Phy6202StandIn connectedTarget(boolean otaMode, int flashSize) {
        Phy6202StandIn target = new Phy6202StandIn(TARGET, otaMode, flashSize);
        service.connect(TARGET, false);
        // Idling the main looper lets the connection callbacks run before the test continues.
        ShadowLooper.idleMainLooper();
        return target;
    }

    @Test
    public void programsBothPartitionsOfATargetInOtaMode() {
        Phy6202StandIn target = connectedTarget(true, 0x1000);
        PhyOADProxy proxy = new PhyOADProxy(service, listener);
        proxy.prepare(TARGET, file, false);
        ShadowLooper.idleMainLooper();
        // prepare has to turn on notifications on the target before it reports prepared.
        assertTrue(target.notifying);
        assertEquals(List.of("prepared " + TARGET), events);

        proxy.startProgramming(0);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("01 02 00", "00 81", HEADER0, "00 84", "00 87", "00 85", HEADER1, "00 84", "00 83", "04"),
                target.log);
        assertEquals(18, target.packets);
        assertEquals(List.of("320/339", "330/339", "finished 339"), events.subList(16, 19));
        // events holds prepared, then progress entries, then finished, 19 in all. The last three
        // are 320/339, 330/339 and finished 339.
        assertEquals(19, events.size());
    }

    @Test
    public void programsATargetThatAnswersCommandsAfterTheirWriteCompletes() {
        Phy6202StandIn target = connectedTarget(true, 0x1000);
        // Only the answer timing changes, so the command log must match the first test exactly.
        target.answerAfterWrite = true;
        PhyOADProxy proxy = new PhyOADProxy(service, listener);
        proxy.prepare(TARGET, file, false);
        ShadowLooper.idleMainLooper();
        proxy.startProgramming(0);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("01 02 00", "00 81", HEADER0, "00 84", "00 87", "00 85", HEADER1, "00 84", "00 83", "04"),
                target.log);
        assertEquals("finished 339", events.get(events.size() - 1));
    }

    @Test
    public void prepareSwitchesATargetInAppModeAndConnectsItsOtaAddress() {
        Phy6202StandIn target = connectedTarget(false, 0x1000);
        new PhyOADProxy(service, listener).prepare(TARGET, file, false);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("01 02"), target.log);
        // In app mode the target only gets the switch command. prepare reports an address one
        // above TARGET in its last byte (5F to 60), and the service must now be connected to it.
        assertEquals(List.of("prepared C0:11:22:33:44:60"), events);
        assertEquals(BluetoothProfile.STATE_CONNECTED, service.getConnectionState("C0:11:22:33:44:60"));
    }

    @Test
    public void unknownResponseStopsProgrammingAndOnlyHexFilesAreTaken() {
        // 0x100 is 256 bytes of flash, less than the first partition's 330, so programming cannot
        // complete.
        Phy6202StandIn target = connectedTarget(true, 0x100);
        PhyOADProxy proxy = new PhyOADProxy(service, listener);
        // A .bin path is refused with InvalidParameterException before any BLE traffic; the hex
        // file is then accepted.
        assertThrows(InvalidParameterException.class, () -> proxy.prepare(TARGET, "image.bin", false));
        proxy.prepare(TARGET, file, false);
        ShadowLooper.idleMainLooper();
        proxy.startProgramming(0);
        ShadowLooper.idleMainLooper();
        // packet 13 does not fit the flash; packet 14 was already on its way, no more follow
        assertEquals(List.of("01 02 00", "00 81", HEADER0, "00 84", "00 02"), target.log);
        assertEquals(14, target.packets);
    }
}
