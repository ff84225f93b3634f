/*
 * Tints a house at distance 225 by whether its room light is on: on, it uses the "light" color
 * transform, off, the ordinary one. It listens on the room light's onSwitch between attach and
 * detach so switching the light repaints at once, and it also repaints on full or light changes of
 * the stage model.
 */
package yo.lib.decor;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Stage;

import yo.lib.decor.model.HouseThree;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class HouseLightPart extends LandscapePart {

	private HouseThree lightModel;
	
	public HouseLightPart(String landscapePartId, HouseThree modelPart) {
		super(landscapePartId);
		lightModel = modelPart;
		
		
	}
	
	@Override
	protected void doInit () {
		setDistance(225);
	}
	
	protected void doAttach () {
		lightModel.getRoom().light.onSwitch.add(listener);
		refresh();
	}

	protected void doDetach () {
		lightModel.getRoom().light.onSwitch.remove(listener);
	}
	
	protected void doStageModelChange (YoStageModelDelta delta) {
		if (delta.all) refresh();
		else if (delta.light) updateColors();
	}
	
	private void refresh () {
		updateColors();
	}
	
	private EventListener listener = new EventListener() {
		@Override public void onEvent (Event event) {
			refresh();
		}
	};

	private void updateColors() {
		boolean isOn = lightModel.getRoom().light.on;
		DisplayObject target = getDob();
		float[] m = Stage.getCurrent().viewMatrix;
		float[] lightMatrix = Stage.getCurrent().projectionMatrix;
		stageModel.findColorTransform(m, 225);
		stageModel.findColorTransform(lightMatrix, 225, "light");
		// When the content has a "snow" child, snow and "body" are tinted apart: snow takes the
		// light transform when on and a "snow" transform otherwise, and "body" becomes the target
		// of the main tint; without snow the whole dob is tinted.
		if (target instanceof DisplayObjectContainer) {
			DisplayObject snow = getContentContainer().getChildByName("snow");
			if (snow != null) {
				if (isOn)  {
					snow.setColorTransform(lightMatrix);
				}
				else {
					float[] snowMatrix = Stage.getCurrent().worldMatrix;
					stageModel.findColorTransform(snowMatrix, 225, "snow");
					snow.setColorTransform(snowMatrix);
				}
				target = getContentContainer().getChildByName("body");
			}
		}
		if (isOn) target.setColorTransform(lightMatrix);
		else target.setColorTransform(m);
	}
}
