/*
 * Draws a rotating beacon light next to the part's body, present only while the stage model's
 * light says it is dark for humans. Attaching refreshes the light, then subscribes to the stage
 * ticker, whose ticks advance the light's animation by the ticker delta. Stage model changes to
 * light (or all) re-run the refresh, and parallax reflection moves the light. The light is added
 * to the parent of the part's display object, so it sits beside the part rather than inside it,
 * and detaching disposes it.
 */
package yo.lib.sea;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import yo.lib.effects.beaconLight.BeaconLight;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class BeaconPart extends LandscapePart {
	private BeaconLight beaconLight;
	/**
	 * Advances the light by the ticker delta on each tick; nothing is advanced while no light
	 * exists in daylight.
	 */
	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (stageModel == null) {
				Log2.error("stageModel is null");
			}
			
			float dt = stageModel.ticker.delta;
			if (beaconLight != null) {
				beaconLight.tick(dt);
			}
			
		}
	};
	private boolean playing = true;
	/**
	 * Angle in degrees for a newly created light, random when NaN.
	 */
	private float angle = Float.NaN;

	public BeaconPart() {
		super("beacon_mc");
	}

	@Override
	protected void doAttach() {
		// The light is created or dropped for the current darkness before ticks start arriving.
		refresh();
		stageModel.ticker.onTick.add(tickListener);
	}

	@Override
	protected void doDetach() {
		stageModel.ticker.onTick.remove(tickListener);
		if (beaconLight != null) {
			beaconLight.dispose();
			beaconLight = null;
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			refresh();
		}
	}

	@Override
	protected void doReflectParallax() {
		super.doReflectParallax();
		updatePosition();
	}

	private void refresh() {
		updateLight();
		updateColor();
	}

	private void updateLight() {
		boolean beaconLightNeeded = stageModel.light.isDarkForHuman();
		boolean hasBeaconLight = beaconLight != null;
		// Acts only on a change: it creates a light when dark and none exists, and disposes it
		// when no longer dark, so an existing light keeps its angle between refreshes.
		if (hasBeaconLight != beaconLightNeeded) {
			if (beaconLightNeeded) {
				beaconLight = createLight();
				// Placed right after creation, since parallax updates only move a light that
				// already exists.
				updatePosition();
			}
			else {
				beaconLight.dispose();
				beaconLight = null;
			}
		}
	}

	private BeaconLight createLight() {
		DisplayObjectContainer parent = getDob().parent;
		ImageSprite lamp = (ImageSprite)buildDobForKey("BeaconLight_Lamp");
		ImageSprite ray = (ImageSprite)buildDobForKey("BeaconLight_Ray");
		ray.filtering = 1;
		BeaconLight beaconLight = new BeaconLight(lamp, ray);
		parent.addChild(beaconLight);
		beaconLight.setVectorScale(getVectorScale());
		// Ray length is in vector units scaled by getVectorScale, e.g. scale 2 gives a ray length
		// of 900.
		beaconLight.setRayLength(450 * getVectorScale());
		// The default NaN gives a random start angle between 0 and 360 degrees; setAngle only
		// affects lights created after it.
		float angle = this.angle;
		if (Float.isNaN(angle)) {
			angle = (float) (Math.random() * 360);
		}
		beaconLight.setAngle(angle);
		beaconLight.setScaleX(0.4f);
		beaconLight.setScaleY(0.4f);
		return beaconLight;
	}

	private void updateColor() {
		DisplayObject body = getContentContainer().getChildByName("body_mc");
		// The body is colored for the third steep distance, while the light below uses the first.
		setDistanceColorTransform(body, SeaPart.steepDistances[2]);
		if (beaconLight != null) {
			// The light's color transform vector is filled in place by the stage model for the
			// "light" layer, then ctvUpdated makes the light apply it.
			float[] ctv = beaconLight.ctv;
			stageModel.findColorTransform(ctv, SeaPart.steepDistances[0], "light");
			beaconLight.ctvUpdated();
		}
	}

	private void updatePosition() {
		if (beaconLight != null) {
			// Offsets the light 3 by 5 vector units from the part's display object, e.g. scale 1.5
			// gives 4.5 and 7.5.
			float dx = 3 * getVectorScale();
			float dy = 5 * getVectorScale();
			beaconLight.setX(getDob().getX() + dx);
			beaconLight.setY(getDob().getY() + dy);
		}
	}

	@Override
	public void setPlay(boolean value) {
		playing = value;
	}

	public void setAngle (float degrees) {
		angle = degrees;
	}
}
