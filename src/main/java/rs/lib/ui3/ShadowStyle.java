package rs.lib.ui3;

public class ShadowStyle {
	/**
	 * Scale stays 1 on both axes; only order and weight come from the constructor.
	 */
	public float scaleX = 1;
	public float scaleY = 1;
	public int order = 0;
	public float weight = 1;
	/** Offset of the shadow from the text, its colour (0xrrggbb) and alpha. */
	public float x = 0;
	public float y = 0;
	public int color = 0;
	public float alpha = 1;
	public ShadowStyle(int order, float weight) {
		this.order = order;
		this.weight = weight;
	}
}
