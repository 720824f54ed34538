/*
 * Holds shared date patterns as public static SimpleDateFormat instances and formats the current
 * time with them through formatNow. Callers pass one of these fields, or their own format, and get
 * text back.
 */
package com.nd.smartcan.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * Z prints the zone as a numeric offset such as +0800, and SSS adds milliseconds after the
     * seconds.
     */
    public static SimpleDateFormat isoFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    public static SimpleDateFormat minuteFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");

    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    public static SimpleDateFormat dotDateFormat = new SimpleDateFormat(
            "yyyy.MM.dd");

    public static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");

    public static SimpleDateFormat chineseYearMonthFormat = new SimpleDateFormat(
            "yyyy年MM月");

    public static SimpleDateFormat chineseDateFormat = new SimpleDateFormat(
            "yyyy年MM月dd日");

    public static SimpleDateFormat chineseDateTimeFormat = new SimpleDateFormat(
            "yyyy年MM月dd日HH时mm分");

    public static SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss");

    public static SimpleDateFormat compactDateFormat = new SimpleDateFormat(
            "yyyyMMdd");

    public static SimpleDateFormat yearMonthFormat = new SimpleDateFormat(
            "yyyy-MM");

    /**
     * EEE yields the short weekday name in the default locale in effect when the class loads, so
     * the text follows the device language.
     */
    public static SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE");

    public static SimpleDateFormat timeFormat = new SimpleDateFormat(
            "HH:mm:ss");

    public static SimpleDateFormat shortTimeFormat = new SimpleDateFormat(
            "HH:mm");

    public static SimpleDateFormat minuteSecondFormat = new SimpleDateFormat(
            "mm:ss");



    /**
     * A new Date is taken at call time, and it is rendered in the format's time zone, which is the
     * default zone unless a caller changed it.
     */
    public static String formatNow(SimpleDateFormat format) {
        return format.format(new Date());
    }


}
