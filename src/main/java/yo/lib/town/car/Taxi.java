/*
 * Sets up a car that is either a marked taxi or a plain car depending on the public taxi flag,
 * which must be set before doInitVehicle runs to change the color and tap sounds. A plain car
 * keeps any color already set and draws a random TAXI color only when myColor is still -1.
 */
package yo.lib.town.car;

import rs.lib.render.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

public class Taxi extends Car {
	
	public boolean taxi = false;
	
	public Taxi(StreetLife streetLife) {
		super(streetLife, "TaxiSymbol");
		setIdentityWidth(174);
		setWheelRadius(12.85f);
		
		addHeadlight(85, -34);
		
		honkSoundNames = new String[]{"honk-chrysler"};
	}
	
	@Override
	protected void doInitVehicle() {
		super.doInitVehicle();
		if (taxi) {
			setColor(16760832);
			tapSoundNames = new String[]{"honk-chrysler", "taxi_driver-01", "taxi_driver-02", "taxi_driver-03"};
		}
		else if (myColor == -1) {
			setColor(RandomUtil.randomElement(CarColor.TAXI));
		}
	}
	
	@Override
	protected void updateLight() {
		super.updateLight();
		
		// Roof light and checkers visibility follow the flag on every light update; the roof light
		// takes myAirLight and the checkers myLight.
		DisplayObject dob = getContainer().getChildByName("taxi_light");
		dob.setVisible(taxi);
		if (dob.isVisible()) dob.setColorTransform(myAirLight);
		
		dob = getContainer().getChildByName("checkers");
		dob.setVisible(taxi);
		if (dob.isVisible()) dob.setColorTransform(myLight);
	}
	
}
