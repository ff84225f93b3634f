/*
 * Spawns and tracks hot-air balloons inside the sky area of a landscape. Attaching lays out the
 * spawn bounds from the sky model, may place one balloon at once, arms a one-shot timer, and
 * subscribes to sky changes and timer ticks; detaching removes both listeners. Each tick spawns a
 * balloon at the screen edge on the side the wind comes from, then re-arms the timer. canSpawn
 * gates spawning on play state, wind, precipitation, temperature and the fun setting. Every
 * balloon is built by randomiseBalloon, which shares the projector and factory made in doInit and
 * raises a live count that the disposal listener lowers.
 */
package yo.lib.stage.landscape.parts.balloon;

import rs.lib.Log2;
import rs.lib.Projector;
import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.render.ColorRect;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.IntRect;
import rs.lib.ui3.DisplayUtil;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SkyModelDelta;

public class BalloonsPart extends LandscapePart {
	/**
	 * Range for Z (depth).
	 */
	public Range zRange = new Range(600, 1200);
	/**
	 * Holds the host and reads its current bounds on each call, so fiesta x positions follow
	 * relayouts.
	 */
	public FiestaSpawnScreenXRandomizer fiestaSpawnScreenXRandomizer;
	private ColorRect debugQuad;
	private Projector myProjector;
	/**
	 * NaN means no ground level is set, and layoutBounds then keeps the plain sky height.
	 */
	private float myGroundLevel = Float.NaN;
	/**
	 * Number of live balloons created through randomiseBalloon; startFiesta reads it to cap
	 * launches.
	 */
	private int myCount = 0;
	private IntRect myBounds = new IntRect(0, 0, 200, 200);
	private Timer mySpawnTimer;
	private BalloonFactory myBalloonFactory;
	private Balloon myDebugBalloon;
	
	public BalloonsPart(String filePath) {
		this(filePath, null);
	}

	public BalloonsPart(String filePath, String name) {
		super(filePath, name);
		fiestaSpawnScreenXRandomizer = new FiestaSpawnScreenXRandomizer(this);
		// updateNextSpawn sets the real delay before each start.
		mySpawnTimer = new Timer(1000, 1);
	}
	
	@Override
	protected void doInit() {
		myProjector = new Projector();
		float S = getVectorScale();
		// The projector size scales with the vector scale; for example, scale 2 gives 2048 by
		// 2048.
		myProjector.init((int) (1024 * S), (int) (1024 * S), 500);
		myProjector.setFocalLength(400);
		myProjector.setFlipX(false);
		myProjector.setFlipY(false);

		// The factory needs the stage model to read the location when it paints flags.
		if (stageModel == null) throw new RuntimeException("this.stageModel is null");
		myBalloonFactory = new BalloonFactory(stageModel);
	}

	@Override
	protected void doAttach() {
		SkyModel skyModel = this.getLandscapeHost().getStageModel().getSkyModel();

		// Bounds must be laid out before saturate, because spawnBalloon positions balloons from
		// myBounds.
		layoutBounds();
		
		saturate();
		updateNextSpawn();
		skyModel.onChange.add(this.onSkyChange);
		mySpawnTimer.tickDispatcher.add(this.tickSpawn);
	}
	
	@Override
	protected void doDetach() {
		SkyModel skyModel = getLandscapeHost().getStageModel().getSkyModel();
		skyModel.onChange.remove(this.onSkyChange);
		mySpawnTimer.tickDispatcher.remove(this.tickSpawn);
	}
	
	@Override
	protected boolean doSpecialEvent(String name) {
		boolean done = true;
		if (CoreUtil.equalsNullSafe(name, "fiesta")) {
			startFiesta();
		} else if (CoreUtil.equalsNullSafe(name, "spawnBalloon")) {
			spawnBalloon(false);
		} else if (CoreUtil.equalsNullSafe(name, "spawnDebugBalloon")) {
			spawnDebugBalloon();
		} else {
			done = false;
		}
		return done;
	}

	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		// Pausing stops the timer. updateNextSpawn then rechecks the conditions and either stops
		// the timer or re-arms it.
		if (!value) {
			mySpawnTimer.stop();
		}
		updateNextSpawn();
	}

	private void saturate() {
		if (this.stageModel.haveFun() && this.canSpawn()) {
			// On attach there is a 10% chance of placing one balloon anywhere in the bounds at
			// once, instead of waiting for the timer.
			if (Math.random() < 0.1) this.spawnBalloon(false);
		}
	}
	
	private void layoutBounds() {
		SkyModel skyModel = getLandscapeHost().getStageModel().getSkyModel();

		IntRect r = myBounds;
		r.x = 0;
		r.y = 0;
		r.width = skyModel.getWidth() * skyModel.getScale();
		r.height = skyModel.getHeight() * skyModel.getScale();
		// Converts the sky rectangle from landscape coordinates to the parent's content
		// coordinates. The same rect object is reused, so callers of getBounds see updates.
		r = DisplayUtil.localToGlobalRect(getLandscape(), r, r);
		r = DisplayUtil.globalToLocalRect(myParent.getContentContainer(), r, r);

		float horizonLevel = getLandscape().getLand().getSkyHorizonLevel();
		if (!Float.isNaN(myGroundLevel)) {
			// Extends the height by the gap between ground level and horizon; for example, horizon
			// 300, ground 500 and height 400 give 600.
			r.height = myGroundLevel - horizonLevel + r.height;
		}
	}
	
	public void setGroundLevel(float value) {
		myGroundLevel = value;
		if (myIsAttached) layoutBounds();
	}

	private void debugZoomIn() {
		Balloon balloon = myDebugBalloon;
		balloon.setZ(balloon.getZ() - 10);
	}

	private void debugZoomOut() {
		Balloon balloon = myDebugBalloon;
		balloon.setZ(balloon.getZ() + 10);
	}

	private void updateNextSpawn() {
		if (!this.canSpawn()) {
			mySpawnTimer.stop();
			return;
		}
		
		// Leaves a pending spawn alone, so repeated calls such as from doPlay do not reset its
		// delay.
		if (mySpawnTimer.isRunning()) return;

		// A random delay between 5 seconds and 45 minutes, in milliseconds.
		long ms = (long) (1000 * RandomUtil.randomInRange(5, 45 * 60));
		mySpawnTimer.setDelay(ms);
		mySpawnTimer.start();
	}

	private boolean canSpawn() {
		float ws = stageModel.getWindSpeed2d();
		boolean can = isPlay();
		// The wind speed's magnitude must lie between 2 and 15. Its sign gives direction only.
		if (Math.abs(ws) < 2 || Math.abs(ws) > 15) can = false;
		Weather weather = this.stageModel.momentModel.weather;
		if (weather.sky.precipitation.isRain() || weather.sky.precipitation.isSnow() || weather.sky.precipitation.isHail())
			can = false;
		if (weather.temperature.value < -15) can = false;
		if (!this.stageModel.haveFun()) can = false;
		return can;
	}
	
	public void startFiesta() {
		// More than 5 live balloons skips the fiesta; otherwise 12 are added, so up to 17 can be
		// live at once.
		if (myCount > 5) {
			Log2.info("Fiesta skipped because there are more than 5 balloons");
			return;
		}
		for (int i = 0; i < 12; i++) {
			spawnFiestaBalloon();
		}
	}

	public void spawnBalloon(boolean fromEdge) {
		Balloon balloon = randomiseBalloon();
		float x = 0, y = 0;
		if (fromEdge) {
			x = 0 - balloon.getWidth() * balloon.getDobScale() / 2;
			// Negative wind enters from the right edge. The half-width offset starts the balloon
			// just outside the bounds.
			if (stageModel.getWindSpeed2d() < 0) x = myBounds.width + balloon.getWidth() * balloon.getDobScale() / 2;
		} else {
			x = (float) (myBounds.x + Math.random() * myBounds.width);
		}
		y = (float) (myBounds.y + Math.random() * myBounds.height);
		balloon.setScreenX(x);
		balloon.setScreenY(y);
		balloon.setScale(this.getVectorScale());

		float z = this.randomiseTargetZ();
		balloon.setZ(z);
		
		getContentContainer().addChild(balloon);
		// The latest balloon becomes the target of the debug zoom methods.
		myDebugBalloon = balloon;
	}
	
	public void spawnDebugBalloon() {
		Balloon balloon = randomiseBalloon();
		float x = myBounds.x + myBounds.width / 2;
		float y = (float) (myBounds.y + Math.random() * myBounds.height);
		balloon.setScreenX(x);
		balloon.setScreenY(y);
		balloon.setScale(getVectorScale());

		float z = this.randomiseTargetZ();
		balloon.setZ(z);
		
		getContentContainer().addChild(balloon);
		myDebugBalloon = balloon;
	}
	
	private void spawnFiestaBalloon() {
		Balloon balloon = randomiseBalloon();
		balloon.fiestaLaunch = true;
		float S = getVectorScale();
		// A negative vertical speed between -15*S and -40*S.
		balloon.ySpeed = (float) ((-15 - 25 * Math.random()) * S);
		float z = this.randomiseTargetZ();
		balloon.setZ(z);
		float x = fiestaSpawnScreenXRandomizer.randomize();
		balloon.setScreenX(x);
		// Starts below the bottom of the bounds by the balloon's own scaled height.
		balloon.setScreenY(myBounds.y + myBounds.height + balloon.getHeight() * balloon.getDobScale());
		getContentContainer().addChild(balloon);
	}
	
	private Balloon randomiseBalloon() {
		DisplayObjectContainer mc = (DisplayObjectContainer) myLandscape.getYoStage().getTextures().aircraftsTask.getSpriteTree()
				.buildDisplayObject(Balloon.SYMBOL_ID);
		myBalloonFactory.randomiseBalloon(mc);
		Balloon balloon = new Balloon(this, mc);
		// Incremented here and decremented only by onBalloonDisposed.
		myCount++;
		balloon.onDisposed.add(this.onBalloonDisposed);
		balloon.setProjector(this.myProjector);
		balloon.autodispose = true;
		balloon.autoHeatControl = true;
		balloon.autoZFloat = true;

		return balloon;
	}
	
	public float randomiseTargetZ() {
		float z = RandomUtil.randomInRange(this.zRange);
		return z;
	}
	
	public IntRect getBounds() {
		return myBounds;
	}

	private EventListener onSkyChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			SkyModelDelta delta = (SkyModelDelta) ((ValueEvent) e).value;
			boolean v = false;
			// Only full updates or size changes trigger a relayout.
			if (delta.all || delta.size) v = true;
			if (v) layoutBounds();
		}
	};
	
	private EventListener tickSpawn = new EventListener() {
		@Override
		public void onEvent(Event e) {
			spawnBalloon(true);
			updateNextSpawn();
		}
	};

	private EventListener onBalloonDisposed = new EventListener() {
		@Override
		public void onEvent(Event e) {
			((rs.lib.action.ActorEvent)e).actor.onDisposed.remove(this);
			myCount--;
		}
	};
	
	public static class FiestaSpawnScreenXRandomizer {
	    protected final BalloonsPart myHost;

		public FiestaSpawnScreenXRandomizer(BalloonsPart host) {
			myHost = host;
		}
		
		public float randomize() {
			IntRect bounds = myHost.getBounds();
			// Returns an x between bounds.x and bounds.x plus the width.
			return bounds.x + RandomUtil.randomInRange(0, bounds.width);
		}
		
	}

}
