/*
 * Builds the front row in one fixed order, shop house first and house seven last, passing each to
 * add. It keeps every house in a public field so other code can reach a particular one, such as
 * HouseThree, which owns the balcony spawner, or a house's door.
 */
package yo.lib.decor.model;

import yo.lib.stage.landscape.LandscapePart;

/**
 * Front row of seven houses, each built from its own vector landscape symbol at distance 225.
 */
public class FirstLineHouses extends LandscapePart {
	public ShopHouse shopHouse;
	public HouseTwo houseTwo;
	public HouseThree houseThree;
	public HouseFour houseFour;
	public HouseFive houseFive;
	public HouseSix houseSix;
	public HouseSeven houseSeven;
	
	public FirstLineHouses() {
		this.shopHouse = new ShopHouse("first_line_house_1", 225.0F);
		add(this.shopHouse);
		
		this.houseTwo = new HouseTwo("first_line_house_2", 225.0F);
		add(this.houseTwo);
		
		this.houseThree = new HouseThree("first_line_house_3", 225.0F);
		add(this.houseThree);
		
		this.houseFour = new HouseFour("first_line_house_4", 225.0F);
		add(this.houseFour);
		
		this.houseFive = new HouseFive("first_line_house_5", 225.0F);
		add(this.houseFive);
		
		this.houseSix = new HouseSix("first_line_house_6", 225.0F);
		add(this.houseSix);
		
		this.houseSeven = new HouseSeven("first_line_house_7", 225.0F);
		add(this.houseSeven);
	}
}
