package yo.lib.landscapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.lib.decor.HolidayLandscape;
import yo.lib.landscapeparts.WinterLandscape;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.DoorwayLocation;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

/** The two town landscapes open in the stage through DefaultLandscapes, with their street life: people, animals and cars */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TownLandscapesTest {
	private LandscapeTestSupport mySupport;

	@Before
	public void setUp() throws Exception {
		mySupport = new LandscapeTestSupport();
	}

	@After
	public void tearDown() {
		mySupport.dispose();
	}

	@Test
	public void townOpensWithCarsStoppingAtTheDoorsOfItsFirstLineHouses() throws Throwable {
		mySupport.open("com.yowindow.town", HolidayLandscape.class, (stage, landscape, content) ->
				assertDoorwayStops(((HolidayLandscape) landscape).getStreetLife()));
	}

	@Test
	public void americanaOpensWithCarsStoppingAtTheDoorsOfItsHouseBlock() throws Throwable {
		mySupport.open("com.yowindow.americana", WinterLandscape.class, (stage, landscape, content) ->
				assertDoorwayStops(((WinterLandscape) landscape).streetLifePart));
	}

	/** Lane 0 of the first car street stops at six doorways, each at the door of a house that stands */
	private static void assertDoorwayStops(StreetLife streetLife) {
		List<StreetLocation> stops = ((CarStreet) streetLife.streets.get(0)).lanes[0].pois;
		assertEquals(6, stops.size());
		for (StreetLocation stop : stops) {
			assertNotNull(stop.id, ((DoorwayLocation) stop).door);
		}
	}
}
