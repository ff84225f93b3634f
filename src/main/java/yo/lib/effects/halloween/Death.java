/*
 * Shows a figure that fades in, bobs in place while a countdown runs, then fades out and reports
 * when it is done. start() puts it into the floating state, and each tick() moves alpha toward a
 * target and advances the countdown and the bob. When the countdown ends the figure becomes
 * inactive and its target alpha drops to 0. Reaching alpha 0 while inactive calls finish(), which
 * restores the base Y and dispatches onFinish. Light changes recolour the body and face and reset
 * the target alpha, and a tap pushes the figure up, extends the countdown and plays a random
 * sound.
 */
package yo.lib.effects.halloween;

import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.event.ValueEvent;
import rs.lib.render.DisplayObject;
import rs.lib.render.MotionEventWrapper;
import rs.lib.sound.SoundManager;
import rs.lib.ui3.TapDetector;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;

public class Death extends LandscapeActor {
	private static final int IDLE = 0;
	private static final int FLOAT = 1;
	private static final int FINISH = 2;

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta) ((ValueEvent)event).value;
			if (delta.all || delta.light) {
				updateLight();
			}
		}
	};

	private TapDetector.Handler2 onTap = new TapDetector.Handler2() {
		@Override
		public void handle(MotionEventWrapper e) {
			wingsFlap();
			makeTapSound();
		}
	};
	/**
	 * Each name is prefixed with "yolib/" to form the clip id, and one is picked at random per
	 * tap.
	 */
	public String[] tapSoundNames = {"man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1" };

	public Signal onFinish = new Signal();
	private int myState = IDLE;
	private DisplayObject myBodyOb;
	private DisplayObject myFaceOb;
	public float floatDelayMs = 5000;
	private float myFloatTimerMs = -1;
	private boolean myActive = false;
	private float myTargetAlpha = 1;
	/**
	 * Alpha change per millisecond of dt, so a full fade from 0 to 1 takes 5000 ms.
	 */
	private float myAlphaSpeed = 0.0002f;
	private float myYPhase = 0;
	/**
	 * Added once per tick regardless of dt, so one full bob takes 100 ticks.
	 */
	private float myYPhaseSpeed = 0.01f;
	private float myBaseY = 0;
	private float myFlyAltitude = 0;
	public float identityVolumeZ = Float.NaN;
	private float[] colorTransform = ColorTransform.createIdentity();
	private float[] airColorTransform = ColorTransform.createIdentity();
	private TapDetector myTapListener = new TapDetector();

	public Death (Landscape landscape, DisplayObject content) {
		super(landscape, content);
		name = "death";
		setInteractive(true);

		myBodyOb = getContainer().getChildByName("body");
		// The body stays partly transparent, and the actor's own alpha is multiplied on top of it.
		myBodyOb.setAlpha(0.6f);
		myFaceOb = getContainer().getChildByName("face");
		landscape.getStageModel().onChange.add(onStageModelChange);
		updateLight();
		// Starts invisible so the first ticks after start() fade it in toward myTargetAlpha.
		setAlpha(0);

		myTapListener.attach(this, onTap);
	}

	@Override
	public void doDispose () {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myTapListener.detach();
		super.doDispose();
	}

	@Override
	public void tick (float dt) {
		super.tick(dt);
		// After finish() nothing moves until start() is called again.
		if (myState == FINISH) return;

		float dalpha;
		if (getAlpha() != myTargetAlpha) {
			dalpha = myAlphaSpeed * dt;
			if (myTargetAlpha < getAlpha()) dalpha = -dalpha;
			setAlpha(getAlpha() + dalpha);
			// Detects an overshoot past the target. For example, alpha 0.99 with a target of 1 and
			// dt 100 becomes 1.01, which is above the target while rising, so it is clamped to 1.
			if ((dalpha > 0) == (getAlpha() > myTargetAlpha)) {
				setAlpha(myTargetAlpha);
				// Reaching 0 while still active is only a dim phase; finishing needs the countdown
				// to have expired first.
				if (myTargetAlpha == 0 && !myActive) {
					finish();
				}
			}
		}

		if (myState == FLOAT) {
			myFloatTimerMs -= dt;
			if (myFloatTimerMs < 0) {
				myFloatTimerMs = -1;
				myActive = false;
				// If the figure is already fully faded out, it finishes at once instead of waiting
				// for a fade.
				if (getAlpha() == 0) {
					finish();
					return;
				}

				updateFade();
			}

			if (ySpeed != 0) {
				// ySpeed starts negative after a flap and grows by this amount each ms. With
				// zScale times vectorScale equal to 1, -0.15 reaches 0 after 7500 ms, and the
				// altitude then returns toward 0.
				ySpeed += 2e-5f * getZScale() * myLandscape.getVectorScale() * dt;
				// Altitude is kept at or below 0. Once it is back at 0 the motion stops until the
				// next flap.
				myFlyAltitude = Math.min(0, myFlyAltitude + ySpeed * dt);
				if (myFlyAltitude == 0) ySpeed = 0;
			}
			myYPhase = (myYPhase + myYPhaseSpeed) % 1;
			// The bob amplitude is 10 units scaled by depth and vector scale, added to the flight
			// offset around myBaseY.
			setY((float)(myBaseY - (myFlyAltitude + Math.sin(myYPhase * Math.PI * 2) * 10 * getZScale() * myLandscape.getVectorScale())));
		}
	}

	public void start () {
		myActive = true;
		myState = FLOAT;
		myFloatTimerMs = floatDelayMs;
		myBaseY = getY();
		myFlyAltitude = 0;
		ySpeed = 0;
		updateFade();
	}

	private void finish () {
		setY(myBaseY);
		myState = FINISH;
		onFinish.dispatch(null);
	}

	private void updateLight () {
		if (myLandscape == null) return;
		float d = this.distance;
		// Without an explicit distance, the distance in metres is derived from z, for example z
		// 400 at 100 pixelsPerMeter gives 4.
		if (Float.isNaN(d)) d = getZ() / myLandscape.pixelsPerMeter;
		myLandscape.getStageModel().findColorTransform(colorTransform, d);
		myLandscape.getStageModel().findColorTransform(airColorTransform, d, "light");
		myBodyOb.setColorTransform(colorTransform);
		myFaceOb.setColorTransform(airColorTransform);
		updateFade();
	}

	private void updateFade () {
		boolean night = myLandscape.getStageModel().light.findAmbientLightLuminance() < 0.5;

		if (night && myActive) {
		}
		// Night makes it fully opaque and daylight leaves it at 0.7. An inactive figure always
		// targets 0, which drives the fade-out in tick().
		myTargetAlpha = night ? 1 : 0.7f;
		if (!(myActive)) myTargetAlpha = 0;
	}

	public void wingsFlap () {
		ySpeed = (float) (-0.15 * getZScale() * myLandscape.getVectorScale());
		// Each tap keeps the figure around 5 s longer.
		myFloatTimerMs += 5000;
	}

	private void makeTapSound () {
		SoundManager sp = getLandscape().getYoStage().getSoundPool();
		if (sp == null) return;

		String id = "yolib/" + RandomUtil.randomElement(tapSoundNames);
		SoundManager.Clip cp = sp.loadClip(id);
		// Maps screen x from 0..width to a pan of -1..1, so the centre of the landscape gives 0.
		float balance = getScreenX() / myLandscape.getWidth() * 2 - 1;
		float volume;
		if (identityVolumeZ == -1.0f) throw new Error("identityVolumeZ is not defined");
		// Volume falls with the square of depth: at myZ equal to identityVolumeZ it is 0.4, and at
		// twice that depth it is 0.1, before clamping to 0..1.
		volume = identityVolumeZ * identityVolumeZ / (myZ * myZ) * 0.4f;

		cp.balance = Math.min(1, Math.max(-1, balance));
		cp.volume = Math.min(1, Math.max(0, volume));
		cp.play();
	}
}
