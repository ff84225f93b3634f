package rs.lib.ui3;

public class ShadowStyle {
	/**
	 * Scale stays 1 on both axes; only order and weight come from the constructor.
	 */
	public float scaleX = 1;
	public float scaleY = 1;
	public int order = 0;
	public float weight = 1;
	public ShadowStyle(int order, float weight) {
		this.order = order;
		this.weight = weight;
	}
}
