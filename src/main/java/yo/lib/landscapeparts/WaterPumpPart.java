/*
 * Animates a water pump. A tick listener turns the wheel at a rate derived from the 2D wind speed,
 * and weather, light or full stage changes recompute that rate and recolour the body, wheel, vane
 * and snow. doAttach looks up the named children, applies the first update, then subscribes to the
 * ticker; doDetach unsubscribes.
 */
package yo.lib.landscapeparts;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class WaterPumpPart extends LandscapePart {

	private DisplayObject vaneDob;

	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// deltaMs is converted to seconds, so rotationSpeed is in radians per second.
			float t = stageModel.ticker.deltaMs / 1000f;
			float da = t * rotationSpeed;
			wheelDob.setRotation(da + wheelDob.getRotation());
		}
	};

	private float rotationSpeed = 0.0f;
	private DisplayObject wheelDob;
	private DisplayObject bodyDob;
	private DisplayObject snowDob;

	public WaterPumpPart() {
		super("waterPump");
	}

	@Override
	protected void doAttach() {

		bodyDob = getContentContainer().getChildByName("body");
		snowDob = getContentContainer().getChildByName("snow");
		// Without a body child, the whole content container is tinted instead.
		if(bodyDob == null) bodyDob = getContentContainer();
		vaneDob = getContentContainer().getChildByName("vane");
		wheelDob = getContentContainer().getChildByName("wheel");

		updateFromWeather();

		// Subscribed after the first update so rotationSpeed is already set when the first tick
		// arrives.
		stageModel.ticker.onTick.add(tickListener);
	}

	@Override
	protected void doDetach() {
		stageModel.ticker.onTick.remove(tickListener);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if(delta.all || delta.weather || delta.light) {
			updateFromWeather();
		}
	}
	
	private void updateFromWeather() {
		float w = stageModel.getWindSpeed2d();
		// Speed grows with the square of the wind, read as degrees and converted to radians.
		// Squaring drops the sign, so it is restored below. With w = -3, 9 degrees is about 0.157,
		// which becomes -0.157.
		rotationSpeed = (float)(w * w * Math.PI/180);
		if(w < 0)
			rotationSpeed = -rotationSpeed;
		stageModel.light.isDarkForHuman();
		DisplayObjectContainer dob = (DisplayObjectContainer)getDob();
		float[] t = bodyDob.requestColorTransform();
		stageModel.findColorTransform(t, 1200);
		bodyDob.applyColorTransform();
		
		DisplayObject child = wheelDob;
		// The wheel and the vane reuse the body's distance-1200 transform.
		ColorTransform.copy(t, child.requestColorTransform());
		child.applyColorTransform();
		
		child = vaneDob;
		ColorTransform.copy(t, child.requestColorTransform());
		child.applyColorTransform();

		if(snowDob != null) {
			t = snowDob.requestColorTransform();
			stageModel.findColorTransform(t, 1200, "snow");
			snowDob.applyColorTransform();
		}
	}
	
}
