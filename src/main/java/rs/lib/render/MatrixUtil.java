/*
 * Static helpers on a 2D affine transform stored as six floats [a, b, tx, c, d, ty], so that x' =
 * a·x + b·y + tx and y' = c·x + d·y + ty. Each call changes the array in place and applies its
 * step after the transform already stored there.
 */
package rs.lib.render;

public class MatrixUtil {

	public static void setIdentity(float[] world){
		world[0] = 1;
		world[1] = 0;
		world[2] = 0;
		world[3] = 0;
		world[4] = 1;
		world[5] = 0;
	}

    public static void translate(float[] wp, float x, float y){
        wp[2] = wp[2] + x;
        wp[5] = wp[5] + y;
    }

    public static void scale(float[] wp, float x, float y){
        wp[0] = wp[0] * x;
        wp[1] = wp[1] * x;
        wp[3] = wp[3] * y;
        wp[4] = wp[4] * y;
        wp[2] = wp[2] * x;
        wp[5] = wp[5] * y;
    }

    /**
     * Takes the precomputed sine and cosine rather than the angle.
     */
    public static void rotate(float[] wp, float radsin, float radcos){

        float a = wp[0] * radcos - wp[3] * radsin;
        float b = wp[0] * radsin + wp[3] * radcos;
        float c = wp[1] * radcos - wp[4] * radsin;
        float d = wp[1] * radsin + wp[4] * radcos;
        float e = wp[2] * radcos - wp[5] * radsin;
        float f = wp[2] * radsin + wp[5] * radcos;

        wp[0] = a;
        wp[3] = b;
        wp[1] = c;
        wp[4] = d;
        wp[2] = e;
        wp[5] = f;
    }

}
