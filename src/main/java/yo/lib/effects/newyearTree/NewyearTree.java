/*
 * Wraps a prebuilt tree container and finds its named parts: background, branches, day and night
 * stars, two ball containers and a garland. It gives each ball a random palette colour once, then
 * recolours every part from the stage model's light. Recolouring happens when the tree is added to
 * stage and on light or full stage-model changes. While it is dark for a human, taps on the
 * container play a click panned by the tree's position and toggle the night star. dispose unhooks
 * the listeners and the garland.
 */
package yo.lib.effects.newyearTree;

import rs.lib.Log;
import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.sound.SoundManager;
import rs.lib.ui3.DisplayUtil;
import rs.lib.ui3.TapListener;

import yo.lib.effects.garland.Garland;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.YoStageModelDelta;

public class NewyearTree {
	/**
	 * RGB values used as multipliers on each ball's "color" image, one picked at random per ball.
	 */
	private static final int[] COLORS = new int[] {0xD62C2C, 0x952BC2, 0xD91C73, 0xE59902, 0xFFE034, 0x67A461, 0x2F45D8, 0x2987C9, 0xFFFFFF};
	private Landscape myLandscape;
	private DisplayObjectContainer myContainer;
	private DisplayObject myBackgroundOb;
	private DisplayObject myBranchesOb;
	private DisplayObject myStarDayOb;
	private DisplayObject myStarNightOb;
	private DisplayObjectContainer myBallsFrontContainer;
	private DisplayObjectContainer myBallsBackContainer;
	private Garland myGarland;

	private EventListener onAdded = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateLight();
		}
	};

	private EventListener onRemoved = new EventListener() {
		@Override
		public void onEvent(Event e) {
		}
	};

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta d = (YoStageModelDelta)((ValueEvent)e).value;
			if (d.all || d.light) {
				updateLight();
			}
		}
		
	};
	
	private TapListener.Callback onTap = new TapListener.Callback() {
		
		@Override
		public void handle(MotionEventWrapper e) {
			makeTapSound();
			myIsStarOn = !myIsStarOn;
			updateLight();
		}
	};

	/**
	 * Distance handed to the stage model's colour lookups; it stays NaN until the owner sets it.
	 */
	public float distance = Float.NaN;
	/**
	 * Tracks whether myTapListener is attached, so updateLight only attaches or detaches on a
	 * change of darkness.
	 */
	private boolean myTapListening = false;
	private Point2 myTempPoint = new Point2();
	/**
	 * Kept across light changes: the night star shows only when this is set and it is dark.
	 */
	private boolean myIsStarOn = true;
	/**
	 * Scratch transforms refilled on every updateLight instead of being allocated.
	 */
	private float[] groundColorTransform = ColorTransform.createIdentity();
	private float[] nightColorTransform = ColorTransform.createIdentity();
	private float[] airCt = ColorTransform.createIdentity();
	private TapListener myTapListener = new TapListener();

	public NewyearTree (Landscape landscape, DisplayObjectContainer ob) {
		myLandscape = landscape;
		myContainer = ob;
		myContainer.name = "newyearTree";
		myBackgroundOb = myContainer.getChildByName("background");
		myBranchesOb = myContainer.getChildByName("branches");
		myStarDayOb = myContainer.getChildByName("starDay");
		myStarNightOb = myContainer.getChildByName("starNight");
		myBallsFrontContainer = (DisplayObjectContainer)myContainer.getChildByName("ballsFront");
		myBallsBackContainer = (DisplayObjectContainer)myContainer.getChildByName("ballsBack");
		// Ball colours are picked once per tree here, not on light changes.
		updateBallColors();
		DisplayObjectContainer garlandOb = (DisplayObjectContainer)myContainer.getChildByName("garland");
		myGarland = new Garland(garlandOb, landscape.getStageModel().ticker);
		myGarland.setNewYearMonitor(landscape.getStageModel().newYearMonitor);
		myGarland.offPhase = 0.9f;
		myGarland.period = 15000;
		myGarland.setStyle(4);
		
		// Each listener added here is removed again in dispose.
		myLandscape.getStageModel().onChange.add(onStageModelChange);			
		myContainer.getOnAddedToStage().add(onAdded);
		myContainer.getOnRemovedFromStage().add(onRemoved);
		
		myContainer.setInteractive(false);
	}

	public void dispose() {
		// Detach only when attached; otherwise the listener is just left as is.
		if (myTapListening) {
			myTapListener.detach();
			myTapListening = false;
			myTapListener = null;
		}

		myGarland.dispose();
		myGarland = null;
		
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myLandscape = null;

		myContainer.getOnAddedToStage().remove(onAdded);
		myContainer.getOnRemovedFromStage().remove(onRemoved);
	}

	/**
	 * Ground transform goes on the background and day star. Branches and balls take the ground
	 * transform by day, and in darkness a fixed grey multiplier combined with the air light. The
	 * night star takes the air transform and only while shown.
	 */
	private void updateLight() {
		// Guards against calls after dispose, which nulls the landscape.
		if (myLandscape == null) return;
		boolean isDark = myLandscape.getStageModel().light.isDarkForHuman();
		// Taps toggle the star only while it is dark
		if (myTapListening != isDark) {
			// Assigning before attaching keeps the flag in step with the listener's state on the
			// next call.
			myTapListening = isDark;
			if (isDark) {
				myTapListener.attach(myContainer, onTap);
			} else {
				myTapListener.detach();
			}
		}

		myLandscape.getStageModel().findColorTransform(airCt, distance, "light");
		myLandscape.getStageModel().findColorTransform(groundColorTransform, distance, "ground");

		float[] branchesTransform = groundColorTransform;
		if (isDark) {
			int tint = 0x707070;
			ColorTransform.setMultiplier(nightColorTransform, tint);
			// Writes the combined result back into nightColorTransform, so the multiplier is set
			// again before each combination.
			ColorTransform.concatInto(nightColorTransform, airCt, nightColorTransform);
			branchesTransform = nightColorTransform;
		}
		myBackgroundOb.setColorTransform(groundColorTransform);
		myBranchesOb.setColorTransform(branchesTransform);
		
		myStarDayOb.setColorTransform(groundColorTransform);
		boolean isStarVisible = isDark && myIsStarOn;
		myStarNightOb.setVisible(isStarVisible);
		// A hidden star keeps its old transform until it is shown again.
		if (isStarVisible) myStarNightOb.setColorTransform(airCt);

		myBallsFrontContainer.setColorTransform(branchesTransform);
		myBallsBackContainer.setColorTransform(branchesTransform);
		
		if (myGarland == null) Log.error("myGarland is null");
		
		myGarland.updateLight(airCt, isDark);
	}

	/**
	 * Returns silently when the stage has no sound pool.
	 */
	private void makeTapSound() {
		Landscape landscape = myLandscape;
		SoundManager soundPool = landscape.getYoStage().getSoundPool();
		if (soundPool == null) return;
		SoundManager.Clip clip = soundPool.loadClip("yolib/" + "light_switch_1");
		Point2 p = myTempPoint;
		// Only x is reset on the reused point; y is not used for the pan.
		p.x = 0;
		p = DisplayUtil.localToGlobal(myContainer, p);
		// Landscape x from 0 to its width maps to balance -1..1. A tree at a quarter of the width
		// gives 0.25 * 2 - 1 = -0.5, and positions outside are clamped to the ends.
		p = DisplayUtil.globalToLocal(landscape, p);
		// Pan the sound by the tree's horizontal position in the landscape
		clip.balance = Math.min(1, Math.max(-1, p.x / landscape.getWidth() * 2 - 1));
		float v = .2f;
		// Fixed volume 0.2; the clamp keeps it within 0..1.
		clip.volume = Math.min(1, Math.max(0, v));
		clip.play();
	}

	private void updateBallColors () {
		updateBallColorsInContainer(myBallsFrontContainer);
		updateBallColorsInContainer(myBallsBackContainer);
	}
	
	/**
	 * Each child is cast to a container, and children without a "color" image are skipped.
	 * COLORS.length * random() lies in [0, 9), so the index is 0..8.
	 */
	private void updateBallColorsInContainer(DisplayObjectContainer container) {
		int n = container.children.size();
		for (int i = 0; i < n; i++) {
			DisplayObjectContainer ob = (DisplayObjectContainer)container.getChildAt(i);
			DisplayObject image = ob.getChildByName("color");
			if (image == null) continue;
			// The requested array is edited in place and only takes effect after
			// applyColorTransform.
			float[] ct = image.requestColorTransform();
			int color = COLORS[(int)(COLORS.length * Math.random())];
			ColorTransform.setMultiplier(ct, color);
			image.applyColorTransform();
		}
	}
	
	/**
	 * Forwards to the garland, so it needs a tree that has not been disposed.
	 */
	public void setPlay(boolean value) {
		myGarland.setPlay(value);
	}

	public DisplayObjectContainer getContainer() {
		return myContainer;
	}
}
