package com.seltabex.sahi;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SolarCalc {
    // Returns {sunrise, sunset} as minutes after local midnight, or null when the sun does not rise or set that day.
    public static int[] sunriseSunset(int year, int month, int day, double latitude, double longitude, TimeZone tz) {
        // Month is 1-based, so it is shifted for Calendar. The date is built in tz at local noon,
        // where the offset below is sampled: daylight saving switches at night, before sunrise.
        Calendar cal = new GregorianCalendar(tz);
        cal.clear();
        cal.set(year, month - 1, day, 12, 0);
        int n = cal.get(Calendar.DAY_OF_YEAR);

        double lngHour = longitude / 15.0;
        Double tRise = calc(n, latitude, lngHour, true);
        Double tSet = calc(n, latitude, lngHour, false);
        if (tRise == null || tSet == null) return null;

        double tzHours = tz.getOffset(cal.getTimeInMillis()) / 3600000.0;

        // Local time may fall outside 0..24 hours, and norm wraps it.
        int sunriseMin = (int)Math.round((tRise + tzHours) * 60.0);
        int sunsetMin  = (int)Math.round((tSet  + tzHours) * 60.0);

        int[] out = new int[2];
        out[0] = norm(sunriseMin);
        out[1] = norm(sunsetMin);
        return out;
    }

    private static int norm(int minutes) {
        // Java's % keeps the sign, so -30 would stay negative. Adding 1440 gives 1410.
        int m = minutes % 1440;
        if (m < 0) m += 1440;
        return m;
    }

    // Event time in UT hours, or null when the sun stays above or below the horizon.
    private static Double calc(int n, double lat, double lngHour, boolean isRise) {
        double t = n + ((isRise ? 6 : 18) - lngHour) / 24.0;
        double M = (0.9856 * t) - 3.289;
        double L = norm360((1.916 * sind(M)) + M + (0.020 * sind(2 * M)) + 282.634);
        double RA = norm360(atand(0.91764 * tand(L)));

        // atan only returns -90..90 degrees, so RA is moved into the same 90-degree quadrant as L.
        double Lquadrant  = Math.floor(L / 90.0) * 90.0;
        double RAquadrant = Math.floor(RA / 90.0) * 90.0;
        RA = RA + (Lquadrant - RAquadrant);
        RA = RA / 15.0;

        double sinDec = 0.39782 * sind(L);
        double cosDec = Math.cos(Math.asin(sinDec));

        double cosH = (cosd(90.833) - (sinDec * sind(lat))) / (cosDec * cosd(lat));
        // cosH above 1 means the sun never rises that day; below -1 means it never sets. Either
        // case ends in a null result.
        if (cosH > 1.0 || cosH < -1.0) return null;

        // Sunrise takes the eastern hour angle, 360 minus acos.
        double H = isRise ? (360.0 - acosd(cosH)) : acosd(cosH);
        H = H / 15.0;

        double T = H + RA - (0.06571 * t) - 6.622;

        return T - lngHour;
    }

    private static double sind(double d) { return Math.sin(Math.toRadians(d)); }
    private static double cosd(double d) { return Math.cos(Math.toRadians(d)); }
    private static double tand(double d) { return Math.tan(Math.toRadians(d)); }
    private static double atand(double x) { return Math.toDegrees(Math.atan(x)); }
    private static double acosd(double x) { return Math.toDegrees(Math.acos(x)); }
    private static double norm360(double x) { double y = x % 360.0; return (y < 0) ? y + 360.0 : y; }
}
