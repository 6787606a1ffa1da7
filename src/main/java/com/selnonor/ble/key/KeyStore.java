/*
 * Persists vehicle BLE keys and guest key lists in two encrypted MMKV stores. Each BleKey is
 * stored as a Parcelable under "vin_ownership". The guest keys for a pin are stored together as
 * one marshalled Parcel byte array, and guestKeyCache keeps them in memory once read. Single-key
 * guest operations load the whole list through getGuestKeys, edit that same list object in place,
 * then write the whole list back through saveGuestKeys. An emptied list is deleted rather than
 * written. clearAll removes a phone's BleKeys, and for owner keys also the guest list stored under
 * that key's getKey value.
 */
package com.selnonor.ble.key;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selnonor.util.Log;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 存储钥匙， 数据存储到 mmkv
 */
public class KeyStore {

    private static final String TAG = "KeyStore";

    /**
     * One entry per key, named vin + "_" + ownership; for example, vin "ABC" with ownership 1 is
     * stored as "ABC_1". For getBleKey and removeBleKey to hit the same entry, rType must equal
     * the ownership used in saveBleKey.
     */
    private MMKV bleKeyMmkv = MMKV.mmkvWithID("ble_keys", MMKV.SINGLE_PROCESS_MODE, "MMKV_CRYPT_KEY_PLACEHOLDER");

    /**
     * Holds one byte-array value per pin, produced by saveGuestKeysToStorage and read by
     * getGuestKeysFromStorage.
     */
    private volatile MMKV guestKeyMmkv = MMKV.mmkvWithID("guest_keys", MMKV.SINGLE_PROCESS_MODE, "MMKV_CRYPT_KEY_PLACEHOLDER");
    /**
     * Maps a pin to the list getGuestKeys returns. Callers get the cached object itself, so any
     * change they make to it also changes the cache.
     */
    private Map<String, List<GuestKey>> guestKeyCache = new ConcurrentHashMap<>();

    /**
     * The holder class is initialized only on the first getInstance call, and class initialization
     * creates INSTANCE exactly once.
     */
    private static final class InstanceHolder {
        private static final KeyStore INSTANCE = new KeyStore();
    }

    private KeyStore() {
    }

    static KeyStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public BleKey getBleKey(@NonNull String vin, int rType) {
        return bleKeyMmkv.decodeParcelable(vin + "_" + rType, BleKey.class);
    }

    public void saveBleKey(@NonNull BleKey bleKey) {
        bleKeyMmkv.encode(bleKey.getVin() + "_" + bleKey.getOwnership(), bleKey);
    }

    public void removeBleKey(@NonNull String vin, int rType) {
        bleKeyMmkv.removeValueForKey(vin + "_" + rType);
    }

    /**
     * 获取所有已绑定成功的 钥匙
     * 没有钥匙则返回 empty list
     */
    @NonNull
    public List<BleKey> getBoundKeys(String phone, int rType) {
        // Decodes every stored entry and keeps those whose ownership equals rType and whose phone
        // number equals phone.
        List<BleKey> keys = new ArrayList<>();
        String[] allKeys = bleKeyMmkv.allKeys();
        Log.d(TAG, "getBoundKeys: " + Arrays.toString(allKeys));
        if (allKeys != null) {
            for (String key : allKeys) {
                BleKey bleKey = bleKeyMmkv.decodeParcelable(key, BleKey.class);
                if (bleKey.getOwnership() == rType) {
                    if (bleKey.getPhoneNum().equals(phone)) {
                        keys.add(bleKey);
                    } else {
                        // A key with a different phone is skipped. A warning is logged only when
                        // the requested phone is empty, to flag a probable caller error.
                        if (TextUtils.isEmpty(phone)) {
                            Log.w(TAG, "getBoundKeys: phone 参数为空，rType: " + rType);
                        }
                    }
                }
            }
        }
        return keys;
    }

    @Nullable
    public List<GuestKey> getGuestKeys(@NonNull String pin) {
        // On a cache miss the list is read from storage. A null result (nothing stored) is not
        // cached, so later calls read storage again.
        List<GuestKey> guestKeys = guestKeyCache.get(pin);
        if (guestKeys == null) {
            guestKeys = getGuestKeysFromStorage(pin);
            if (guestKeys == null) {
                return null;
            }
            Log.d(TAG, "getGuestKeys: 第一次查询：" + guestKeys);
            guestKeyCache.put(pin, guestKeys);
        }
        return guestKeys;
    }

    public boolean saveGuestKeys(@NonNull String pin, @NonNull List<GuestKey> guestKeys) {
        boolean result;
        // Null or empty lists are rejected with false, leaving storage and cache untouched. The
        // cache is replaced only after a successful write.
        if (guestKeys == null || guestKeys.isEmpty()) {
            Log.w(TAG, "saveGuestKeys: 保存的列表为空");
            result = false;
        } else {
            result = saveGuestKeysToStorage(pin, guestKeys);
            if (result) {
                guestKeyCache.put(pin, guestKeys);
            }
        }
        return result;
    }

    public void removeGuestKeys(@NonNull String pin) {
        guestKeyCache.remove(pin);
        guestKeyMmkv.removeValueForKey(pin);
    }

    /**
     * Linear search by getKey over the pin's list. Returns null when the pin has no list or no
     * entry matches.
     */
    public GuestKey getGuestKey(@NonNull String pin, @NonNull String key) {
        List<GuestKey> guestKeys = getGuestKeys(pin);
        if (guestKeys != null) {
            for (GuestKey guestKey : guestKeys) {
                if (key.equals(guestKey.getKey())) {
                    return guestKey;
                }
            }
        }
        return null;
    }

    /**
     * Upsert: the first entry with the same key is replaced in place, otherwise the key is
     * appended, then the whole list is saved. For example, with [A, B], saving B' gives [A, B']
     * and saving C gives [A, B, C].
     */
    public boolean saveGuestKey(@NonNull String pin, @NonNull GuestKey guestKey) {
        boolean add = true;
        List<GuestKey> guestKeys = getGuestKeys(pin);
        if (guestKeys != null) {
            ListIterator<GuestKey> iterator = guestKeys.listIterator();
            while (iterator.hasNext()) {
                GuestKey next = iterator.next();
                if (guestKey.getKey().equals(next.getKey())) {
                    add = false;
                    iterator.set(guestKey);
                    break;
                }
            }
        } else {
            guestKeys = new ArrayList<>();
        }
        if (add) {
            guestKeys.add(guestKey);
        }
        return saveGuestKeys(pin, guestKeys);
    }

    /**
     * Returns false only when re-saving the shortened list fails. A missing pin, a missing key, or
     * removing the last entry all return true.
     */
    public boolean removeGuestKey(@NonNull String pin, @NonNull String key) {
        boolean result = true;
        List<GuestKey> guestKeys = getGuestKeys(pin);
        if (guestKeys != null) {
            Iterator<GuestKey> iterator = guestKeys.iterator();
            boolean remove = false;
            while (iterator.hasNext()) {
                GuestKey guestKey = iterator.next();
                if (key.equals(guestKey.getKey())) {
                    remove = true;
                    iterator.remove();
                    break;
                }
            }
            if (remove) {
                // 列表已空时直接清除存储，否则空列表无法保存
                if (guestKeys.isEmpty()) {
                    removeGuestKeys(pin);
                } else {
                    result = saveGuestKeys(pin, guestKeys);
                }
            } else {
                Log.w(TAG, "removeGuestKey: 要删除的钥匙：" + key + "，本地无记录，guestKeys：" + guestKeys);
            }
        } else {
            Log.w(TAG, "removeGuestKey: 本地无记录");
        }
        return result;
    }

    /**
     * Every entry whose key is in keys is removed, not just the first. For example, [A, B, C] with
     * keys [B, B, D] leaves [A, C], which is then saved.
     */
    public boolean removeGuestKeys(String pin, List<String> keys) {
        boolean result = true;
        List<GuestKey> guestKeys = getGuestKeys(pin);
        if (guestKeys == null) {
            Log.w(TAG, "removeGuestKey: 本地无记录, pin: " + pin);
        } else {
            // The HashSet gives constant-time lookups and makes duplicate keys harmless.
            Set<String> keySet = new HashSet<>(keys);
            Iterator<GuestKey> guestKeyIterator = guestKeys.iterator();
            boolean remove = false;
            while (guestKeyIterator.hasNext()) {
                GuestKey guestKey = guestKeyIterator.next();
                if (keySet.contains(guestKey.getKey())) {
                    remove = true;
                    guestKeyIterator.remove();
                }
            }
            if (remove) {
                // 列表已空时直接清除存储，否则空列表无法保存
                if (guestKeys.isEmpty()) {
                    removeGuestKeys(pin);
                } else {
                    result = saveGuestKeys(pin, guestKeys);
                }
            } else {
                Log.w(TAG, "removeGuestKey: 要删除的钥匙：" + keys + "，本地无记录，guestKeys：" + guestKeys);
            }
        }
        return result;
    }

    /**
     * 同时清空车主钥匙和访客钥匙
     */
    public void clearAll(String phone) {
        Log.d(TAG, "clearAll: " + phone);
        String[] allKeys = bleKeyMmkv.allKeys();
        if (allKeys != null) {
            for (String keyId : allKeys) {
                BleKey bleKey = bleKeyMmkv.decodeParcelable(keyId, BleKey.class);
                if (bleKey.getPhoneNum().equals(phone)) {
                    bleKeyMmkv.removeValueForKey(keyId);
                    // An owner key's getKey value is the pin its guest list is stored under, so
                    // that list and its cache entry are dropped as well.
                    if (bleKey.isOwner()) {
                        removeGuestKeys(bleKey.getKey());
                    }
                }
            }
        }
    }

    /**
     * Returns null only when no bytes are stored for pin, which getGuestKeys uses to tell "never
     * saved" from a stored list.
     */
    private List<GuestKey> getGuestKeysFromStorage(@NonNull String pin) {
        List<GuestKey> guestKeys = null;
        byte[] bytes = guestKeyMmkv.decodeBytes(pin);
        if (bytes != null) {
            guestKeys = new ArrayList<>();
            Parcel in = Parcel.obtain();
            in.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it must be rewound
            // before readTypedList.
            in.setDataPosition(0);
            in.readTypedList(guestKeys, GuestKey.CREATOR);
            in.recycle();
        }
        return guestKeys;
    }

    /**
     * Returns the result of MMKV's encode. An empty list is refused here too, so storage never
     * holds an empty list.
     */
    private boolean saveGuestKeysToStorage(@NonNull String pin, @NonNull List<GuestKey> guestKeys) {
        boolean result;
        if (guestKeys == null || guestKeys.isEmpty()) {
            Log.w(TAG, "saveGuestKeysToStorage: 保存的列表为空");
            result = false;
        } else {
            Parcel out = Parcel.obtain();
            out.writeTypedList(guestKeys);
            byte[] bytes = out.marshall();
            out.recycle();
            result = guestKeyMmkv.encode(pin, bytes);
        }
        return result;
    }
}
