/*
 * Holds a landscape position with x, y, z and scale, each NaN until set; the factories fill either
 * x and z or x, y and z.
 */
package yo.lib.stage.landscape;

public class LandscapePoint {
	public float x = Float.NaN;
	public float y = Float.NaN;
	public float z = Float.NaN;
	public float scale = Float.NaN;

	public static LandscapePoint xz(float x, float z) {
		LandscapePoint p = new LandscapePoint();
		p.x = x;
		p.z = z;
		return p;
	}

	public static LandscapePoint xyz(float x, float y, float z) {
		LandscapePoint p = new LandscapePoint();
		p.x = x;
		p.y = y;
		p.z = z;
		return p;
	}

}
