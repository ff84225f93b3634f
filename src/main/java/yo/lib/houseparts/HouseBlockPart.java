/*
 * Assembles one row of six gardens, each owning its house or shop, at distance 225. Each garden is
 * created, added and then switched visible, one after another, and is kept in a public field.
 */
package yo.lib.houseparts;

import yo.lib.stage.landscape.LandscapePart;

public class HouseBlockPart extends LandscapePart {

	public HouseOneGardenPart houseOneGarden;
	public HouseTwoGardenPart houseTwoGarden;
	public ShopGardenPart shop; 
	public CafeGardenPart cafe; 
	public HouseThreeGardenPart houseThreeGarden;
	/**
	 * This field holds the HouseFourSalePart, the garden with the for-sale sign.
	 */
	public HouseFourSalePart houseFourGarden;

    public HouseBlockPart() {
		// The distance is set before any child garden is created or added.
		setDistance(225);
		
		houseOneGarden = new HouseOneGardenPart();
		add(houseOneGarden);
		houseOneGarden.setVisible(true);	

		houseTwoGarden = new HouseTwoGardenPart ();
		add(houseTwoGarden);
		houseTwoGarden.setVisible(true);	

		shop = new ShopGardenPart ();
		add(shop);
		shop.setVisible(true);	

		cafe = new CafeGardenPart ();
		add(cafe);
		cafe.setVisible(true);	

		houseThreeGarden = new HouseThreeGardenPart ();
		add(houseThreeGarden);
		houseThreeGarden.setVisible(true);	

		houseFourGarden = new HouseFourSalePart ();
		add(houseFourGarden);
		houseFourGarden.setVisible(true);	
		
    }

}
