/*
 * Sets up a car with one of two colors picked with equal odds: Math.random() times 2, truncated,
 * gives index 0 or 1.
 */
package yo.lib.town.car;

import yo.lib.town.street.StreetLife;

public class Rover extends Car {
	
	private static final int[] COLORS = {2236962, 2184225};
	
	public Rover(StreetLife streetLife) {
		super(streetLife, "RoverSymbol");
		setIdentityWidth(166);
		
		setWheelRadius(14.8f);
		addHeadlight(77, -33);
		
		int i = (int)(COLORS.length * Math.random());
		setColor(COLORS[i]);
		
		honkSoundNames = new String[]{"honk-rover"};
	}
	
}
