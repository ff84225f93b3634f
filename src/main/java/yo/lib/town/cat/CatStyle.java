/*
 * Holds one coat style: a body colour and a stripe colour, where -1 means no stripe.
 */
package yo.lib.town.cat;

public class CatStyle {
	public int color = 0;
	public int stripeColor = -1;

	public CatStyle(int color) {
		this(color, -1);
	}

	public CatStyle(int color, int stripeColor) {
		this.color = color;
		this.stripeColor = stripeColor;
	}
}
