/*
 * Landscape part that shows the stage's ClassicSky: doStart fetches the view from the landscape
 * host, attaching syncs its play state and position, and named special events drive cloud and
 * plane effects. The position is myY plus the vertical shift, with x pinned to 0, and it is copied
 * to both the view and its sky model.
 */
package yo.lib.stage.sky;

import rs.lib.Log2;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.util.CoreUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.sky.clouds.AmelieController;
import yo.lib.stage.sky.clouds.CloudsBox;

public class SkyPart extends LandscapePart {

	private ClassicSky myView;
	private float myVerticalShift;
	private float myY;

	public SkyPart(String id) {
		this(id, null);
	}

	public SkyPart(String id, String parentId) {
		super(id, parentId);
	}
	
	@Override
	protected void doStart() {
		myView = getLandscapeHost().getClassicSky();
	}

	@Override
	protected void doDispose() {
		myView = null;
		super.doDispose();
	}
	
	@Override
	protected void doAttach() {
		myView.setPlay(isPlay());
		// A NaN parallax distance means none has been set yet, so positioning waits.
		if(!Float.isNaN(myParallaxDistance)) reflectParallax();
	}

	@Override
	protected DisplayObject doCreateDob() {
		// Before doStart runs, myView is null, and an empty container is returned instead.
		return myView == null ? new DisplayObjectContainer() : myView;
	}

	@Override
	protected void doPlay(boolean value) {
		if (myView != null) {
			myView.setPlay(value);
		}
	}
	
	@Override
	protected void doReflectParallax() {
		if (myView == null) {
			Log2.log("myIsAttached=" + myIsAttached);
		}
		else {
			Point2 p = getLandscape().projectShiftAtDistance(myParallaxDistance, 1);
			myLandscape.getLand().getScale();
			p.x = 0;
			p.y = myY + myVerticalShift;
			myView.setX(p.x);
			myView.setY(p.y);
			
			myView.getModel().setLocation(p.x, p.y);
		}
	}
	
	@Override
	protected boolean doSpecialEvent(String name) {
		// equalsNullSafe lets a null name match neither event, so the method returns false.
		if (CoreUtil.equalsNullSafe(name, "amelie")) {
			CloudsBox cloudsBox = getView().cloudsBox;
			if (cloudsBox != null) {
				AmelieController amelieController = cloudsBox.cumulusClouds.getAmelieController();
				if (amelieController != null) amelieController.spawnInAll();
			}
			return true;
		}
		if (CoreUtil.equalsNullSafe(name, "debugSpawnPlane")) {
			getView().planeBox.debugSpawnPlane();
			return true;
		}
		return false;
	}

	public ClassicSky getView() {
		return myView;
	}
	
	public void setY(float y) {
		if (myY == y) return;
		// Only stores the value; the view moves on the next reflectParallax, unlike with
		// setVerticalShift.
		myY = y;
	}

	@Override
	public void setDistance(float value) {
		myDistance = value;
	}

	public void setVerticalShift(float value) {
		if (myVerticalShift == value) return;
		myVerticalShift = value;
		reflectParallax();
	}

}
