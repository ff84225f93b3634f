/*
 * Drives one horse (role 0 or 1) that walks, browses, turns and flies inside a HorseWalkingArea.
 * doStart must run before doAttach, because it creates the sound controller, the exit and
 * press-reset timers, and the tap hookup that attach, play and tap handling use. On attach the
 * horse is added, and an exit timer fires walkOut after 10 to 15 minutes. Control-point events
 * either turn the horse at a closed border or hand it to the host's onExit past an open one. Taps
 * play a sound, and a third quick tap starts a flight, during which the exit timer is paused.
 */
package yo.lib.stage.landscape.parts.horse;

import rs.lib.DirectionUtil;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.IntRect;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.SpriteSheet;
import rs.lib.render.Stage;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.sound.FloatTask;
import rs.lib.ui3.TapListener;
import rs.lib.ui3.TargetAnchor;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;
import yo.lib.animals.horse.script.HorseBrowseScriptAlpha;
import yo.lib.animals.horse.script.HorseFlyScript;
import yo.lib.animals.horse.script.HorseHeadScript;
import yo.lib.animals.horse.script.HorseStandIdleScript;
import yo.lib.animals.horse.script.HorseTurnScript;
import yo.lib.animals.horse.script.HorseWalkScript;
import yo.lib.sound.HorseSoundController;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class WalkingHorsePart extends LandscapePart {
	/**
	 * Only in debug logging mode, and only when the left side is open, walkIn makes the horse
	 * enter from the left and walk 500 units in.
	 */
	public static Boolean DEBUG_WALK_IN = false;
	private String myName = "Millie";
	private int myColor = 0xffffff;
	private Horse myHorse;
	private WalkingHorsesPart myHost;
	private HorseWalkingArea myArea;
	private Timer myExitTimer;
	private HorseTurnScript myTurnScript;
	private HorseFlyScript myFlyScript;
	private float myStartFlyY;
	private HorseSoundController mySoundController;
	private float myDistanceScale = 1;
	private int myPressCount = 0;
	private TapListener myTapListener = new TapListener();
	private Timer myResetPressCountTimer;
	private int myDisposeCount = 0;
	
	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, SpriteSheet[] spriteSheets) {
		this(host, area, role, spriteSheets, null, null);
	}

	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, SpriteSheet[] spriteSheets, String name) {
		this(host, area, role, spriteSheets, name, null);
	}
	
	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, SpriteSheet[] spriteSheets, String name, String descr) {
		super(name, descr);
		myHost = host;
		myArea = area;
		setDistance(1000);
		myHorse = new Horse(role, spriteSheets);
		myHorse.name = "horse";
	}
	
	@Override
	protected void doStart() {
		mySoundController = new HorseSoundController(getSoundManager(), myHorse.getRole());
		mySoundController.providePan = new FloatTask() {
			@Override
			public float run() {
				// Maps the horse's screen x to a pan from -1 to 1. For example, x = 0 gives -1,
				// half the landscape width gives 0, and the full width gives 1.
				return (myHorse.getScreenX() / getLandscape().getWidth()) * 2 - 1;
			}
		};
		// The distance scale is read only here, so setDistanceScale has an effect only when called
		// before start.
		myHorse.setScale(myDistanceScale * getVectorScale());
		myHorse.bodyScale = getVectorScale();
		// The hit box is a 50-unit square centred on the horse and scaled by body scale. For
		// example, a vector scale of 2 gives a 100×100 box starting at (-50, -50).
		float w = 50 * myHorse.bodyScale;
		float h = 50 * myHorse.bodyScale;
		myHorse.setHitRect(new IntRect(-w / 2, -h / 2, w, h));
		myExitTimer = new Timer(1000L * 1, 1);
		myExitTimer.tickDispatcher.add(tickExit);
		// Fires once 5 seconds after the last tap and sets the press count back to zero, so only
		// quick taps add up toward a flight.
		myResetPressCountTimer = new Timer(1000L * 5, 1);
		myResetPressCountTimer.tickDispatcher.add(tickResetPressCount);
		myTapListener.add(myHorse, onTap);
		myHorse.setInteractive(true);
	}

	@Override
	protected void doDispose() {
		// The counter exists only for the log line below. If removing the tap listener throws, the
		// method returns early, and the sound controller and horse are left undisposed.
		myDisposeCount++;
		if(myIsStarted) {
			try{
				myTapListener.remove();
			}
			catch (Exception e) {
				Log2.log("myIsStarted=" + myIsStarted + ", myResetPressCountTimer=" + myResetPressCountTimer + ", myDisposeCount=" + myDisposeCount);
				return;
			}
			mySoundController.dispose();
			mySoundController = null;
			myExitTimer.tickDispatcher.remove(tickExit);
			myResetPressCountTimer.tickDispatcher.remove(tickResetPressCount);
		}
		myHorse.dispose();
	}

	@Override
	protected void doAttach() {
		// This relies on doStart having created mySoundController and myExitTimer.
		addHorse();
		myHorse.setPlay(isPlay());
		mySoundController.setPlay(isPlay());
		mySoundController.start();
		scheduleExit();
	}
	
	@Override
	protected void doDetach() {
		myExitTimer.stop();
		removeHorse();
	}

	
	@Override
	protected void doPlay(boolean play) {
		myHorse.setPlay(play);
		mySoundController.setPlay(play);
		// Pausing stops the exit countdown. Resuming draws a fresh random delay, but only when the
		// horse is on stage and not flying, since a flight reschedules the exit itself.
		if(!play) {
			myExitTimer.stop();
		}
		else if(haveHorse() && myFlyScript == null){
			scheduleExit();
		}
	}

	private TapListener.Callback onTap = new TapListener.Callback() {
		@Override
		public void handle(MotionEventWrapper e) {
			String sound = null;
			// Role 0 neighs on about 5% of taps and snorts otherwise, role 1 moos, and any other
			// role passes a null sound.
			if(myHorse.getRole() == 0) {
				sound = Math.random() < 0.05 ? RandomUtil.randomString(HorseSoundController.NEIGH) : RandomUtil.randomString(HorseSoundController.SNORT);
			}
			else if(myHorse.getRole() == 1) {
				sound = RandomUtil.randomString(HorseSoundController.MOO);
			}
			mySoundController.startSound(sound);
			myResetPressCountTimer.reset();
			myResetPressCountTimer.start();
			myPressCount++;
			// Tap trace: tap 1 sets the count to 1 and starts an 8-second head-turned idle that
			// then browses. Tap 2 sets 2 and changes nothing. Tap 3 sets 3 and starts flying.
			// While flying, every tap takes the else branch and flaps the wings.
			if(myPressCount <= 2 && myFlyScript == null) {
				if(myPressCount == 1) {
					HorseStandIdleScript script = new HorseStandIdleScript(myHorse);
					script.headDirection = 3;
					script.delay = 8000;
					script.onFinishCallback = onStandIdleFinish;
					myHorse.runScriptSmooth(script);
				}
			}
			else {
				onPressFly();
			}
		}
	};

	private void onPressFly() {
		if(myFlyScript != null) {
			myFlyScript.wingsFlap();
		}
		else {
			myFlyScript = new HorseFlyScript(myHorse);
			myFlyScript.headDirection = 3;
			myStartFlyY = myHorse.getY();
			myFlyScript.setGroundY(myHorse.getY());
			myFlyScript.onFinishCallback = onFlyScriptFinish;
			myHorse.runScriptSmooth(myFlyScript);
			// The exit timer stays stopped for the whole flight. onFlyScriptFinish restarts it, so
			// a horse never walks out mid-air.
			myExitTimer.stop();
		}
	}
	
	private Script.ScriptListener onStandIdleFinish = new Script.ScriptListener() {
		@Override
		public void onEvent(Script script) {
			if(script.isComplete()) {
				browse();
			}
		}
	};
	
	private Script.ScriptListener onFlyScriptFinish = new Script.ScriptListener() {
		@Override
		public void onEvent(Script script) {
			if(script.isComplete()) {
				// Clearing the fly script and the count lets ordinary taps work again after
				// landing.
				myFlyScript = null;
				myPressCount = 0;
				browse();
				scheduleExit();
			}
		}
	};
	
	private EventListener tickExit = new EventListener() {
		@Override
		public void onEvent(Event event) {
			walkOut();
		}
	};
	
	private EventListener tickResetPressCount = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myPressCount = 0;
		}
	};
	
	private EventListener onHorseControlPoint = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Border checks are skipped during a flight or turn, so a running turn is not
			// restarted and a flying horse is not sent out.
			if(myFlyScript != null || myTurnScript != null) return;
			float horseMargin = myHorse.bodyScale * 50;
			if(myHorse.getDirection() == 1) {
				if(myArea.leftEntrance) {
					// Direction 1 is leftward movement. With bodyScale 1, vector scale 1 and
					// leftBorder 0, the horse exits at x ≤ -25 on an open side. On a closed side
					// it turns once x - 50 < 0, which is a full body width inside the border.
					if(myHorse.getScreenX() <= (myArea.leftBorder - myHorse.bodyScale * 50 / 2) * getVectorScale()) {
						exit();
					}
				}
				else {
					if(myHorse.getScreenX() - horseMargin < myArea.leftBorder * getVectorScale()) {
						turn();
					}
				}
			}
			else {
				if(myArea.rightEntrance) {
					if(myHorse.getScreenX() >= (myArea.rightBorder + myHorse.bodyScale * 50 / 2) * getVectorScale()) {
						exit();
					}
				}
				else {
					if(myHorse.getScreenX() + horseMargin > myArea.rightBorder * getVectorScale()) {
						turn();
					}
				}
			}
		}
	};
	
	private Script.ScriptListener onTurnFinish = new Script.ScriptListener() {
		@Override
		public void onEvent(Script script) {
			if(script.isComplete()) {
				myTurnScript = null;
				browse();
			}
		}
	};
	
	private boolean haveHorse() {
		// The horse counts as present only while it has a display parent, which addHorse sets and
		// removeHorse clears.
		return myHorse.parent != null;
	}

	private void addHorse() {
		if(haveHorse()) return;
		String name = "Millie";
		int color = 0xffffff;
		// Name and tint are chosen again on each attach, overwriting setName and setColor. Role 0
		// becomes "Billy" with a brown tint on weekends.
		if(myHorse.getRole() == 0 && stageModel.momentModel.day.isWeekend()) {
			name = "Billy";
			color = 0xbf9260;
		}
		myName = name;
		myColor = color;
		// Subclasses can override the placement. The base version only puts the horse into the
		// content container.
		TargetAnchor targetAnchor = doRandomiseTargetAndAnchor();
		targetAnchor.apply(myHorse);
		myHorse.onControlPoint.add(onHorseControlPoint);
		updateLight();
	}
	
	protected TargetAnchor doRandomiseTargetAndAnchor() {
		TargetAnchor targetAnchor = new TargetAnchor();
		targetAnchor.target = getContentContainer();
		return targetAnchor;
	}
	
	private void removeHorse() {
		if(haveHorse()) {
			myHorse.onControlPoint.remove(onHorseControlPoint);
			// A horse that is still parented but already disposed is treated as a broken lifecycle
			// and raises an exception.
			if(myHorse.isDisposed()) {
				throw new RuntimeException("Horse is already disposed");
			}
			getContentContainer().removeChild(myHorse);
		}
	}

	public void randomisePositionDirection() {
		if(myHorse == null) return;
		boolean right = Math.random() < 0.5;
		myHorse.setDirection(right ? 1 : 2);
		myHorse.headDown = true;
		// The horse faces toward the middle. With borders 0 and 500, facing left (1) places it in
		// 250 to 500, and facing right (2) places it in 0 to 250.
		float x = right ? RandomUtil.randomInRange(myArea.leftBorder + (myArea.rightBorder - myArea.leftBorder) / 2, myArea.rightBorder) : 
						RandomUtil.randomInRange(myArea.leftBorder, myArea.leftBorder + (myArea.rightBorder - myArea.leftBorder) / 2);
		myHorse.setX(x * getVectorScale());
	}
	
	private void turn() {
		// Any running turn is cancelled, so only one turn script is active at a time.
		if(myTurnScript != null) myTurnScript.cancel();
		myTurnScript = new HorseTurnScript(myHorse);
		myTurnScript.onFinishCallback = onTurnFinish;
		myHorse.runScriptSmooth(myTurnScript);
	}
	
	private void exit() {
		myHost.onExit(this);
	}
	
	private void scheduleExit() {
		// The random minute count is multiplied by 60 to get seconds and then by 1000 for
		// milliseconds. For example, 12 becomes 720 s, or 720000 ms.
		float minutes = RandomUtil.randomInt(10, 15) * 60;
		myExitTimer.setDelay((long)(1000L * minutes));
		myExitTimer.reset();
		myExitTimer.start();
	}
	
	void walkIn() {
		int entrance;
		// The entrance value is the walking direction. A closed left side gives 1, entering from
		// the right and moving left. A closed right side gives 2. With both sides open, the
		// direction is the opposite of a random one.
		if(!myArea.leftEntrance) {
			entrance = 1;
		}
		else if(!myArea.rightEntrance) {
			entrance = 2;
		}
		else {
			entrance = DirectionUtil.opposite(randomiseEntrance());
		}
		if(entrance == 0) {
			Log2.error("WalkingHorsePart.walkIn(), no entrance");
			return;
		}
		float distance = 100;
		if(Log2.isDebug) {
			if(DEBUG_WALK_IN) {
				if(myArea.leftEntrance) {
					distance = 500;
					entrance = 2;
				}
			}
		}
		myHorse.setDirection(entrance);
		// The horse starts half a body width outside the border and walks 100 units in. With
		// leftBorder 0 and bodyScale 1 it starts at -25 and targets 100, then browses.
		float startMarginLeft = myArea.leftBorder - myHorse.bodyScale * 50 / 2;
		float startMarginRight = myArea.rightBorder + myHorse.bodyScale * 50 / 2;
		float startX = entrance == 2 ? startMarginLeft : startMarginRight;
		float targetX = entrance == 2 ? myArea.leftBorder + distance : myArea.rightBorder - distance;
		myHorse.setScreenX(startX * getVectorScale());
		myHorse.headDown = false;
		SequenceScript sequence = new SequenceScript();
		HorseWalkScript walkScript = new HorseWalkScript(myHorse);
		walkScript.setTargetScreenX(targetX * getVectorScale());
		sequence.add(walkScript);
		sequence.add(new HorseBrowseScriptAlpha(myHorse));
		myHorse.runScript(sequence);
		scheduleExit();
	}
	
	public void walkOut() {
		// Leaving picks the open side: left closed gives 2, or 0 (logged) if the right is also
		// closed. Right closed gives 1. Both open gives a random side.
		int entrance = randomiseEntrance();
		if(!myArea.leftEntrance) {
			entrance = myArea.rightEntrance ? 2 : 0;
		}
		else if(!myArea.rightEntrance) {
			entrance = 1;
		}
		if(entrance == 0) {
			Log2.error("WalkingHorsePart.walkOut(), no entrance");
			return;
		}
		SequenceScript sequence = new SequenceScript();
		HorseHeadScript headScript = new HorseHeadScript(myHorse);
		headScript.direction = 4;
		sequence.add(headScript);
		HorseWalkScript walkScript = new HorseWalkScript(myHorse);
		// The target lies one unit beyond the exit threshold used in onHorseControlPoint, for
		// example -26 for leftBorder 0 and bodyScale 1.
		float targetX  = entrance == 1 ? myArea.leftBorder - myHorse.bodyScale * 50 / 2 - 1 : myArea.rightBorder + myHorse.bodyScale * 50 / 2 + 1;
		walkScript.setTargetX(targetX * getVectorScale());
		sequence.add(walkScript);
		myHorse.runScriptSmooth(walkScript);
	}
	
	public void browse() {
		HorseBrowseScriptAlpha browseScript = new HorseBrowseScriptAlpha(myHorse);
		myHorse.runScriptSmooth(browseScript);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A day change can change the name and tint on the next attach and may send the horse
		// away. A light-only change just retints it.
		if(delta.all || delta.day) {
			update();
		}
		else if(delta.light) {
			updateLight();
		}
	}

	private void update() {
		updateLife();
		updateLight();
	}

	private void updateLife() {
		if(needSendAway()) {
			if(haveHorse()) {
				walkOut();
				return;
			}
		}
	}

	private void updateLight() {
		float[] ctvLight = Stage.getCurrent().viewMatrix;
		// The stage's view matrix array is filled with the ground tint for this distance and
		// myColor, then applied to the horse.
		stageModel.findColorTransform(ctvLight, getDistance(), "ground", myColor);
		myHorse.setColorTransform(ctvLight);
	}
	
	private boolean needSendAway() {
		return false;
	}

	private int randomiseEntrance() {
		boolean right = Math.random() < 0.5;
		return right ? 1 : 2;
	}

	public Horse getHorse() {
		return myHorse;
	}
	
	public void setDistanceScale(float distanceScale) {
		myDistanceScale = distanceScale;
	}

	public void setName(String name) {
		myName = name;
	}
	
	public String getName() {
		return myName;
	}
	
	public void setColor(int color) {
		myColor = color;
	}

	public HorseWalkingArea getArea() {
		return myArea;
	}
}
