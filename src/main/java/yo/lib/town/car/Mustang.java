/*
 * Sets up a car shown as either a sport or a coupe body, chosen by the public style field in
 * doInitVehicle. updateLight uses the two body references that doInitVehicle stores, so
 * doInitVehicle must run before it.
 */
package yo.lib.town.car;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

public class Mustang extends Car {
	public static final int SPORT = 0;
	public static final int COUPE = 1;
	public int style = COUPE;
	
	private DisplayObject myCoupeDob;
	private DisplayObject mySportDob;
	
	public Mustang(StreetLife streetLife) {
		super(streetLife, "MustangSymbol");
		setIdentityWidth(167);
		addHeadlight(81, -25);
		
		setWheelRadius(13);
		setColor(RandomUtil.randomElement(CarColor.MUSTANG));
		
		tapSoundNames = new String[]{"sport_revv-01", "sport_revv-02"};
		
		honkSoundNames = new String[]{"honk-chrysler"};
	}
	
	@Override
	protected void doInitVehicle() {
		mySportDob = getContainer().getChildByName("sport");
		myCoupeDob = getContainer().getChildByName("coupe");
		
		mySportDob.setVisible(style == SPORT);
		myCoupeDob.setVisible(style == COUPE);
	}
	
	@Override
	protected void updateLight() {
		super.updateLight();
		// The car color goes in as an offset rather than a multiplier, and both bodies are tinted
		// and applied whether visible or not.
		ColorTransform.setOffset(v, myColor);
		ColorTransform.concat(v, myLight);
		mySportDob.setColorTransform(v);
		mySportDob.applyColorTransform();
		
		myCoupeDob.setColorTransform(v);
		myCoupeDob.applyColorTransform();
		
	}
	
}
