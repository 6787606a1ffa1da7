package com.selnonor.ble.key;

import android.text.TextUtils;
import android.util.Base64;

import com.selnonor.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 非车主钥匙二维码内容的加密解密
 * <p>
 * The owner's app writes the eight fields joined by "," and encrypted as Base64 text; the guest's
 * app reads them back. Both sides are this app, so they only need to share the key and IV.
 */
public final class GuestKeyCrypto {

    private static final String TAG = "GuestKeyCrypto";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Placeholder key and IV, 16 bytes each (AES-128); a release build puts its own here.
     */
    private static final String KEY = "QR_KEY_PLACEHOLD";
    private static final String IV = "QR_IV_PLACEHOLDR";

    private static final String SEPARATOR = ",";
    private static final int FIELD_COUNT = 8;

    private GuestKeyCrypto() {
    }

    /**
     * @return 二维码内容，出错时为空字符串
     */
    public static String encrypt(String phone, String key, String blePeriod, String mac,
                                 String vin, String psdn, String carType, String carNo) {
        // This join does not escape commas. A field that contains "," gives more than eight parts,
        // and decrypt then returns "".
        String content = TextUtils.join(SEPARATOR,
                new String[]{phone, key, blePeriod, mac, vin, psdn, carType, carNo});
        try {
            // Both sides use UTF-8, so non-ASCII text such as a plate number round-trips.
            byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE).doFinal(content.getBytes("UTF-8"));
            // NO_WRAP keeps the QR text on one line. Decrypt decodes with the same flag.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt: " + e.getMessage());
            return "";
        }
    }

    /**
     * @return 以","连接的八项内容；不是{@link #encrypt}生成的内容返回空字符串
     */
    public static String decrypt(String text) {
        try {
            // Text that is not Base64 throws here. It is caught below and returns "", the same as
            // a padding failure.
            byte[] encrypted = Base64.decode(text, Base64.NO_WRAP);
            String content = new String(getCipher(Cipher.DECRYPT_MODE).doFinal(encrypted), "UTF-8");
            // Foreign text mostly fails the padding check; the rare one that passes still has to
            // come out as eight fields.
            if (content.split(SEPARATOR, -1).length != FIELD_COUNT) {
                Log.w(TAG, "decrypt: 字段数量错误");
                return "";
            }
            return content;
        } catch (Exception e) {
            Log.w(TAG, "decrypt: " + e.getMessage());
            return "";
        }
    }

    /**
     * A fresh Cipher per call means concurrent calls share no cipher state. KEY and IV must each
     * be 16 bytes in UTF-8, or init throws and the caller returns "".
     */
    private static Cipher getCipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(IV.getBytes("UTF-8")));
        return cipher;
    }
}
