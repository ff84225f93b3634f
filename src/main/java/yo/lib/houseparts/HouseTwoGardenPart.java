/*
 * Second garden, filled in doInit: the second house, a bench, four fence pieces and a shadow, two
 * of which get explicit pseudo-Z values.
 */
package yo.lib.houseparts;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.ShadowPart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class HouseTwoGardenPart extends LandscapePart {
	public HouseTwoHousePart house;

    public HouseTwoGardenPart() {
		super (null);

    }

    @Override
    protected void doInit() {

		house = new HouseTwoHousePart ("first_line_house_2", 225);
		add (house);
		house.setVisible(isVisible ());

        add(new StaticObjectPart("bench1", 225));
        add(new StaticObjectPart("fence2", 225));
        add(new StaticObjectPart("fence3", 225));

        LandscapePart fence4 = new StaticObjectPart("fence4", 225);
        // 974 is the same value used for fence7 in the third garden, and both are multiplied by
        // the vector scale.
        fence4.setPseudoZ(getVectorScale() * 974);
        add(fence4);

        add(new StaticObjectPart("fence5", 225));
        LandscapePart shadow = new ShadowPart("shadow", 225);
        // The shadow's pseudo-Z is 852 vector units, below fence4's 974.
        shadow.setPseudoZ(getVectorScale() * 852);
        add(shadow);
    }

}
