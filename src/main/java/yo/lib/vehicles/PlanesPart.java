/*
 * Runs the airport's plane traffic on two timers. The short timer randomly launches either a
 * take-off (JetTakeOff) or a low flyover (LandingPlane) in the take_off layer. It is rearmed when
 * that plane's behaviour finishes, on attach, or on resume. The long timer sends a shrunken plane
 * taxiing across the taxi_mc layer and rearms itself. Pausing or detaching stops both timers, and
 * the special events q, w and e trigger each kind of plane directly.
 */
package yo.lib.vehicles;

import rs.lib.Log2;
import rs.lib.action.Actor;
import rs.lib.action.ScrollAction;
import rs.lib.atlas.SpriteTreeBuilder;
import rs.lib.atlas.SpriteTreeLoadTask;
import rs.lib.atlas.SpriteTreeTask;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.Script.ScriptListener;
import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundManager;
import rs.lib.task.CompositeTask;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapePart;

public class PlanesPart extends LandscapePart {

	private final LandscapePart takeOffPart;
	private final LandscapePart taxiPart;

	public static final String[] planeTypes = new String[] { "Aerobus1",
			"Aerobus2", "Aerobus3", "Boing1" };

	/**
	 * Static, so plane actor names stay distinct across instances; createPlane post-increments it.
	 */
	private static long planeCounter = 0;
	private SpriteTreeTask planesLoader;
	private int spawnCount;
	private Timer shortTimer;
	private Timer longTimer;
	private SoundManager planeSound;
	/**
	 * When true, neither timer is scheduled, so no planes spawn on their own.
	 */
	public static boolean suppressed = false;
	/**
	 * Makes the first short-timer spawn after attach come after one second.
	 */
	private boolean firstSpawn = true;

	public PlanesPart(String name, String textureName) {
		super(name, textureName);
		spawnCount = 0;
		shortTimer = new Timer(1000, 1);
		longTimer = new Timer(1000, 1);
		taxiPart = new LandscapePart("taxi_mc");
		add(taxiPart);
		takeOffPart = new LandscapePart("take_off");
		add(takeOffPart);
	}

	@Override
	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
		String path = myLandscape.getTextureDir() + "/planes";
		planesLoader = new SpriteTreeLoadTask(stage.getRenderer(), path);
		task.add(planesLoader);
	}

	@Override
	protected void doInit() {
		SoundContext sm = getSoundManager();
		if (sm != null) {
			// Plane sounds get their own SoundManager over the part's context, which doPlay
			// enables and disables.
			planeSound = new SoundManager(getSoundManager());
		}
	}

	@Override
	protected void doDispose() {
		if (planeSound != null) {
			planeSound.release();
		}
		if (planesLoader != null) {
			// A still-running load is cancelled before disposal, and the field is cleared so
			// getPlanesAtlas then returns null.
			if (planesLoader.isRunning()) {
				planesLoader.cancel();
			}
			planesLoader.dispose();
			planesLoader = null;
		}
	}

	@Override
	protected void doStart() {

	}

	@Override
	protected void doAttach() {
		firstSpawn = true;
		spawnCount = 0;
		if (isPlay()) {
			scheduleShortTimer();
			scheduleLongTimer();
		}
		shortTimer.tickDispatcher.add(shortTimerListener);
		longTimer.tickDispatcher.add(longTimerListener);
	}

	@Override
	protected void doDetach() {
		shortTimer.tickDispatcher.remove(shortTimerListener);
		longTimer.tickDispatcher.remove(longTimerListener);
		shortTimer.stop();
		longTimer.stop();
	}

	@Override
	protected void doPlay(boolean value) {
		if (planeSound != null) {
			planeSound.setEnabled(value);
		}
		// Pausing stops both timers; resuming draws fresh random delays rather than continuing the
		// old countdowns.
		if (!value) {
			shortTimer.stop();
			longTimer.stop();
		} else {
			scheduleShortTimer();
			scheduleLongTimer();
		}
	}

	@Override
	protected boolean doSpecialEvent(String name) {
		if (CoreUtil.equalsNullSafe(name, "q")) {
			runTask(takeOffTask);
		} else if (CoreUtil.equalsNullSafe(name, "w")) {
			runTask(flyoverTask);
		} else if (CoreUtil.equalsNullSafe(name, "e")) {
			runTask(taxiTask);
		} else
			return false;
		return true;
	}

	private EventListener shortTimerListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			onShortTimer();
		}
	};

	private void onShortTimer() {
		// Only this method advances spawnCount, which both schedulers read. The timer is not
		// rearmed here; the launched plane's finish callback does that.
		spawnCount++;
		if (Math.random() < 0.5) {
			runTask(takeOffTask);
		} else {
			runTask(flyoverTask);
		}
	}

	private boolean isTailwind() {
		// Positive 2D wind speed counts as tailwind, and such planes start at the right edge, move
		// left and are flipped.
		return stageModel.getWindSpeed2d() > 0;
	}

	private PlanePart createRandomPlane(LandscapePart parent) {
		// Uniform pick over planeTypes; Math.random() is below 1, so the index stays within 0 to
		// 3.
		int index = (int) Math.floor(Math.random() * planeTypes.length);
		return createPlane(parent, planeTypes[index]);
	}

	/**
	 * Manual take-off using the first plane type and a fixed liftoff 400 before the land centre
	 * instead of a random one.
	 */
	public void startTakeOff() {
		String type = planeTypes[0];
		PlanePart pc = createPlane(takeOffPart, type);
		Actor dob = pc.getPlaneDob();
		dob.setScaleX(-1);
		dob.setX(400 * getVectorScale());
		dob.setY(18 * getVectorScale());
		dob.xSpeed = 595 * getVectorScale();
		dob.ySpeed = 0;

		JetTakeOff jetTakeOff = new JetTakeOff(pc);
		jetTakeOff.setLiftoffDistance(-400);
		jetTakeOff.getTimer().setDelay(10);
		jetTakeOff.minX = -dob.getWidth() / 2;
		float width = myLandscape.getLand().getWidth();
		jetTakeOff.maxX = dob.getWidth() / 2 + width;
		jetTakeOff.baseY = 200 * getVectorScale();
		jetTakeOff.onFinishCallback = onTakeOffFinished;
		pc.playTween(jetTakeOff);
	}

	private ScriptListener onTakeOffFinished = new ScriptListener() {
		@Override
		public void onEvent(Script tween) {
			((PlaneBehavior) tween).getPlanePart().dispose();
			// The short timer is rearmed only after the plane is disposed, so the next spawn delay
			// counts from this finish.
			scheduleShortTimer();
		}
	};

	private Runnable takeOffTask = new Runnable() {
		@Override
		public void run() {
			// create plane and make it take off
			PlanePart pc = createRandomPlane(takeOffPart);
			if (pc != null) {
				takeOff(pc);
			}
		}
	};

	private void takeOff(PlanePart pc) {
		Actor pdob = pc.getPlaneDob();
		boolean aTailwind = isTailwind();

		pdob.setScaleX(-1);
		pdob.setX(-pdob.getWidth() / 2);
		pdob.setY(18 * getVectorScale());
		pdob.setFlipX(aTailwind);
		pdob.xSpeed = 595 * getVectorScale();
		pdob.ySpeed = 0;

		if (aTailwind) {
			pdob.setX(myLandscape.getLand().getWidth() + pdob.getWidth() / 2);
			pdob.xSpeed = -pdob.xSpeed;
		}
		JetTakeOff jetTakeOff = new JetTakeOff(pc);
		jetTakeOff.getTimer().setDelay(10);
		jetTakeOff.minX = -pdob.getWidth() / 2;
		float width = myLandscape.getLand().getWidth();
		jetTakeOff.maxX = pdob.getWidth() / 2 + width;
		jetTakeOff.baseY = 400 * getVectorScale();
		jetTakeOff.onFinishCallback = onTakeOffFinished;
		pc.playTween(jetTakeOff);
	}

	private ScriptListener onFlyoverFinished = new ScriptListener() {
		@Override
		public void onEvent(Script tween) {
			((PlaneBehavior) tween).getPlanePart().dispose();
			scheduleShortTimer();
		}
	};

	private Runnable flyoverTask = new Runnable() {
		@Override
		public void run() {
			PlanePart pc = createRandomPlane(takeOffPart);
			if (pc != null) {
				float yBottom = 18;
				float maxYDis = 70;
				float minX = 200;
				float s = 2;
				Actor pdob = pc.getPlaneDob();
				boolean aTailwind = isTailwind();

				pdob.setScaleX(-1);
				pdob.setX(-pdob.getWidth() / 2);
				// Height above the ground line is 50 to 120 scaled units; with scale 1 and a
				// random 0.5 this gives 18 - 85 = -67.
				double yRand = (50 + Math.random() * maxYDis) * getVectorScale();
				yRand = yBottom - yRand;
				pdob.setY((float) yRand);
				pdob.setFlipX(aTailwind);
				// Boing planes fly slower: 250 * 1.5 * 0.7 = 262.5 against 350 for the others,
				// before scaling.
				if (pc.isBoingPlane()) {
					s = 1.5f;
				}
				pdob.xSpeed = 250 * s * 0.7f * getVectorScale();
				pdob.ySpeed = 80 * 0.7f * getVectorScale();

				if (aTailwind) {
					pdob.setX(myLandscape.getLand().getWidth()
							+ pdob.getWidth() / 2);
					pdob.xSpeed = -pdob.xSpeed;
				}
				LandingPlane landingPlane = new LandingPlane(pc);
				landingPlane.getTimer().setDelay(10);
				// The left bound reaches a further 200 scaled units past the off-screen start.
				landingPlane.minX = -pdob.getWidth() / 2 - minX
						* getVectorScale();
				float width = myLandscape.getLand().getWidth();
				landingPlane.maxX = pdob.getWidth() / 2 + width;
				landingPlane.groundY = 18 * getVectorScale();
				landingPlane.onFinishCallback = onFlyoverFinished;
				pc.playTween(landingPlane);
			}
		}
	};

	private void scheduleShortTimer() {
		// The flights switch stops only this timer; the planes switch and suppressed stop both
		// timers.
		if ((suppressed || Log2.disablePlanes) || Log2.disableFlights)
			return;
		// Random delay of 5 to 20 s, or 20 to 60 s once more than five planes have spawned, and a
		// fixed 1 s for the first spawn after attach.
		long spawnDelay = (long) RandomUtil.randomInRange(5000, 20000);
		if (spawnCount > 5) {
			spawnDelay = (long) RandomUtil.randomInRange(20000, 60000);
		}
		if (firstSpawn) {
			firstSpawn = false;
			spawnDelay = 1000;
		}

		shortTimer.setDelay(spawnDelay);
		shortTimer.start();
	}

	private void scheduleLongTimer() {
		if ((suppressed || Log2.disablePlanes))
			return;
		// 30 to 120 s normally, 20 to 60 s after more than five short-timer spawns.
		long spawnDelay = (long) RandomUtil.randomInRange(30000, 120000);
		if (spawnCount > 5) {
			spawnDelay = (long) RandomUtil.randomInRange(20000, 60000);
		}
		longTimer.setDelay(spawnDelay);
		longTimer.start();
	}

	private EventListener longTimerListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			runTask(taxiTask);
			// The long timer rearms on every tick, regardless of how long the taxi plane takes.
			scheduleLongTimer();
		}
	};

	private Runnable taxiTask = new Runnable() {
		@Override
		public void run() {
			PlanePart pc = createRandomPlane(taxiPart);
			if (pc != null) {
				Actor pdob = pc.getPlaneDob();
				// Taxiing planes are drawn at two thirds size, with a negative X scale like the
				// other planes.
				pdob.setScaleX(-0.66666666f);
				pdob.setScaleY(0.66666666f);

				boolean isTail = false;
				if (Math.random() < 0.5) {
					isTail = true;
				}
				float minDistance = 100 * getVectorScale();
				ScrollAction scrollAction = new ScrollAction(pdob);
				// Start and end lie 100 scaled units beyond the half-width off-screen point on
				// each side, and fadeRange uses that same margin.
				scrollAction.startPos = -pdob.getWidth() / 2 - minDistance;
				scrollAction.endPos = myLandscape.getLand().getWidth()
						+ pdob.getWidth() / 2 + minDistance;
				scrollAction.screenWidth = myLandscape.getLand().getWidth();
				scrollAction.fadeRange = minDistance;
				pdob.setX(scrollAction.startPos);
				pdob.xSpeed = 80 * getVectorScale();
				if (isTail) {
					pdob.setX(scrollAction.endPos);
					pdob.xSpeed = -pdob.xSpeed;
				}
				pdob.setY(5 * getVectorScale());
				pdob.setFlipX(isTail);
				scrollAction.onFinishCallback = onTaxiFinished;
				pc.playTween(scrollAction);
			}
		}
	};

	private ScriptListener onTaxiFinished = new ScriptListener() {
		@Override
		public void onEvent(Script tween) {
			// The cast requires the actor's data field to hold its PlanePart.
			PlanePart pc = (PlanePart) (((ScrollAction) tween).getActor().data);
			pc.dispose();
		}
	};

	public PlanePart createPlane(LandscapePart parent, String type) {
		String name = "plane" + (planeCounter++) + "_mc";
		PlanePart pc = new PlanePart(type);
		// The plane is added before its actor is checked; with no actor it is removed again and
		// null is returned, which the task runners check.
		parent.add(pc);
		Actor dob = pc.getPlaneDob();
		if (dob == null) {
			parent.remove(pc);
			pc = null;
		} else {
			dob.name = name;
		}
		return pc;
	}

	private void runTask(Runnable task) {
		// Runs the task synchronously on the calling thread.
		task.run();
	}

	public SpriteTreeBuilder getPlanesAtlas() {
		return planesLoader == null ? null : planesLoader.getSpriteTree();
	}

	public LandscapePart getTakeOffPart() {
		return takeOffPart;
	}

	public SoundManager getPlaneSound() {
		return planeSound;
	}
}
