/*
 * Shows one plane under a planes part and drives its animation and lights. Attaching the dob
 * builds the plane by symbol from the grandparent planes part's atlas, wraps it in an Actor, and
 * adds it to the parent's content container. The stage ticker then ticks the actor and the current
 * tween, and blinks the top light. Lights are recolored on light or full stage changes and
 * whenever the plane flips, because the wing light color depends on direction. Only one tween is
 * kept: starting another cancels the previous one, and detach cancels it too.
 */
package yo.lib.vehicles;

import rs.lib.Log2;
import rs.lib.action.Actor;
import rs.lib.atlas.SpriteTreeBuilder;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.script.Script;
import rs.lib.color.ColorTransform;
import rs.lib.render.Stage;
import rs.lib.util.CoreUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class PlanePart extends LandscapePart {
	private Actor planeDob;

	private String symbolId;

	private Script activeTween;

	public PlanePart(String symbolId) {
		this.symbolId = symbolId;
	}
	
	@Override
	protected void doAttach() {
		stageModel.ticker.onTick.add(tickListener);
	}
	
	@Override
	protected void doDetach() {
		stageModel.ticker.onTick.remove(tickListener);
		if (activeTween != null) {
			activeTween.cancel();
			activeTween = null;
		}
	}

	@Override
	protected void doAttachDob() {
		// The grandparent must be a PlanesPart whose atlas is loaded, or this throws.
		PlanesPart planesPart = (PlanesPart)myParent.getParent();
		SpriteTreeBuilder builder = planesPart.getPlanesAtlas();
		if (builder == null) throw new RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet");
		DisplayObject dob = builder.buildDisplayObject(symbolId);
		// A build failure is only logged, which leaves planeDob unset; refreshLights skips a null
		// planeDob.
		if (dob == null) {
			Log2.log("PlanePart.doAttachDob() failed to create dob, symbolId=" + symbolId);
		}
		else {
			planeDob = new Actor(dob);
			planeDob.data = this;

			DisplayObjectContainer container = (DisplayObjectContainer)dob;
			DisplayObject topLight = container.getChildByName("topLight_mc");
			topLight.setVisible(!topLight.isVisible());
			myDob = planeDob;

			ImageSprite body = (ImageSprite)container.getChildByName("body_mc");
			// Actor width comes from the body sprite alone.
			planeDob.setWidth(body.getWidth());

			myParent.getContentContainer().addChild(planeDob);
			planeDob.onFlipX.add(flipListener);

			refreshLights();
		}
	}

	@Override
	protected void doDetachDob() {
		myDob.parent.removeChild(myDob);
	}

	@Override
	protected void doPlay(boolean value) {
		if (activeTween != null) {
			activeTween.setPlay(value);
		}
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta dm) {
		if (dm.all || dm.light) {
			refreshLights();
		}
	}
	
	private EventListener tickListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			float dt = stageModel.ticker.delta;
			// With animation disabled, the blink is skipped and the top light keeps whatever
			// refreshLights set.
			if (!Log2.animationDisabled) {
				// top light blinks for 50 ms every second
				DisplayObjectContainer container = (DisplayObjectContainer)planeDob.getContent();
				DisplayObject topLight = container.getChildByName("topLight_mc");
				topLight.setVisible(((double)System.currentTimeMillis()/Log2.timeScale % 1000)  < 50);
			}

			// Actor and tween receive the same ticker delta, actor first.
			planeDob.tick(dt);
			if (activeTween != null) {
				activeTween.tick(dt);
			}
		}
		
	};
	
	private void refreshLights () {
		
		if (planeDob != null) {
			DisplayObjectContainer container = (DisplayObjectContainer)planeDob.getContent();
			DisplayObject body = container.getChildByName("body_mc");
			DisplayObject topLight = container.getChildByName("topLight_mc");
			DisplayObject tailSpot = container.getChildByName("tailSpot_mc");
			DisplayObject cabinLight = container.getChildByName("cabinLight_mc");
			DisplayObject closeWingLight = container.getChildByName("closeWingLight_mc");
			
			boolean darkForHuman = stageModel.light.isDarkForHuman();
			
			setDistanceColorTransform(body, 200f);
			// The stage's worldMatrix array is overwritten with the 200-distance light transform
			// and serves as scratch below.
			float[] ctv = Stage.getCurrent().worldMatrix;
			stageModel.findColorTransform(ctv, 200f, "light");
			
			if (topLight != null) {
				topLight.setVisible(darkForHuman);
				if (darkForHuman) {
					ColorTransform.applyColorTransform(topLight, ctv);
				}
			}
			
			if (tailSpot != null) {
				tailSpot.setVisible(darkForHuman);
				DisplayObject light = ((DisplayObjectContainer)tailSpot).getChildByName("light_mc");
				DisplayObject mask = ((DisplayObjectContainer)tailSpot).getChildByName("mask_mc");
				// The tail spot's inner light and mask are always hidden; only its container
				// follows darkness.
				light.setVisible(false);
				mask.setVisible(false);
			}
			
			if (cabinLight != null) {
				cabinLight.setVisible(darkForHuman);
				if (darkForHuman) {
					setDistanceColorTransform(cabinLight, 200f, "light");
				}
			}
			// Unlike the other lights, closeWingLight has no null check and must exist in the
			// symbol.
			closeWingLight.setVisible(darkForHuman);
			
			// Green when unflipped, red when flipped; the color offset is concatenated with the
			// light transform into a fresh array.
			int color = (!getPlaneDob().isFlipX()) ? 0x00ff00 : 0xff0000;
			float[] ctvPlane = new float[ctv.length];
			ColorTransform.setOffset(ctvPlane, color);
			ColorTransform.concat(ctvPlane, ctv);
			ColorTransform.applyColorTransform(closeWingLight, ctvPlane);
		}
	}
	
	private EventListener flipListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			refreshLights();
		}
		
	};

	public void playTween(Script tween) {
		if (activeTween != null) {
			activeTween.cancel();
		}
		activeTween = tween;
		// Play state is copied before start, so a paused part starts the tween paused.
		tween.setPlay(isPlay());
		tween.start();
	}

	public Actor getPlaneDob () {
		return planeDob;
	}


	public boolean isBoingPlane () {
		// Null-safe, so a null symbolId returns false.
		return CoreUtil.equalsNullSafe(symbolId, "Boing1");
	}

	public PlanesPart getPlanesPart() {
		return (PlanesPart)myParent.getParent();
	}
}
