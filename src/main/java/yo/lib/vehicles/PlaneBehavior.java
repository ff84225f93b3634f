/*
 * Base timer script for plane behaviors, holding the owning plane part and exposing its plane
 * actor.
 */
package yo.lib.vehicles;

import rs.lib.action.Actor;
import rs.lib.script.TimerScript;

public class PlaneBehavior extends TimerScript {
	protected PlanePart planePart;

	public PlaneBehavior(PlanePart planePart) {
		this.planePart = planePart;
	}
	
	public PlanePart getPlanePart() {
		return planePart;
	}
	
	public Actor getPlaneDob() {
		return planePart.getPlaneDob();
	}
}
