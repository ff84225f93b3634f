/*
 * Holds the three body-layer colors a Lorry tints; -1 for color2 or color3 means copy color1, so a
 * one-color style paints all three layers alike.
 */
package yo.lib.town.car;

public class LorryStyle {
	
	public int color1 = 15261640;
	public int color2 = 15261640;
	public int color3 = 15261640;
	
	
	public LorryStyle(int color1) {
		this(color1, -1);
	}
	
	public LorryStyle(int color1, int color2) {
		this(color1, color2, -1);
	}
	
	
	public LorryStyle(int color1, int color2, int color3) {
		this.color1 = color1;
		if (color2 == -1) color2 = color1;
		this.color2 = color2;
		if (color3 == -1) color3 = color1;
		this.color3 = color3;
	}
	
}
