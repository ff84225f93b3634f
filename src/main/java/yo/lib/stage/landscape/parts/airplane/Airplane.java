/*
 * Airplane is an actor that flies straight across the landscape and disposes itself after leaving
 * the side it is heading for, dispatching onExit first. The first tap starts a loop manoeuvre: it
 * sets a rotation speed target, raises the flight speed and picks one to three full loops. Each
 * tick spins the plane, counts passes over the angle where the loop began, and eases rotationSpeed
 * and speed toward their targets. While the plane is added, it also recolours itself whenever the
 * stage model reports a light change.
 */
package yo.lib.stage.landscape.parts.airplane;

import rs.lib.DirectionUtils;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.MotionEventWrapper;
import rs.lib.ui3.TapDetector;
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;

public class Airplane extends LandscapeActor {

	public static final String EVENT_EXIT = "exit";
	/**
	 * Shared by all instances; the constructor uses it to give each plane a unique name.
	 */
	private static int ourCounter = 0;

	public static int IDLE = 0;
	public static int LOOP = 1;

	/**
	 * Rotation at the moment of the tap, normalised to [0, 2π). tick counts one finished loop each
	 * time the rotation passes this angle again.
	 */
	private float myStartRotation;

	/**
	 * Only the first tap has any effect, because myLoopSeen is never reset. That tap switches to
	 * LOOP and sets a new rotation target, while rotationSpeed itself still starts at 0 and is
	 * eased up in tick. The new targetSpeed is 3.5 to 5 times the current speed.
	 */
	private TapDetector.Handler2 onTap = new TapDetector.Handler2() {

		@Override
		public void handle(MotionEventWrapper event) {
			if (myLoopSeen) return;
			myLoopSeen = true;
			rotationTargetSpeed = 0.0026179939F;
			rotationAcceleration = 1.7453293E-6F;
			targetSpeed = speed * RandomUtil.randomInRange(3.5F, 5);
			myState = LOOP;
			myStartRotation = (float)((getRotation() + 2*Math.PI)%(2*Math.PI));

			myLoopCount = 1;
			// Gives 3 loops when r < 0.05 (5%), 2 loops when 0.05 ≤ r < 0.2 (15%), and 1 loop
			// otherwise (80%).
			float r = (float)Math.random();
			if (r < 0.05) myLoopCount = 3;
			else if (r < 0.2) myLoopCount = 2;
		}
	};

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			ValueEvent e = (ValueEvent)event;
			if (isDisposed()) return;
			YoStageModelDelta delta = (YoStageModelDelta)e.value;
			if (delta.all || delta.light) {
				updateLight();
			}

		}
	};

	public Signal onExit = new Signal();

	protected int myState = IDLE;
	
	public float speed = 0.05F;
	public float preferredSpeed = 0.05F;
	public float targetSpeed = 0.05F;
	public float acceleration = 0.00020000001F;
	
	public float manualRotationSpeed = 5;
	public float rotationSpeed = 0;
	public float rotationTargetSpeed = 0;
	public float rotationAcceleration = 1.7453293E-6F;

	public float identityDistance = 1000.0F;
	public float identityScale = 0.5F;
	private boolean myLoopSeen = false;
	private int myLoopCount = 0;
	private TapDetector myTapListener = new TapDetector();

	
	public Airplane(Landscape landscape, DisplayObjectContainer dob) {
		super(landscape, dob);
		this.name = ("airplane-" + ourCounter++);
		setMcDirection(1);
		this.distance = 1000;
		setInteractive(true);
	}
	
	protected void doDispose()
	{
		if (isDisposed()) {
			Log2.warn("Airplane.dispose(), already disposed, skipped");
			return;
		}
		super.doDispose();
	}
	
	protected void doAdded() {
		super.doAdded();
		if (myLandscape != null) {
			myLandscape.getStageModel().onChange.add(onStageModelChange);
		}
		myTapListener.attach(this, onTap);
		updateLight();
	}
	
	protected void doRemoved() {
		if (myLandscape != null) {
			myLandscape.getStageModel().onChange.remove(onStageModelChange);
		}
		myTapListener.detach();
		super.doRemoved();
	}
	
	public void tick(float dt)
	{
		super.tick(dt);
		boolean endOfCycle = false;
		if (rotationSpeed != 0)
		{
			// angles are normalised to [0, 2*PI) before checking which marks were passed this frame
			float rotS = -rotationSpeed * DirectionUtils.directionSign(getDirection()) * dt;
			float start = (float)((getRotation() + 2*Math.PI)%(2*Math.PI));
			float end = start + rotS;
			end = (float)((end + 2*Math.PI)%(2*Math.PI));
			
			// The start mark counts as passed if it lies between start and end, checked in the
			// direction of travel, or if end lands exactly on it. The equality check is needed
			// because the range test alone may miss an exact hit.
			endOfCycle = (NumberUtil.isInRange(start, end, myStartRotation, rotS < 0)) || (end == myStartRotation);
			
			boolean middleLoop = (NumberUtil.isInRange(start, end, (float)Math.PI, rotS < 0)) || (end == (float)Math.PI);
			// Halfway round the last loop (at angle π), the target and acceleration are lowered so
			// the plane slows its spin before it levels out.
			if ((middleLoop) && (myLoopCount == 1)) {
				rotationTargetSpeed = 0.0006981317F; 
				rotationAcceleration = 1.0471975E-6F;
			}
			setRotation(end);
		}
		if (myState == LOOP)
		{
			if (rotationSpeed != rotationTargetSpeed)
			{
				float step = ((rotationSpeed < rotationTargetSpeed) ? rotationAcceleration : -rotationAcceleration)*dt;
				// The step moves toward the target. If the step would reach or overshoot the
				// target, the product turns non-positive and the value snaps to the target. For
				// example, with speed 0.05, target 0.06, acceleration 0.0002 and dt 16, each step
				// is 0.0032: the speed goes 0.0532, 0.0564, 0.0596, and then snaps to 0.06.
				if ((rotationTargetSpeed - (rotationSpeed + step))*step > 0) {
					rotationSpeed += step;
				} else {
					rotationSpeed = rotationTargetSpeed;
				}
			}		
			// When the last loop ends, the plane goes back to IDLE with its spin zeroed. With one
			// loop still to go, there is a 50% chance the target speed rises by 20%.
			if (endOfCycle) {
				myLoopCount -= 1;
				if (myLoopCount == 0) {
					this.myState = IDLE;
					rotationSpeed = 0;
					rotationTargetSpeed = 0;
				} else if ((Math.random() < 0.5) && (myLoopCount == 1)) {
					targetSpeed = (float)(targetSpeed*1.2);
				}
			}
		}
		if (speed != targetSpeed) {
			float step = ((speed < targetSpeed) ? acceleration : -acceleration)*dt;
			
			if ((targetSpeed - (speed + step))*step > 0.0F) {
				speed += step;
			} else {
				speed = targetSpeed;
			}
		}
		
		// Movement is scaled by identityDistance/distance, so farther planes move less per tick.
		// For rotation 0, direction 1 gives dx = -speed·dt·scale (leftward), and direction 2 adds
		// π to the angle, giving a rightward dx.
		float scale = this.identityDistance/this.distance;
		float a = getRotation(); 
		if (getDirection() == 2) a = (float)(a + Math.PI);
		float sin = (float)-Math.sin(a);
		float cos = (float)-Math.cos(a);
		float dx = speed*cos*dt*scale;
		float dy = speed*sin*dt*scale;
		setX(getX() + dx); setY(getY() + dy);

		// The exit test checks only the edge the plane is moving toward. It is skipped while the
		// plane is looping, so a loop that crosses an edge does not end the flight.
		if (dx < 0) {
			if ((getX() + getWidth() < 0) && (myState != LOOP)) {
				exited();
			}
		}
		else {
			if ((getX() - getWidth() > myLandscape.getWidth()) && (myState != LOOP)) {
				exited();
			}
		}

	}
	
	protected void updateLight() {
		if (myLandscape == null) return;
		// The colour transform is sampled at distance + 1000; for example, a plane at distance 400
		// uses the stage model's transform for 1400.
		float d = distance + 1000;
		float[] ct = requestColorTransform();
		myLandscape.getStageModel().findColorTransform(ct, d);
		applyColorTransform();
	}
	
	public void up() {
		// The turn is multiplied by the direction sign, so up and down are mirrored between the
		// two facings. down applies the opposite change.
		setRotation(getRotation() - manualRotationSpeed*DirectionUtils.directionSign(getDirection()));
	}
	
	public void down() {
		setRotation(getRotation() + manualRotationSpeed*DirectionUtils.directionSign(getDirection()));
	}
	
	public void setColor(int color)
	{
		// This expects the plane's sprite to contain a child named "color", which receives the
		// tint.
		DisplayObjectContainer c = getContainer();
		DisplayObject speck = c.getChildByName("color");
		speck.setColorLight(color);
	}
	
	public void exited() {
		// Listeners are notified before dispose runs.
		onExit.dispatch(new Event(EVENT_EXIT));
		dispose();
	}
	
}
