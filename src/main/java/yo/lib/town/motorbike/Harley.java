/*
 * Harley variant of Motorbike: sets its symbol, width, speed range, lights, honk sounds and seat
 * points.
 */
package yo.lib.town.motorbike;

import rs.lib.render.Point2;

import yo.lib.town.street.StreetLife;

public class Harley extends Motorbike {
	
	public Harley(StreetLife streetLife) {
		super(streetLife, "HarleySymbol");
		
		setIdentityWidth(204);
		
		// Seat offsets are in symbol units; with vectorScale 1 the driver sits at (-19.95, -21).
		float vectorScale = streetLife.getLandscape().getVectorScale() * 0.35f;
		myDriverSitPoint = new Point2(-57 * vectorScale, -60 * vectorScale);
		myPassengerSitPoint = new Point2(-85 * vectorScale, -62 * vectorScale);

		setSpeedRange(0.06f, 0.15f);
		addHeadlight(48, -83);
		setGroundLightPoint(120, 40);
		honkSoundNames = new String[]{"harley-01", "harley-02"};
		};
	
}
