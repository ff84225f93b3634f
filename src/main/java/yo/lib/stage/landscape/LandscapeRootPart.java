/*
 * Serves as the top of the part tree, using the landscape itself as its display object. attach and
 * detach only set flags and recurse to children, with no object lookup or hooks. Parallax moves
 * the whole landscape by the projected shift times the land scale, and dispose empties the
 * children and drops the landscape.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.render.Point2;

public class LandscapeRootPart extends LandscapePart {
	
	public LandscapeRootPart(Landscape landscape) {
		setLandscape(landscape);
		myDob = landscape;
	}
	
	@Override
	void attach() {
		// Marking the root started lets children added later be started immediately through add.
		myIsStarted = true;
		myIsAttached = true;
		attachChildren();
	}
	
	@Override
	void detach() {
		myIsStarted = false;
		myIsAttached = false;
		detachChildren();
	}
	
	@Override
	protected void doReflectParallax() {
		float dAtY = requestDobParallaxDistance();
		float scale = myLandscape.getLand().getScale();
		Point2 shift = myLandscape.projectShiftAtDistance(dAtY, 1);
		shift.x *= scale;
		shift.y *= scale;
		getDob().setX(shift.x);
		getDob().setY(shift.y);
	}
	
	@Override
	public void dispose() {
		while(myChildren.size() != 0) {
			LandscapePart part = myChildren.get(0);
			part.dispose();
		}
		myChildren = new ArrayList<LandscapePart>();
		setLandscape(null);
	}

}
