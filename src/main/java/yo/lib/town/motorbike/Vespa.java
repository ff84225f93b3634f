/*
 * Vespa variant of Motorbike: seat points, lights, speed range, honk sounds and an acceleration
 * scaled to the landscape.
 */
package yo.lib.town.motorbike;

import rs.lib.render.Point2;

import yo.lib.town.street.StreetLife;

public class Vespa extends Motorbike {

	/**
	 * Base acceleration before the landscape's vector scale is applied.
	 */
	private final static float ACCELERATION = 0.000100000005f;
	
	public Vespa(StreetLife streetLife) {
		super(streetLife, "VespaSymbol");
		
		float vectorScale = streetLife.getLandscape().getVectorScale();
		float carScale = 0.35f * vectorScale;
		
		setIdentityWidth(160);
		setSpeedRange(0.06f, 0.15f);
		addHeadlight(42, -91);
		setGroundLightPoint(140, 50);
		
		// carScale 0.35 at vectorScale 1 seats the driver at (-10.5, -25.2).
		myDriverSitPoint = new Point2(-30 * carScale, -72 * carScale);
		myPassengerSitPoint = new Point2(-60 * carScale, -72 * carScale);
		
		myPreferredAcceleration = ACCELERATION * vectorScale;
		honkSoundNames = new String[]{"vespa-01", "vespa-02", "vespa-03", "vespa-04"};
	}
	
}
