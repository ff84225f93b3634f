/*
 * Draws a pumpkin from a day sprite and a night container that holds a body and an inner glow,
 * both built from the shared landscape atlas. On each light change, ambient luminance below
 * luminanceDark counts as night, and the night sprite shows only at night while the pumpkin's
 * light is on. Taps are listened for only at night, and each tap toggles the light and plays a
 * switch click panned to the pumpkin's position. While the night sprite is visible, tick() makes
 * the glow flicker by running a triangle wave whose peak and speed are re-randomised every cycle.
 */
package yo.lib.effects.halloween;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.atlas.SpriteTreeBuilder;
import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.IntRect;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.sound.SoundManager;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.TapDetector;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;

public class Pumpkin extends LandscapeActor {
	private DisplayObject myDayOb;
	private DisplayObjectContainer myNightOb;
	private DisplayObject myNightBodyOb;
	private DisplayObject myNightInnerGlowOb;
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (isDisposed()) {
				return;
			}
			YoStageModelDelta delta = (YoStageModelDelta) ((ValueEvent)event).value;
			if (delta.all || delta.light) {
				updateLight();
			}
		}
	};

	private TapDetector.Handler2 onTap = new TapDetector.Handler2() {
		@Override
		public void handle(MotionEventWrapper e) {
			myIsLightOn = !myIsLightOn;
			updateLight();
			makeTapSound(myIsLightOn);
		}
	};
	public float luminanceDark = 0.5f;
	private float[] colorTransform = ColorTransform.createIdentity();
	private float[] airColorTransform = ColorTransform.createIdentity();
	private Point2 myTempPoint = new Point2();
	/**
	 * Toggled by taps and kept across day and night, so a pumpkin switched off stays dark on the
	 * next night.
	 */
	private boolean myIsLightOn = true;
	/**
	 * Mirrors whether myTapListener is attached, so attach and detach happen only on transitions
	 * and doDispose detaches only when needed.
	 */
	private boolean myTapListening = false;
	private float myGlowPhase = 0;
	private float myGlowPhaseMax = 1;
	private float myGlowPhaseSpeed = 0.001f;
	private TapDetector myTapListener = new TapDetector();

	public Pumpkin (Landscape landscape) {
		super(landscape, new DisplayObjectContainer());
		name = "pumpkin";
		setInteractive(true);
		
		Point2 size = new Point2();
		DisplayUtil.measureMaxSize(this, size);
		setWidth(size.x);
		setHeight(size.y);
		// keep the tap area at least 30 units wide and high
		size.x = Math.max(size.x, Constants2.uiScale * 30);
		size.y = Math.max(size.y, Constants2.uiScale * 30);
		// The hit rectangle is centred on the pumpkin's origin.
		myHitRect = new IntRect(-size.x / 2, -size.y / 2, size.x, size.y);

		SpriteTreeBuilder atlas = landscape.getYoStage().getTextures().landscapeShareTask.getSpriteTree();
		myDayOb = (ImageSprite) atlas.buildDisplayObject("PumpkinDay");
		myDayOb.name = "day";
		getContainer().addChild(myDayOb);

		myNightOb = (DisplayObjectContainer) atlas.buildDisplayObject("PumpkinNight");
		myNightOb.name = "night";
		getContainer().addChild(myNightOb);
		myNightBodyOb = myNightOb.getChildByName("body");
		myNightInnerGlowOb = myNightOb.getChildByName("innerGlow");

		landscape.getStageModel().onChange.add(onStageModelChange);
		updateLight();

	}

	@Override
	public void doDispose () {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		if (myTapListening) {
			myTapListener.detach();
		}
		super.doDispose();
	}

	@Override
	public void tick (float dt) {
		super.tick(dt);
		if (myNightOb.isVisible()) {
			myGlowPhase += myGlowPhaseSpeed * dt;
			if (myGlowPhase > myGlowPhaseMax) {
				myGlowPhase = 0;
				// The next peak is random between 0.5 and 1 (0.5 to 1.3, capped at 1), and the
				// next speed is 0.05 to 0.45 phase units per second.
				myGlowPhaseMax = (float) Math.min(1, 0.5 + Math.random() * 0.8);
				myGlowPhaseSpeed = (float) ((0.05f + 0.4f * Math.random()) / 1000);
			}
			// A triangle wave: level rises from 0 at phase 0 to myGlowPhaseMax at half the cycle,
			// then falls back. For example, with max 1 and phase 0.25 the level is 0.5, giving a
			// body alpha of 0.5 and an inner glow alpha of 0.8.
			float level = myGlowPhaseMax - Math.abs(myGlowPhase - myGlowPhaseMax / 2) * 2;
			float b = (float) Math.min(1, 0.2 + 0.6 * level);
			myNightBodyOb.setAlpha(b);
			float ig = (float) Math.min(1, 0.4 + 0.8 * level);
			myNightInnerGlowOb.setAlpha(ig);
		}
	}

	private void updateLight () {
		if (myLandscape == null) {
			return;
		}
		
		if(myLandscape.isDisposed()) {
			// Disposal of the landscape is treated as an error only when debug logging is on, and
			// is otherwise skipped silently.
			if(Log2.debug) throw new RuntimeException("Landscape is already disposed, landscape=" + myLandscape);
			
			return;
		}
		
		float light = myLandscape.getStageModel().light.findAmbientLightLuminance();
		boolean night = light < luminanceDark;
		boolean tapListening = night;
		boolean nightOn = night && myIsLightOn;
		if (myTapListening != tapListening) {
			myTapListening = tapListening;
			if (tapListening) {
				myTapListener.attach(this, onTap);
			}
			else {
				myTapListener.detach();
			}
		}
		float d = this.distance;
		// Without an explicit distance, the distance in metres is derived from z divided by
		// pixelsPerMeter.
		if (Float.isNaN(d)) d = getZ() / myLandscape.pixelsPerMeter;
		myLandscape.getStageModel().findColorTransform(colorTransform, d);
		myLandscape.getStageModel().findColorTransform(airColorTransform, d, "light");
		myDayOb.setColorTransform(colorTransform);
		myNightOb.setVisible(nightOn);
		if (nightOn) {
			// The night colour transform is applied only while the night sprite is shown.
			myNightOb.setColorTransform(airColorTransform);
		}
	}

	private void makeTapSound (boolean pushed) {
		Landscape lc = getLandscape();
		SoundManager sp = lc.getYoStage().getSoundPool();
		if (sp == null) return;
		String id = "yolib/light_switch_1";
		SoundManager.Clip cp = sp.loadClip(id);
		// Converts the pumpkin's local x of 0 into landscape coordinates, then maps 0..width to a
		// pan of -1..1 at a fixed volume of 0.2.
		myTempPoint.x = 0;
		Point2 p2 = DisplayUtil.localToGlobal(this, myTempPoint);
		p2 = DisplayUtil.globalToLocal(lc, p2);
		float balance = p2.x / lc.getWidth() * 2 - 1;
		float volume = 0.2f;
		cp.balance = Math.min(1, Math.max(-1, balance));
		cp.volume = Math.min(1, Math.max(0, volume));
		cp.play();
	}
}
