/*
 * Car with an ambulance body that is 162 wide, has one headlight and has its beacon switched on.
 * When added to the stage it builds a beacon light from two sprite-tree images and attaches it to
 * the container, sized by the car symbol scale times the landscape vector scale; removal disposes
 * it. A tap plays the siren when the car is stopped and the honk otherwise.
 */
package yo.lib.town.car;

import rs.lib.atlas.SpriteTreeBuilder;
import rs.lib.render.ImageSprite;

import yo.lib.effects.beaconLight.BeaconLight;
import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

public class Ambulance extends Car {

    public Ambulance(StreetLife streetLife) {
        super(streetLife, "AmbulanceSymbol");
        
        setIdentityWidth(162);
        addHeadlight(67.5f, -27f);
        
        // The beacon light does not exist yet, so this only records the flag; doAdded applies it.
        setBeaconOn(true);
    }
    
	@Override
	protected void doAdded() {
		super.doAdded();
        
        Landscape landscape = myStreetLife.getLandscape();
        SpriteTreeBuilder builder = myStreetLife.getActorsSpriteTree();
        // Example: with vector scale 2 the scale is 0.85 × 2 = 1.7, so the ray is 255 long and the
        // light sits at 25.5, -146.2.
        final float scale = Car.SYMBOL_SCALE * landscape.getVectorScale();

        BeaconLight light = new BeaconLight(
        		(ImageSprite)builder.buildDisplayObject("BeaconLight_Lamp"), 
        		(ImageSprite)builder.buildDisplayObject("BeaconLight_Ray"));
		// Stored in the Car field so Car.tick animates it while visible and updateLight recolours
		// it.
		myBeaconLight = light;
        getContainer().addChild(light);
        light.name = "beaconLight_mc";
        light.setScaleX(2);
        light.setScaleY(2);
        light.setVectorScale(scale);
        light.setRayLength(150 * scale);
        light.setAngleDelta(20);
        light.setX(15 * scale);
        light.setY(-86 * scale);
        light.setColorLight(0x70a6ff);
        
        // Applies the flag set in the constructor now that the light exists.
        updateBeaconVisibility();
	}
	
	@Override
	protected void doRemoved() {
		// Set to null after disposal so later beacon updates and a repeated removal skip it.
		if (myBeaconLight != null) {
			myBeaconLight.dispose();
			myBeaconLight = null;
		}
		super.doRemoved();
	}
    
    @Override
    protected void doTapSound() {
        if (myState == STOPPED) {
            honk("ambulance_siren");
        }
        else {
            honk("ambulance_honk");
        }
    }
}
