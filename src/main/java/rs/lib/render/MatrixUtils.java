/*
 * Static helpers for matrices stored as flat float arrays: new 3x3 and 4x4 identities, widening a
 * 3x3 into a 4x4, and the smallest or largest of four values.
 */
package rs.lib.render;

public class MatrixUtils {

	public static float[] identityMatrix3() {
		return new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
	}

	public static float[] identityMatrix4() {
		return new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	}

	/**
	 * Each row of three from m3 fills the first three slots of the matching row of four in m4, and
	 * the last row becomes 0, 0, 0, 1, so m4 needs 16 slots and m3 at least 9.
	 */
	public static void copyToMatrix4(float[] m3, float[] m4) {
		m4[15] = 1;
		m4[14] = 0;
		m4[13] = 0;
		m4[12] = 0;

		m4[11] = 0;
		m4[10] = m3[8];
		m4[9] = m3[7];
		m4[8] = m3[6];

		m4[7] = 0;
		m4[6] = m3[5];
		m4[5] = m3[4];
		m4[4] = m3[3];

		m4[3] = 0;
		m4[2] = m3[2];
		m4[1] = m3[1];
		m4[0] = m3[0];
	}

	public static float min4 (float a, float b, float c, float d) {
		float m = Math.min(a, b);
		m = Math.min(m, c);
		m = Math.min(m, d);
		return m;
	}
	
	public static float max4 (float a, float b, float c, float d) {
		float m = Math.max(a, b);
		m = Math.max(m, c);
		m = Math.max(m, d);
		return m;
	}
	
}
