package com.seltabex.sahi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TimeZone;

import org.junit.Test;

public class SolarCalcTest {
    private static final TimeZone OSLO = TimeZone.getTimeZone("Europe/Oslo");

    @Test
    public void sunriseAndSunsetInLocalMinutes() {
        // Cairo, 2024-03-20: published sunrise 05:58, sunset 18:05 (UTC+2)
        int[] sun = SolarCalc.sunriseSunset(2024, 3, 20, 30.0444, 31.2357, TimeZone.getTimeZone("Africa/Cairo"));
        assertEquals(5 * 60 + 58, sun[0], 3);
        assertEquals(18 * 60 + 5, sun[1], 3);

        // New York on the day daylight saving time starts (2026-03-08, 02:00): both times are in
        // the new offset, so they differ from the next day's by a minute or two, not an hour.
        TimeZone ny = TimeZone.getTimeZone("America/New_York");
        int[] switchDay = SolarCalc.sunriseSunset(2026, 3, 8, 40.7128, -74.006, ny);
        int[] nextDay = SolarCalc.sunriseSunset(2026, 3, 9, 40.7128, -74.006, ny);
        assertEquals(nextDay[0], switchDay[0], 3);
        assertEquals(nextDay[1], switchDay[1], 3);
    }

    @Test
    public void noResultWhereTheSunDoesNotSetOrRise() {
        // Tromsø: midnight sun in June, polar night in December
        assertNull(SolarCalc.sunriseSunset(2024, 6, 21, 69.6492, 18.9553, OSLO));
        assertNull(SolarCalc.sunriseSunset(2024, 12, 21, 69.6492, 18.9553, OSLO));
    }
}
