package yo.lib.town.car;

/**
 * Place of one decoration on a hippie bus: x and y in unscaled units, and the symbol's scale.
 */
public class HippoDecorationPlate {
	public final float x;
	public final float y;
	public final float scale;

	/**
	 * All three values are final and fixed here.
	 */
	public HippoDecorationPlate(float x, float y, float scale) {
		this.x = x;
		this.y = y;
		this.scale = scale;
	}
}
