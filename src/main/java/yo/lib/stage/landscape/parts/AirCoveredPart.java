/*
 * Tints a landscape image so its colors fade with air distance: the edge nearer the viewer gets
 * the color transform for the front distance and the far edge the one for the back distance.
 * Recoloring runs on attach and whenever a stage model delta marks light or everything as changed.
 * orientation chooses which vertex pairs form the back and front edges. snowInWinter switches the
 * transform type from ground to snow while the season is winter.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.Log2;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.Stage;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class AirCoveredPart extends LandscapePart {
	
	private float myFrontDistance = 0;
	
	private float myBackDistance = 0;
	
	public String orientation = "vertical";
	
	/**
	 * Use snow color transform in winter.
	 */
	public boolean snowInWinter = false;
	
	public AirCoveredPart(String name, float frontDistance, float backDistance) {
		super(name);
		// The part's own distance is the back distance; the front distance is used only for
		// tinting.
		setDistance(backDistance);
		myFrontDistance = frontDistance;
		myBackDistance = backDistance;
	}
	
	protected void doAttach() {
		// With no display object yet there is nothing to tint.
		if (getDob() == null) return;
		update();
	}
	
	protected void doDetach() {
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (!delta.all && !delta.light) return;
		update();
	}

	private void update() {
		ImageSprite image;
		DisplayObject dob = getDob();
		if (dob instanceof ImageSprite) {
			if (!(dob instanceof ImageSprite)) Log2.error("unexpected dob type");
			image = (ImageSprite) dob;
		}
		else {
			// When the display object is a container, the image is looked up as its child named
			// "content".
			image = (ImageSprite) ((DisplayObjectContainer)dob).getChildByName("content");
		}
		
		if (image == null) {
			
			Log2.error("dob instanceof not Image, dob=" + getDob() );
			if(getDob() != null) Log2.error("dob name=" + getDob().name);

		}
		else {
			String seasonId = getLandscapeHost().getStageModel().getDay().getSeasonId();
			String type = "ground";
			if (snowInWinter) {
				if (CoreUtil.equalsNullSafe(seasonId, SeasonMap.SEASON_WINTER)) type = "snow";
			}
			// The stage projection matrix array is borrowed as scratch storage; findColorTransform
			// overwrites it before each pair of vertices takes it.
			float[] t = Stage.getCurrent().projectionMatrix;
			
			stageModel.findColorTransform(t, myBackDistance, type);
			// Vertical: vertices 0 and 1 get the back transform and 2 and 3 the front; otherwise 0
			// and 3 are back and 1 and 2 are front.
			if (CoreUtil.equalsNullSafe(orientation, "vertical")) {
				image.setVertexColorTransform(0, t);
				image.setVertexColorTransform(1, t);
			}
			else {
				image.setVertexColorTransform(0, t);
				image.setVertexColorTransform(3, t);
			}
			
			stageModel.findColorTransform(t, myFrontDistance, type);
			if (CoreUtil.equalsNullSafe(orientation, "vertical")) {
				image.setVertexColorTransform(2, t);
				image.setVertexColorTransform(3, t);
			}
			else {
				image.setVertexColorTransform(1, t);
				image.setVertexColorTransform(2, t);
			}
		}
	}
}
