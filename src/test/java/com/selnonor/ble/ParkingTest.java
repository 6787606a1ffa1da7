/*
 * Drives parking through the same oc… calls the app's script side makes, and checks both the
 * frames the car receives and the events sent back. setUp builds a fresh CarSession for each test
 * and tearDown destroys it, so no frames or events carry over between tests. The helpers enter,
 * park and keepsScreenOn advance the loopers before they read anything. park also empties the
 * received list, so each check sees only the newest command.
 */
package com.selnonor.ble;

import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;
import android.view.WindowManager;

import com.selnonor.Host;
import com.selnonor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParkingTest {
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
    public void parkingViewEntersWithBluetoothServiceAndExits() {
        // Clearing first makes getNextStartedService below return the service that entering the
        // view starts, not one started earlier.
        shadowOf(s.host.app).clearStartedServices();
        s.ble.ocGoToParkInOrParkOutView("1");
        // Entering must give exactly two commands, 3 then 9, and the reply frame's first byte
        // echoes the "1" passed in.
        List<byte[]> enter = s.frames(2, 9, 1);
        assertEquals(List.of(3, 9), s.car.cmds());
        assertEquals(1, enter.get(0)[0]);
        assertTrue(keepsScreenOn());

        Intent started = shadowOf(s.host.app).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
        ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class, started).create();
        // While parking, the service must run in the foreground with the app's logo and name in
        // its notification.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.mipmap.logo, notification.getSmallIcon().getResId());
        assertEquals(s.host.app.getString(R.string.app_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Emptying the list lets cmds() below show only what leaving the view sends: 7, then 9.
        s.car.received.clear();
        s.ble.ocGoToParkInOrParkOutView("0");
        List<byte[]> exit = s.frames(2, 9, 1);
        assertEquals(List.of(7, 9), s.car.cmds());
        assertEquals(0x04, s.car.received.get(0).value[0] & 0x0C); // cancel pressed, confirm not
        assertEquals(0, exit.get(0)[0]);
        assertFalse(keepsScreenOn());
        assertEquals(BluetoothService.class.getName(),
                shadowOf(s.host.app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service must release its wake lock, which the check on the next line
        // proves.
        service.destroy();
        assertFalse(wakeLock.isHeld());

        // parking past the wake lock's 30 minutes
        ServiceController<BluetoothService> longer = Robolectric.buildService(BluetoothService.class, started).create();
        // A second service built from the same intent takes a new lock. After 31 minutes of shadow
        // time that lock is no longer held, though the service still exists, so the lock expires
        // by itself.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        longer.destroy();
    }

    @Test
    public void parkCommandsCarryTheirBits() {
        // Battery 80 is the baseline here: at that level a resume puts 0x01 in byte 1, and the
        // last block compares lower levels against it.
        enter(80);
        // Directions 1 to 6 land in bits 0x70 as i times 0x10; for example, direction 3 gives
        // 0x30.
        for (int i = 1; i <= 6; i++) {
            s.ble.ocSelectParkingDirection(String.valueOf(i));
            assertEquals(0x10 * i, park().value[0] & 0x70);
        }
        s.ble.ocSelectParkingDirection("7");
        // Resuming sets 0x08 within bits 0x0C and byte 1 to 0x01. Interrupting (next call) clears
        // both 0x0C bits.
        s.ble.ocONParkingOrInterruptParking("1");
        byte[] resumed = park().value;
        assertEquals(0x08, resumed[0] & 0x0C);
        assertEquals(0x01, resumed[1]);
        s.ble.ocONParkingOrInterruptParking("0");
        assertEquals(0, park().value[0] & 0x0C);
        // Ready state "0" gives byte 2 = 0 and "2" gives 0x80 (128). State "1" is tested
        // separately because it also starts the engine.
        String[][] states = {{"0", "0"}, {"2", "128"}};
        for (String[] state : states) {
            s.ble.ocReadyToPark(state[0]);
            assertEquals(Integer.parseInt(state[1]), park().value[2] & 0xFF);
        }

        // While the activity is paused, byte 1 stays 0 even when a resume is asked for. After
        // resume it returns to 1 without a new request, and a repeated request keeps it at 1.
        s.host.activityController.pause();
        assertEquals(0, park().value[1]); // the car is told at once
        s.ble.ocONParkingOrInterruptParking("1");
        assertEquals(0, park().value[1]);
        s.host.activityController.resume();
        assertEquals(1, park().value[1]);
        s.ble.ocONParkingOrInterruptParking("1");
        assertEquals(1, park().value[1]);

        // The same resume gives 0xA1 at battery 5 and 0x61 at battery 9, against 0x01 at 80.
        enter(5);
        s.ble.ocONParkingOrInterruptParking("1");
        assertEquals((byte) 0xA1, park().value[1]);
        enter(9);
        s.ble.ocONParkingOrInterruptParking("1");
        assertEquals(0x61, park().value[1]);
    }

    @Test
    public void readyStartsTheEngineAndUnlocksOnceItRuns() {
        enter(80);
        s.ble.ocReadyToPark("1");
        // Ready "1" sends a frame with 0x40 in byte 2 before the engine command.
        assertEquals(0x40, s.frames(1, 7, 1).get(0)[2]);
        assertEquals(0x10, s.frames(2, 7, 3).get(0)[0]); // engine on
        s.notify(3, 9, 0, 0, 0, 0, 0, 0x06); // the engine runs
        // Three seconds lets the unlock, which follows the running report, be written. It is
        // get(1) because the engine-on frame is get(0).
        Host.run(3000);
        assertEquals(0x20, s.frames(3, 7, 3).get(1)[0]); // unlock
    }

    @Test
    public void heartbeatEvery150msWithItsBitFlipping() {
        enter(80);
        // At one beat per 150 ms, 1000 ms gives about six or seven beats, so the range 5 to 7
        // allows for timing drift. The assertion message shows the actual count.
        s.ble.ocSendHeart();
        Host.run(1000);
        s.ble.ocCancelSendHeart();
        // The extra 100 ms lets a beat already due land before counting.
        Host.run(100);
        List<byte[]> beats = s.frames(0, 7, 1);
        assertTrue(String.valueOf(beats.size()), beats.size() >= 5 && beats.size() <= 7);
        for (int i = 1; i < beats.size(); i++) {
            // XOR of neighbouring beats, masked with 0x80, equals 0x80 only if that bit toggles on
            // every beat.
            assertEquals(0x80, (beats.get(i)[0] ^ beats.get(i - 1)[0]) & 0x80);
        }
        // Half a second more with an unchanged count shows that cancelling stopped the beats.
        Host.run(500);
        assertEquals(beats.size(), s.frames(0, 7, 1).size());
    }

    @Test
    public void parkingNotificationsReachJs() {
        // The byte 0x0E, written as five binary digits, gives "01110". Later, 0x09 gives "01001",
        // and 2<<3 puts value 2 in the three bits from bit 3, giving "010". Fields missing from a
        // notification keep their last value, as the second and third maps show.
        s.notify(3, 1, 0, 0, 0x0E);
        assertEquals(List.of(parking("", "", "", "01110")), s.await("OCSendParking", 1));
        s.notify(3, 1, 0, 0, 0x09, 0, 0, 2 << 3);
        assertEquals(parking("010", "01001", "", ""), s.await("OCSendParking", 2).get(1));
        s.notify(3, 7, 1);
        assertEquals(parking("010", "01001", "01", ""), s.await("OCSendParking", 3).get(2));

        // Each await counts every OCSendToRN event so far, so get(n - 1) is the newest one.
        s.notify(3, 1, 0, 0, 0, 0, 0, 0, 0, 3 << 5); // paused: a door open
        assertEquals(List.of(Map.of("code", "0", "type", "1", "reason", "车门未关")), s.await("OCSendToRN", 1));
        s.notify(3, 1, 0, 0, 0, 0, 0, 6 << 3, 0, 14); // failed: the phone's link broke
        assertEquals(Map.of("code", "0", "type", "2", "reason", "手机蓝牙连接中断。"), s.await("OCSendToRN", 2).get(1));
        s.notify(3, 1, 0, 0, 0, 0, 0, 4 << 3);
        assertEquals(Map.of("code", "1", "reason", ""), s.await("OCSendToRN", 3).get(2));

        // Distance 3 arrives twice but yields one event, so events 3 and 4 are distance 3 and then
        // 0.
        s.notify(1, 1, 3);
        s.notify(1, 1, 3);
        s.notify(1, 1, 0);
        List<Object> events = s.await("OCSendToRN", 5);
        assertEquals(List.of(distance("3"), distance("0")), events.subList(3, events.size()));
        // Syncing resends the last status (code 1) and the last distance (0) as two new events.
        s.ble.ocSynCarStatus();
        events = s.await("OCSendToRN", 7);
        assertEquals(List.of(Map.of("code", "1", "reason", ""), distance("0")), events.subList(5, events.size()));

        // This notification must be answered by a command frame whose first byte is 0x55.
        s.notify(3, 8, 0, 0, 0, 0, 0, 0, 0x5A, 0x0F);
        assertEquals(0x55, s.frames(1, 7, 2).get(0)[0]);
    }

    /** Enters the parking view with the battery at that level, and forgets the frames. */
    private void enter(int battery) {
        s.battery(battery);
        s.ble.ocGoToParkInOrParkOutView("1");
        // Waits for every frame already received plus the two that entering adds, then empties the
        // list.
        s.frames(s.car.received.size() + 2, 9, 1);
        s.car.received.clear();
    }

    /** The one park command the car received since the last call. */
    private com.selnonor.car.CarStandIn.Received park() {
        s.frames(1, 7, 1);
        // The extra 100 ms gives any second, unexpected frame time to arrive and fail the size
        // check.
        Host.run(100);
        assertEquals(1, s.car.received.size());
        com.selnonor.car.CarStandIn.Received frame = s.car.received.get(0);
        s.car.received.clear();
        return frame;
    }

    private boolean keepsScreenOn() {
        // Fifty milliseconds lets the window flag change posted by the session take effect before
        // the flags are read.
        Host.run(50);
        return (s.host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static Map<String, Object> parking(String search, String parkSwitch, String park, String dirSelect) {
        return Map.of("search", search, "parkSwitch", parkSwitch, "park", park, "dirSelect", dirSelect);
    }

    private static Map<String, Object> distance(String value) {
        return Map.of("code", "0", "type", "3", "distance", value, "reason", "请离开车辆2米以上");
    }
}
