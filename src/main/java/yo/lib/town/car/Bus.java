/*
 * Car with a bus body, a fixed speed range, one headlight and a bus horn. It is a single-decker by
 * default: after vehicle init it hides the upper-deck children of the body and cabin. The tap
 * sound differs between a stopped and a moving bus.
 */
package yo.lib.town.car;

import rs.lib.render.DisplayObjectContainer;

import yo.lib.town.street.StreetLife;

public class Bus extends Car {    
    /**
     * Read only in doInitVehicle, so it must be set before the vehicle is initialized for the
     * upper deck to stay visible.
     */
    public boolean doubleDecker = false;
    
    public Bus(StreetLife streetLife) {
        super(streetLife, "BusSymbol");
        setIdentityWidth(380);
        setWheelRadius(23.2f);
        setSpeedRange(0.1f, 0.1f);
        addHeadlight(189f, -32f);
        setGroundLightPoint(35, 25);
        this.honkSoundNames = new String[] { "honk-bus" };
    }
    
    @Override
    protected void doInitVehicle() {
        super.doInitVehicle();
        if (!doubleDecker) {
        	// Hides the body's second body, back overlay and roof, and the cabin's second cabin,
        	// by child name.
        	DisplayObjectContainer body = (DisplayObjectContainer)getContainer().getChildByName("body");
			body.getChildByName("body2").setVisible(false);
			body.getChildByName("backOverlay2").setVisible(false);
			body.getChildByName("roof2").setVisible(false);
        	DisplayObjectContainer cabin = (DisplayObjectContainer)getContainer().getChildByName("cabin");
        	cabin.getChildByName("cabin2").setVisible(false);
        }
    }
    
    @Override
    protected void doTapSound() {
        if (myState == STOPPED) {
            honk("bus_applause");
        }
        else {
            honk("bus_ouch");
        }
    }
}
