/*
 * Sets up a long bus whose cabin holds seven kid sprites, each left visible with an 80% chance at
 * construction. Cabin lighting gives the body myAirLight and only visible kids myLight. A tap
 * plays applause when stopped and ouch otherwise, never falling back to the base tap sound.
 */
package yo.lib.town.car;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

import yo.lib.town.street.StreetLife;

public class SchoolBus extends Car {
	private static final int KID_COUNT = 7;
	
	public SchoolBus(StreetLife streetLife) {
		super(streetLife, "SchoolBusSymbol");
		setIdentityWidth(386);
		
		setWheelRadius(23.2f);
		setSpeedRange(0.1f, 0.1f);
		
		addHeadlight(178, -39);
		
		setGroundLightPoint(35, 25);
		
		honkSoundNames = new String[]{"honk-bus"};
		
		DisplayObjectContainer cont = (DisplayObjectContainer)getContainer().getChildByName("cabin");
		cont = (DisplayObjectContainer)cont.getChildByName("kids");
		
		for(int i = 0; i < KID_COUNT; i++) {
			// Kid sprites are named k1 to k7, matching KID_COUNT.
			DisplayObject dob = cont.getChildByName("k" + (i + 1));
			dob.setVisible(Math.random() < 0.8);
		}
	}
	
	@Override
	protected void doUpdateCabinLight(DisplayObject cabin) {
		DisplayObjectContainer cont = (DisplayObjectContainer)cabin; 
		DisplayObject body = cont.getChildByName("body");
		body.setColorTransform(myAirLight);
		cont = (DisplayObjectContainer)cont.getChildByName("kids");
		for(int i = 0; i < KID_COUNT; i++) {
			DisplayObject dob = cont.getChildByName("k" + (i + 1));
			if (!dob.isVisible()) continue;
			dob.setColorTransform(myLight);
		}
		body.setColorTransform(myAirLight);
	}
	
	@Override
	protected void doTapSound() {
		if (myState == STOPPED) {
			honk("bus_applause");
		}
		else honk("bus_ouch");
	}
}
