/*
 * Fills a rectangle with a sky color taken from the stage model: the air color under overcast
 * weather, otherwise the sky gradient color at ratio 255. It listens for model changes only while
 * on stage, subscribing when added and unsubscribing when removed, and repaints on each change.
 */
package yo.lib.stage.landscape;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.ColorRect;

import yo.lib.stage.model.YoStageModel;

/**
 * Opaque stub of sky with color taken from the stage model.
 */
public class LandscapeStubOfSky extends ColorRect {
	private final Landscape myLandscape;
	
	public LandscapeStubOfSky(Landscape landscape) {
		myLandscape = landscape;
	}
	
	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updateColor();
		}
		
	};
	
	@Override
	protected void doStageAdded() {
		myLandscape.getStageModel().onChange.add(onStageModelChange);
		updateColor();
	}
	
	@Override
	protected void doStageRemoved() {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
	}
	
	private void updateColor() {
		YoStageModel model = myLandscape.getStageModel();
		setColor(model.getWeather().sky.isOvercast() ? model.air.airColor : model.getSkyModel().findGradientColorForRatio(255));
	}
}
