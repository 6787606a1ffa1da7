/*
 * Keeps the key of the current Bluetooth session in memory as a process-wide singleton and passes
 * every read and write of stored keys through KeyStore. Received (guest-type) BleKeys are checked
 * for expiry whenever they are read; expired ones are flagged invalid and saved back. For an owner
 * session, the guest keys it handed out are stored under the owner's own key (its pin), and
 * syncGuestKeyCache collects guest keys reported during a sync until onGuestKeySyncOver merges
 * them into the stored list. getBleKeyIfExists or afterBound must set currentBleKey first; every
 * owner-only method returns early while it is null or not an owner key.
 */
package com.selnonor.ble.key;

import android.support.annotation.NonNull;

import com.selnonor.ble.Constants;
import com.selnonor.util.Log;
import com.selnonor.util.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import okio.ByteString;

/**
 * 钥匙管理器
 *
 */
public class KeyManager {
    private static final String TAG = "KeyManager";

    /**
     * The only in-memory session key. getBleKeyIfExists and afterBound set it, and unbound clears
     * it; volatile so a value written on one thread is seen by the others.
     */
    private volatile BleKey currentBleKey;
    /**
     * Keyed by GuestKey.getKey(). Insertion order is kept, so new keys are added to the stored
     * list in the order they arrived; a repeated key replaces the earlier value but keeps its
     * first position.
     */
    private Map<String, GuestKey> syncGuestKeyCache = new LinkedHashMap<>();

    private KeyStore keyStore;

    private KeyManager() {
        // The store singleton is fetched once and reused by every method.
        keyStore = KeyStore.getInstance();
    }

    public static KeyManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public BleKey getCurrentBleKey() {
        return currentBleKey;
    }

    /**
     * 指定的车辆之前是否登录过
     *
     * @param vin varies from vehicle to vehicle
     * @return {@link BleKey} or {@code null}
     */
    public BleKey getBleKeyIfExists(String vin, int rType) {
        // A lookup miss, or a guest key that is invalid or expired, returns null without touching
        // currentBleKey, so any earlier session key stays in place.
        BleKey bleKey = keyStore.getBleKey(vin, rType);
        if (bleKey == null) {
            Log.d(TAG, "getBleKeyIfExists: 没有登录过");
        } else {
            // 检查非车主钥匙是否过期
            if (rType == Constants.USER_TYPE_GUEST) {
                // A key already flagged invalid returns null quietly; only a key that has just
                // been found expired shows the toast and is persisted as invalid, so the toast
                // appears once per key.
                if (bleKey.isInvalid()) {
                    Log.i(TAG, "getBleKeyIfExists: 非车主之前登录过，但是钥匙已失效: " + bleKey);
                    return null;
                } else if (bleKey.isExpired()) {
                    Log.i(TAG, "getBleKeyIfExists: 非车主之前登录过，现在钥匙过期了: " + bleKey);
                    Toast.show("钥匙已过期！");
                    bleKey.setInvalid();
                    keyStore.saveBleKey(bleKey);

                    return null;
                }
            }
            // Owner keys are never checked for expiry and always become the session key.
            currentBleKey = bleKey;
            return currentBleKey;
        }

        return null;
    }

    /**
     * 清除钥匙
     *
     * @param vin      varies from vehicle to vehicle
     * @param rType 钥匙类型
     */
    public void removeBleKey(String vin, int rType) {
        keyStore.removeBleKey(vin, rType);
    }

    /**
     * 绑定后的善后工作
     */
    public void afterBound(@NonNull BleKey bleKey) {
        // The key is set in memory before it is saved, so the isOwner check below reads the same
        // object that was just stored.
        currentBleKey = bleKey;
        Log.d(TAG, "afterBound: " + currentBleKey);
        keyStore.saveBleKey(bleKey);

        if (currentBleKey.isOwner()) {
            // 开始接受在线钥匙，因此需要初始化缓存列表。
            waitingReceiveGuestKey();
        }
    }

    /**
     * 用户解绑车辆后，在清除内存中存储的钥匙的同时，更新本地钥匙的状态。
     */
    public void unbound() {
        // The key is copied before the field is cleared, so the store removal below still has its
        // vin, ownership and pin.
        BleKey bleKeyToDelete = currentBleKey;
        currentBleKey = null;

        if (bleKeyToDelete == null) {
            Log.w(TAG, "unbound: currentBleKey == null， 未登录的情况下解绑？");
        } else {
            Log.d(TAG, "unbound: " + bleKeyToDelete);
            // The key's ownership value serves as the key type, so only this type's record for the
            // vin is removed.
            keyStore.removeBleKey(bleKeyToDelete.getVin(), bleKeyToDelete.getOwnership());

            if (bleKeyToDelete.isOwner()) {
                // 不再保留之前生成的在线钥匙
                keyStore.removeGuestKeys(bleKeyToDelete.getKey());
            }
        }
    }

    public void clearAll(String phone) {
        keyStore.clearAll(phone);
    }

    /**
     * 标记非车主之前绑定的钥匙失效
     */
    public void invalidBleKey(BleKey receivedBleKey) {
        // Only marks a key when one is already stored for the same vin and ownership; the received
        // object, not the stored one, is flagged and saved.
        BleKey old = keyStore.getBleKey(receivedBleKey.getVin(), receivedBleKey.getOwnership());
        if (old != null) {
            Log.d(TAG, "invalidBleKey: 非车主之前绑定的钥匙失效：" + receivedBleKey);
            receivedBleKey.setInvalid();
            keyStore.saveBleKey(receivedBleKey);
        }
    }

    /**
     * 从车钥匙列表中获取对应的钥匙列表
     */
    @NonNull
    public List<BleKey> getBoundKeys(String phone, int rType) {
        // Expired guest keys are still returned in the list, only flagged, so callers must check
        // isInvalid themselves.
        List<BleKey> bleKeys = keyStore.getBoundKeys(phone, rType);
        if (rType == Constants.USER_TYPE_GUEST) {
            // 检查是否过期
            for (BleKey iter : bleKeys) {
                // Expired keys are flagged and saved back, so clearInvalidBleKeys finds them.
                if (iter.isExpired()) {
                    iter.setInvalid(); // 标记失效
                    keyStore.saveBleKey(iter);
                }
            }
        }
        return bleKeys;
    }

    /**
     * 等待接收附近wb的在线钥匙
     */
    private void waitingReceiveGuestKey() {
        // 清空在线钥匙缓存。
        Log.d(TAG, "waitingReceiveGuestKey: ");

        syncGuestKeyCache.clear();
    }

    /**
     * 附近wb设备在线钥匙更新、同步
     */
    public void onGuestKeySync(GuestKey guestKey) {
        // Entries count before this key is added, so the first ten keys of a sync are not flagged
        // online and the eleventh onward are (size 10, logged as number 11). A repeated key does
        // not grow the size.
        if (syncGuestKeyCache.size() >= 10) {
            Log.d(TAG, "onGuestKeySync: 接收到在线钥匙：" + guestKey + "，钥匙序号: " + (syncGuestKeyCache.size() + 1));
            guestKey.setOnlineKey(true);
        }

        // Expired keys are still cached, so the merge keeps them as invalid instead of dropping
        // them.
        if (guestKey.isExpired()) {
            guestKey.setInvalid(); // 标记失效
        }

        syncGuestKeyCache.put(guestKey.getKey(), guestKey);
    }

    /**
     * 同步guest key结束，合并更新本地缓存
     */
    public void onGuestKeySyncOver() {
        // 检查currentBleKey是否存在
        if (currentBleKey == null) {
            Log.e(TAG, "onGuestKeySyncOver: currentBleKey == null");
            return;
        }

        // 判断当前是否登录的车主
        if (!currentBleKey.isOwner()) {
            Log.w(TAG, "onGuestKeySyncOver: current user is not owner, should not receive guest key");
            return;
        }

        Log.d(TAG, "onGuestKeySyncOver: " + syncGuestKeyCache);
        // Merge example: stored {A, B} and cache {B, C} give the list {B, C}. A is dropped because
        // the sync did not report it, B keeps its stored object, and C is appended with the
        // owner's pin.
        List<GuestKey> guestKeys = keyStore.getGuestKeys(currentBleKey.getKey());
        boolean needUpdate = false; // 是否需要更新到本地
        // An empty or missing stored list always sets needUpdate, so a list is saved even when the
        // cache is also empty.
        if (guestKeys == null || guestKeys.isEmpty()) {
            Log.d(TAG, "onGuestKeySyncOver: 本地没有记录");
            needUpdate = true; // 本地没有钥匙记录
            guestKeys = new ArrayList<>();
        } else {
            for (Iterator<GuestKey> iter = guestKeys.iterator(); iter.hasNext(); ) {
                GuestKey guestKey = iter.next();
                // Matching keys keep the stored object. Flags set on the cached copy, such as
                // online or invalid, are thrown away with the cache entry.
                if (syncGuestKeyCache.containsKey(guestKey.getKey())) {
                    Log.d(TAG, "onGuestKeySyncOver: 钥匙已存在：" + guestKey);
                    syncGuestKeyCache.remove(guestKey.getKey()); // 此钥匙已存在，不需要添加
                } else {
                    Log.i(TAG, "onGuestKeySyncOver: 失效钥匙：" + guestKey);
                    needUpdate = true;
                    iter.remove(); // 本地钥匙已失效
                }
            }
        }

        // 接收到新的钥匙
        if (!syncGuestKeyCache.isEmpty()) {
            needUpdate = true;

            for (Map.Entry<String, GuestKey> iter : syncGuestKeyCache.entrySet()) {
                GuestKey guestKey = iter.getValue();
                // New keys get the owner's key as their pin before they join its list.
                guestKey.setPin(currentBleKey.getKey());
                guestKeys.add(guestKey);
            }
        }

        if (needUpdate) {
            // 有失效钥匙，或者接收到新的钥匙，重新设置钥匙列表
            Log.d(TAG, "onGuestKeySyncOver: 更新本地记录：" + guestKeys);
            keyStore.saveGuestKeys(currentBleKey.getKey(), guestKeys);
        } else {
            Log.d(TAG, "onGuestKeySyncOver: 无需更新: " + guestKeys);
        }

        // The early returns above skip this clear, so keys cached while no owner is logged in stay
        // for the next sync.
        syncGuestKeyCache.clear(); // 清空在线钥匙同步缓存
    }

    /**
     * yee接收到新钥匙，存储起来
     */
    public void onNewOfflineKeyReceived(String offlineKey) {
        if (currentBleKey == null) {
            Log.e(TAG, "onNewOfflineKeyReceived: currentBleKey == null");
            return;
        }

        if (!currentBleKey.isOwner()) {
            Log.w(TAG, "onNewOfflineKeyReceived: current user is not owner, should not receive guest key");
            return;
        }

        // The raw offline key string is wrapped with the owner's key as its pin and saved without
        // a duplicate check.
        GuestKey guestKey = new GuestKey(currentBleKey.getKey(), offlineKey);
        keyStore.saveGuestKey(currentBleKey.getKey(), guestKey);
    }

    /**
     * 将yee返回的、本地尚未记录的离线钥匙补充到本地
     *
     * @param offlineKeys all offlineKeys of yee
     */
    public void onEmptyOfflineKeysReceived(List<String> offlineKeys) {
        // Example: stored {A} and reported {A, B} save {A, B}. The list is written back even when
        // nothing was added.
        if (currentBleKey == null || !currentBleKey.isOwner()) {
            Log.e(TAG, "onEmptyOfflineKeysReceived: 未登录，或登录的不是车主");
            return;
        }

        // 本地已记录的钥匙
        Set<String> alive = new HashSet<>();

        // 所有my vehicle导出到本地的guest keys
        List<GuestKey> guestKeys = keyStore.getGuestKeys(currentBleKey.getKey());
        // An empty stored list takes the else branch and leaves alive empty, which adds every
        // reported key.
        if (guestKeys == null) {
            Log.w(TAG, "onEmptyOfflineKeysReceived: 本地没有保存密钥，pin: " + currentBleKey.getKey());
            guestKeys = new ArrayList<>();
        } else {
            // 记录所有本地钥匙
            for (GuestKey iter : guestKeys) {
                alive.add(iter.getKey());
            }
        }

        // 遍历yee中的离线钥匙
        for (String iter : offlineKeys) {
            if (alive.isEmpty() || !alive.contains(iter)) {
                // 本地没有记录的钥匙，添加到本地
                guestKeys.add(new GuestKey(currentBleKey.getKey(), iter));
            }
        }

        keyStore.saveGuestKeys(currentBleKey.getKey(), guestKeys);
    }

    /**
     * 获取此车主所有生成的guest key
     */
    public List<GuestKey> getGeneratedGuestKeys() {
        // 获取生成过的钥匙列表
        if (currentBleKey == null || !currentBleKey.isOwner()) {
            Log.e(TAG, "getGeneratedGuestKeys: 未登录，或登录的不是车主");
            return null;
        }

        List<GuestKey> guestKeys = keyStore.getGuestKeys(currentBleKey.getKey());
        // A missing list and an empty list both return null, not an empty list.
        if (guestKeys == null || guestKeys.isEmpty()) {
            Log.e(TAG, "getGeneratedGuestKeys: 没有附属的GuestKey");
            return null;
        }

        List<GuestKey> generatedGuestKeys = new ArrayList<>();
        boolean needUpdate = false;
        for (GuestKey guestKey : guestKeys) {
            // 检查是否过期
            if (!guestKey.isInvalid() && guestKey.isExpired()) {
                guestKey.setInvalid();
                needUpdate = true;
            }

            // 使用中或已过期
            if (!guestKey.isUnused()) {
                generatedGuestKeys.add(guestKey);
            }
        }

        // 更新数据库中的guest key信息
        if (needUpdate) {
            Log.d(TAG, "getGeneratedGuestKeys: 检查到过期的钥匙，需要更新列表");
            // The full list is saved, unused keys included; only the returned list leaves them
            // out.
            keyStore.saveGuestKeys(currentBleKey.getKey(), guestKeys);
        }

        // 用于展示的钥匙，不包含Unused状态的
        return generatedGuestKeys;
    }

    /**
     * 查找未使用过的guest key钥匙。
     *
     * @throws IllegalStateException 钥匙数量达到上限
     */
    public GuestKey getUnusedGuestKey() throws IllegalStateException {
        // 获取生成过的钥匙列表
        if (currentBleKey == null || !currentBleKey.isOwner()) {
            // Returns null silently for no session or a non-owner session, unlike the other owner
            // checks, which log.
            return null;
        }

        List<GuestKey> guestKeys = keyStore.getGuestKeys(currentBleKey.getKey());
        if (guestKeys == null || guestKeys.isEmpty()) {
            Log.e(TAG, "getUnusedGuestKey: 没有附属的GuestKey");
            return null;
        }

        // 未使用过的在线钥匙
        GuestKey unusedOnlineKey = null;
        List<GuestKey> onlineKeys = new ArrayList<>();
        // The first unused offline key in list order is returned at once. Otherwise the last
        // unused online key found is kept as the fallback.
        for (GuestKey guestKey : guestKeys) {
            if (guestKey.isUnused() && !guestKey.isOnlineKey()) {
                // 最先查看离线钥匙中有没有未使用的
                return guestKey;
            }

            if (guestKey.isOnlineKey()) {
                // 在线钥匙列表，查出未使用过的在线钥匙。
                onlineKeys.add(guestKey);
                if (guestKey.isUnused()) {
                    Log.w(TAG, "getUnusedGuestKey: 未使用过的在线钥匙：" + guestKey);
                    unusedOnlineKey = guestKey;
                }
            }
        }

        // 在线钥匙已达到上限
        if (onlineKeys.size() >= 5 && unusedOnlineKey == null) {
            Log.w(TAG, "getUnusedGuestKey: 没有未使用过的在线钥匙，且数量达到限制：" + onlineKeys.size());
            throw new IllegalStateException("钥匙数量达到上限");
        }

        Log.d(TAG, "getUnusedGuestKey: 没有未使用过的离线钥匙，在线钥匙？" + unusedOnlineKey);
        return unusedOnlineKey;
    }

    /**
     * 根据key查找一个guest key钥匙，或获取对应的离线key
     */
    public GuestKey getGuestKey(String key) {
        if (currentBleKey == null || !currentBleKey.isOwner()) {
            Log.e(TAG, "getGuestKey: " + currentBleKey);
            return null;
        }

        // The lookup is limited to guest keys stored under the current owner's key.
        return keyStore.getGuestKey(currentBleKey.getKey(), key);
    }

    /**
     * 保存新生成的钥匙，如果返回false，则说明未登录，或状态错乱
     */
    public boolean saveGuestKey(GuestKey guestKey) {
        if (currentBleKey == null || !currentBleKey.isOwner()) {
            Log.e(TAG, "saveGuestKey: " + currentBleKey);
            return false;
        }

        boolean success = keyStore.saveGuestKey(currentBleKey.getKey(), guestKey);
        if (!success) {
            Log.e(TAG, "saveGuestKey: 保存失败");
        }
        return success;
    }

    public List<GuestKey> getAllGuestKey() {
        // Returns null when there is no owner session; otherwise it returns whatever the store
        // gives, which may also be null.
        List<GuestKey> guestKeyList = null;
        if (currentBleKey == null) {
            Log.w(TAG, "getAllGuestKey: 未登录蓝牙设备或状态错误");
        } else if (!currentBleKey.isOwner()) {
            Log.w(TAG, "getAllGuestKey: 非车主");
        } else {
            guestKeyList = keyStore.getGuestKeys(currentBleKey.getKey());
        }
        return guestKeyList;
    }

    public void removeGuestKey(String key) {
        if (currentBleKey == null) {
            Log.w(TAG, "removeGuestKey: 未登录蓝牙设备或状态错误");
        } else if (!currentBleKey.isOwner()) {
            Log.w(TAG, "removeGuestKey: 非车主");
        } else {
            keyStore.removeGuestKey(currentBleKey.getKey(), key);
        }
    }

    public void removeGuestKeys(List<String> keys) {
        if (currentBleKey == null) {
            Log.w(TAG, "removeGuestKey: 未登录蓝牙设备或状态错误");
        } else if (!currentBleKey.isOwner()) {
            Log.w(TAG, "removeGuestKey: 非车主");
        } else {
            keyStore.removeGuestKeys(currentBleKey.getKey(), keys);
        }
    }

    /**
     * 初始化一个钥匙
     */
    public String generateGuestKey() {
        // 初始化一个钥匙，然后像发送普通消息一样发送
        Random random = new SecureRandom();
        // Six bytes from SecureRandom become a 12-character hex string through ByteString.hex().
        byte[] bytes = new byte[6];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) random.nextInt(256); // 范围 0~255
        }
        return ByteString.of(bytes).hex();
    }

    public boolean clearInvalidBleKeys() {
        // Needs only a session, not an owner key, and returns true whenever one exists, whether or
        // not anything was removed.
        if (currentBleKey == null) {
            Log.w(TAG, "clearInvalidBleKeys: currentBleKey == null");
        } else {
            // Only received keys (guest type) of the current phone number are scanned; removal goes
            // through the store, not the iterator, so the list itself is unchanged.
            List<BleKey> bleKeys = keyStore.getBoundKeys(currentBleKey.getPhoneNum(), Constants.USER_TYPE_GUEST);
            for (Iterator<BleKey> iter = bleKeys.iterator(); iter.hasNext(); ) {
                BleKey bleKey = iter.next();
                if (bleKey.isInvalid()) {
                    // Removal goes by vin with the guest type, so an owner key stored for the same
                    // vin is not affected.
                    keyStore.removeBleKey(bleKey.getVin(), Constants.USER_TYPE_GUEST);
                    Log.d(TAG, "clearInvalidBleKeys: 删除收到的钥匙：" + bleKey);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * 清理车主生成的过期钥匙。
     */
    public boolean clearInvalidGuestKeys() {
        // Needs only a session; the isOwner check is not made, so the current key's pin always
        // picks the list.
        if (currentBleKey == null) {
            Log.w(TAG, "clearInvalidKeys: 车主清理生成的钥匙，但是未登录");
            return false;
        }

        List<GuestKey> guestKeys = keyStore.getGuestKeys(currentBleKey.getKey());
        // A missing list returns true without saving anything.
        if (guestKeys == null) {
            Log.w(TAG, "clearInvalidKeys: 本地无钥匙记录，车主pin: " + currentBleKey.getKey());
            return true;
        }

        for (Iterator<GuestKey> iter = guestKeys.iterator(); iter.hasNext(); ) {
            GuestKey iterKey = iter.next();
            if (iterKey.isInvalid()) {
                iter.remove();
            }
        }

        // The pruned list replaces the stored one, even when it is empty; the store's save result
        // becomes the return value.
        return keyStore.saveGuestKeys(currentBleKey.getKey(), guestKeys);
    }

    /**
     * The holder class is loaded on the first getInstance call, and JVM class initialisation
     * creates the single instance exactly once, even across threads.
     */
    private static final class InstanceHolder {
        private static final KeyManager INSTANCE = new KeyManager();
    }
}
