package yo.lib.landscapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.action.Actor;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

import yo.lib.decor.HolidayLandscape;
import yo.lib.landscapeparts.WinterLandscape;
import yo.lib.town.car.CarStreet;
import yo.lib.town.carriage.Carriage;
import yo.lib.town.house.window.ClassicWindowBox;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManColor;
import yo.lib.town.man.NewManBody;
import yo.lib.town.motorbike.Motorbike;
import yo.lib.town.street.DoorwayLocation;
import yo.lib.town.street.Street;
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
		// people go out only at a known temperature; the rain gives them their umbrellas
		mySupport.stage.setWeather("{\"sky\":{\"clouds\":{\"value\":\"overcast\"},\"precipitation\":{\"mode\":\"rain\",\"intensity\":\"light\"}},\"temperature\":{\"value\":\"12\"}}");
	}

	@After
	public void tearDown() {
		mySupport.dispose();
	}

	@Test
	public void townOpensWithCarsStoppingAtTheDoorsOfItsFirstLineHouses() throws Throwable {
		// The town exposes its street life through getStreetLife, and Americana through
		// streetLifePart.
		mySupport.open("com.yowindow.town", HolidayLandscape.class, (stage, landscape, content) ->
				assertDoorwayStops(((HolidayLandscape) landscape).getStreetLife()));
	}

	@Test
	public void americanaOpensWithCarsStoppingAtTheDoorsOfItsHouseBlock() throws Throwable {
		mySupport.open("com.yowindow.americana", WinterLandscape.class, (stage, landscape, content) ->
				assertDoorwayStops(((WinterLandscape) landscape).streetLifePart));
	}

	@Test
	public void townHallClockHandsFollowTheMoment() throws Throwable {
		mySupport.open("com.yowindow.town", HolidayLandscape.class, (stage, landscape, content) -> {
			DisplayObjectContainer clock = (DisplayObjectContainer) ((DisplayObjectContainer) ((DisplayObjectContainer) content
					.getChildByName("secondLine")).getChildByName("town_hall")).getChildByName("clock");
			DisplayObject hour = clock.getChildByName("hour_handle");
			DisplayObject minute = clock.getChildByName("minute_handle");
			mySupport.gotoLocalTime(21, 9, 0);
			stage.getModel().apply();
			// Read right after apply, with no frames drawn, so the hands must follow the moment on
			// apply alone.
			float hour9 = hour.getRotation(), minute9 = minute.getRotation();
			mySupport.gotoLocalTime(21, 15, 30);
			stage.getModel().apply();
			// six and a half hours on: the hour hand turns 195 degrees, the minute hand half a turn
			assertTurn(195, hour.getRotation() - hour9);
			assertTurn(180, minute.getRotation() - minute9);
		});
	}

	private static void assertTurn(float degrees, float radians) {
		// Java's % keeps the sign, so a negative turn is shifted by 360. For example, -165 becomes
		// 195.
		double turn = Math.toDegrees(radians) % 360;
		assertEquals(degrees, turn < 0 ? turn + 360 : turn, 0.01);
	}

	@Test
	public void peopleOutsideHoldUmbrellasOnlyWhileItRains() throws Throwable {
		mySupport.open("com.yowindow.americana", WinterLandscape.class, (stage, landscape, content) -> {
			StreetLife streetLife = ((WinterLandscape) landscape).streetLifePart;
			// The rain from setUp puts umbrellas up at opening.
			assertTrue(countUmbrellas(streetLife) > 0);
			// The same weather without precipitation.
			mySupport.change(() -> mySupport.stage.setWeather("{\"sky\":{\"clouds\":{\"value\":\"overcast\"}},\"temperature\":{\"value\":\"12\"}}"));
			stage.getModel().apply();
			mySupport.frames(2);
			assertEquals(0, countUmbrellas(streetLife));
		});
	}

	/** Five minutes of a March noon: people come to the windows, and a motorbike that leaves is off its street */
	@Test
	public void americanaRunsForMinutesInMarchWithPeopleAtItsWindowsAndMotorbikesThatLeaveOffTheirStreets() throws Throwable {
		// 16 March 2027 at noon.
		mySupport.gotoLocalDate(2027, Calendar.MARCH, 16, 12, 0);
		mySupport.open("com.yowindow.americana", WinterLandscape.class, (stage, landscape, content) -> {
			StreetLife streetLife = ((WinterLandscape) landscape).streetLifePart;
			int[] figures = {0};
			List<Motorbike> bikesOff = new ArrayList<Motorbike>();
			// 300000 ms gives 3000 ticks and 300 checks. The figures are summed over every check.
			mySupport.play(stage, 300000, () -> {
				for (ClassicWindowBox box : LandscapeTestSupport.all(landscape, ClassicWindowBox.class)) figures[0] += box.children.size();
				for (Street street : streetLife.streets) {
					// A copy, because exited() takes the actor off the street during the loop.
					for (Actor actor : new ArrayList<Actor>(street.getActors())) {
						// Only the first bike that is disposed on exit is taken off.
						if (actor instanceof Motorbike && ((Motorbike) actor).disposeOnExit && bikesOff.isEmpty()) {
							bikesOff.add((Motorbike) actor);
							// as when it rides off the land
							((Motorbike) actor).exited();
							assertFalse(street.getActors().contains(actor));
						}
					}
				}
			});
			assertTrue(figures[0] > 0);
			assertFalse(bikesOff.isEmpty());
		});
	}

	/** Ten minutes of a cold winter noon: men in boots, and no woman pushes a baby carriage */
	@Test
	public void inTheColdOfWinterMenWearBootsAndNoBabyCarriageIsOut() throws Throwable {
		// Set before opening, so the street fills in -20 degrees.
		mySupport.stage.setWeather("{\"sky\":{\"clouds\":{\"value\":\"overcast\"}},\"temperature\":{\"value\":\"-20\"}}");
		mySupport.gotoLocalDate(2027, Calendar.JANUARY, 20, 12, 0);
		mySupport.open("com.yowindow.americana", WinterLandscape.class, (stage, landscape, content) -> {
			StreetLife streetLife = ((WinterLandscape) landscape).streetLifePart;
			int[] boots = {0};
			// 600000 ms is ten minutes: 600 checks.
			mySupport.play(stage, 600000, () -> {
				for (Man man : LandscapeTestSupport.all(streetLife.getContentContainer(), Man.class)) {
					// the boot is the first of the man's shoes
					if (man.getManBody() instanceof NewManBody && ((NewManBody) man.getManBody()).shoeIndex == 0) boots[0]++;
				}
				// Checked every second, so a carriage may never appear at any point.
				assertEquals(0, LandscapeTestSupport.all(streetLife.getContentContainer(), Carriage.class).size());
			});
			assertTrue(boots[0] > 0);
		});
	}

	/** Each man on the street gets his own skin tone, one of the tones men are drawn in */
	@Test
	public void everyManOnTheStreetHasASkinTone() throws Throwable {
		mySupport.open("com.yowindow.americana", WinterLandscape.class, (stage, landscape, content) -> {
			List<Man> men = LandscapeTestSupport.all(((WinterLandscape) landscape).streetLifePart.getContentContainer(), Man.class);
			assertFalse(men.isEmpty());
			// A tone matches only when it is equal to one of ManColor.SKIN_TONES.
			for (Man man : men) assertTrue(man.name, Arrays.stream(ManColor.SKIN_TONES).anyMatch(tone -> tone == man.getManBody().skinTone));
		});
	}

	private static int countUmbrellas(StreetLife streetLife) {
		int n = 0;
		for (DisplayObject actor : streetLife.getContentContainer().children) {
			// Counts men whose umbrella hand is the selected one.
			if (actor instanceof Man && ((Man) actor).isUmbrellaHandSelected()) n++;
		}
		return n;
	}

	/** People walk the street, and lane 0 of the first car street stops at six doorways, each at the door of a house that stands */
	private static void assertDoorwayStops(StreetLife streetLife) {
		boolean people = false;
		for (DisplayObject actor : streetLife.getContentContainer().children) people |= actor instanceof Man;
		assertTrue(people);
		// Lane 0 of the first street, which must be a CarStreet.
		List<StreetLocation> stops = ((CarStreet) streetLife.streets.get(0)).lanes[0].pois;
		assertEquals(6, stops.size());
		for (StreetLocation stop : stops) {
			// Every stop must be a DoorwayLocation with a door. The stop id is the failure
			// message.
			assertNotNull(stop.id, ((DoorwayLocation) stop).door);
		}
	}
}
