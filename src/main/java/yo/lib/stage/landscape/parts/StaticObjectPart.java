/*
 * Colors a static landscape object by distance and season on attach and whenever the stage model
 * reports a light change. If the content has a snow child, snow is shown only in winter, and the
 * snow and body children get their own distance color transforms. Otherwise one ground or snow
 * transform is applied to the whole display object.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Stage;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class StaticObjectPart extends LandscapePart {
	public boolean interactive = false;
	public boolean snowAlways = false;
	public boolean snowInWinter = false;

	public StaticObjectPart(String id, float distance) {
		super(id);
		setDistance(distance);
	}

	@Override
    protected void doAttach() {
		if (myDob != null) {
			// Interactivity is set only for containers. A null myDob skips both this and the color
			// update.
			if (myDob instanceof DisplayObjectContainer) ((DisplayObjectContainer)myDob).setInteractive(interactive);
			doUpdate();
		}
    }
	
	@Override
	protected void doDetach() {
		
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) doUpdate();
	}
	
	protected void doUpdate() {
		// snowAlways selects snow color in every season; snowInWinter selects it only when the
		// day's season is winter.
		String colorKey = "ground";
		if (snowAlways || (snowInWinter && CoreUtil.equalsNullSafe(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER))) {
			colorKey = "snow";
		} 
		
		if (getContentContainer() != null) {
			DisplayObject snow = getContentContainer().getChildByName("snow_mc");
			if (snow == null) snow = getContentContainer().getChildByName("snow");
			// With a snow child, colorKey is not used. Snow stays hidden outside winter even with
			// snowAlways, and the early return skips the whole-object transform.
			if (snow != null) {
				DisplayObject body = getContentContainer().getChildByName("body_mc");
				if (body == null) body = getContentContainer().getChildByName("body");
				boolean winter = CoreUtil.equalsNullSafe(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER);
				snow.setVisible(winter);
				if (snowAlways || winter) {
					setDistanceColorTransform(snow, myDistance, "snow");
					setDistanceColorTransform(body, myDistance);
				} else {
					setDistanceColorTransform(body, myDistance);
				}
				return;
			}
		}
		
		// The current stage's viewMatrix array is handed to findColorTransform with the distance
		// and key, and that same array is then applied to myDob.
		float[] colorTransform = Stage.getCurrent().viewMatrix;
		stageModel.findColorTransform(colorTransform, myDistance, colorKey);
		ColorTransform.applyColorTransform(myDob, colorTransform);
	}

}
