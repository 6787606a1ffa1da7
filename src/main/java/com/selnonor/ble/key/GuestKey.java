/*
 * Holds one guest key record and carries it between Android components as a Parcelable. Only the
 * key string is fixed at construction. Pin, phone, validity window, note and the two flags come
 * from setters or from the parcel constructor. Binding state is read from the phone number
 * (isUnused) and expiry from the end time, so a record built from a key alone is unused and never
 * expired. CREATOR routes Android's unparceling to the Parcel constructor, which reads the fields
 * in the order writeToParcel writes them.
 */
package com.selnonor.ble.key;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selnonor.util.DateUtils;

/**
 * 车主生成、或从车机同步到的非车主钥匙，存放在车主 pin 名下
 */
public class GuestKey implements Parcelable {

    /**
     * Final, and the only field every constructor sets; the others stay null or false until a
     * setter or the parcel fills them.
     */
    private final String key;
    /**
     * 所属车主的 pin
     */
    private String pin;
    /**
     * Empty until a guest is bound to the key; start and end times are yyyyMMddHHmm.
     */
    private String phoneNum;
    private String startTime;
    private String endTime;
    private String note;
    private boolean onlineKey;
    private boolean invalid;

    /**
     * 未绑定的钥匙：没有手机号，也没有有效期
     */
    public GuestKey(String key) {
        this.key = key;
    }

    /**
     * Builds a bound key with no pin, note or flags. A non-empty phoneNum makes isUnused false,
     * and a non-empty endTime lets isExpired consult the date.
     */
    public GuestKey(String key, String phoneNum, String startTime, String endTime) {
        this.key = key;
        this.phoneNum = phoneNum;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * 车主 pin 名下未绑定的离线钥匙
     */
    public GuestKey(String pin, String key) {
        // Pin comes first here, while the four-argument constructor leads with key. Swapping the
        // two arguments still compiles, since both are strings.
        this.pin = pin;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isOnlineKey() {
        return onlineKey;
    }

    public void setOnlineKey(boolean onlineKey) {
        this.onlineKey = onlineKey;
    }

    public boolean isInvalid() {
        return invalid;
    }

    /**
     * One-way: nothing here clears invalid again, apart from reading a fresh copy from a parcel.
     */
    public void setInvalid() {
        this.invalid = true;
    }

    /**
     * A key without an end time (not bound yet) never expires.
     */
    public boolean isExpired() {
        // isEmpty short-circuits the DateUtils call, so a null or empty endTime yields false
        // instead of being parsed. For example, new GuestKey("k").isExpired() is false.
        return !TextUtils.isEmpty(endTime) && DateUtils.isBleDateTimeExpired(endTime);
    }

    /**
     * 还没有绑定手机号的钥匙
     */
    public boolean isUnused() {
        return TextUtils.isEmpty(phoneNum);
    }

    @Override
    public String toString() {
        // Only pin is masked: a non-empty pin prints as *** and a null or empty one as an empty
        // string. Key, phone number and the other fields print as they are.
        return "GuestKey{" +
                "key='" + key + '\'' +
                ", pin='" + (TextUtils.isEmpty(pin) ? "" : "***") + '\'' +
                ", phoneNum='" + phoneNum + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", note='" + note + '\'' +
                ", onlineKey=" + onlineKey +
                ", invalid=" + invalid +
                '}';
    }

    protected GuestKey(Parcel in) {
        key = in.readString();
        pin = in.readString();
        phoneNum = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        note = in.readString();
        // Each boolean travels as one byte, and any non-zero byte reads back as true.
        onlineKey = in.readByte() != 0;
        invalid = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match GuestKey(Parcel).
        dest.writeString(key);
        // A new field has to be added at the same position in both methods. A mismatch shifts
        // every later read by one slot.
        dest.writeString(pin);
        dest.writeString(phoneNum);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(note);
        dest.writeByte((byte) (onlineKey ? 1 : 0));
        dest.writeByte((byte) (invalid ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so no content flags are reported.
        return 0;
    }

    public static final Creator<GuestKey> CREATOR = new Creator<GuestKey>() {
        @Override
        public GuestKey createFromParcel(Parcel in) {
            return new GuestKey(in);
        }

        @Override
        public GuestKey[] newArray(int size) {
            return new GuestKey[size];
        }
    };
}
