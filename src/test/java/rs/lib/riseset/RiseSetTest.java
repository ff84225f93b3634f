/*
 * Checks the rise and set calculator and the sun and moon calculator against known sky events at
 * fixed places. Rise and set come back as decimal hours of the local day. The third constructor
 * argument is the offset from UTC in hours, as the summer time comment shows with 1. The altitude
 * constant chooses sun or moon.
 */
package rs.lib.riseset;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RiseSetTest {
    /**
     * The month is 1-based here and becomes Calendar's 0-based month. clear() zeroes the minutes,
     * seconds and milliseconds, so the Date falls exactly on the UTC hour.
     */
    private static Date utc(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day, hour, 0, 0);
        return c.getTime();
    }

    @Test
    public void sunRisesAndSetsInLondonAtMidsummer() {
        // London at the summer solstice: sunrise 04:43, sunset 21:21 in summer time (+1)
        RiseSetCalculator sun = new RiseSetCalculator(new GeoPoint(51.5, -0.13), utc(2020, 6, 21, 12), 1, Altitudes.SUN_RISE_SET);
        // 43/60.0 is about 0.717, so the expected rise is 4.717 hours. The tolerance of 0.1 hour
        // is 6 minutes.
        assertEquals(4 + 43 / 60.0, sun.getRise(), 0.1);
        assertEquals(21 + 21 / 60.0, sun.getSet(), 0.1);
    }

    @Test
    public void sunriseAndSunsetFallOnTheDateAsked() {
        RiseSetCalculator sun = new RiseSetCalculator(new GeoPoint(51.5, -0.13), utc(2020, 6, 21, 12), 1, Altitudes.SUN_RISE_SET);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2020-06-21", day.format(sun.getRiseDate()));
        assertEquals("2020-06-21", day.format(sun.getSetDate()));
    }

    @Test
    public void theMoonKeepsItsOwnTimes() {
        // on 1 June 2020 the waxing gibbous moon rose in London in the afternoon and set after midnight
        RiseSetCalculator moon = new RiseSetCalculator(new GeoPoint(51.5, -0.13), utc(2020, 6, 1, 12), 1, Altitudes.MOON_RISE_SET);
        assertTrue(moon.getRise() > 13 && moon.getRise() < 17);
        assertTrue(moon.getSet() > 0 && moon.getSet() < 4);
    }

    @Test
    public void theMidnightSunNeitherRisesNorSets() {
        // At latitude 78.2 with a +2 offset, both string getters report "none" for a rise and set
        // that never happen.
        RiseSetCalculator sun = new RiseSetCalculator(new GeoPoint(78.2, 15.6), utc(2020, 6, 21, 12), 2, Altitudes.SUN_RISE_SET);
        assertEquals("none", sun.getRiseString());
        assertEquals("none", sun.getSetString());
    }

    @Test
    public void sunAndMoonPositionsInTheAfternoon() {
        SunMoonCalculator calculator = new SunMoonCalculator();
        calculator.setDate(utc(2020, 6, 21, 14));
        RiseSetInfo info = calculator.getRiseSetInfo(new GeoPoint(51.5, -0.13));
        // two hours after the solstice noon the sun stands 54 degrees high in the south-west
        assertEquals(54, info.sun.elevation, 1);
        // A delta of 0 requires the sun's altitude and the position's elevation to be exactly
        // equal.
        assertEquals(info.sun.altitude, info.sunPosition.elevation, 0);
        assertFalse(Angles.isMorning(info.sun));
        // the new moon of 21 June 2020 shows almost nothing
        assertTrue(info.moonPhase < 0.05);
    }
}
