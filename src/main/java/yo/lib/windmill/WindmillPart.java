/*
 * Turns a windmill wheel on every stage ticker tick, at a rate derived from wind speed, and tints
 * it for its distance and the current light. The wheel and the tick subscription are taken on
 * attach and released on detach, so the tick listener runs only while attached. The house is a
 * separate static child part.
 */
package yo.lib.windmill;

import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.model.YoStageModelDelta;

public class WindmillPart extends LandscapePart {

	private DisplayObject wheel;
	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Rotation advances by speed times elapsed seconds. For example, 2.5 per second over a
			// 16 ms tick adds 0.04.
			float deltaMs = getLandscape().getStageModel().ticker.deltaMs;
            float speed = deltaMs / 1000 * rotationSpeed;
            wheel.setRotation(wheel.getRotation() + speed);
		}
	};
	private float distance = 0;
    private float rotationSpeed = 0;
	private float[] colorTransform;

    /**
     * The house is added as a child part at the same distance, so it is tinted and
     * scrolled together with the wheel.
     */
    public WindmillPart(String name, float distance) {
        super(name);
		colorTransform = ColorTransform.createIdentity();
        this.distance = distance;
        StaticObjectPart housePart = new StaticObjectPart("house", distance);
		add(housePart);
	}

	@Override
	protected void doAttach() {
		getLandscape().getStageModel().ticker.tickSignal.add(tickListener);
		wheel = getContentContainer().getChildByName("wheel");
		updateRotationSpeed();
	}

	@Override
	protected void doDetach() {
		getLandscape().getStageModel().ticker.tickSignal.remove(tickListener);
		wheel = null;
	}

    @Override
	protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.weather)  {
            updateRotationSpeed();
        } else if (delta.light) {
            updateColorTransform();
        }
	}

    private void updateRotationSpeed() {
        float windSpeed = stageModel.getWindSpeed2d();
        // Speed grows with the square of wind speed, read as degrees per second and converted to
        // radians. Wind 5 gives 25 degrees, about 0.436 radians per second. Squaring drops the
        // sign, so the sign is restored on the next line.
        rotationSpeed = (float) (windSpeed * windSpeed * Math.PI / 180);
        if (windSpeed < 0) rotationSpeed = -rotationSpeed;
		// Weather changes also refresh the tint, since the full-change branch in
		// doStageModelChange does not call updateColorTransform directly.
		updateColorTransform();
    }

    private void updateColorTransform() {
        stageModel.findColorTransform(colorTransform, distance);
		ColorTransform.applyColorTransform(wheel, colorTransform);
    }

}
