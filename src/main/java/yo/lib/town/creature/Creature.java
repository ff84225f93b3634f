/*
 * A base landscape actor for town creatures that owns an ArmatureBody. It ties the body's
 * animation rate and its x and z speeds to speed, scale and direction, and tints it from the stage
 * model's light. doAdded subscribes to stage model changes and taps, and doRemoved undoes both.
 * When a walk finishes, exited either disposes the creature or dispatches EVENT_EXIT on onExit.
 */
package yo.lib.town.creature;

import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.script.TargetEvent;
import rs.lib.sound.SoundPool;
import rs.lib.ui3.TapListener;
import rs.lib.util.RandomUtil;

import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.street.StreetLife;

public class Creature extends LandscapeActor {
	public static final String EVENT_EXIT = "exit"; 
	protected ArmatureBody myBody;
	public float vectorScale;
	public String[] tapSoundNames;
	
	protected StreetLife myStreetLife;
	public Signal onExit = new Signal();
	public boolean profileProjection = false;
	public boolean autoDisposeOnExit = false;
	protected float mySpeed = 1;
	private float myPreferredSpeed = Float.NaN;
	public float targetSpeed = Float.NaN;
	public float acceleration = Float.NaN;
	
	public float animationXSpeed = 1;
	public float animationZSpeed = 1;
	protected float myIdentityScale = 1;

	protected static int ourNameCounter = 0;
	public float tapVolumeFactor = 0.1f;
	protected Weather myTestWeather;
	protected Point2 myTempPoint = new Point2();
	private TapListener myTapListener;
	
	public Creature (CreatureContext context) {
		super(null, new DisplayObjectContainer());
		myTapListener = new TapListener();
		setInteractive(true);
		// A street life supplies the projector and landscape; an explicit context landscape is
		// checked afterwards and takes precedence.
		if (context.streetLife != null) {
			myStreetLife = context.streetLife;		
			setProjector(myStreetLife.projector);
			setLandscape(myStreetLife.getLandscape());
		}
		if (context.landscape != null) {
			setLandscape(context.landscape);
		}
		
		if (context.weather != null) {
			myTestWeather = context.weather;
		}
		
		setZOrderUpdateEnabled(true);
	}
	
	public void setBody(ArmatureBody body) {
		myBody = body;
	}
	
	public ArmatureBody getBody () {
		return myBody;
	}
	
	protected void doDispose() {
		// A second dispose is logged and ignored.
		if (isDisposed()) {
			RsSystem.log("Creature.dispose(), already disposed, skipped");
			return;
		}
		
		boolean wasAdded = parent != null;
		if (wasAdded) {
			// The creature is detached from its parent, and any running script is cancelled,
			// before the body is released.
			parent.removeChild(this);
		}

		if (myScript != null) {
			if (myScript.isRunning()) myScript.cancel();
			myScript = null;
		}
		
		// Without a body the method logs and returns before the base class disposal runs.
		if (myBody == null) {
			RsSystem.log("myBody is null unexpectedly");
			return;
		}
		
		myBody.dispose();
		myBody = null;
		super.doDispose();		
	}
	
	protected void doAdded() {
		super.doAdded();

		// Removed again in doRemoved, so each add and remove pair leaves no listener behind.
		if (myLandscape != null) myLandscape.getStageModel().onChange.add(handleStageModelChange);
		
		autoSizeAndHitArea();	
		
		myTapListener.add(this, onTap);

		updateLight();
	}
	
	protected void doRemoved () {
		if (myLandscape != null) myLandscape.getStageModel().onChange.remove(handleStageModelChange);
		myTapListener.remove();
		super.doRemoved();
	}
	
	
	private TapListener.Handler onTap = new TapListener.Handler () {

		@Override
		public void handle(MotionEventWrapper e) {
			doTap(e);
		}
	};
	
	/**
	 * An empty hook for subclasses, called on every tap on the creature.
	 */
	protected void doTap (MotionEventWrapper e) {
		
	}
	
	private EventListener handleStageModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			onStageModelChange((ValueEvent)e);
		}
	};
	
	protected void onStageModelChange(ValueEvent e) {
		if (isDisposed()) return;
		YoStageModelDelta delta = (YoStageModelDelta)e.value;
		if (delta.all || delta.light) {
			updateLight();
		}
	}
	
	/**
	 * The body must be set before any speed or scale change, because updateTimeScale calls into
	 * it.
	 */
	public void setSpeed (float value) {
		if (mySpeed == value) return;
		mySpeed = value;
		updateTimeScale();
	}
	
	public float getSpeed () {
		return mySpeed;
	}
	
	public void setDirection (int value) {
		super.setDirection(value);
		updateZSpeed();
	}
	
	public void setPreferredSpeed (float value) {
		if (myPreferredSpeed == value) return;
		myPreferredSpeed = value;
	}
	
	public float getPreferredSpeed () {
		return myPreferredSpeed;
	}
	
	private void updateTimeScale () {
		// The animation rate is walking speed divided by the absolute scale and by the display
		// scale. For example, speed 2, animationXSpeed 1, scale -0.5 and displayScale 2 give 2 /
		// 0.5 / 2 = 2; a negative scale gives the same rate as a positive one.
		float speedX = mySpeed * animationXSpeed / Math.abs(getScale());
		float vectorScale5 = speedX / RsSystem.displayScale;
		myBody.setTimeScale(vectorScale5);
	}
	
	public void setScale (float value) {
		super.setScale(value);
		updateXSpeed();
		updateZSpeed();
		updateTimeScale();
	}
	
	public void setIdentityScale (float value) {
		if (myIdentityScale == value) return;
		myIdentityScale = value;
		setScale(value);
	}
	
	public float getIdentityScale () {
		return myIdentityScale;
	}
	
	public void updateXSpeed () {
		// The sign follows the direction, so the same speed moves the creature either way along x;
		// the magnitude is scaled by getZScale.
		xSpeed = getSpeed() * getZScale() * getDirectionSign();
	}
	
	public void updateZSpeed () {
		zSpeed = getSpeed() * animationXSpeed / animationZSpeed * getDirectionSign();
	}
	
	protected void updateLight() {
		if (myLandscape == null) return;
		// Depth is converted by dividing z by pixelsPerMeter, and it selects the stage colour
		// transform. That transform is written into the body display and then applied.
		float z100 = getZ() / myLandscape.pixelsPerMeter;
		float[] ct = myBody.display.requestColorTransform();
		myLandscape.getStageModel().findColorTransform(ct, z100);
		myBody.display.applyColorTransform();
	}
	
	public void exited () {
		// With autoDisposeOnExit set, the creature disposes itself and no exit event is sent.
		if (autoDisposeOnExit) {
			dispose();
		}
		else {
			TargetEvent e = new TargetEvent(EVENT_EXIT, this);
			onExit.dispatch(e);
		}
	}
	
	public StreetLife getStreetLife() {
		return myStreetLife;
	}
	
	protected void makeTapSound () {
		if (myLandscape == null) return;
		SoundPool pool = myLandscape.getYoStage().getSoundPool();
		if (pool == null || tapSoundNames == null) return;
		SoundPool.Clip clip = pool.loadClip("yolib/" + RandomUtil.randomString(tapSoundNames));
		// Maps screen x across the landscape width to stereo balance: x 0 gives -1, half the width
		// gives 0, the full width gives 1. Values outside are clamped below.
		float balance = getScreenX() / myLandscape.getWidth() * 2 - 1;
		
		float volume = tapVolumeFactor * 4;
		
		if (myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
			// Volume falls off with the square of distance relative to identityVolumeZ. With
			// identityVolumeZ 100 and z 200, the default 0.4 becomes 0.1; the result is then
			// clamped to 0..1.
			volume *= (myStreetLife.identityVolumeZ * myStreetLife.identityVolumeZ) / (myZ * myZ);
		}
		
		balance = Math.min(1, Math.max(-1, balance));
		
		
		clip.balance = balance;
		clip.volume = Math.min(1, Math.max(0, volume));
		clip.play();
		
	}
	
}
