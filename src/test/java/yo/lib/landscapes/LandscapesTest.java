package yo.lib.landscapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.atlas.TextureAtlas;
import rs.lib.bitmap.BitmapManager;
import rs.lib.font.TextStyle;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.IntRect;
import rs.lib.render.RenderContext;
import rs.lib.sound.SoundContext;
import rs.lib.task.Task2;
import rs.lib.thread.AbstractThreadController;

import yo.lib.airport.AirportLandscape;
import yo.lib.decor.HolidayLandscape;
import yo.lib.landscapeparts.WinterLandscape;
import yo.lib.outdoor.ParkLandscape;
import yo.lib.seaside.SeasideLandscape;
import yo.lib.stage.StageTestSupport;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.DoorwayLocation;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;
import yo.lib.windmill.ValleyLandscape;

/**
 * Each built-in landscape opens in the stage as the app opens it: the stage loads its textures on
 * the render thread, the bundled infos come from DefaultLandscapes into the collection (as Options
 * does), and a YoStageLandscapeSelectTask opens the landscape by id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandscapesTest {
	private StageTestSupport mySupport;
	private FrameThreadController myController;
	private RenderContext myRenderer;

	private interface Check {
		void run(YoStage stage, Landscape landscape, DisplayObjectContainer content) throws Exception;
	}

	/** The render thread's controller: posts from other threads wait for the next frame, as GLSurfaceView.queueEvent makes them */
	private static final class FrameThreadController extends AbstractThreadController {
		private final ConcurrentLinkedQueue<Runnable> myQueued = new ConcurrentLinkedQueue<Runnable>();

		@Override
		public void post(Runnable runnable) {
			if (Thread.currentThread() == getThread2()) postDelayed(runnable, 0);
			else myQueued.add(runnable);
		}

		void frame(RenderContext renderer) {
			Runnable r;
			while ((r = myQueued.poll()) != null) r.run();
			renderer.onDrawFrame(null);
		}
	}

	@Before
	public void setUp() throws Exception {
		mySupport = new StageTestSupport(null);
		mySupport.gotoLocalTime(12);
		BitmapManager.init(RuntimeEnvironment.getApplication());
		for (DefaultLandscapes.LandscapeEntry entry : DefaultLandscapes.entries) {
			LandscapeInfoCollection.geti().put(DefaultLandscapes.buildInfo("landscape", entry));
		}
	}

	@After
	public void tearDown() {
		mySupport.dispose();
	}

	@Test
	public void villageOpensWithItsHouseAndItsWindows() throws Throwable {
		open("com.yowindow.village", ParkLandscape.class, (stage, landscape, content) ->
				assertNotNull(((DisplayObjectContainer) content.getChildByName("house_mc")).getChildByName("lights_mc")));
	}

	@Test
	public void townOpensWithCarsStoppingAtTheDoorsOfItsFirstLineHouses() throws Throwable {
		open("com.yowindow.town", HolidayLandscape.class, (stage, landscape, content) ->
				assertDoorwayStops(((HolidayLandscape) landscape).getStreetLife()));
	}

	@Test
	public void americanaOpensWithCarsStoppingAtTheDoorsOfItsHouseBlock() throws Throwable {
		open("com.yowindow.americana", WinterLandscape.class, (stage, landscape, content) ->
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

	@Test
	public void valleyOpensWithItsWindmillWheel() throws Throwable {
		open("com.yowindow.valley", ValleyLandscape.class, (stage, landscape, content) ->
				assertNotNull(((DisplayObjectContainer) content.getChildByName("windMill")).getChildByName("wheel")));
	}

	@Test
	public void seasideOpensWithOneBoatChannelBelowEachSteepLayer() throws Throwable {
		open("com.yowindow.seaside", SeasideLandscape.class, (stage, landscape, content) -> {
			DisplayObjectContainer sea = (DisplayObjectContainer) content.getChildByName("sea_mc");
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
	public void airportOpensWithItsTerminalLabelled() throws Throwable {
		open("com.yowindow.airport", AirportLandscape.class, (stage, landscape, content) ->
				assertNotNull(((DisplayObjectContainer) content.getChildByName("terminal_mc")).getChildByName("label_mc")));
	}

	@Test
	public void pagodaOpensWithItsPagodaArt() throws Throwable {
		open("com.yowindow.oriental", yo.lib.landscape.WinterLandscape.class, (stage, landscape, content) ->
				assertTrue(content.getChildByName("pagoda_mc") instanceof ImageSprite));
	}

	@Test
	public void villageLanternsLightOnlyInTheDark() throws Throwable {
		open("com.yowindow.seaside", SeasideLandscape.class, (stage, landscape, content) -> {
			DisplayObjectContainer lantern = (DisplayObjectContainer) ((DisplayObjectContainer) content
					.getChildByName("village_mc")).getChildByName("lantern1_mc");
			assertFalse(lantern.getChildByName("light_mc").isVisible());
			mySupport.gotoLocalTime(23);
			stage.getModel().apply();
			frames(10);
			assertTrue(lantern.getChildByName("light_mc").isVisible());
		});
	}

	/** Opens the landscape by id in a stage on its own render thread, while this thread runs the main looper */
	private void open(final String id, final Class<? extends Landscape> landscapeClass, final Check check) throws Throwable {
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread t = new Thread(() -> {
			FrameThreadController controller = new FrameThreadController();
			controller.setThread(Thread.currentThread());
			try {
				RenderContext renderer = new RenderContext(controller, "test");
				myController = controller;
				myRenderer = renderer;
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, 800, 600);
				// the app gives the stage's font atlas a reserved part of its ui atlas
				HashMap<String, IntRect> regions = new HashMap<String, IntRect>();
				regions.put("reserved", new IntRect(0, 0, 256, 256));
				renderer.stage.getFontAtlas().init(renderer.getTextureManager(),
						new TextureAtlas(rs.lib.render.StageTestSupport.texture(renderer, 256, 256), regions));
				YoStage stage = new YoStage(mySupport.momentModel, renderer, new SoundContext(RuntimeEnvironment.getApplication(), "sound"));
				stage.getModel().clipDir = "clip";
				// the stage's controller gives the stage the styler's fonts before it selects a landscape
				stage.mediumFontStyle = new TextStyle("sans-serif", 22);
				stage.smallFontStyle = new TextStyle("sans-serif", 16);
				run(controller, renderer, stage.getTextures().requestLoadTask());
				stage.init();
				renderer.stage.addChild(stage);
				LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
				assertSame(landscapeClass, info.getLandscapeClass());
				run(controller, renderer, new YoStageLandscapeSelectTask(stage, id));
				Landscape landscape = stage.getLandscape();
				assertTrue(String.valueOf(landscape), landscapeClass.isInstance(landscape));
				check.run(stage, landscape, landscape.getLand().seasonBook.getContentContainer());
				stage.dispose();
				renderer.dispose();
			} catch (Throwable e) {
				failure.set(e);
			} finally {
				controller.dispose();
			}
		}, "render");
		t.start();
		long end = System.currentTimeMillis() + 60000;
		while (t.isAlive()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
		if (failure.get() != null) throw failure.get();
	}

	/** Draws frames on the render thread, so that what they run is done */
	private void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			myController.frame(myRenderer);
			Thread.sleep(5);
		}
	}

	/** Starts the task and draws frames until it is finished */
	private static void run(FrameThreadController controller, RenderContext renderer, Task2 task) throws Exception {
		task.start();
		long end = System.currentTimeMillis() + 30000;
		while (!task.isFinished()) {
			if (System.currentTimeMillis() > end) fail("timed out: " + task);
			controller.frame(renderer);
			Thread.sleep(5);
		}
		assertTrue(String.valueOf(task.getError()), task.isSuccess());
	}
}
