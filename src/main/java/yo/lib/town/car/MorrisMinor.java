/*
 * Sets up a small car with a random POBEDA color whose body variant, closed, open or lorry, is
 * picked by the public style field when doInitVehicle runs. Changing style only takes effect the
 * next time doInitVehicle runs.
 */
package yo.lib.town.car;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

public class MorrisMinor extends Car {
	public static final int CLOSED = 0;
	public static final int OPEN = 1;
	public static final int LORRY = 2;
	public int style = CLOSED;
	
	public MorrisMinor(StreetLife streetLife) {
		super(streetLife, "MorrisMinorSymbol");
		setIdentityWidth(155);
		addHeadlight(71, -29);
		
		setColor(RandomUtil.randomElement(CarColor.POBEDA));
		
		honkSoundNames = new String[]{"honk-chrysler"};
	}
	
	@Override
	protected void doInitVehicle() {
		super.doInitVehicle();
		
		// All variant layers are hidden first so that exactly one variant ends up visible; any
		// style other than OPEN or LORRY falls through to closed, which also shows the closed part
		// of the back.
		DisplayObjectContainer cont = (DisplayObjectContainer)getContainer().getChildByName("colorLayer");
		cont.getChildByName("open").setVisible(false);
		cont.getChildByName("closed").setVisible(false);
		
		cont = (DisplayObjectContainer)getContainer().getChildByName("back");
		cont.getChildByName("closed").setVisible(false);
		getContainer().getChildByName("colorLorry").setVisible(false);
		
		if (style == OPEN) {
			cont = (DisplayObjectContainer)getContainer().getChildByName("colorLayer");
			cont.getChildByName("open").setVisible(true);
		}
		else if (style == LORRY) {
			getContainer().getChildByName("colorLorry").setVisible(true);
		}
		else {
			cont = (DisplayObjectContainer)getContainer().getChildByName("colorLayer");
			cont.getChildByName("closed").setVisible(true);
			cont = (DisplayObjectContainer)getContainer().getChildByName("back");
			cont.getChildByName("closed").setVisible(true);
		}
	}
	
	@Override
	protected void updateLight() {
		super.updateLight();
		DisplayObject dob = getContainer().getChildByName("colorLorry");
		// Only the lorry layer gets its own tint, and only while visible, which is the LORRY
		// style.
		if (dob != null && dob.isVisible()) {
			ColorTransform.setMultiplier(v, myColor);
			ColorTransform.concat(v, myLight);
			dob.setColorTransform(v);
		}
	}
}
