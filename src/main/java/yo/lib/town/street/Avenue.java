/*
 * A road whose centre line runs from (x1, z1) to (x2, z2), with separate widths at its two ends,
 * plus a list of points of interest.
 */
package yo.lib.town.street;

import java.util.List;

public class Avenue extends Road {
	public float width1 = 0, width2 = 0;
	public List<StreetLocation> pois;

	public Avenue(float x1, float z1, float width1, float width2, float x2, float z2) {
		super(x1, z1, x2, z2);
		this.width1 = width1;
		this.width2 = width2;
		
	}

	public float getXForZ(float z) {
		return getXForZ(z, -1);
	}
	
	/**
	 * Interpolates x linearly in z. Side 4 shifts both ends left by a quarter of the local width,
	 * and side 3 shifts them right. Example: x1=0, x2=10, z1=0, z2=10, z=5 gives 5 on the centre
	 * line.
	 */
	public float getXForZ(float z, int sideIdentity) {
		float xStart = x1;
		float xFinish = x2;
		if(sideIdentity == 4) {
			xStart = x1 - width1 / 4;
			xFinish = x2 - width2 / 4;
		} else if(sideIdentity == 3) {
			xStart = x1 + width1 / 4;
			xFinish = x2 + width2 / 4;
		}
		
		float x = xStart + ((z - z1) * (xFinish - xStart)) / (z2 - z1);
		return x;
}
}
