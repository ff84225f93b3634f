/*
 * Attaches a bike graphic to a walking man's armature and keeps its lights and pedal rotation in
 * step with the man. build() must run once after construction: it inserts the bike clip, moves the
 * lamp into the man, adds a head light when a landscape exists, and registers the stage-change,
 * dispose and tap listeners. onManDisposed undoes those registrations. Taps cycle the man's speed
 * through setSpeed. setSpeed derives the animation time scale and shatunRotationSpeed, which
 * BikeRideScript reads on every tick to turn the crank.
 */
package yo.lib.town.bike;

import dragonBones.animation.Animation;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.atlas.SpriteTreeBuilder;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.TapDetector;
import rs.lib.util.StringUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.LightModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.man.Boy;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManBody;

public class Bike {
	/**
	 * Multiplier on the crank rotation speed; build() lowers it to 0.95 for a Boy, and the
	 * constructor sets it to 1 otherwise.
	 */
	public float shatunFactor;
	private Landscape myLandscape;
	private DisplayObjectContainer myMc;
	private DisplayObject myLampMc;
	private SpriteTreeBuilder mySpriteTree;
	private DisplayObject myHeadLightMc;

	private EventListener onManDisposed = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// Undoes each registration that build() made, so a disposed man gets no further taps
			// or light updates.
			myTapListener.detach();
			myMan.onDisposed.remove(onManDisposed);
			if (myLandscape != null) myLandscape.getStageModel().onChange.remove(onStageModelChange);
		}
	};

	private Man myMan;
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)e).value;
			// Lighting is recomputed only when the whole model or its light part changed.
			if (delta.all || delta.light) updateLight();
		}
	};

	/**
	 * Tap counter, taken modulo 3 to pick the next speed.
	 */
	private int myTapCount = 0;

	public float shatunRotationSpeed = 1;

	private TapDetector myTapListener = new TapDetector();

	private TapDetector.Handler2 onTap = new TapDetector.Handler2() {
		
		@Override
		public void handle(MotionEventWrapper e) {
			// The three steps blend in the speed for the matching tap index, so the speed over a
			// cycle is halved, halved, then quadrupled, which restores it. Example: a speed of 2
			// becomes 1, then 0.5, then 2.
			float speed = 0;
			float factor;
			
			factor = myTapCount % 3 == 0 ? 1 / 2f : 0;
			speed = factor * myMan.getSpeed();
			
			factor = myTapCount % 3 == 1 ? 1 / 2f : 0;
			speed = factor * myMan.getSpeed() + (1 - factor) * speed;
			
			factor = myTapCount % 3 == 2 ? 4 : 0;
			speed = factor * myMan.getSpeed() + (1 - factor) * speed;

			setSpeed(speed);
			myTapCount++;
		}
	};

	private Point2 myTempPoint = new Point2();

	public Bike(SpriteTreeBuilder spriteTree, Landscape landscape, Man man, DisplayObjectContainer mc) {
		mySpriteTree = spriteTree;
		myLandscape = landscape;
		myMan = man;
		myMc = mc;
		myLampMc = myMc.getChildByName("lamp");
		shatunFactor = 1;
		
		// Leaves taps unconsumed so that other handlers on the man still receive them.
		myTapListener.consumeTaps = false;
	}

	public void build () {
		if (myMan instanceof Boy) {
			shatunFactor = 0.95f;
			// A Boy's bike is drawn at 0.8 times 0.9017988 of its size on both axes.
			myMc.setScaleX(0.8f * 0.9017988f);
			myMc.setScaleY(0.8f * 0.9017988f);
		}
		ManBody body = (ManBody)myMan.getBody();
		body.selectArmature("Bike");
		body.setAnimationName("default");

		myMc.setX(0);
		myMc.setY(0);
		DisplayObject boneFoot = (DisplayObject)body.getCurrentArmature().findBone("LegRight").getDisplay();
		DisplayObjectContainer mans = body.getCurrentArmature().getDisplay();
		// Puts the bike just above the right leg's display, so that leg is drawn behind it and the
		// rest of the body in front.
		mans.addChildAt(myMc, mans.children.indexOf(boneFoot) + 1);
		
		DisplayObject lampMc = myMc.getChildByName("lamp");
		myTempPoint.x = lampMc.getX();
		myTempPoint.y = lampMc.getY();
		// Re-parents the lamp into the man at the same screen position: bike-local coordinates go
		// to global and then to man-local, and myTempPoint is reused as the output buffer.
		Point2 lampPoint = DisplayUtil.localToGlobalInto(myMc, myTempPoint, myTempPoint);
		lampPoint = DisplayUtil.globalToLocalInto(myMan, lampPoint, lampPoint);
		lampMc.setX(lampPoint.x);
		lampMc.setY(lampPoint.y);
		myMan.addChild(lampMc);

		if (myLandscape != null) {

			// The head light sits at a fixed bike-local offset of (-47.5, -82), scaled by
			// vectorScale and converted to man-local coordinates.
			myTempPoint.x = -47.5f * myMan.vectorScale;
			myTempPoint.y = -82 * myMan.vectorScale;
			Point2 point = DisplayUtil.localToGlobalInto(myMc, myTempPoint, myTempPoint);
			point = DisplayUtil.globalToLocalInto(myMan, point, point);
			DisplayObject headLightMc = mySpriteTree.buildDisplayObject("HeadLight");
			headLightMc.setScaleX(myMan.vectorScale);
			headLightMc.setScaleY(myMan.vectorScale);
			headLightMc.setX(point.x);
			headLightMc.setY(point.y);
			headLightMc.name = "head_light";
			headLightMc.setAlpha(0.7f);
			myMan.addChild(headLightMc);
			myHeadLightMc = headLightMc;
		}
		
		updateLight();
		
		myMan.tapSoundNames = new String[2];
		for(int i = 0; i < 2; i++) {
			// Fills the man's tap sounds with two bell names, built from the indices 1 and 2.
			myMan.tapSoundNames[i] = "bike_bell-" + StringUtil.twoDigits(i + 1);
		}
		
		if (myLandscape != null) myLandscape.getStageModel().onChange.add(onStageModelChange);
		myMan.onDisposed.add(onManDisposed);
		myTapListener.attach(myMan, onTap);
	}

	protected void updateLight() {
		if (myLandscape == null) return;
		// The man's depth in meters selects the colour transform, so the lights tint with
		// distance.
		float scale = myMan.getZ() / myLandscape.pixelsPerMeter;
		LightModel light = myLandscape.getStageModel().light;
		DisplayObject headLightMc = myHeadLightMc;
		if (headLightMc != null) {
			// The head light shows only when it is dark for humans, but its tint is refreshed
			// every time.
			headLightMc.setVisible(light.isDarkForHuman());
			float[] t= headLightMc.requestColorTransform();
			myLandscape.getStageModel().findColorTransform(t, scale, "light");
			headLightMc.applyColorTransform();
		}
		
		float[] t = myLampMc.requestColorTransform();
		// The lamp takes the light tint in the dark and the ground tint otherwise.
		myLandscape.getStageModel().findColorTransform(t, scale, light.isDarkForHuman() ? "light" : "ground");
		myLampMc.applyColorTransform();
	}

	public void setSpeed(float speed) {
		myMan.setSpeed(speed);

		// Dividing by the man's scale and vectorScale keeps the pedalling rate independent of how
		// large the man is drawn.
		float flipFactor = 1 / myMan.getScale() / myMan.vectorScale;
		Animation animation = myMan.getBody().getCurrentArmature().getAnimation();
		animation.setTimeScale(3.81f * speed * flipFactor);
		
		// Turns degrees into radians and negates them against the travel speed. Example: speed 2
		// with every scale and shatunFactor at 1 gives -2*PI/180, about -0.0349 per unit of time,
		// and an animation time scale of 7.62.
		shatunRotationSpeed = (float)(flipFactor * (-speed * 1f) / myMc.getScaleX() * shatunFactor * Math.PI / 180);
		myMan.updateXSpeed();
		
	}

	public DisplayObjectContainer getMc() {
		return myMc;
	}
}
