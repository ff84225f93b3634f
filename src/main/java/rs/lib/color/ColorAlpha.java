/*
 * Pairs an integer RGB color with a separate float alpha; toString prints the color as hex text.
 */
package rs.lib.color;

public class ColorAlpha {
	public int color;
	public float alpha;
	
	public ColorAlpha() {
		this(0, 0);
	}
	
	public ColorAlpha(int color, float alpha) {
		this.color = color;
		this.alpha = alpha;
	}
	
	@Override
	public String toString() {
		return "color=" + ColorUtil.toHexString(color) + ", alpha=" + alpha;
	}
}
