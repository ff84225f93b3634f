/*
 * Runs an endless cycle of small scenes in a window: a random delay, then one action (a figure
 * walking across, a figure approaching the glass, or a cat shadow on the sill), then another
 * delay. The delay and the actions are Scripts on the house ticker. Their finish listeners chain
 * delay to action to delay, and myScript holds whichever one is current, so play, detach and tap
 * sounds act on it. Action scripts are built once and reused. Starting content play begins the
 * cycle, and detach stops it.
 */
package yo.lib.town.house.window;

import rs.lib.FloatRange;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.Point2;
import rs.lib.script.DelayScript;
import rs.lib.script.Script;
import rs.lib.sound.SoundManager;
import rs.lib.time.Ticker;
import rs.lib.ui3.DisplayUtil;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.moment.MomentDay;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.YoStageModel;
import yo.lib.town.house.House;
import yo.lib.town.house.Room;

public class ClassicWindowBox extends WindowBox {

	/**
	 * Distance at which figures are drawn at scale 1; symbolScale is this over the house distance,
	 * e.g. distance 450 gives 0.5.
	 */
	private static final float IDENTITY_DISTANCE = 225;
	/**
	 * If the window is shorter than this many scaled units, the shortfall is added to the figure's
	 * vertical offset.
	 */
	private static final float MIN_VECTOR_HEIGHT = 24;
	private static boolean DEBUG = false;
	/**
	 * The pause before each action is drawn from this range on every cycle.
	 */
	private static final FloatRange DELAY_RANGE = new FloatRange(500, 120000);
	/**
	 * Symbol keys for side-view walkers; FRONT_NAMES below holds the facing figures, where a
	 * leading "Woman" selects the woman tap sounds.
	 */
	private static final String[] PROFILE_NAMES = {"ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile"};
	private static final String[] FRONT_NAMES = {"ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront"};
	private static final String[] HALLOWEEN_NAMES = {"Skeleton"};
	/**
	 * The running delay or action script; it is null before the first play and after detach.
	 */
	private Script myScript;
	private DelayScript myDelayScript;

	private PassThroughScript myPassThroughScript;
	private ComeOutScript myComeOutScript;
	private CatSillScript myCatSillScript;

	/**
	 * A cancelled delay, as from detach, must not start an action.
	 */
	private EventListener onDelayFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Script.ScriptFinishEvent sfe = (Script.ScriptFinishEvent)event;
			if (sfe.script.isCancelled()) return;
			// next action
			startNextAction();
		}
	};
	/**
	 * Loops back to a fresh delay unless the action was cancelled.
	 */
	private EventListener onActionFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Script.ScriptFinishEvent sfe = (Script.ScriptFinishEvent)event;
			if (sfe.script.isCancelled()) return;
			// go back to delay
			startDelay();
		}
	};
	
	private Runnable startPassThrough = new Runnable() {
		@Override
		public void run() {
			House house = myWindow.getHouse();
			Landscape landscape = house.getLandscape();
			float vectorScale = landscape.getVectorScale();
			float symbolScale = IDENTITY_DISTANCE / house.distance;
			if (myPassThroughScript == null) {
				Ticker ticker = house.getTicker();
				myPassThroughScript = new PassThroughScript(ClassicWindowBox.this);
				myPassThroughScript.setTicker(ticker);
				myPassThroughScript.onFinishSignal.add(onActionFinish);
			}
			PassThroughScript script = myPassThroughScript;
			script.setPlay(myIsPlay);
			// make mc
			float delta = 2 * symbolScale * vectorScale;
			if (getHeight() < MIN_VECTOR_HEIGHT * symbolScale * vectorScale) {
				delta += MIN_VECTOR_HEIGHT * symbolScale * vectorScale - getHeight();
			}
			String soldierName = PROFILE_NAMES[(int)(PROFILE_NAMES.length * Math.random())];
			Landscape land = myWindow.getRoom().getHouse().getLandscape();
			
			boolean flip = false;
			if (land.getStageModel().getDay().isNotableDate(MomentDay.HALLOWEEN)) {
				soldierName = HALLOWEEN_NAMES[(int)(HALLOWEEN_NAMES.length * Math.random())];
				// On Halloween a skeleton replaces the walker; it is raised by up to 10 scaled
				// units and mirrored half the time.
				delta -= (10 * symbolScale * Math.random()) * vectorScale;
				flip = Math.random() < 0.5;
			}
			DisplayObject mc = land.getLand().buildDobForKey(soldierName);
			mc.name = soldierName;
			mc.setScaleX(symbolScale);
			mc.setScaleY(symbolScale);
			if (flip) mc.setScaleX(-mc.getScaleX());
			mc.setY(getHeight() + delta);
			script.setMc(mc);
			// speed
			script.speed = RandomUtil.randomInRange(25, 25) * vectorScale;
			if (Math.random() < 0.05) script.speed = RandomUtil.randomInRange(50, 50) * vectorScale;
			// range
			script.left = 0;
			script.right = getWidth();
			// right to left?
			if (Math.random() > 0.5) {
				mc.setScaleX(-mc.getScaleX());
				script.speed = -script.speed;
			}
			// Applied after the sign is chosen, so walkers at farther houses move more slowly in
			// both directions.
			script.speed *= symbolScale;
			
			ClassicWindowBox.this.myScript = script;
			ClassicWindowBox.this.myScript.start();
		}
	};
	
	private Runnable startComeOut = new Runnable() {
		@Override
		public void run() {
			House house = myWindow.getHouse();
			Landscape landscape = house.getLandscape();
			float vectorScale = landscape.getVectorScale();
			float symbolScale = IDENTITY_DISTANCE / house.distance;
			Room room = myWindow.getRoom();
			House house5 = room.getHouse();
			Ticker ticker = house5.getTicker();
			if (myComeOutScript == null) {
				myComeOutScript = new ComeOutScript(ClassicWindowBox.this);
				myComeOutScript.setTicker(ticker);
				myComeOutScript.onFinishSignal.add(onActionFinish);
			}
			ComeOutScript script = myComeOutScript;
			script.setPlay(myIsPlay);
			// make mc
			String soldierName = FRONT_NAMES[(int)(FRONT_NAMES.length * Math.random())];
			// The type comes from the front name before any Halloween swap, so a skeleton keeps
			// the sound type of the name first drawn.
			int type = soldierName.indexOf("Woman") == 0 ? ComeOutScript.WOMAN : ComeOutScript.MAN;
			ClassicWindowBox.this.myComeOutScript.subjectType = type;
			
			// place in window
			float delta = symbolScale * vectorScale;
			if (getHeight() < MIN_VECTOR_HEIGHT * symbolScale * vectorScale) {
				delta += MIN_VECTOR_HEIGHT * symbolScale * vectorScale - getHeight();
			}
			
			// make mc
			Landscape stage = myWindow.getRoom().getHouse().getLandscape();
			YoStageModel model = stage.getStageModel();
			script.flip = false;
			
			if (model.getDay().isNotableDate(MomentDay.HALLOWEEN)) {
				soldierName = HALLOWEEN_NAMES[(int)(HALLOWEEN_NAMES.length * Math.random())];
				if (Math.random() < 0.5) script.flip = true;
			}
			DisplayObject mc = stage.getLand().buildDobForKey(soldierName);
			script.symbolScale = symbolScale;
			script.setMc(mc);
			// range
			script.left = 0;
			script.right = getWidth();
			// no right to left in come out
			float h = delta + getHeight();
			script.y1 = script.y2 = h;
			myScript = script;
			myScript.start();
		}
	};

	private Runnable startCatSill = new Runnable() {
		@Override
		public void run() {
			House house = myWindow.getHouse();
			Room room = myWindow.getRoom();
			House house5 = room.getHouse();
			Ticker ticker = house5.getTicker();
			float symbolScale = IDENTITY_DISTANCE / house.distance;
			CatSillScript script = myCatSillScript;
			if (script == null) {
				script = new CatSillScript(ClassicWindowBox.this);
				script.setTicker(ticker);
				script.onFinishSignal.add(onActionFinish);
				myCatSillScript = script;
			}
			script.setPlay(myIsPlay);
			
			Landscape stage = myWindow.getHouse().getLandscape();
			DisplayObject mc = stage.getLand().buildDobForKey("CatShadow");
			mc.setScaleX(symbolScale);
			mc.setScaleY(symbolScale);
			if (Math.random() > 0.5) mc.setScaleX(-mc.getScaleX());
			
			script.setMc(mc);
			script.left = 0;
			script.right = getWidth();
			
			float h = getHeight();
			// The cat starts one symbol height below the sill line and rises to the window height.
			script.y1 = h + DisplayUtil.getHeight2(mc);
			script.y2 = h;
			
			ClassicWindowBox.this.myScript = script;
			myScript.start();
		}
	};

	public ClassicWindowBox(Window window) {
		super(window);
		window.setBox(this);
		myInvalidateOnContentVisible = false;
	}
	
	@Override
	protected void doDispose() {
		super.doDispose();
	}
	
	@Override
	protected void doContentPlay(boolean value) {
		// Play with nothing running starts the cycle with a delay; otherwise play or pause goes to
		// the current script.
		if (value && myScript == null) startDelay();
		if (myScript != null) {
			myScript.setPlay(value);
		}
	}

	@Override
	public void attach() {
	}
	
	@Override
	public void detach() {
		if (myDelayScript != null) {
			myDelayScript.onFinishSignal.remove(onDelayFinish);
			myDelayScript = null;
		}
		if (myScript != null) {
			if (myScript.isRunning()) myScript.cancel();
			myScript = null;
		}
	}
	
	private void startDelay() {
		// The delay script is reused; each call draws a new delay, or zero when DEBUG is set.
		if (myDelayScript == null) {
			Room room = myWindow.getRoom();
			House house5 = room.getHouse();
			Ticker ticker = house5.getTicker();
			myDelayScript = new DelayScript(1000);
			myDelayScript.setTicker(ticker);
			myDelayScript.onFinishSignal.add(onDelayFinish);
		}
		myDelayScript.setPlay(myIsPlay);
		long delay = (long)RandomUtil.randomInRange(DELAY_RANGE);
		if (DEBUG) delay = 0;
		myDelayScript.setDelay(delay);
		myScript = myDelayScript;
		myScript.start();
	}
	
	private void startNextAction() {
		float v = (float)Math.random();
		Runnable r;
		// v below 0.7 gives pass-through (70%), 0.7 to 0.9 gives come-out (20%), and the rest
		// gives the cat (10%).
		if (v < 0.7) r = startPassThrough;
		else if (v < 0.9) r = startComeOut;
		else r = startCatSill;
		r.run();
	}

	@Override
	public boolean handleWindowTap(boolean on) {
		// Plays a tap sound for the current scene and always returns false.
		makeTapSound(on);
		return false;
	}
	
	private Point2 myTempPoint = new Point2();
	private void makeTapSound(boolean on) {
		if (myScript == null) return;
		Room room = myWindow.getRoom();
		Landscape landscape = room.getHouse().getLandscape();
		SoundManager audio = landscape.getYoStage().getSoundPool();
		if (audio == null) return;
		String soundName = null;
		// A tap that switches the light on makes no sound; only come-out and cat scripts have tap
		// sounds, so a pass-through or delay stays silent.
		if (on) soundName = null;
		else if (myScript == myComeOutScript) soundName = myComeOutScript.tapSoundName;
		else if (myScript == myCatSillScript) soundName = myCatSillScript.tapSoundName;

		if (soundName != null) {
			SoundManager.Clip clip = audio.loadClip("yolib/" + soundName);
			myTempPoint.x = 0;
			// The box's local x 0 is mapped through global coordinates into landscape coordinates,
			// and the sound is panned from that point.
			Point2 p = DisplayUtil.localToGlobal(this, myTempPoint);
			p = DisplayUtil.globalToLocal(landscape, p);
			float width = landscape.getWidth();
			float x = p.x;
			// Maps x in 0..width to a balance of -1..1, e.g. a quarter of the width gives -0.5;
			// points outside are clamped.
			clip.balance = Math.min(1, Math.max(-1, x / width * 2 - 1));
			clip.volume = Math.min(1, Math.max(0, 0.2f));
			clip.play();
		}
	}
}
