/*
 * Sets up a car with its width, headlight position, a random POBEDA color and the chrysler honk.
 */
package yo.lib.town.car;

import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

public class Pobeda extends Car {
	public Pobeda(StreetLife streetLife) {
		super(streetLife, "PobedaSymbol");
		setIdentityWidth(180);
		addHeadlight(82, -28);
		
		setColor(RandomUtil.randomElement(CarColor.POBEDA));
		
		honkSoundNames = new String[]{"honk-chrysler"};
	}
}
