/*
 * Assembles the second row of town buildings at distance 300. It adds, in order, the first house,
 * church, cinema, town hall, a hidden flag, the school and two more houses. The public fields let
 * other code reach these parts, as TownStreetLife does for their doors.
 */
package yo.lib.town.secondline;

import yo.lib.house.ClassicHousePart;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class SecondLinePart extends LandscapePart {
	public HouseOnePart houseOne;
	public ChurchPart church;
	public CinemaPart cinema;
	public ClassicHousePart townHall;
	public SchoolPart school;
	public HouseTwoPart houseTwo;
	public HouseThreePart houseThree;

	public SecondLinePart(String id) {
		super(id);
		setDistance(300);

		houseOne = new HouseOnePart("second_line_house_1", 310);
		add(houseOne);
		houseOne.setVisible(true);
		
		church = new ChurchPart("church", 310);
		add(church);
		church.setVisible(true);
		
		cinema =  new CinemaPart("cinema", 310);
		add(cinema);
		cinema.setVisible(true);

		townHall = new ClassicHousePart("town_hall");
		add(townHall);
		townHall.setVisible(true);
		
		// Added hidden and non-interactive, unlike every other child here, each of which is made
		// visible.
		StaticObjectPart flagPart = new StaticObjectPart("flag", 310);
		flagPart.interactive = false;
		flagPart.setVisible(false);
		add(flagPart);		

		school = new SchoolPart("school", 310);
		add(school);
		school.setVisible(true);
		
		houseTwo = new HouseTwoPart("second_line_house_2", 310);
		add(houseTwo);
		houseTwo.setVisible(true);
		
		houseThree = new HouseThreePart("second_line_house_3", 310);
		add(houseThree);
		houseThree.setVisible(true);
	}
	
}
