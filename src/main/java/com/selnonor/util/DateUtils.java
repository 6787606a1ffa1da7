/*
 * Converts date-times between a display form like 2021-07-05 09:30 and a compact twelve-digit form
 * like 202107050930, and builds or splits periods made of two such values. Display periods join
 * start and end with " 至 ", while compact periods are simply the two twelve-character strings
 * concatenated. Checks throw IllegalArgumentException on null, empty or wrongly sized input. The
 * last method parses a compact value to compare it with the current time.
 */
package com.selnonor.util;

import android.support.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具类
 *
 */

public final class DateUtils {

    private static final String BLE_DATE_TIME_FORMAT = "yyyyMMddHHmm";   //ble数据包传输的时间格式
    private static final String RN_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm"; //app上显示的时间格式

    private DateUtils() {

    }

    /**
     * 将RN的时间数据转换为BLE数据包需要的时间格式
     */
    @NonNull
    public static String toBleDateTime(@NonNull String rnDateTime) {

        if (rnDateTime == null || rnDateTime.isEmpty())
            throw new IllegalArgumentException("null or empty rn datetime");

        // Splits on hyphen, whitespace or colon, so "2021-07-05 09:30" gives the five parts 2021,
        // 07, 05, 09 and 30, which are joined into 202107050930; the parts themselves are not
        // checked to be digits.
        String[] splits = rnDateTime.split("-|\\s|:");
        if (splits.length != 5)
            throw new IllegalArgumentException("illegal date format for " + rnDateTime);

        StringBuilder builder = new StringBuilder();
        for (String split : splits) {
            builder.append(split);
        }
        return builder.toString();
    }

    /**
     *
     * 将BLE数据包的时间数据转换为RN需要的时间格式
     */
    public static String toRnDateTime(String bleDateTime) {

        if (bleDateTime == null || bleDateTime.isEmpty())
            throw new IllegalArgumentException("null or empty ble datetime");

        // Only the length is checked against the twelve-character pattern; the substrings then cut
        // year, month, day, hour and minute at offsets 4, 6, 8 and 10.
        if (bleDateTime.length() != BLE_DATE_TIME_FORMAT.length())
            throw new IllegalArgumentException("illegal date format for " + bleDateTime);

        return String.format("%s-%s-%s %s:%s",
                bleDateTime.substring(0, 4),
                bleDateTime.substring(4, 6),
                bleDateTime.substring(6, 8),
                bleDateTime.substring(8, 10),
                bleDateTime.substring(10, 12));
    }

    /**
     * 由BLE的时间数据生成RN的period格式如：2019-03-23 18:00 至 2019-03-23 20:00
     */
    @NonNull
    public static String toRnPeriod(@NonNull String startTime, @NonNull String endTime)
            throws IllegalArgumentException {
        return toRnDateTime(startTime) + " 至 " + toRnDateTime(endTime);
    }

    /**
     * 由RN的period生成BLE的period格式如：201903231800201903231800
     */
    @NonNull
    public static String toBlePeriod(@NonNull String rnPeriod) throws IllegalArgumentException {
        // A missing or repeated separator gives other than two parts and is rejected.
        String[] splits = rnPeriod.split(" 至 ");
        if (splits.length != 2)
            throw new IllegalArgumentException("illegal rn period format: " + rnPeriod);

        String startTime = toBleDateTime(splits[0]);
        String endTime = toBleDateTime(splits[1]);

        return startTime + endTime;
    }

    /**
     * 获取一个BLE period中的开始时间
     */
    public static String getBleStartTime(String blePeriod) throws IllegalArgumentException {
        // A period must be exactly 24 characters; the first 12 are the start.
        if (blePeriod.length() != BLE_DATE_TIME_FORMAT.length() * 2)
            throw new IllegalArgumentException("illegal period format for " + blePeriod);
        return blePeriod.substring(0, BLE_DATE_TIME_FORMAT.length());
    }

    /**
     * 获取一个BLE period中的结束时间
     */
    public static String getBleEndTime(String blePeriod) throws IllegalArgumentException {
        if (blePeriod.length() != BLE_DATE_TIME_FORMAT.length() * 2)
            throw new IllegalArgumentException("illegal period format for " + blePeriod);
        return blePeriod.substring(BLE_DATE_TIME_FORMAT.length());
    }

    /**
     * 判断一个BLE时间是否已过期
     */
    public static boolean isBleDateTimeExpired(String endTime) throws IllegalArgumentException {

        if (endTime == null || endTime.isEmpty())
            throw new IllegalArgumentException("invalid endTime");

        // Parsing uses the device's default time zone, and the value counts as expired once that
        // minute is earlier than now.
        SimpleDateFormat format = new SimpleDateFormat(BLE_DATE_TIME_FORMAT);
        try {
            Date date = format.parse(endTime);
            return date.before(new Date());
        } catch (ParseException ignore) {
            throw new IllegalArgumentException("invalid date time format: " + endTime);
        }
    }
}
