/*
 * Holds one login key for the car, either an owner's pin or a guest key with its validity window,
 * together with the phone number, VIN, MAC and security code it belongs to. The owner and guest
 * factories fix the ownership, and every field except the invalid flag is final. It is Parcelable
 * so it can be passed in a Parcel, and toString masks the key and the security code.
 */
package com.selnonor.ble.key;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selnonor.ble.Constants;
import com.selnonor.util.DateUtils;

/**
 * 登录车机用的钥匙：车主的 pin，或非车主的 key 及其有效期
 */
public class BleKey implements Parcelable {

    private final String phoneNum;
    private final String vin;
    private final String mac;
    /**
     * 车主的 pin，或非车主的 key
     */
    private final String key;
    /**
     * Start and end times are yyyyMMddHHmm; an owner key has neither.
     */
    private final String startTime;
    private final String endTime;
    private final String securityCode;
    /**
     * {@link Constants#USER_TYPE_OWNER} or {@link Constants#USER_TYPE_GUEST}
     */
    private final int ownership;
    /**
     * Starts false and is never cleared once set; it is carried through parcels.
     */
    private boolean invalid;

    private BleKey(String phoneNum, String vin, String mac, String key, String startTime,
                   String endTime, String securityCode, int ownership) {
        this.phoneNum = phoneNum;
        this.vin = vin;
        this.mac = mac;
        this.key = key;
        this.startTime = startTime;
        this.endTime = endTime;
        this.securityCode = securityCode;
        this.ownership = ownership;
    }

    /**
     * Stores the pin in the key field and leaves both times null.
     */
    public static BleKey owner(String phoneNum, String vin, String mac, String pin,
                               String securityCode) {
        return new BleKey(phoneNum, vin, mac, pin, null, null, securityCode,
                Constants.USER_TYPE_OWNER);
    }

    /**
     * The times are kept as the strings given, and only isExpired reads endTime.
     */
    public static BleKey guest(String phoneNum, String vin, String mac, String key,
                               String startTime, String endTime, String securityCode) {
        return new BleKey(phoneNum, vin, mac, key, startTime, endTime, securityCode,
                Constants.USER_TYPE_GUEST);
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getVin() {
        return vin;
    }

    public String getMac() {
        return mac;
    }

    public String getKey() {
        return key;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public int getOwnership() {
        return ownership;
    }

    public boolean isOwner() {
        return ownership == Constants.USER_TYPE_OWNER;
    }

    /**
     * 车主钥匙不会过期；非车主钥匙过了结束时间即过期
     */
    public boolean isExpired() {
        // The owner check comes first, so an owner's null end time never reaches the date check.
        return !isOwner() && DateUtils.isBleDateTimeExpired(endTime);
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid() {
        this.invalid = true;
    }

    @Override
    public String toString() {
        // The key and the security code print as *** when set and as empty when empty or null, so
        // logging a key does not show them.
        return "BleKey{" +
                "phoneNum='" + phoneNum + '\'' +
                ", vin='" + vin + '\'' +
                ", mac='" + mac + '\'' +
                ", key='" + (TextUtils.isEmpty(key) ? "" : "***") + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", securityCode='" + (TextUtils.isEmpty(securityCode) ? "" : "***") + '\'' +
                ", ownership=" + ownership +
                ", invalid=" + invalid +
                '}';
    }

    /**
     * The invalid flag comes back from a single byte, where any nonzero value means true.
     */
    protected BleKey(Parcel in) {
        phoneNum = in.readString();
        vin = in.readString();
        mac = in.readString();
        key = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        securityCode = in.readString();
        ownership = in.readInt();
        invalid = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match BleKey(Parcel).
        dest.writeString(phoneNum);
        dest.writeString(vin);
        dest.writeString(mac);
        dest.writeString(key);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(securityCode);
        dest.writeInt(ownership);
        dest.writeByte((byte) (invalid ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the platform to rebuild keys and arrays of keys from a Parcel.
     */
    public static final Creator<BleKey> CREATOR = new Creator<BleKey>() {
        @Override
        public BleKey createFromParcel(Parcel in) {
            return new BleKey(in);
        }

        @Override
        public BleKey[] newArray(int size) {
            return new BleKey[size];
        }
    };
}
