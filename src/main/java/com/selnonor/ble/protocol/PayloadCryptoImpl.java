/*
 * Encrypts and decrypts packet payloads with AES in ECB mode without padding. The key is a fixed
 * 20-hex-digit prefix followed by the 12-digit random. Each instance builds its two Cipher objects
 * once in the constructor and reuses them on every call. Errors in encrypt or decrypt yield an
 * empty array instead of an exception.
 */
package com.selnonor.ble.protocol;

import com.selnonor.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

/**
 * 有效数据包的加密解密
 */

class PayloadCryptoImpl implements Packet.PayloadCrypto {

    private static volatile Packet.PayloadCrypto defaultInstance = null;
    // 默认手机随机数
    private static final String DEFAULT_RANDOM = "0F0E0D0C0B0A";
    /**
     * 安全码
     */
    private final byte[] securityCodeBytes;
    /**
     * 用于解密
     */
    private final Cipher decryptCipher;
    /**
     * 用于加密
     */
    private final Cipher encryptCipher;
    private static final String TAG = "PayloadCryptoImpl";

    /**
     * 创建加密算法实例，并根据随机数初始化，用于解密接收到的数据、加密用户发出的数据
     *
     * @param random 12位十六进制随机数
     * @throws IllegalArgumentException {@code random}不合法
     * @throws RuntimeException         加解密算法初始化失败
     */
    private PayloadCryptoImpl(String random) throws RuntimeException {
        // The key string is 20 + 12 = 32 hex digits, which decode to 16 bytes, an AES-128 key;
        // ByteString.decodeHex throws IllegalArgumentException on non-hex characters.
        if (random == null || random.isEmpty() || random.length() != 12) {
            Log.e(TAG, "PayloadCryptoImpl: 随机数错误：" + random);
            throw new IllegalArgumentException("");
        }

        String sc = "09080706050403020100" + random;
        securityCodeBytes = ByteString.decodeHex(sc).toByteArray();

        try {
            // Any setup failure is rethrown as RuntimeException, so construction yields both
            // ciphers or none.
            encryptCipher = getCipher(Cipher.ENCRYPT_MODE, securityCodeBytes);
            decryptCipher = getCipher(Cipher.DECRYPT_MODE, securityCodeBytes);

        } catch (Exception e) {
            Log.e(TAG, "PayloadCryptoImpl: " + e.getMessage());
            throw new RuntimeException("dddd");
        }
    }

    /**
     * 加密，出错时返回空数组
     *
     * @param buffer 处理前的数据
     * @return 处理完成的数据，不为{@code null}
     */
    @Override
    public byte[] encrypt(byte[] buffer) {
        byte[] encrypted;
        try {
            Log.v(TAG, "encrypt: 加密前：" + PacketUtils.bytesToHexStr(buffer));
            // With NoPadding, input whose length is not a multiple of 16 makes doFinal throw; that
            // is caught here and returns an empty array.
            encrypted = encryptCipher.doFinal(buffer);
        } catch (Exception e) {
            Log.e(TAG, "encrypt: " + e.getMessage());
            encrypted = new byte[0];
        }
        return encrypted;
    }

    /**
     * 解密，出错时返回空数组
     *
     * @param buffer 处理前的数据
     * @return 处理完成的数据，不为{@code null}
     */
    @Override
    public byte[] decrypt(byte[] buffer) {
        byte[] decrypted;
        try {
            // The same rules as encrypt apply: input that is not a whole number of 16-byte blocks
            // comes back as an empty array.
            decrypted = decryptCipher.doFinal(buffer);
        } catch (Exception e) {
            Log.e(TAG, "decrypt: " + e.getMessage());
            decrypted = new byte[0];
        }
        return decrypted;
    }

    /**
     * 通过安全码初始化相应的加解密算法实例
     *
     * @param opMode           {@link Cipher#ENCRYPT_MODE}或{@link Cipher#DECRYPT_MODE}
     * @param securityCodeByte
     * @return 该模式对应的算法实例
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    private Cipher getCipher(int opMode, byte[] securityCodeByte) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException {

        String cryptoAlgorithmName = "AES";
        String cryptoTransformationName = "AES/ECB/NoPadding";

        Cipher cipher = Cipher.getInstance(cryptoTransformationName);
        cipher.init(opMode, new SecretKeySpec(securityCodeByte,
                cryptoAlgorithmName));
        return cipher;
    }

    /**
     * 获取一个使用默认随机数的加密算法实现工具，每次返回新实例
     *
     * @return
     * @see #newInstance(String)
     */
    public static Packet.PayloadCrypto getDefault()
    {
        // Builds and returns a new instance keyed with DEFAULT_RANDOM on every call, so each
        // caller gets its own Cipher objects.
        if (defaultInstance == null) {
            synchronized (PayloadCryptoImpl.class) {
                if (defaultInstance == null) {
                    defaultInstance = new PayloadCryptoImpl(DEFAULT_RANDOM);
                }
            }
        }
        return new PayloadCryptoImpl(DEFAULT_RANDOM);
    }

    /**
     * 使用指定的{@code random}创建一个新实例
     *
     * @param random
     * @return
     * @see #getDefault()
     */
    public static Packet.PayloadCrypto newInstance(String random) {
        // Throws IllegalArgumentException for a random whose length is not 12.
        return new PayloadCryptoImpl(random);
    }
}
