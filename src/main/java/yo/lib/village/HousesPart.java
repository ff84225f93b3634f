/*
 * Adds a HousePart for entries 0, 3, 4, 5 and 6 of HOUSES, each bound to the content child "house"
 * + (i+1) + "_mc", e.g. index 3 maps to "house4_mc".
 */
package yo.lib.village;

import yo.lib.stage.landscape.LandscapePart;

public class HousesPart extends LandscapePart {

	private static final HouseInfo[] HOUSES = new HouseInfo[] {
		new HouseInfo("Müller", 7, 22, true),
		new HouseInfo("Virtanen", 9, 0),
		new HouseInfo("Jones", 9, 0),
		new HouseInfo("Simths", 8f, 0.5f, true),
		new HouseInfo("Tower", 7, 1.5f, false, "tower"),
		new HouseInfo("Ivanovs", 10f, 1.25f, true),
		new HouseInfo("Martin", 7.5f, 23.25f),
		new HouseInfo("Novák", 9, 0)};

	public HousesPart () {
		addHouse(0);
		addHouse(3);
		addHouse(4);
		addHouse(5);
		addHouse(6);
	}

	private void addHouse (int i) {
		String id = "house" + (i+1) + "_mc";
		HousePart house = new HousePart(id, HOUSES[i]);
		add(house);
	}
}
