package com.selnonor.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.WritableMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selnonor.Host;
import com.selnonor.ble.key.BleKey;
import com.selnonor.ble.key.KeyManager;
import com.selnonor.car.CarStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/** The owner's QR text, made into an image and picked on the guest's side. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GuestQrTest.PickedImage.class)
public class GuestQrTest {
    /**
     * This VIN is the one bound to the owner below; the other VIN used in the test has no binding
     * and gives "0".
     */
    private static final String VIN = "VINQR000000000001";
    private static final String MAC = "AA:00:00:00:00:51";

    private Host host;
    private BluetoothModule module;
    private CarStandIn car;

    @Before
    public void setUp() {
        // Bluetooth is switched on in the shadow adapter before the host builds the module, as
        // CarSession also does.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The pin and safe code match the owner binding made in the test; the car advertises only
        // later, before the guest login.
        car = new CarStandIn(MAC, "Car", VIN, "5a5b5c5d", "123456");
        host = new Host();
        module = host.module("BluetoothModule");
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void guestReadsTheOwnersQr() throws Exception {
        // The owner binding links this VIN to MAC, which the QR data later carries as demac.
        KeyManager.getInstance().afterBound(BleKey.owner("13800000051", VIN, MAC, "5a5b5c5d", "123456"));
        Host.Result bad = new Host.Result();
        // The period is separated by "~" instead of " 至 ", and this call resolves with "0".
        module.ocCreateEncryptedString("13900000051", "0a0b0c0d0e51", "2019-01-01 12:00~2099-12-31 23:59",
                VIN, "PSDN1", "SUV", "沪A12345", bad);
        Host.Result noMac = new Host.Result();
        // The period format is right, but the VIN has no stored binding, so this also gives "0".
        module.ocCreateEncryptedString("13900000051", "0a0b0c0d0e51", "2019-01-01 12:00 至 2099-12-31 23:59",
                "VINQR000000000009", "PSDN1", "SUV", "沪A12345", noMac);
        Host.Result text = new Host.Result();
        module.ocCreateEncryptedString("13900000051", "0a0b0c0d0e51", "2019-01-01 12:00 至 2099-12-31 23:59",
                VIN, "PSDN1", "SUV", "沪A12345", text);
        assertEquals("0", bad.get());
        assertEquals("0", noMac.get());

        // The period is read back as twelve-digit start and end fields, and demac equals the MAC
        // bound to the VIN, although none of the inputs contained it.
        Map<String, Object> key = ((WritableMap) pick(png((String) text.get()), Activity.RESULT_OK)).toHashMap();
        assertEquals(Map.of("dePhone", "13900000051", "deKey", "0a0b0c0d0e51", "demac", MAC,
                "depdsn", "PSDN1", "devin", VIN, "carno", "沪A12345",
                "deStarttime", "201901011200", "deEndtime", "209912312359"), key);
        // Failure codes: 1 for a white image with no QR, 2 for a cancelled chooser, and 3 for a QR
        // whose text is not a key.
        assertEquals(1, pick(png(null), Activity.RESULT_OK));
        assertEquals(2, pick(null, Activity.RESULT_CANCELED));
        assertEquals(3, pick(png("https://example.com/car"), Activity.RESULT_OK));

        // the guest logs in with that key
        car.guestKeys.add("0a0b0c0d0e51");
        // The scan lets the module see the advertising car before the login.
        car.advertise();
        CarSession.scan(module);
        Host.Result login = new Host.Result();
        // The guest login passes only the MAC, and the car receives commands 3, 0, 10 and 2 in
        // that order.
        module.ocConnectToBle(0, MAC, null, null, null, null, 0, login);
        assertEquals(1, login.get());
        assertEquals(List.of(3, 0, 10, 2), car.cmds());
        Host.Result saved = new Host.Result();
        // The login stored the guest's record, so judging the VIN now gives the QR key as its pin.
        module.ocJudgeHaveInputRecord(VIN, 0, "13900000051", saved);
        assertEquals(Map.of("vinNO", VIN, "pin", "0a0b0c0d0e51"), ((WritableMap) saved.get()).toHashMap());

        // after the QR login, a stored binding's login reaches its own car
        CarStandIn stored = new CarStandIn("AA:00:00:00:00:61", "Car", "VINQR000000000061", "5a5b5c5d", "123456");
        stored.guestKeys.add("0a0b0c0d0e61");
        stored.advertise();
        KeyManager.getInstance().afterBound(BleKey.guest("13900000051", "VINQR000000000061", "AA:00:00:00:00:61",
                "0a0b0c0d0e61", "201901011200", "209912312359", ""));
        CarSession.scan(module);
        Host.Result judged = new Host.Result();
        module.ocJudgeHaveInputRecord("VINQR000000000061", 0, "13900000051", judged);
        judged.get();
        Host.Result storedLogin = new Host.Result();
        module.ocConnectToBle(0, "", null, null, null, null, 0, storedLogin);
        assertEquals(1, storedLogin.get());
        assertEquals(List.of(3, 0, 10, 2), stored.cmds());

        // a QR key whose period has passed gives 0 before the car is asked
        Host.Result expired = new Host.Result();
        // This period ended in 2020, so picking it makes the current QR key an expired one; the
        // pick result is not checked.
        module.ocCreateEncryptedString("13900000051", "0a0b0c0d0e52", "2019-01-01 12:00 至 2020-01-01 12:00",
                VIN, "PSDN1", "SUV", "沪A12345", expired);
        pick(png((String) expired.get()), Activity.RESULT_OK);
        // Clearing the log makes cmds show only what the refused login would send.
        car.received.clear();
        Host.Result refused = new Host.Result();
        module.ocConnectToBle(0, MAC, null, null, null, null, 0, refused);
        assertEquals(0, refused.get());
        assertEquals(List.of(), car.cmds());
    }

    /**
     * Stand-in for Robolectric's MediaStore.Images.Media shadow, whose getBitmap answers every Uri
     * with a blank 100x100 bitmap: this reads the picked image as Android's own getBitmap does.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class PickedImage {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // Opens the stream that pick registered for the Uri and decodes it; a null return from
            // decodeStream would reach the module as null.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** ocOpenImagePicker, answered by the chooser with that image (null: no data). */
    private Object pick(byte[] image, int resultCode) {
        Host.Result result = new Host.Result();
        module.ocOpenImagePicker(0, result);
        ShadowLooper.idleMainLooper();
        // The module starts a chooser for a result, and the test takes that intent from the shadow
        // activity so it can answer it.
        Intent chooser = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent data = null;
        if (image != null) {
            // The path carries the byte count, so images of different sizes get distinct Uris.
            Uri uri = Uri.parse("content://media/picked/" + image.length);
            // PickedImage.getBitmap reads this stream back through openInputStream.
            shadowOf(host.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
            data = new Intent().setData(uri);
        }
        // A null data intent is the "no data" case; the promise then holds whatever the module's
        // result handler resolved.
        shadowOf(host.activity).receiveResult(chooser, resultCode, data);
        return result.get();
    }

    /** A PNG of that text's QR code, or of white only for null. */
    private static byte[] png(String text) throws Exception {
        // Bitmap and matrix are both 300x300, so each matrix cell maps to one pixel.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            // ZXing scales the code and its quiet zone to the requested size; set cells are drawn
            // black on the white ground.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int x = 0; x < 300; x++) {
                for (int y = 0; y < 300; y++) {
                    if (matrix.get(x, y)) {
                        bitmap.setPixel(x, y, Color.BLACK);
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument does not affect the output and the QR modules
        // stay sharp.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
