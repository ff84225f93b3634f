/*
 * Sets up a small car with a random BUG color and the cute honk sounds.
 */
package yo.lib.town.car;

import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

public class WvBug extends Car {
	public WvBug(StreetLife streetLife) {
		super(streetLife, "WvBugSymbol");
		setIdentityWidth(147);
		
		setWheelRadius(11.75f);
		addHeadlight(67, -26);
		
		setColor(RandomUtil.randomElement(CarColor.BUG));
		
		honkSoundNames = CarSound.CUTE;
	}
}
