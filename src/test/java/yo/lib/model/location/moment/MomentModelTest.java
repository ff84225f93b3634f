/*
 * Checks, under Robolectric, that a MomentModel bound to a location reports that location's time
 * zone, day or night state, sun rise and set, moon phase and moon rise and set. Each test loads
 * the server location info for a numeric id with a ServerLocationInfoLoadTask and pumps work with
 * ModelTestSupport.runUntil until it finishes. Only then does it build a Location with the
 * matching "gn:" id. The moment's GMT is moved with setGmt, followed by notifyChanged and apply,
 * before derived values are read, and the model and location are disposed at the end.
 */
package yo.lib.model.location.moment;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import rs.lib.riseset.Altitudes;
import rs.lib.riseset.RiseSetCalculator;
import rs.lib.time.DateUtils;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MomentModelTest {
    /**
     * Reference zone whose current UTC offset the first test expects the location's time zone to
     * equal; reading it from the zone rules keeps the check right across daylight-saving changes.
     */
    private static final ZoneId SYDNEY_ZONE = ZoneId.of("Australia/Sydney");

    @Before
    public void setUp() throws Exception {
        // Runs the shared model setup before each test, ahead of any LocationManager being
        // created.
        ModelTestSupport.setUp();
    }

    @After
    public void tearDown() {
        // Calls the shared settle step after each test, once the test has disposed its model and
        // location.
        ModelTestSupport.settle();
    }

    /** The app keeps GMT as a date whose fields read GMT */
    private static Date gmt(Instant instant) {
        // Instant.toString yields ISO-8601 UTC text ending in Z, and parseIsoDateTime turns that
        // back into a Date, the form setGmt and RiseSetCalculator take as GMT.
        return DateUtils.parseIsoDateTime(instant.toString());
    }

    @Test
    public void momentKnowsTheLocationTimeZoneDayAndNightSunAndMoon() {
        LocationManager manager = new LocationManager(RuntimeEnvironment.getApplication());
        // The location info has to finish loading before the Location gets its id, so runUntil
        // blocks until the task reports finished.
        ServerLocationInfoLoadTask info = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("2147714"), manager);
        info.start();
        ModelTestSupport.runUntil(info::isFinished);
        Location location = new Location(manager, "test");
        location.setId("gn:2147714");

        MomentModel model = new MomentModel(location, "test");
        model.apply();
        // Offset converted from seconds to hours as a float, e.g. 36000 becomes 10.0 and 39600
        // becomes 11.0, the unit getTimeZone is compared in; delta 0 demands an exact match.
        float offset = SYDNEY_ZONE.getRules().getOffset(Instant.now()).getTotalSeconds() / 3600f;
        assertEquals(offset, model.moment.getTimeZone(), 0);

        LocalDate today = LocalDate.now(SYDNEY_ZONE);
        // Local noon today in the zone, converted to its GMT instant; with the sun up, isNight
        // must be false.
        Date noon = gmt(today.atTime(12, 0).atZone(SYDNEY_ZONE).toInstant());
        model.moment.setGmt(noon);
        // setGmt is followed by notifyChanged and apply so the model recomputes from the new
        // moment before it is read.
        model.moment.notifyChanged();
        model.apply();
        assertFalse(model.isNight());
        // Local time must lead GMT by exactly the offset in milliseconds; an offset of 11.0 gives
        // 39,600,000 ms.
        assertEquals((long)(offset * 3600000), model.moment.getLocalTime().getTime() - noon.getTime());

        // Half past midnight local time, when isNight must be true.
        model.moment.setGmt(gmt(today.atTime(0, 30).atZone(SYDNEY_ZONE).toInstant()));
        model.moment.notifyChanged();
        model.apply();
        assertTrue(model.isNight());

        // the sun rises before it sets, and the day is long in the southern summer and short in winter
        RiseSetCalculator sun = model.day.getSunRiseSetTime();
        // Day length in hours from sunrise to sunset; a negative value, sunset before sunrise,
        // fails the range check below.
        double hours = (sun.getSunset().getTime() - sun.getSunrise().getTime()) / 3600000.0;
        // Southern-hemisphere months: November to February count as summer, May to August as
        // winter; the remaining months only get the 9 to 15 hour bound.
        boolean summer = today.getMonthValue() >= 11 || today.getMonthValue() <= 2;
        boolean winter = today.getMonthValue() >= 5 && today.getMonthValue() <= 8;
        assertTrue(hours > 9 && hours < 15);
        if (summer) assertTrue(hours > 13);
        if (winter) assertTrue(hours < 11);
        double phase = model.day.getMoonPhase();
        // The moon phase is only required to lie in the closed range 0 to 1.
        assertTrue(phase >= 0 && phase <= 1);
        model.dispose();
        location.dispose();
    }

    @Test
    public void moonRisesAndSetsOnTheDateAskedWestOfGreenwich() {
        LocationManager manager = new LocationManager(RuntimeEnvironment.getApplication());
        ServerLocationInfoLoadTask info = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("5128581"), manager);
        info.start();
        ModelTestSupport.runUntil(info::isFinished);
        Location location = new Location(manager, "test");
        location.setId("gn:5128581");
        MomentModel model = new MomentModel(location, "test");
        model.apply();

        // New York, 10 January 2027: the moon of that date, as the calculator gives it for noon GMT of the date
        ZoneId zone = ZoneId.of("America/New_York");
        // 15:00 local time on the requested date converted to GMT; west of Greenwich that instant
        // still falls on the same GMT calendar day.
        model.moment.setGmt(gmt(LocalDate.of(2027, 1, 10).atTime(15, 0).atZone(zone).toInstant()));
        model.moment.notifyChanged();
        model.apply();
        // The reference is built for noon GMT of that date with the location's earth position, the
        // model's time zone and the moon altitude, so the model must pick the date asked rather
        // than a neighbouring day.
        RiseSetCalculator expected = new RiseSetCalculator(info.getInfo().getEarthPosition(), gmt(Instant.parse("2027-01-10T12:00:00Z")), model.moment.getTimeZone(), Altitudes.MOON_RISE_SET);
        RiseSetCalculator moon = model.day.getMoonRiseSetTime();
        // Comparing toString output compares rise and set together; the next check rejects text
        // containing none for either event.
        assertEquals(expected.toString(), moon.toString());
        assertFalse(moon.toString().contains("none"));
        model.dispose();
        location.dispose();
    }
}
