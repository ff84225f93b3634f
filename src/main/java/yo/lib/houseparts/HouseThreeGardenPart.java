/*
 * Third garden, whose contents are created in doInit rather than in the constructor. It holds the
 * third house at distance 234, a postbox, a lounge place, a grill, a pool, three thuyas and four
 * fence pieces.
 */
package yo.lib.houseparts;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class HouseThreeGardenPart extends LandscapePart {
    /**
     * This field is null until doInit has run.
     */
    public HouseThreeHousePart house;

    public HouseThreeGardenPart() {
        super(null);

    }

    @Override
    protected void doInit() {
        // The house is built here, so it takes the garden's visibility as it is when doInit runs.
        house = new HouseThreeHousePart("first_line_house_3", 234);
        add (house);
        house.setVisible(isVisible());

        add(new StaticObjectPart("bush2", 225));
        add(new StaticObjectPart("loungePlace", 225));
        add(new PostboxPart("postbox", 225));
        add(new StaticObjectPart("grill", 225));
        add(new StaticObjectPart("pool", 225));

        add(new StaticObjectPart("thuya4", 225));
        add(new StaticObjectPart("thuya5", 225));
        add(new StaticObjectPart("thuya6", 225));

        add(new StaticObjectPart("fence6", 225));

        LandscapePart fence7 = new StaticObjectPart("fence7", 225);
        // fence7 gets a pseudo-Z of 974 vector units, scaled, before it is added. No other part
        // here sets one.
        fence7.setPseudoZ(getVectorScale() * 974);

        add(fence7);
        add(new StaticObjectPart("fence8", 225));
        add(new StaticObjectPart("fence9", 225));
    }

}
