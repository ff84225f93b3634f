/*
 * Opens built-in landscapes in a test stage through LandscapeTestSupport and checks their scenery
 * against time and weather. Each test calls mySupport.open with a landscape id and a landscape
 * class, and does its checks in a callback that receives the stage, the landscape and its content
 * container. Changes made in the callback go through gotoLocalTime or change, then
 * stage.getModel().apply() and a few frames, before anything is read. Weather set on
 * mySupport.stage before open is what the landscape starts with. Each test gets a fresh support in
 * setUp, which is disposed in tearDown.
 */
package yo.lib.landscapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.ui3.MovieClipVectorSource;

import yo.lib.airport.AirportLandscape;
import yo.lib.animals.horse.Horse;
import yo.lib.decor.HolidayLandscape;
import yo.lib.landscapeparts.WinterLandscape;
import yo.lib.outdoor.ParkLandscape;
import yo.lib.stage.landscape.SkyLandscape;
import yo.lib.sea.BoatPart;
import yo.lib.seaside.SeasideLandscape;
import yo.lib.windmill.ValleyLandscape;

/** Each built-in landscape opens in the stage through DefaultLandscapes, as the app opens it, and runs; those without street life show their art */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandscapesTest {
	/**
	 * Holds the stage, clock and weather for one test; a new one per test keeps a moment or
	 * weather set in one test out of the next.
	 */
	private LandscapeTestSupport mySupport;

	@Before
	public void setUp() throws Exception {
		mySupport = new LandscapeTestSupport();
	}

	@After
	public void tearDown() {
		// Disposes the support after every test, including failed ones, so the stage a test opened
		// does not outlive it.
		mySupport.dispose();
	}

	@Test
	public void everyLandscapeRunsForMinutesInTheHolidaySeasonAndTheTownsPutUpTheirNewYearTree() throws Throwable {
		// Sets the holiday-season moment once, before the loop, so every landscape below opens at
		// that same moment.
		mySupport.gotoLocalDate(2026, Calendar.DECEMBER, 14, 17, 0);
		for (DefaultLandscapes.LandscapeEntry entry : DefaultLandscapes.entries) {
			// Takes the id from the info the registry builds for each entry, so each landscape
			// opens under its registered id rather than a hand-written one.
			String id = DefaultLandscapes.buildInfo("landscape", entry).getId();
			mySupport.open(id, entry.landscapeClass, (stage, landscape, content) -> {
				boolean town = landscape instanceof HolidayLandscape || landscape instanceof WinterLandscape;
				// The id is the failure message. A container with a child named "starDay" must
				// turn up in the landscape exactly when it is a town class. The WinterLandscape
				// imported here is yo.lib.landscapeparts.WinterLandscape, not the
				// yo.lib.landscape.WinterLandscape the pagoda test opens, so the pagoda counts as
				// a non-town landscape and must not carry the tree.
				assertEquals(id, town, LandscapeTestSupport.all(landscape, DisplayObjectContainer.class).stream().anyMatch(o -> o.getChildByName("starDay") != null));
				// 180000 milliseconds is three minutes of play for each landscape, with no
				// per-frame check; the test fails only if playing throws.
				mySupport.play(stage, 180000, () -> {});
			});
		}
	}

	@Test
	public void villageOpensWithItsHouseItsWindowsAndItsForegroundBurdocks() throws Throwable {
		mySupport.open("com.yowindow.village", ParkLandscape.class, (stage, landscape, content) -> {
			assertNotNull(((DisplayObjectContainer) content.getChildByName("house_mc")).getChildByName("lights_mc"));
			DisplayObjectContainer foreground = ((ParkLandscape) landscape).foregroundPart.getContentContainer();
			assertNotNull(foreground);
			assertFalse(foreground.children.isEmpty());
		});
	}

	@Test
	public void villageHorseAndCowGetTheirWalksFromTheirAtlases() throws Throwable {
		mySupport.open("com.yowindow.village", ParkLandscape.class, (stage, landscape, content) -> {
			// The arrays let the callbacks, which may run after requestHorseSource returns, fill
			// in results that the lambda could not assign to plain local variables.
			MovieClipVectorSource[] sources = new MovieClipVectorSource[2];
			int[] ready = {0};
			for (int i = 0; i < 2; i++) {
				// A copy of the loop index, because a lambda can capture only an effectively final
				// variable.
				int role = i;
				landscape.requestHorseSource(role, source -> {
					sources[role] = source;
					ready[0]++;
				});
			}
			// Pumps single frames until both callbacks have fired, giving up after 200 frames; a
			// source still null after that fails the assertNotNull below.
			for (int i = 0; i < 200 && ready[0] < 2; i++) mySupport.frames(1);
			for (MovieClipVectorSource source : sources) {
				assertNotNull(source);
				// Each of the two roles must come with a sheet named Horse.WALK among those its
				// source acquires.
				assertTrue(Arrays.stream(source.acquire()).anyMatch(sheet -> Horse.WALK.equals(sheet.name)));
			}
		});
	}

	@Test
	public void villageHouseWindowsLightInTheDarkUntilBedtime() throws Throwable {
		mySupport.open("com.yowindow.village", ParkLandscape.class, (stage, landscape, content) -> {
			DisplayObject lights = ((DisplayObjectContainer) content.getChildByName("house_mc")).getChildByName("lights_mc");
			// At the moment the support opens with, the house lights start hidden.
			assertFalse(lights.isVisible());
			// early on a Sunday: lit in the dark, out when the family sleeps in from two
			mySupport.gotoLocalTime(21, 1, 0);
			// Each time change is pushed through the stage model with apply, and five frames run,
			// before the lights are read.
			stage.getModel().apply();
			mySupport.frames(5);
			assertTrue(lights.isVisible());
			// The first argument stays 21 while the second moves from 1 to 3, crossing the two
			// o'clock bedtime named in the comment above.
			mySupport.gotoLocalTime(21, 3, 0);
			stage.getModel().apply();
			mySupport.frames(5);
			assertFalse(lights.isVisible());
		});
	}

	@Test
	public void villageGroundTakesTheNightAndTownDoorsHaveTheirBacks() throws Throwable {
		// the ground's image darkens in the night air
		mySupport.open("com.yowindow.village", ParkLandscape.class, (stage, landscape, content) -> {
			mySupport.gotoLocalTime(21, 1, 0);
			stage.getModel().apply();
			mySupport.frames(5);
			ImageSprite ground = (ImageSprite) ((DisplayObjectContainer) content.getChildByName("ground_mc")).getChildByName("content");
			// The ground image's first light factor below 1 means it is drawn darker than full
			// light.
			assertTrue(ground.debugGetLights()[0] < 1);
			// Sets noon before this callback returns, so the two town opens below on the same
			// support start from noon, as the comment below them expects.
			mySupport.gotoLocalTime(21, 12, 0);
		});
		// back at noon, with the rooms unlit, each door shows its day back behind it and hides the night one
		mySupport.open("com.yowindow.americana", WinterLandscape.class, (stage, landscape, content) -> {
			// In the americana landscape the town hall sits under "secondLine"; in the town
			// landscape the house is found under "streetLife".
			DisplayObjectContainer townHall = (DisplayObjectContainer) ((DisplayObjectContainer) content.getChildByName("secondLine")).getChildByName("town_hall");
			assertTrue(townHall.getChildByName("door1_back").isVisible());
			assertFalse(townHall.getChildByName("door1_back_night").isVisible());
		});
		mySupport.open("com.yowindow.town", HolidayLandscape.class, (stage, landscape, content) -> {
			DisplayObjectContainer house = (DisplayObjectContainer) ((DisplayObjectContainer) content.getChildByName("streetLife")).getChildByName("first_line_house_1");
			assertTrue(house.getChildByName("door_back").isVisible());
			assertFalse(house.getChildByName("door_back_night").isVisible());
		});
	}

	@Test
	public void valleyOpensWithItsWindmillWheel() throws Throwable {
		mySupport.open("com.yowindow.valley", ValleyLandscape.class, (stage, landscape, content) ->
				assertNotNull(((DisplayObjectContainer) content.getChildByName("windMill")).getChildByName("wheel")));
	}

	@Test
	public void valleyWindmillTurnsOnlyWhileTheWindBlows() throws Throwable {
		// Set before open, so the valley starts in a calm with wind speed 0.
		mySupport.stage.setWeather(weather(0));
		mySupport.open("com.yowindow.valley", ValleyLandscape.class, (stage, landscape, content) -> {
			DisplayObject wheel = ((DisplayObjectContainer) content.getChildByName("windMill")).getChildByName("wheel");
			float calm = wheel.getRotation();
			mySupport.frames(20);
			// A zero tolerance: twenty calm frames must leave the wheel's rotation exactly
			// unchanged.
			assertEquals(calm, wheel.getRotation(), 0);
			// Once the landscape is open, the weather is changed inside mySupport.change and the
			// model is applied before frames run.
			mySupport.change(() -> mySupport.stage.setWeather(weather(8)));
			stage.getModel().apply();
			mySupport.frames(20);
			// After twenty frames in a wind of 8, the rotation must differ from the calm value by
			// more than 1e-4.
			assertNotEquals(calm, wheel.getRotation(), 1e-4);
		});
	}

	/**
	 * Builds weather JSON with a clear sky, 18 degrees and the given wind speed, each value as a
	 * string; weather(8) gives the speed value "8". Tests that need another temperature replace
	 * the quoted "18", which matches only the temperature field, since the speed is the only other
	 * number.
	 */
	private static String weather(int windSpeed) {
		return "{\"sky\":{\"clouds\":{\"value\":\"clear\"}},\"temperature\":{\"value\":\"18\"},\"wind\":{\"speed\":{\"value\":\"" + windSpeed + "\"}}}";
	}

	@Test
	public void seasideOpensWithOneBoatChannelBelowEachSteepLayer() throws Throwable {
		mySupport.open("com.yowindow.seaside", SeasideLandscape.class, (stage, landscape, content) -> {
			DisplayObjectContainer sea = (DisplayObjectContainer) content.getChildByName("sea_mc");
			// For i from 2 to 4, channel i must sit just below steep layer i - 1 in child order.
			// For i = 2, channel2_mc's index must be steep1_mc's index minus one.
			for (int i = 2; i <= 4; i++) {
				DisplayObject channel = sea.getChildByName("channel" + i + "_mc");
				DisplayObject steep = sea.getChildByName("steep" + (i - 1) + "_mc");
				assertEquals(sea.children.indexOf(steep) - 1, sea.children.indexOf(channel));
			}
			// the first channel has no layer and lies on top
			assertSame(sea.getChildByName("channel1_mc"), sea.children.get(sea.children.size() - 1));
		});
	}

	@Test
	public void seasideYachtsSailOutWhenTheColdGivesWayToAWarmDay() throws Throwable {
		mySupport.gotoLocalTime(21, 12, 0);
		// Replacing "18" with "-5" gives a cold, calm, clear day at noon to open with.
		mySupport.stage.setWeather(weather(0).replace("\"18\"", "\"-5\""));
		mySupport.open("com.yowindow.seaside", SeasideLandscape.class, (stage, landscape, content) -> {
			DisplayObjectContainer sea = (DisplayObjectContainer) content.getChildByName("sea_mc");
			// Warm weather and the next day's noon arrive together after open, then the model
			// applies and five frames run.
			mySupport.change(() -> mySupport.stage.setWeather(weather(0)));
			mySupport.gotoLocalTime(22, 12, 0);
			stage.getModel().apply();
			mySupport.frames(5);
			// yachts are the boats drawn from one image; the motor vessel is a clip
			assertTrue(LandscapeTestSupport.all(sea, BoatPart.class).stream().anyMatch(b -> b.getChildAt(0) instanceof ImageSprite));
		});
	}

	@Test
	public void airportOpensWithItsTerminalLabelled() throws Throwable {
		mySupport.open("com.yowindow.airport", AirportLandscape.class, (stage, landscape, content) ->
				assertNotNull(((DisplayObjectContainer) content.getChildByName("terminal_mc")).getChildByName("label_mc")));
	}

	@Test
	public void airportWindSockHangsInTheCalmAndRisesInTheWind() throws Throwable {
		mySupport.stage.setWeather(weather(0));
		mySupport.open("com.yowindow.airport", AirportLandscape.class, (stage, landscape, content) -> {
			DisplayObject sock = ((DisplayObjectContainer) content.getChildByName("windSock_mc")).getChildByName("sock_mc");
			// In a calm the sock hangs at a rotation of PI / 2.
			assertEquals(Math.PI / 2, sock.getRotation(), 1e-4);
			mySupport.change(() -> mySupport.stage.setWeather(weather(15)));
			stage.getModel().apply();
			mySupport.frames(5);
			// a strong wind, gusts and all, lifts the sock to the horizontal, to one side or the other
			assertEquals(Math.PI / 2, Math.abs(sock.getRotation() - Math.PI / 2), 1e-4);
		});
	}

	@Test
	public void pagodaOpensWithItsPagodaArt() throws Throwable {
		// The oriental landscape opens as yo.lib.landscape.WinterLandscape, and its pagoda must be
		// a single image sprite.
		mySupport.open("com.yowindow.oriental", yo.lib.landscape.WinterLandscape.class, (stage, landscape, content) ->
				assertTrue(content.getChildByName("pagoda_mc") instanceof ImageSprite));
	}

	@Test
	public void skyOpensWithItsSkyOverAnEmptyLand() throws Throwable {
		mySupport.open("com.yowindow.sky", SkyLandscape.class, (stage, landscape, content) -> {
			// The sky landscape has its sky part attached but no content container, so the
			// callback gets null content.
			assertTrue(landscape.getSkyPart().isAttached());
			assertNull(content);
		});
	}

	@Test
	public void skySurpriseAtlasLoadEndsQuietlyAfterTheStageIsClosed() throws Throwable {
		mySupport.open("com.yowindow.sky", SkyLandscape.class, (stage, landscape, content) -> {
			// Spawning in all cumulus clouds starts the surprise atlas load, and the stage is
			// disposed before that load can finish.
			stage.getClassicSky().cloudsBox.cumulusClouds.getAmelieController().spawnInAll();
			stage.dispose();
			// The test has no assertion; it passes only if none of the 100 frames after disposal
			// throws as the load ends.
			mySupport.frames(100);
		});
	}

	@Test
	public void villageLanternsLightOnlyInTheDark() throws Throwable {
		mySupport.open("com.yowindow.seaside", SeasideLandscape.class, (stage, landscape, content) -> {
			DisplayObjectContainer lantern = (DisplayObjectContainer) ((DisplayObjectContainer) content
					.getChildByName("village_mc")).getChildByName("lantern1_mc");
			// The seaside's village lantern light starts hidden at the moment the support opens
			// with.
			assertFalse(lantern.getChildByName("light_mc").isVisible());
			// Moves the stage itself to a later moment inside change, then applies the model and
			// runs ten frames before the light is read.
			mySupport.change(() -> mySupport.stage.gotoLocalTime(23));
			stage.getModel().apply();
			mySupport.frames(10);
			assertTrue(lantern.getChildByName("light_mc").isVisible());
		});
	}
}
