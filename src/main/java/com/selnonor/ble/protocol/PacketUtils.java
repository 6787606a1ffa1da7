/*
 * Static helpers for the BLE packet format: CRC-16 over frames, digit, date and time fields
 * written to and read from okio Buffers in little-endian order, validation of PIN, key, phone and
 * date strings, and sizes for padding to 16-byte blocks. Readers consume from the given Buffer and
 * writers append to it, and a field that is all zero reads back as null.
 */
package com.selnonor.ble.protocol;

import android.support.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okio.Buffer;

/**
 * 数据包工具类
 */
public final class PacketUtils {

    private static final int GUEST_KEY_STRING_LENGTH = 12;
    private static final int OWNER_PIN_STRING_LENGTH = 8;

    private PacketUtils() {
    }

    /**
     * 时间格式： hh - mm - ss - ms
     *
     * @return 表示一天中(从0时开始)某一时刻所用的毫秒数
     */
    public static int getTimeStamp() {
        // Milliseconds since local midnight in the default time zone: 01:02:03.004 gives 3600000 +
        // 120000 + 3000 + 4 = 3723004, and the result never exceeds 86399999, so it fits an int.
        long timestamp = System.currentTimeMillis();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        int millisecond = c.get(Calendar.MILLISECOND);
        return hour * 60 * 60 * 1000 + minute * 60 * 1000 + second * 1000 + millisecond;
    }

    /**
     * CRC-16/CCITT-FALSE poly=0x1021 init=0xffff refin=false refout=false xorout=0x0000
     *
     * @param buffer 帧数据，header...payload
     * @return crc16的结果
     */
    public static int crc16CCITTFalseCheck(Buffer buffer) {
        // Processes bits MSB first: when a data bit differs from the register's top bit, the
        // shifted register is XORed with 0x1021. Bits above 16 build up in the int and are masked
        // only at the end, so an empty buffer returns 0xFFFF and ASCII "123456789" gives the
        // standard check value 0x29B1.
        int wCCITT1 = 0x0000ffff;

        // getByte reads by index, so the buffer is not consumed.
        int buflen = (int) (buffer.size());
        final int polynomial = 0x1021;

        for (int i = 0; i < buflen; i++) {
            byte b = buffer.getByte(i);

            for (int j = 0; j < 8; j++) {
                boolean bit = ((b >> (7 - j) & 1) == 1);
                boolean c15 = ((wCCITT1 >> 15 & 1) == 1);
                wCCITT1 <<= 1;
                if (c15 ^ bit) {
                    wCCITT1 ^= polynomial;
                }
            }
        }

        wCCITT1 = wCCITT1 & 0x0000ffff;
        return wCCITT1;
    }

    /**
     * CRC-16/CCITT-FALSE poly=0x1021 init=0xffff refin=false refout=false xorout=0x0000
     *
     * @param buffer 帧数据，header...payload
     * @return crc16的结果
     */
    public static int crc16CCITTFalseCheck(byte[] buffer, int offset, int buflen) {
        int wCCITT1 = 0x0000ffff;

        final int polynomial = 0x1021;

        // Covers buffer[offset] through buffer[offset + buflen - 1] with the same algorithm and
        // results as the Buffer overload.
        for (int i = offset; i < offset + buflen; i++) {
            byte b = buffer[i];

            for (int j = 0; j < 8; j++) {
                boolean bit = ((b >> (7 - j) & 1) == 1);
                boolean c15 = ((wCCITT1 >> 15 & 1) == 1);
                wCCITT1 <<= 1;
                if (c15 ^ bit) {
                    wCCITT1 ^= polynomial;
                }
            }
        }

        wCCITT1 = wCCITT1 & 0x0000ffff;
        return wCCITT1;
    }

    /**
     * 把长{@code numStr.length}个字节的{@code numStr}写入到{@link Buffer sink}中
     *
     * @param sink
     * @param numStr
     */
    public static void writeNumeric(Buffer sink, String numStr) {
        // Each char becomes one byte holding its numeric value, so "1234" writes 01 02 03 04.
        // Letters give values above 9 ('a' is 10), and chars without a value give -1, written as
        // 0xFF.
        char[] numChars = numStr.toCharArray();
        for (char num : numChars) {
            sink.writeByte(Character.getNumericValue(num));
        }
    }

    /**
     * 读取门锁端的手机号码
     *
     * @param source
     * @return
     */
    public static String readPhoneNum(Buffer source) {
        // Reads up to 11 bytes, one digit per byte, and returns null when all are zero; each byte
        // is appended as its decimal value, so bytes 1, 3, 8 give "138".
        byte[] phoneBytes = new byte[11];
        source.read(phoneBytes);

        String phoneNum = null;
        if (!isAllZeroByte(phoneBytes)) {
            StringBuilder phoneNumBuilder = new StringBuilder();
            for (byte phoneByte : phoneBytes) {
                phoneNumBuilder.append(phoneByte);
            }
            phoneNum = phoneNumBuilder.toString();
        }

        return phoneNum;
    }

    /**
     * 检测{@code buffer}是否全为0
     */
    public static boolean isAllZeroByte(@NonNull byte[] buffer) {
        boolean isZero = true;
        for (byte b : buffer) {
            if (b != 0) {
                isZero = false;
                break;
            }
        }
        return isZero;
    }

    /**
     * 检测给定{@link Buffer}区间内是否都是0
     *
     * @param buffer
     * @param offset 在buffer内的偏移量
     * @param byteCount 检测长度
     * @return
     */
    public static boolean isAllZeroByte(@NonNull Buffer buffer, int offset, int byteCount) {
        boolean isZero = true;
        // offset is counted from the buffer's current read position, and bytes are only peeked,
        // not consumed.
        for (long i = offset; i < offset + byteCount; i++) {
            if (buffer.getByte(i) != 0) {
                isZero = false;
                break;
            }
        }
        return isZero;
    }

    /**
     * 解析门锁端日期时间，并以蓝牙字节格式写入到{@link Buffer sink}中<br>
     * 共六个字节，见下面格式注释
     *
     * @param sink     缓存
     * @param dateTime 格式：yyyyMMddHHmm
     */
    public static void writeDateTime(Buffer sink, String dateTime) {
        // The parser is lenient by default, so out-of-range fields roll over (minute 60 becomes
        // the next hour) instead of failing; only text that does not parse at all becomes
        // IllegalArgumentException.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        Date date;
        try {
            date = format.parse(dateTime);
        } catch (ParseException e) {
            throw new IllegalArgumentException("illegal date time format: " + dateTime);
        }
        //---- year --- month --- date --- hour ---- min ----
        //      2        1         1         1        1
        // month: 1 -- 12；time.month = month
        // date: 1 -- 31;  time.date = date
        // hour: 0 -- 23;  time.hour = hour
        // minute: 0 -- 59;  time.minute = minute

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // The year is a little-endian short, so 2017 (0x07E1) is written E1 07, followed by month
        // 1 to 12, day, hour and minute as one byte each.
        sink.writeShortLe(year);
        sink.writeByte(month);
        sink.writeByte(dayOfMonth);
        sink.writeByte(hour);
        sink.writeByte(minute);
    }

    /**
     * 从门锁端读取日期时间，格式见{@link #writeDateTime(Buffer, String) writeDateTime}
     *
     * @param source 缓存
     * @return 形如<code>"201701010125"</code>的时间字符串
     */
    public static String readDateTime(Buffer source) {
        String dateTime = null;
        // The six bytes are checked in place first, so both branches consume exactly six: E1 07 01
        // 01 01 19 reads back as "201701010125".
        if (!isAllZeroByte(source, 0, 6)) {
            short year = source.readShortLe();
            byte month = source.readByte();
            byte day = source.readByte();
            byte hour = source.readByte();
            byte minute = source.readByte();

            dateTime = String.format("%4d%02d%02d%02d%02d", year, month, day, hour, minute);
        } else {
            // An empty date still takes its six bytes.
            source.read(new byte[6]);
        }

        return dateTime;
    }

    public static String bytesToHexStr(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String hex = String.format("%02X ", b);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public static int getActualPacketLength(short payloadLength) {
        return payloadLength + 5;
    }

    /**
     * A PIN must be 8 hex characters and a guest key 12; isHexString accepts either letter case.
     */
    public static boolean isValidPin(String pin) {
        return pin != null &&
                (pin.length() == OWNER_PIN_STRING_LENGTH)
                && isHexString(pin);
    }

    public static boolean isValidGuestKey(String guestKey) {
        return guestKey != null &&
                guestKey.length() == GUEST_KEY_STRING_LENGTH
                && isHexString(guestKey);
    }

    public static boolean isHexString(String hexStr) {
        boolean isHexString = true;
        // Odd lengths are rejected because each byte takes two hex digits; null and empty input
        // are rejected too.
        if (hexStr == null || hexStr.isEmpty() || hexStr.length() % 2 != 0) {
            isHexString = false;
        } else {
            for (char c : hexStr.toCharArray()) {
                if (!((c >= '0' && c <= '9')
                        || (c >= 'a' && c <= 'f')
                        || (c >= 'A' && c <= 'F'))) {
                    isHexString = false;
                    break;
                }
            }
        }
        return isHexString;
    }

    public static boolean isValidPhoneNum(@NonNull String phoneNum) {
        //简单判断大陆手机号码：11位数字，以1开头
        return phoneNum.length() == 11
                && phoneNum.startsWith("1")
                && phoneNum.matches("[0-9]+");
    }

    /**
     * Strict parsing rejects dates such as 201702300000 (30 February), and the "20" prefix limits
     * years to 2000 through 2099.
     */
    public static boolean isValidBleDateTime(@NonNull String date) {
        boolean isValid = false;
        if (date.startsWith("20") && date.length() == 12) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            sdf.setLenient(false);
            try {
                sdf.parse(date);
                isValid = true;
            } catch (ParseException e) {
                //ignore
            }
        }

        return isValid;
    }

    public static int getPaddingToMultiple16Bytes(int numberOfByte) {
        // For example, 20 bytes need 12 bytes of padding to reach 32, while 16 bytes need none.
        return numberOfByte % 16 == 0
                ? 0
                : 16 - numberOfByte % 16;
    }

    public static int getPaddedSizeToMultiple16Bytes(int numberOfByte) {
        return getPaddingToMultiple16Bytes(numberOfByte) + numberOfByte;
    }
}
