/*
 * A town character whose tap, weather and street-placement handling sit on top of Creature. Each
 * tick advances the body animation and eases the scale toward double or normal size, depending on
 * whether the man is big. It also counts down the tap window and ticks the hearts controller. The
 * umbrella hand is re-evaluated when the man is added to the stage and on weather deltas. Being
 * big comes from a request flag, toggled by taps, and a threat flag, set by walk scripts, through
 * validateBig. selectStreetLocation moves the man into an entrance, onto a road, or to plain
 * coordinates.
 */
package yo.lib.town.man;

import rs.lib.Log2;
import rs.lib.render.MotionEventWrapper;
import rs.lib.event.ValueEvent;
import rs.lib.sound.SoundManager;
import rs.lib.util.RandomUtil;

import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.EntranceLocation;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLocation;

public class Man extends Creature {
	protected static int NO = 0;
	
	public static final float SYMBOL_SCALE = 0.35f;
	
	public int role = NO;
	public float age = Float.NaN;
	
	public boolean canHoldUmbrella = true;
	public boolean canBeBig = true;
	public boolean randomHeight = true;
	public boolean requireSit = false;

	
	public StreetLocation streetLocation;

	/**
	 * Combined with rain in updateUmbrellaHand, so a man indoors never shows the umbrella hand.
	 */
	private boolean myIsOutside = true;
	private boolean myIsUmbrellaHandSelected = false;
	private int myTapCounter = 0;
	/**
	 * -1 means no countdown is running. doTap sets 10000 ms and tick counts it down, clearing the
	 * tap counter when it expires.
	 */
	private float myTapCounterResetMs = -1;
	private boolean myIsBig = false;
	private boolean myIsBigThreat = false;
	private boolean myIsBigRequest = false;
	/**
	 * Kept in [0,1] and used as scale = identity * (1 + phase), so a fully big man is twice his
	 * identity scale. At 0.001 per ms the full change takes 1000 ms.
	 */
	private float myBigPhase = 0;
	private float myBigPhaseSpeed = 0.001f;
	/**
	 * The man walking ahead on the same avenue. Walk scripts use it to block moving past him.
	 */
	private Man myPreviousMan;
	private ManHeartsController myHeartsController;

	public Man(CreatureContext context) {
		super(context);
		name = "man-" + ourNameCounter;
		ourNameCounter++;
		autoDisposeOnExit = true;
	}
	
	@Override
	protected void doDispose() {
		if(isDisposed()) {
			Log2.error("Man.dispose(), already disposed, skipped");
			return;
		}
		if(myHeartsController != null) {
			myHeartsController.dispose();
		}
		// Leave the road before Creature's own disposal so the road keeps no reference to a
		// disposed man.
		if(streetLocation != null) {
			if(streetLocation.road != null) streetLocation.road.remove(this);
			streetLocation = null;
		}
		super.doDispose();
	}


	@Override
	protected void doAdded() {
		super.doAdded();
		// Makes the umbrella match the current weather as soon as the man is on stage, before any
		// weather delta arrives.
		reflectWeather();
	}

	@Override
	protected void doRemoved() {
		if(streetLocation != null && streetLocation.road != null) {
			streetLocation.road.remove(this);
		}
		super.doRemoved();
	}

	@Override
	public void tick(float deltaMs) {
		if(isDisposed()) return;
		if(myLandscape != null && myLandscape.isDisposed()) {
			if(Log2.debug) {
				String s = "Man.tick(), Landscape is disposed, myLandscape=" + myLandscape + ", man.name=" + name;
				s += ", parent=" + parent;
				if(parent != null) {
					s += ", parent.name=" + parent.name;
				}
				throw new RuntimeException(s);
			}
			return;
		}
		// The body takes seconds, while the big phase and tap countdown below use milliseconds.
		float dt = deltaMs / 1000;
		if(myBody == null) {
			Log2.error("myBody is null");
		}
		myBody.advanceTime(dt);
		// Example: phase 0.5 and a 16 ms tick give phase 0.516 and scale identity * 1.516. Once
		// the phase is clamped at 1 or 0, the scale is no longer touched.
		if(myIsBig) {
			if(myBigPhase != 1) {
				myBigPhase += myBigPhaseSpeed * deltaMs;
				if(myBigPhase > 1) {
					myBigPhase = 1;
				}
				float v = getIdentityScale() * (1 + 1 * myBigPhase);
				setScale(v);
			}
		}
		else {
			if(myBigPhase != 0) {
				myBigPhase -= myBigPhaseSpeed * deltaMs;
				if(myBigPhase < 0) {
					myBigPhase = 0;
				}
				float v = getIdentityScale() * (1 + 1 * myBigPhase);
				setScale(v);
			}
		}
		if(myTapCounterResetMs != -1) {
			myTapCounterResetMs -= deltaMs;
			if(myTapCounterResetMs < 0) {
				myTapCounterResetMs = -1;
				myTapCounter = 0;
			}
		}
		if(myHeartsController != null) {
			myHeartsController.tick(deltaMs);
		}
		super.tick(deltaMs);
	}

	@Override
	public void onStageModelChange(ValueEvent ev) {
		if(isDisposed()) return;
		// Stage events can still reach a man whose landscape or stage is gone. Debug builds throw
		// with details, release builds ignore the event.
		if(getLandscape() == null || getLandscape().getYoStage() == null || getLandscape().getYoStage().isDisposed()) {
			if(Log2.debug) {
				String s = "problem, name=" + name + ", this=" + this + ", landscape=" + getLandscape();
				s += ", parent=" + parent;
				if(parent != null) s += ", parent.name=" + parent.name;
				if(getLandscape() != null) {
					s += ", getLandscape().isDisposed()=" + getLandscape().isDisposed();
					s += ", yostage=" + getLandscape().getYoStage();
					if(getLandscape().getYoStage() != null) {
						s += ", yostage.isDisposed()=" + getLandscape().getYoStage().isDisposed();
					}
				}
				throw new RuntimeException(s);
			}
			return;
		}
		YoStageModelDelta delta = (YoStageModelDelta)ev.value;
		// Only full or weather deltas re-evaluate the umbrella.
		if (delta.all || delta.weather) reflectWeather();
		super.onStageModelChange(ev);
	}

	private void reflectWeather() {
		updateUmbrellaHand();
	}

	private void updateUmbrellaHand() {
		Weather w = getWeather();
		Precipitation p = w.sky.precipitation;
		// Hail counts as rain. Subclasses can force the umbrella through doNeedUmbrellaHand.
		boolean rain = p.isRain() || p.isHail() || doNeedUmbrellaHand();
		selectUmbrellaHand(rain && myIsOutside);
	}

	protected boolean doNeedUmbrellaHand() {
		return false;
	}
	
	public void selectStreetLocation(StreetLocation l) {
		// The old location is detached from its road and from street life before the new one is
		// applied. A disposed man that still has a location returns here unchanged.
		if(streetLocation == l) return;
		if(streetLocation != null) {
			if(isDisposed()) return;
			if(streetLocation.road != null) {
				streetLocation.road.remove(this);
			}
			if(myStreetLife.isChild(this)) {
				myStreetLife.removeActor(this);
			}
		}
		if(l != null) {
			// Entrance locations place the man themselves, and he is not added to street life
			// here.
			if(l instanceof EntranceLocation) {
				((EntranceLocation)l).add(this);
			}
			else {
				if(l.road != null) {
					addToRoad(l);
				}
				else {
					// NaN coordinates and direction 0 mean keep the current value.
					if(!Float.isNaN(l.x))  {
						setScreenX(l.x);
					}
					if(!Float.isNaN(l.y))  {
						setScreenY(l.y);
					}
					if(!Float.isNaN(l.z))  {
						setZ(l.z);
					}
					if(l.direction != 0)  {
						setDirection(l.direction);
					}
				}
				if(!myStreetLife.isChild(this)) {
					myStreetLife.addActor(this);
				}
			}
		}
		// Stored even when null, in which case the call only detaches the man.
		streetLocation = l;
	}

	private void addToRoad(StreetLocation l) {
		if(isDisposed()) return;
		// Z is set first because an avenue computes x from the current z.
		if(!Float.isNaN(l.z)) setZ(l.z);
		
		float x = l.x;
		if(Float.isNaN(x) && l.road instanceof Avenue) {
			Avenue a = (Avenue)l.road;
			x = a.getXForZ(getZ(), l.direction);
		}
		if(!Float.isNaN(x)) setScreenX(x);
		
		if(l.direction != 0) setDirection(l.direction);
		if(l.road != null) l.road.add(this);
		
		if(l.road instanceof Street) {
			Street s = (Street)l.road;
			// Streets show the profile armature. Avenues show Front for direction 4 and Back
			// otherwise.
			myBody.selectArmature("Profile");
			if(l.anchor == StreetLocation.ID_START) {
				float left = x - getWidth() / 2;
				float right = l.road.x1 - getWidth() / 2;
			}
			else if(l.anchor == StreetLocation.ID_END) {
				float left = x + getWidth() / 2;
				float right = l.road.x2 + getWidth() / 2;
			}
		}
		else if(l.road instanceof Avenue) {
			Avenue a = (Avenue)l.road;
			myBody.selectArmature(l.direction == 4 ? "Front" : "Back");
		}
	}
	
	private void removeFromRoad(StreetLocation l) {
		if(isDisposed()) return;
		if(l.road == null) return;
		l.road.remove(this);
	}

	@Override
	protected void doTap(MotionEventWrapper e) {
		// Each tap restarts the 10 s window. The third tap within it toggles big, unless a threat
		// is present, in which case the counter keeps growing. When big is switched on, the
		// power-up clip plays and the tap sound is skipped. When it is switched off (any tap while
		// requested), there is no power-up and the tap sound plays, because the request is already
		// false when checked.
		myTapCounter++;
		myTapCounterResetMs = 10000;
		if(canBeBig) {
			boolean doBig = false;
			if(myTapCounter >= 3) {
				if(!myIsBigThreat) {
					myTapCounter = 0;
					doBig = true;
				}
			}
			if(doBig || myIsBigRequest) {
				bigAction();
				if(!myIsBigRequest) {
					makeTapSound();
				}
				return;
			}
		}
		makeTapSound();
	}

	private void bigAction() {
		if(!myIsBigRequest) {
			makeMarioSound("mario_powerup");
		}
		myIsBigRequest = !myIsBigRequest;
		validateBig();
	}

	private void makeMarioSound(String name) {
		if(myLandscape != null) {
			SoundManager.Clip clip = myLandscape.getYoStage().getSoundPool().getClip("yolib/" + name);
			// Pan maps x from [0,width] to [-1,1]; a quarter of the width gives -0.5. Volume falls
			// with the inverse square of z relative to identityVolumeZ: at twice that z, 0.4
			// becomes 0.1. Both values are clamped.
			float pan = getScreenX() / myLandscape.getWidth() * 2 - 1;
			float volume = 0.4f;
			if(myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
				float C = myStreetLife.identityVolumeZ * myStreetLife.identityVolumeZ;
				volume *= C / (myZ * myZ);
			}
			clip.balance = Math.min(1, Math.max(-1, pan));
			clip.volume = Math.min(1, Math.max(0, volume));
			clip.play();
		}
	}
	
	public void requestToast() {
		doToast();
	}
	
	protected void doToast() {
	}

	public void onArmatureChange() {
		updateLight();
	}
	
	public ManBody getManBody() {
		return (ManBody)myBody;
	}
	
	public void setOutside(boolean value) {
		if(myIsOutside != value) {
			myIsOutside = value;
			updateUmbrellaHand();
		}
	}
	
	public void selectUmbrellaHand(boolean value) {
		if(myIsUmbrellaHandSelected != value) {
			myIsUmbrellaHandSelected = value;
			getManBody().reflectUmbrellaState();
		}
	}
	
	public boolean isUmbrellaHandSelected() {
		return myIsUmbrellaHandSelected;
	}
	
	public void randomise() {
		float unifiedPixelsPerMeter = vectorScale;
		// Example: vectorScale 1 and a random 20 give speed 20/1000/0.35 ≈ 0.057.
		animationXSpeed = 13 / unifiedPixelsPerMeter;
		animationZSpeed = 30 / unifiedPixelsPerMeter;
		float speed = RandomUtil.randomInRange(20, 27) / 1000f / SYMBOL_SCALE * vectorScale;
		setPreferredSpeed(speed);
		setSpeed(speed);
		getManBody().randomise();
	}

	@Override
	public Weather getWeather() {
		Weather w = super.getWeather();
		// Falls back to the test weather when Creature has none.
		return w == null ? myTestWeather : w;
	}

	public boolean getBig() {
		return myIsBig;
	}

	public void setBigRequest(boolean value) {
		if(myIsBigRequest != value) {
			myIsBigRequest = value;
			validateBig();
		}
	}
	
	public void setBigThreat(boolean value) {
		if(myIsBigThreat != value) {
			myIsBigThreat = value;
			validateBig();
		}
	}
	
	private void validateBig() {
		// A threat overrides the request without clearing it, so growth resumes once the threat is
		// gone.
		myIsBig = myIsBigRequest && !myIsBigThreat;
	}

	public void setPreviousMan(Man value) {
		myPreviousMan = value;
	}
	
	public Man getPreviousMan() {
		return myPreviousMan;
	}

	/**
	 * Follows the previous-man chain. It stops at depth 20, returning false, so a long or cyclic
	 * chain cannot recurse forever.
	 */
	public boolean findInPreviousMen(Man man, int ndeep) {
		if(ndeep > 20) {
			Log2.error("findInPreviousMen(), stack overflow");
			return false;
		}
		Man prev = getPreviousMan();
		if(prev != null) {
			if(prev == man) {
				return true;
			}
			return prev.findInPreviousMen(man, ndeep + 1);
		}
		return false;
	}
	
	public void setHeartsController(ManHeartsController value) {
		// A controller can be set only once. A second call throws even if the value is the same.
		if(myHeartsController != null) {
			throw new Error("myHeartsController is not null");
		}
		myHeartsController = value;
	}
	
}
