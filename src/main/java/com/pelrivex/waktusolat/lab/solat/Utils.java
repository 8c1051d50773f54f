/*
 * Math helpers for prayer-time calculation: degree-based wrappers around Math's radian
 * trigonometry, wrapping of angles and hours into their ranges, the device's time-zone offsets,
 * and conversion of a calendar date to a Julian day number. Every method is static and keeps no
 * state; the only outside input is the default TimeZone.
 */
package com.pelrivex.waktusolat.lab.solat;

import java.util.TimeZone;

public class Utils {

    // --------------------- Library Functions --------------------

    public static double arccos(double arccos1) {
        return Math.toDegrees(Math.acos(arccos1));
    }

    /*
     * arccotan in degrees
     */
    public static double arccot(double x) {
        // atan2(1, x) keeps the result between 0 and 180 and defined at x = 0, where it gives 90.
        return Math.toDegrees(Math.atan2(1, x));
    }

    public static double arcsin(double arcsin1) {
        return Math.toDegrees(Math.asin(arcsin1));
    }

    public static double arctan(double arctan1) {
        return Math.toDegrees(Math.atan(arctan1));
    }

    /**
     * The first argument goes to Math.atan2's ordinate slot, so arctan2(1, 1) is 45.
     */
    public static double arctan2(double x, double y) {
        return Math.toDegrees(Math.atan2(x, y));
    }

    /*
     * Trigonometric Functions in Degrees
     */
    public static double cos(double cos1) {
        return Math.cos(Math.toRadians(cos1));
    }

    public static double detectDaylightSaving() {
        // getDSTSavings is in milliseconds, so a one-hour saving returns 3600000.0, not 1.0; a
        // zone without daylight saving returns 0.
        double dst = TimeZone.getDefault().getDSTSavings();
        return dst;
    }

    // ---------------------- Misc Functions -----------------------

    /*
     * insure that an angle is within [0-360).
     */
    public static double fixangle(double angle) {
        if (angle >= 0 && angle < 360)
            return angle;
        // For example, -30 becomes -30 - 360 * -1 = 330, and 725 becomes 725 - 720 = 5.
        angle = angle - 360 * (Math.floor(angle / 360.0));
        return (angle < 0) ? angle + 360 : angle;
    }

    public static double fixhour(double hour) {
        // For example, 25.5 becomes 1.5 and -1 becomes -1 + 24 = 23.
        hour = hour - 24.0 * (Math.floor(hour / 24.0));
        return (hour < 0) ? hour + 24.0 : hour;
    }

    /*
     * timezone offset in hours, without daylight saving
     */
    public static double getBaseTimeZone() {
        double offsetInMilliseconds = TimeZone.getDefault().getRawOffset();
        double offsetInSeconds = offsetInMilliseconds / 1000;

        // A UTC+8 zone has a raw offset of 28800000 ms, which gives 8.0; daylight saving is not
        // included.
        double offsetInHours = offsetInSeconds / 3600.00;
        return offsetInHours;
    }

    public static double getTimeZone1() {
        double offsetInMilliseconds = TimeZone.getDefault().getRawOffset();
        double offsetInSeconds = offsetInMilliseconds / 1000;

        double offsetInHours = offsetInSeconds / 3600.00;
        return offsetInHours;
    }

    public static double sin(double sin1) {
        return Math.sin(Math.toRadians(sin1));
    }

    public static double tan(double tan1) {
        return Math.tan(Math.toRadians(tan1));
    }

    /*
     * the difference between two times
     */
    public static double timeDifference(double time1, double time2) {
        // The difference wraps forward across midnight: from 23 to 1 gives fixhour(-22) = 2.
        return fixhour(time2 - time1);
    }

    /*
     * convert a calendar date to julian date
     */
    public static double toJulianDate(int year, int month, int day) {

        // January and February count as months 13 and 14 of the previous year, and B is the
        // Gregorian correction. For 2000-01-01: year 1999, month 13, A 19, B -13, so 2452653 + 428
        // + 1 - 13 - 1524.5 = 2451544.5.
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        double A = Math.floor(year / 100.0);
        double B = 2 - A + Math.floor(A / 4.0);

        double JD = Math.floor(365.25 * (year + 4716))
                + Math.floor(30.6001 * (month + 1)) + day + B - 1524.5;
        return JD;
    }
}
