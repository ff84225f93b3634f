package yo.lib.landscapes;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

import rs.lib.atlas.TextureAtlas;
import rs.lib.bitmap.BitmapManager;
import rs.lib.font.TextStyle;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.IntRect;
import rs.lib.render.RenderContext;
import rs.lib.sound.SoundContext;
import rs.lib.task.Task2;
import rs.lib.thread.GlSurfaceThreadController;
import rs.lib.time.Ticker;

import yo.lib.stage.StageTestSupport;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Opens a built-in landscape in the stage as the app opens it: the stage loads its textures on
 * the render thread, the bundled infos come from DefaultLandscapes into the collection (as Options
 * does), and a YoStageLandscapeSelectTask opens the landscape by id.
 */
public final class LandscapeTestSupport {
	/**
	 * Runs on the render thread. content is the container of the land's season book, or null when
	 * the land has none.
	 */
	public interface Check {
		void run(YoStage stage, Landscape landscape, DisplayObjectContainer content) throws Exception;
	}

	public final StageTestSupport stage;
	private TestSurfaceView myView;
	private RenderContext myRenderer;
	/**
	 * Held while the main looper idles and while a change runs, so main-thread work and
	 * render-thread changes never overlap.
	 */
	private final Object myMainThreadLock = new Object();

	public LandscapeTestSupport() throws Exception {
		stage = new StageTestSupport(null);
		// Each test starts at noon local time unless it moves the moment before opening.
		stage.gotoLocalTime(12);
		BitmapManager.init(RuntimeEnvironment.getApplication());
		// Every bundled entry is registered here, so open finds its info by id. An id that is not
		// in DefaultLandscapes has no info.
		for (DefaultLandscapes.LandscapeEntry entry : DefaultLandscapes.entries) {
			LandscapeInfoCollection.geti().put(DefaultLandscapes.buildInfo("landscape", entry));
		}
	}

	public void dispose() {
		stage.dispose();
	}

	/** The app's GL view as the render thread sees it: queued events run before the next frame, and a requested frame is the next one */
	private static final class TestSurfaceView extends GLSurfaceView {
		/**
		 * A concurrent queue, because queueEvent may be called from any thread while the render
		 * thread polls it.
		 */
		private final ConcurrentLinkedQueue<Runnable> myQueued = new ConcurrentLinkedQueue<Runnable>();

		TestSurfaceView() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public void queueEvent(Runnable runnable) {
			myQueued.add(runnable);
		}

		/**
		 * Left empty: frames are drawn only by frame(), so a requested frame is simply the next
		 * one drawn.
		 */
		@Override
		public void requestRender() {
		}

		void frame(RenderContext renderer) {
			Runnable r;
			while ((r = myQueued.poll()) != null) r.run();
			// Queued events run before the frame is drawn, as they do in a real GL view.
			renderer.onDrawFrame(null);
		}
	}

	/** Opens the landscape by id in a stage on its own render thread, while this thread runs the main looper */
	public void open(final String id, final Class<? extends Landscape> landscapeClass, final Check check) throws Throwable {
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		final TestSurfaceView view = new TestSurfaceView();
		myView = view;
		Thread t = new Thread(() -> {
			GlSurfaceThreadController controller = new GlSurfaceThreadController(view);
			// Marks this thread as the render thread for the controller, so work queued through it
			// runs on frames drawn here.
			controller.setThread(Thread.currentThread());
			try {
				RenderContext renderer = new RenderContext(controller, "test");
				myRenderer = renderer;
				renderer.onSurfaceCreated(null, null);
				// The stage is laid out on an 800 by 600 surface.
				renderer.onSurfaceChanged(null, 800, 600);
				// the app gives the stage's font atlas a reserved part of its ui atlas
				HashMap<String, IntRect> regions = new HashMap<String, IntRect>();
				regions.put("reserved", new IntRect(0, 0, 256, 256));
				renderer.stage.getFontAtlas().init(renderer.getTextureManager(),
						new TextureAtlas(rs.lib.render.StageTestSupport.texture(renderer, 256, 256), regions));
				YoStage yoStage = new YoStage(stage.momentModel, renderer, new SoundContext(RuntimeEnvironment.getApplication(), "sound"));
				yoStage.getModel().clipDir = "clip";
				// the stage's controller gives the stage the styler's fonts before it selects a landscape
				yoStage.mediumFontStyle = new TextStyle("sans-serif", 22);
				yoStage.smallFontStyle = new TextStyle("sans-serif", 16);
				// The stage textures must be loaded before init and before any landscape is
				// selected.
				run(view, renderer, yoStage.getTextures().requestLoadTask());
				yoStage.init();
				renderer.stage.addChild(yoStage);
				LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
				assertSame(landscapeClass, info.getLandscapeClass());
				run(view, renderer, new YoStageLandscapeSelectTask(yoStage, id));
				Landscape landscape = yoStage.getLandscape();
				assertTrue(String.valueOf(landscape), landscapeClass.isInstance(landscape));
				// the sky landscape has a land without a season book
				check.run(yoStage, landscape, landscape.getLand().seasonBook == null ? null : landscape.getLand().seasonBook.getContentContainer());
				// the stage leaves the moment model while no main-thread validation dispatches to it
				change(yoStage::dispose);
				renderer.dispose();
			} catch (Throwable e) {
				// The failure is kept and rethrown on the test thread, because JUnit sees only
				// that thread's exceptions.
				failure.set(e);
			} finally {
				// Runs even after a failure, so the controller never outlives the thread.
				controller.dispose();
			}
		}, "render");
		t.start();
		// The whole open, including the check, has 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (t.isAlive()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			synchronized (myMainThreadLock) {
				// The main looper advances in 10 ms steps, and only while no change holds the
				// lock.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			}
			// Sleeping outside the lock gives the render thread a chance to take it for a change.
			Thread.sleep(5);
		}
		if (failure.get() != null) throw failure.get();
	}

	/** Moves the moment to the given local time of a day in June 2026 (the 21st is a Sunday) */
	public void gotoLocalTime(int day, int hour, int minute) throws Exception {
		gotoLocalDate(2026, Calendar.JUNE, day, hour, minute);
	}

	/** Moves the moment to the given local date and time (the month as Calendar counts it) */
	public void gotoLocalDate(int year, int month, int day, int hour, int minute) throws Exception {
		// The fields are read in UTC and passed as local time in ms, so they give the wall clock
		// directly. clear() zeroes the seconds and milliseconds. For example, 21 June 2026 01:00
		// becomes local time 01:00:00.000.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month, day, hour, minute);
		change(() -> {
			stage.momentModel.moment.setLocalTimeMs(c.getTimeInMillis());
			stage.apply();
		});
	}

	public interface Change {
		void run() throws Exception;
	}

	/**
	 * Changes the moment or the weather from a check on the render thread while the main thread's
	 * deferred validation of the same models waits, so the two validations never interleave.
	 */
	public void change(Change change) throws Exception {
		synchronized (myMainThreadLock) {
			change.run();
		}
	}

	/** Draws frames on the render thread, so that what they run is done */
	public void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// Called from checks, so the frame is drawn on the render thread.
			myView.frame(myRenderer);
			Thread.sleep(5);
		}
	}

	/**
	 * Runs the stage for the given stage time on the render thread: its ticker ticks every 100 ms
	 * of it, a frame is drawn and the check looks on after each second
	 */
	public void play(YoStage yoStage, long ms, Runnable eachSecond) throws InterruptedException {
		Ticker ticker = yoStage.getModel().ticker;
		// Runs 100 ms ticks. For example, ms = 180000 gives 1800 ticks, with 180 frames and
		// checks. An ms below 100 runs nothing.
		for (long t = 100; t <= ms; t += 100) {
			// Every ticker field is set to 100 before each tick, so each tick advances exactly 100
			// ms.
			ticker.deltaTime = ticker.delta = ticker.deltaMs = ticker.timeDelta = ticker.time = 100;
			ticker.tickSignal.dispatch(null);
			// Runs on every tenth tick, which is each full second of stage time.
			if (t % 1000 == 0) {
				myView.frame(myRenderer);
				eachSecond.run();
			}
		}
	}

	/** The objects of the type in the container's tree */
	public static <T> List<T> all(DisplayObjectContainer container, Class<T> type) {
		List<T> out = new ArrayList<T>();
		// Depth first, a child before its own children. The container itself is never in the list.
		for (DisplayObject child : container.children) {
			if (type.isInstance(child)) out.add(type.cast(child));
			if (child instanceof DisplayObjectContainer) out.addAll(all((DisplayObjectContainer) child, type));
		}
		return out;
	}

	/** Starts the task and draws frames until it is finished */
	private static void run(TestSurfaceView view, RenderContext renderer, Task2 task) throws Exception {
		task.start();
		// Each task has 30 seconds, with frames drawn while it runs.
		long end = System.currentTimeMillis() + 30000;
		while (!task.isFinished()) {
			if (System.currentTimeMillis() > end) fail("timed out: " + task);
			view.frame(renderer);
			Thread.sleep(5);
		}
		// A task that finishes with an error fails with that error's text.
		assertTrue(String.valueOf(task.getError()), task.isSuccess());
	}
}
