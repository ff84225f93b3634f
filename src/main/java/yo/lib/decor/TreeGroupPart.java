/*
 * Adds five evergreen trees named tree1 to tree5 and two firs named fir1 and fir2. Only the
 * evergreens can show a Halloween pumpkin.
 */
package yo.lib.decor;

import yo.lib.stage.landscape.LandscapePart;

public class TreeGroupPart extends LandscapePart {

	public TreeGroupPart() {
		String name;
		
		int n = 5;
		int m = 2;
		
		int t = (int)(Math.random() * 4);
		int f = (int)(Math.random() * 4);

		for (int i = 0; i < n; i++) {
			name = "tree" + (i+1);
			HolidayTreePart part = new HolidayTreePart(name);
			add(part);
			part.evergreen = true;
		}
		
		for (int i = 0; i < m; i++) {
			name = "fir" + (i+1);
			HolidayTreePart part = new HolidayTreePart(name);
			add(part);
		}
	}
}
