/*
 * A lane-bound street actor that moves horizontally, keeps a run/stop state, recolours its parts
 * from the stage lighting and plays positioned honk sounds. setStreetLocation puts it on a lane,
 * picks a depth, a direction and an x, and registers it with the street life and the lane's
 * street. tickSpeed eases xSpeed toward a target speed, and tickMotion advances x, spins the
 * wheels, moves the ground light mask and calls exited once the vehicle passes myLeft or myRight.
 * doAdded hooks tap and stage-model listeners that doRemoved unhooks, and light changes reach
 * updateLight through the stage model's onChange signal. exited fires onExit and, when
 * disposeOnExit is set, removes and disposes the vehicle, which also detaches it from its lane.
 */
package yo.lib.town;

import rs.lib.Log2;
import rs.lib.Range;
import rs.lib.DirectionUtils;
import rs.lib.action.ActorEvent;
import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.sound.SoundLoop;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.TapDetector;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.StreetLane;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

public class Vehicle extends LandscapeActor {
	public static final String EVENT_START = "start";
	public static final String EVENT_STOP = "stop";
	public static final String EVENT_EXIT = "exit";

	/**
	 * Shared by every instance and appended to the content name, so successive vehicles get names
	 * ending in "-0", "-1", and so on.
	 */
	private static int ourInstanceCounter = 0;

	protected StreetLife myStreetLife;
	private OnStageModelChange onStageModelChange = new OnStageModelChange();
	private SoundLoop myEngineSoundLoop;

	public String[] honkSoundNames;
	public String[] tapSoundNames;
	private OnTap onTapHandler = new OnTap();

	public Signal onStart = new Signal();
	public Signal onStop = new Signal();
	public Signal onExit = new Signal();
	/**
	 * When false, exited() only dispatches onExit and leaves the vehicle registered and
	 * undisposed.
	 */
	public boolean disposeOnExit = true;

	/**
	 * Values of myState: it starts at IDLE, start() sets RUN and stop() sets STOPPED.
	 */
	static public final int IDLE = 0;
	static public final int RUN = 1;
	static public final int STOPPED = 2;


	/**
	 * Unscaled content width measured in the constructor, or replaced by setIdentityWidth;
	 * getBoundsWidth multiplies it by the absolute x scale.
	 */
	private float myIdentityWidth = Float.NaN;
	/**
	 * Screen-x bounds: tickMotion exits past them and randomiseLocation places the vehicle between
	 * them; they stay NaN until randomise or the setters fill them.
	 */
	protected float myLeft = Float.NaN;
	protected float myRight = Float.NaN;
	/**
	 * Car state. One of RUN, IDLE, STOPPED.
	 */
	protected int myState = IDLE;


	/**
	 * Multiplied with the landscape vector scale to turn symbol-space values (wheel radius, ground
	 * light point, identity width, headlight offset) into screen units.
	 */
	protected float mySymbolScale = 1;

	protected int myColor = -1;
	protected int myColor2 = -1;
	/**
	 * NaN disables wheel rotation; doAdded only resolves the rotated wheel parts when a radius was
	 * set before the vehicle was added.
	 */
	private float myWheelRadius = Float.NaN;
	/**
	 * Reciprocal of the wheel radius, so each tick the wheels turn by distance travelled divided
	 * by radius.
	 */
	protected float myDxToAngleFactor;
	protected StreetLane myLane;
	private TapDetector myTapListener = new TapDetector();
	protected float myPreferredSpeed = Float.NaN;
	protected float myPreferredAcceleration = Float.NaN;
	protected DisplayObject myWheel1;
	protected DisplayObject myWheel2;
	protected DisplayObject myWheel1RotatedPart;
	protected DisplayObject myWheel2RotatedPart;
	protected boolean myIsDark;
	/**
	 * Scratch transform rebuilt for each colour layer in updateLight, so both layers share one
	 * array without keeping stale values.
	 */
	protected float[] colorTransform = ColorTransform.createIdentity();
	protected float[] v = ColorTransform.createIdentity();
	/**
	 * myLight tints the body parts for the vehicle's depth; myAirLight is the "light" channel used
	 * for lamps and the ground light mask.
	 */
	protected float[] myLight = ColorTransform.createIdentity();
	protected float[] myAirLight = ColorTransform.createIdentity();
	protected Point2 myGroundLightPoint;
	private DisplayObject myGroundLightMask;

	private float myVolumeSpaceFactor = 1;
	private float mySoundFadeDistance = 0;
	protected Point2 myTempPoint = new Point2();
	protected rs.lib.render.DisplayObject myHeadLightMc;

	/**
	 * Default range scaled by the vector scale; randomise and setStreetLocation draw
	 * myPreferredSpeed from it while that speed is still NaN.
	 */
	private Range mySpeedRange;

	/**
	 * Unscaled values: with a vector scale of 2 the working range becomes 0.16 to 0.30.
	 */
	protected final static Range DEFAULT_SPEED_RANGE = new Range(0.08f, 0.15f);
	protected final static float DEFAULT_ACCELERATION = 0.0001f;

	public Vehicle(StreetLife streetLife, String actorPathName, float defaultScale) {
		super(streetLife.getLandscape(), streetLife.getActorsSpriteTree().buildDisplayObject(actorPathName));
		mySymbolScale = defaultScale;
		myStreetLife = streetLife;

		setProjector(streetLife.projector);
		streetLife.getActorsSpriteTree();
		// The counter makes names distinct even when several vehicles are built from the same
		// sprite path.
		name = ((DisplayObject) myContent).name + "-" + ourInstanceCounter;
		ourInstanceCounter++;
		setInteractive(true);
		myIdentityWidth = DisplayUtil.getWidth2(myContent);

		// The vehicle stands still until tickSpeed accelerates it.
		xSpeed = 0;
		setZOrderUpdateEnabled(true);
		
		float vs = myLandscape.getVectorScale();
		mySpeedRange = new Range(DEFAULT_SPEED_RANGE.getStart2() * vs, DEFAULT_SPEED_RANGE.getEnd2()  * vs);
		myPreferredAcceleration = DEFAULT_ACCELERATION * vs;

		// Also widens the exit bounds in randomise, so a vehicle drives this far past each land
		// edge before exiting.
		mySoundFadeDistance = 500*vs;
		if (streetLife.getLandscape().getStageModel().soundManager != null) {
		}
	}


	@Override
	public void doDispose () {
		// A repeated dispose only logs and returns, so the lane and mask are never removed twice.
		if (isDisposed()) {
			Log2.log("Vehicle.dispose(), already disposed, skipped, name=" + name);
			return;
		}

		// The mask is a child added by addHeadlight; it is removed only while still attached.
		if (myGroundLightMask != null && myGroundLightMask.parent !=  null) {
			myGroundLightMask.parent.removeChild(myGroundLightMask);
			myGroundLightMask = null;
		}
		
		// Unregisters from the street before the base disposal so the street holds no disposed
		// actor.
		if (myLane != null) {
			myLane.street.remove(this);
			myLane = null;
		}
		
		if (myEngineSoundLoop != null) {
			myEngineSoundLoop.dispose();
			myEngineSoundLoop = null;
		}
		super.doDispose();
	}

	/**
	 * Fills only fields that are still NaN, so values set earlier win. Example: land width 1000
	 * and fade distance 500 give myLeft -500 and myRight 1500.
	 */
	public void randomise () {
		if(Float.isNaN(myPreferredSpeed) && mySpeedRange != null)
			myPreferredSpeed = RandomUtil.randomInRange(mySpeedRange);

		if (Float.isNaN(myLeft)) {
			myLeft = -mySoundFadeDistance;
		}
		if (Float.isNaN(myRight) && myLandscape != null) {
			myRight = myLandscape.getLand().getWidth() + mySoundFadeDistance;
		}
	}

	@Override
	protected void doAdded () {
		super.doAdded();
		
		// Wheels are looked up after the base add has attached the content, which is when the
		// named children can be found.
		myWheel1 = getContainer().getChildByName("wheel1");
		myWheel2 = getContainer().getChildByName("wheel2");
		if (!Float.isNaN(myWheelRadius)) {
			myWheel1RotatedPart = myWheel1;
			if (myWheel1 instanceof rs.lib.render.DisplayObjectContainer) {
				rs.lib.render.DisplayObjectContainer cont = (rs.lib.render.DisplayObjectContainer)myWheel1;
				// A wheel container with children rotates only its "rotatedPart" child; otherwise
				// the whole wheel rotates.
				if (cont.children.size() != 0) myWheel1RotatedPart = cont.getChildByName("rotatedPart");
			}
			myWheel2RotatedPart = myWheel2;
			if (myWheel2 instanceof rs.lib.render.DisplayObjectContainer) {
				rs.lib.render.DisplayObjectContainer cont = (rs.lib.render.DisplayObjectContainer)myWheel2;
				if (cont.children.size() != 0) myWheel2RotatedPart = cont.getChildByName("rotatedPart");
			}
		}
		
		// Subclass hook; anything it adds, such as a headlight from addHeadlight, is coloured by
		// the updateLight call that follows.
		doInitVehicle();

		myTapListener.attach(this, onTapHandler);
		// doRemoved removes this same listener instance, so each add is matched by one remove.
		getLandscape().getStageModel().onChange.add(onStageModelChange);
		updateLight();
	}

	protected void doInitVehicle() {
	}

	@Override
	protected void doRemoved () {
		myTapListener.detach();
		getLandscape().getStageModel().onChange.remove(onStageModelChange);
		super.doRemoved();
	}

	@Override
	public void setPlay(boolean value) {
		// When an engine loop exists, it follows the play state and is re-enabled on every call.
		super.setPlay(value);
		if (myEngineSoundLoop != null) {
			myEngineSoundLoop.setPlay(value);
			myEngineSoundLoop.setEnabled(true);
		}
	}
	
	public void start () {
		// Only the transition into RUN dispatches onStart; calling start while running does
		// nothing.
		if (myState != RUN) {
			myState = RUN;
			ActorEvent e = new ActorEvent(EVENT_START, this);
			onStart.dispatch(e);
		}
	}
	
	protected void stop () {
		// Unlike start, stop always zeroes the speed and dispatches, even when already stopped.
		xSpeed = 0;
		myState = STOPPED;
		ActorEvent e = new ActorEvent(EVENT_STOP, this);
		onStop.dispatch(e);
	}
	
	/**
	 * This method is called by client code when the instance is exited. 
	 */
	public void exited () {
		// Listeners receive the event before any removal or disposal, while the vehicle is still
		// live.
		ActorEvent e = new ActorEvent(EVENT_EXIT, this);
		onExit.dispatch(e);
		if (disposeOnExit) {
			myStreetLife.removeActor(this);
			dispose();
		}
	}

	//--STAGE MODEL------------------------------------------------------------------------------------------
	
	protected void updateLight () {
		// Depth is converted from pixels to metres to pick the stage colour transforms, so
		// vehicles on farther lanes get different tints.
		myIsDark = myLandscape.getStageModel().light.isDarkForHuman();
		float z = getZ() / getLandscape().pixelsPerMeter;
		myLandscape.getStageModel().findColorTransform(myLight, z);
		myLandscape.getStageModel().findColorTransform(myAirLight, z, "light");
		
		DisplayObject body = getContainer().getChildByName("body");
		if (body != null) body.setColorTransform(myLight);
		DisplayObject front = getContainer().getChildByName("front");
		if (front != null) {
			front.setColorTransform(myLight);
		}
		DisplayObject back = getContainer().getChildByName("back");
		if (back != null) back.setColorTransform(myLight);
		DisplayObject wheel1 = myWheel1;
		if (wheel1 != null) wheel1.setColorTransform(myLight);
		DisplayObject wheel2 = myWheel2;
		if (wheel2 != null) wheel2.setColorTransform(myLight);
		
		DisplayObject color = getContainer().getChildByName("colorLayer");
		if (color != null) {
			// The tint colour is applied first and then concatenated with the depth light, so the
			// paint darkens along with the body.
			ColorTransform.setMultiplier(colorTransform, myColor);
			ColorTransform.concat(colorTransform, myLight);
			color.setColorTransform(colorTransform);
		}
		DisplayObject color2 = getContainer().getChildByName("colorLayer2");
		if (color2 != null) {
			ColorTransform.setMultiplier(colorTransform, myColor2);
			ColorTransform.concat(colorTransform, myLight);
			color2.setColorTransform(colorTransform);
		}

		if (myHeadLightMc != null) {
			// Headlights show only in the dark, and then take the air light so they are not dimmed
			// like the body.
			myHeadLightMc.setVisible(myIsDark);
			myHeadLightMc.setColorTransform(myIsDark ? myAirLight : myLight);
		}
		
		DisplayObject redLight = getContainer().getChildByName("rear_light");
		if (redLight != null) redLight.setColorTransform(myAirLight);
		
		DisplayObject shadow = getContainer().getChildByName("shadow");
		if (shadow != null) {
			shadow.setColorTransform(myLight);
		}
		
		// The ground light mask follows the headlights, visible only in the dark.
		if (myGroundLightMask != null) {
			myGroundLightMask.setVisible(myIsDark);
			myGroundLightMask.setColorTransform(myAirLight);
		}
	}
	
	//--INTERATION----------------------------------------------------------------------------------------
	
	private class OnTap implements TapDetector.Handler2 {
		@Override
		public void handle(MotionEventWrapper event) {
			onTap(event);
		}
	}

	

	private class OnStageModelChange implements EventListener {
		@Override
		public void onEvent(Event e) {
			// Only deltas that touch light, or a full change, trigger a recolour; any other change
			// is ignored.
			YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)e).value;
			if (delta.all || delta.light) updateLight();
		}
	}

	/**
	 * Tap handling runs onTap, doTapSound, tapSound and then honk, and subclasses may override any
	 * step.
	 */
	protected void onTap (MotionEventWrapper event) {
		doTapSound();
	}

	
	protected void doTapSound () {
		tapSound();
	}
	
	//--PROCESSS----------------------------------------------------------------------------------------
	
	protected void tickMotion(float dt) {
		// Example: xSpeed 0.1 and dt 16 give delta 1.6; with direction sign -1 the vehicle moves
		// 1.6 to the left.
		float delta = xSpeed * dt;
		float dir = getDirectionSign();
		float nx = getScreenX() + delta*dir;
		setScreenX(nx);

		layoutGroundLight();
		
		if (!Float.isNaN(myWheelRadius)) {
			// Rotation uses the unsigned distance, so the wheels turn the same way in both
			// directions; mirroring the vehicle is left to its scale.
			float angle = delta*myDxToAngleFactor;
			if (myWheel1RotatedPart != null) myWheel1RotatedPart.setRotation(myWheel1RotatedPart.getRotation() + angle);
			if (myWheel2RotatedPart != null) myWheel2RotatedPart.setRotation(myWheel2RotatedPart.getRotation() + angle);
		}

		// Exits only when strictly past the bound on the side it is heading to; with disposeOnExit
		// the vehicle is disposed by the time this returns.
		if ( 	(dir > 0 && nx > myRight) ||
				(dir < 0 && nx < myLeft) ) {
			exited();
		}
	}

	protected void tickSpeed(float dt, float mx, float a) {
		// A NaN target leaves the speed unchanged.
		if (Float.isNaN(mx) || xSpeed == mx) return;
		
		float ds;
		if (xSpeed < mx) ds = a*dt;
		else ds = -a*dt;
		
		// Steps by a*dt toward mx and snaps to mx once the next step would reach or pass it.
		// Example: speed 0.1, mx 0.15, a 0.001, dt 16 gives 0.116, 0.132, 0.148, then 0.15. With a
		// zero, the speed snaps to mx at once.
		float d = mx - (xSpeed + ds);
		if (d*ds > 0)
			xSpeed += ds;
		else xSpeed = mx;
	}

	//------------------------------------------------------------------------------------------------
	
	public void setWheelRadius(float value) {
		// Example: vector scale 2, symbol scale 0.5 and value 10 give radius 10 and factor 0.1;
		// this only takes effect for rotated parts if called before the vehicle is added.
		if (Float.isNaN(value)) {
			myDxToAngleFactor = Float.NaN;
			myWheelRadius = Float.NaN;
		}
		else {
			myWheelRadius = myLandscape.getVectorScale() * mySymbolScale * value;
			myDxToAngleFactor = 1.0f / myWheelRadius;
		}		
	}

	/**
	 * Offset from the headlight to the spot the ground mask is centred on, given in symbol units
	 * and stored scaled.
	 */
	protected void setGroundLightPoint (float x, float y) {
		float scale = myLandscape.getVectorScale() * mySymbolScale;
		if (myGroundLightPoint == null) myGroundLightPoint = new Point2();
		myGroundLightPoint.x = x * scale;
		myGroundLightPoint.y = y * scale;
	}

	/**
	 * Takes unscaled values; a preferred speed that has already been drawn is not changed.
	 */
	protected void setSpeedRange (float rs1, float rs2) {
		float vs = myLandscape.getVectorScale();
		mySpeedRange.setRange(rs1*vs, rs2*vs);
	}

	protected void setIdentityWidth(float value) {
		myIdentityWidth = myLandscape.getVectorScale() * mySymbolScale * value;
	}
	
	/**
	 * Scale of headlight mc is set in proportion with vectors
	 */
	protected void addHeadlight(float tx, float ty) {
		float useTreeScale = myLandscape.getVectorScale() * mySymbolScale;
		
		DisplayObject light = myStreetLife.getActorsSpriteTree().buildDisplayObject("HeadLight");
		light.setX(tx*useTreeScale);
		light.setY(ty*useTreeScale);
		light.name = "head_light";
		myHeadLightMc = light;
		addChild(light);
		
		myGroundLightMask = myStreetLife.getActorsSpriteTree().buildDisplayObject("GroundHeadLightMask");
		if (myGroundLightMask != null) {
			myGroundLightMask.name = "ground_light_mask";
			myGroundLightMask.setAlpha(0.5f);
			addChild(myGroundLightMask);
		}
	}

	private void layoutGroundLight() {
		if (myHeadLightMc == null || myGroundLightPoint == null || myGroundLightMask == null) return;
		
		// transform headlight turn dot coordinates to ground light mc parent
		// and move ground light there
		Point2 gp = myTempPoint;
		// myTempPoint is reused each call, so no point is allocated per tick.
		gp.x = myHeadLightMc.getX() + myGroundLightPoint.x;
		gp.y = myHeadLightMc.getY() + myGroundLightPoint.y;
		// Maps the point from vehicle space to the mask parent's space, so the mask lands
		// correctly even when its parent is not this vehicle.
		gp = DisplayUtil.localToGlobalInto(this, gp, gp);
		gp = DisplayUtil.globalToLocalInto(myGroundLightMask.parent, gp, gp);
		myGroundLightMask.setX(gp.x);
		myGroundLightMask.setY(gp.y);
	}
	
	//--LANE/LEFT/RIGHT-------------------------------------------------------------------------------------------------
	
	public void randomiseLocation (boolean animate) {
		randomiseLocation(animate, null);
	}
	/**
	 * With animate, anchor 1 starts the vehicle at an edge; otherwise x is random between the
	 * bounds, e.g. bounds -500 and 1500 with random 0.25 give x 0.
	 */
	public void randomiseLocation (boolean animate, StreetLane context) {
		StreetLocation result = new StreetLocation();
		result.lane = (context == null ? randomiseLane() : context);
		if (animate) result.anchor = 1; 
		else result.x = (float) (myLeft + (myRight - myLeft) * Math.random());
		setStreetLocation(result);
		result.anchor = 1;
		setStreetLocation(result);
	}

	public StreetLane randomiseLane() {
		// Picks a car street uniformly, then lane 0, or lane 1 with even odds when the street has
		// two lanes.
		int rsi = myStreetLife.carStreetIndices.get((int) (Math.random() * myStreetLife.carStreetIndices.size()));
		CarStreet road = (CarStreet) myStreetLife.roads.get(rsi);
		int rli = 0;
		if (road.lanes.length == 2) {
			if (Math.random() >= .5) rli = 1;
		}
		StreetLane lane = road.lanes[rli];

		return lane;
	}
	
	public void setStreetLocation (StreetLocation sl) {
		StreetLane lane = sl.lane;
		float toX = sl.x;
		int anchor = sl.anchor;
		float z = sl.z;
		// Returning to the current lane does nothing, even if the x or anchor differ.
		if (myLane == lane) return;
		if (myLane != null) {
			myLane.street.remove(this);
			myStreetLife.removeActor(this);
		}
		myLane = lane;
		
		if (Float.isNaN(myPreferredSpeed)) myPreferredSpeed = RandomUtil.randomInRange(mySpeedRange);

		float rz = (float) Math.random();
		// A NaN depth becomes a random value between the lane's z1 and z2.
		if (Float.isNaN(z)) z = lane.z1 + rz*(lane.z2 - lane.z1);
		setZ(z);
		
		int lod = myLane.direction;
		// In debug or test builds, or when countryTrafficSide is not 1, the lane direction is
		// kept; otherwise it is swapped for its paired direction.
		if (Log2.isDebug || Log2.isTest || myStreetLife.countryTrafficSide != 1) ; // same side
		else lod = DirectionUtils.pairDirection(lod);
		
		setDirection(lod);

		// Anchor 1 heading in direction 2 starts at myLeft; every other anchor 1 or 2 case starts
		// at myRight.
		if (anchor == 1 || anchor == 2) {
			if (anchor == 1 && getDirection() == 2) {
				toX = myLeft;
			}
			else {
				toX = myRight;
			}
		}
		toX = doFindVacantX(toX);
		setScreenX(toX);
		
		layoutGroundLight();

		myStreetLife.addActor(this);
		lane.street.add(this);
		// Depth has changed, so the colour transforms are recomputed.
		updateLight();
	}

	/**
	 * Hook to shift the start x to a free spot; by default x is returned unchanged.
	 */
	protected float doFindVacantX(float toX) {
		return toX;
	}

	//--GETS/SETS-----------------------------------------------------------------------------------------

	public Range getSpeedRange() {
		return mySpeedRange;
	}


	public void setAcceleration (float value) {
		if (myPreferredAcceleration != value) myPreferredAcceleration = value;  
	}

	/**
	 * Example: identity width 80 and scaleX -0.5 give 40; abs keeps mirrored vehicles positive.
	 */
	public float getBoundsWidth() {
		return myIdentityWidth * Math.abs(getScaleX());
	}
	
	public void setLeft(float value) {myLeft = value;}
	public float getLeft() {return myLeft;}
	public void setRight(float value) {myRight = value;}
	public float getRight() {return myRight;}

	@Override
	public void setColor (int value) { myColor = value;	}
	@Override
	public int getColor () { return myColor; }
	public void setColor2 (int value) { myColor2 = value; }
	public int getColor2 () { return myColor2; }
	public void setPreferredSpeed(float value) { myPreferredSpeed = value; }
	public float getPreferredSpeed() {return myPreferredSpeed;}

	public StreetLane getLane() {return myLane;}
	
	public void setSoundFadeDistance (float fadeDistance) {
		mySoundFadeDistance = fadeDistance;
	}
	
	private void updateSound() {
	}

	private float findVolumeSpaceFactor() {
		float spFactor = 1;

		// x distance
		float ds = Math.min(getScreenX() - myLeft, myRight - getScreenX());
		if (ds < -mySoundFadeDistance) spFactor = 0;
		else if (ds < mySoundFadeDistance) {
			spFactor = ds / mySoundFadeDistance;
		}
		
		// distance to z emitter
		if (myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
			float factor2 = myStreetLife.identityVolumeZ*myStreetLife.identityVolumeZ / (myZ*myZ);
			spFactor *= factor2;
		}
		
		return spFactor;
	}

	//--SOUNDS----------------------------------------------------------------------------------------
	
	protected void tapSound() {
		String soundName = null;
		// With no tap names, a null name makes honk pick from honkSoundNames.
		if (tapSoundNames != null) soundName = RandomUtil.randomString(tapSoundNames);
		honk(soundName);
	}

	protected void honk() {
		honk(null);
	}

	protected void honk(String name) {
		if (name == null) {
			// With no honk names either, the call is silent.
			if (honkSoundNames == null) return;
			else name = RandomUtil.randomString(honkSoundNames);
		}
		startSound(name);
	}
	
	protected void startSound (String name) {
		// Without a sound manager, no clip is loaded or played.
		if (myLandscape.getYoStage().getStageModel().soundManager == null) return;
		rs.lib.sound.SoundManager.Clip clip = myLandscape.getYoStage().getSoundPool().loadClip("yolib/" + name);
		// Maps screen x across the landscape width to -1..1; width 1000 and x 250 give -0.5.
		float balance = getScreenX() / myLandscape.getWidth() * 2 - 1;
		// Base volume 0.2 scaled by myVolumeSpaceFactor, then both values are clamped to their
		// valid ranges.
		float volume = 0.2f * myVolumeSpaceFactor; 
		clip.balance = Math.min(1, Math.max(-1, balance));
		clip.volume = Math.min(1, Math.max(0, volume));
		clip.play();
	}

}
