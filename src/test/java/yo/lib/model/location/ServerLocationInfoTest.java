/*
 * Builds ServerLocationInfo from JSON that has only an id and coordinates, no season map, and
 * checks the season map derived from the hemisphere. The seasonOn helper finds the season index
 * for a noon date in a fixed year and returns that season's id.
 */
package yo.lib.model.location;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.GregorianCalendar;

import yo.lib.model.location.climate.SeasonMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerLocationInfoTest {

    @Test
    public void withoutASeasonMapFromTheServerTheHemisphereGivesTheSeasons() throws Exception {
        SeasonMap north = new ServerLocationInfo(new JSONObject("{\"id\":\"1\",\"latitude\":51.7,\"longitude\":-1.2}")).getSeasonMap();
        SeasonMap south = new ServerLocationInfo(new JSONObject("{\"id\":\"2\",\"latitude\":-33.9,\"longitude\":151.2}")).getSeasonMap();
        // The derived map holds four seasons.
        assertEquals(4, north.getSequence().size());
        assertEquals("summer", seasonOn(north, 7, 15));
        assertEquals("winter", seasonOn(north, 1, 15));
        assertEquals("summer", seasonOn(south, 1, 15));
    }

    @Test
    public void theSouthernHemisphereHasWinterInJuly() throws Exception {
        SeasonMap south = new ServerLocationInfo(new JSONObject("{\"id\":\"3\",\"latitude\":-37.8,\"longitude\":145.0}")).getSeasonMap();
        assertEquals("winter", seasonOn(south, 7, 15));
    }

    private static String seasonOn(SeasonMap map, int month, int day) {
        // Takes a 1-based month and passes month - 1, since GregorianCalendar months start at 0;
        // seasonOn(north, 7, 15) builds month index 6, July.
        int index = map.findSeasonIndex(new GregorianCalendar(2013, month - 1, day, 12, 0).getTime());
        return map.getSequence().get(index).seasonId;
    }
}
