/*
 * Runs a StreetDeathController over the holiday landscape's street life only while the day is
 * Halloween. It creates the controller when the date turns to Halloween, and disposes of it when
 * the date turns away or the part is detached. The landscape must be a HolidayLandscape, because
 * of the cast when starting.
 */
package yo.lib.decor;

import yo.lib.effects.halloween.StreetDeathController;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.LandscapePoint;
import yo.lib.stage.model.YoStageModelDelta;

public class StreetDeathPart extends LandscapePart {
	private boolean active = false;
	private StreetDeathController streetDeathController;
	
	protected void doAttach() {
		updateForDate();
	}
	
	protected void doDetach() {
		if (active) {
			active = false;
			stopStreetDeath();
		}
	}
	
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			updateForDate();
		}
	}
	
	private void updateForDate() {
		boolean active = getLandscape().getStageModel().getDay().isNotableDate(MomentDay.HALLOWEEN);
		// Comparing with the stored flag ensures the controller is created and disposed only once
		// per transition.
		if (this.active == active) return;
		this.active = active;
		if (active) {
			startStreetDeath();
		} else {
			stopStreetDeath();
		}
	}
	
	private void startStreetDeath() {
		HolidayLandscape landscape = (HolidayLandscape)getLandscape();
		streetDeathController = new StreetDeathController(landscape.getStreetLife(), getContentContainer());
		// These are seven fixed points in vector x/z coordinates.
		streetDeathController.vectorPoints = new LandscapePoint[] {
			LandscapePoint.xz(607, 1103), LandscapePoint.xz(139, 1168.65f), LandscapePoint.xz(979.6f, 1160.6f),
			LandscapePoint.xz(588.5f, 1141.6f), LandscapePoint.xz(606.5f, 1059.55f), LandscapePoint.xz(521.5f, 1111.6f), LandscapePoint.xz(704.55f, 1198.6f)
		};
	}
	
	private void stopStreetDeath() {
		streetDeathController.dispose();
		streetDeathController = null;
	}
}
