package rs.lib;

import rs.lib.event.Signal;

/**
 * Perspective projection of the scene actors: a point at distance z is drawn focalLength / z times its size, and the
 * ground (eyeY below the eye) meets the horizon line horizonY at an infinite distance.
 * onChange is dispatched when the projection changes, so that the actors project themselves again.
 */
public class Projector {
	public Signal onChange = new Signal();

	/**
	 * Defaults apply until init() or setPoints() runs.
	 */
	private float myFocalLength = 1000;
	private float myEyeY = 100;
	private float myHorizonY = 0;
	private float myHorizonOffset = 0;
	private boolean myFlipX = false;
	private boolean myFlipY = false;

	public Projector() {
	}

	/**
	 * Sets up the projection for a plane of the given size, its horizon at the middle, seen from the eye height.
	 */
	public void init(int width, int height, int eyeY) {
		// Width is not used. The horizon offset is left as it was.
		myHorizonY = height / 2f;
		myEyeY = eyeY;
		changed();
	}

	public void dispose() {
		// Removes every listener, so later changes notify no one.
		onChange.clear();
	}

	private void changed() {
		onChange.dispatch(null);
	}

	public float getFocalLength() {
		return myFocalLength;
	}

	public void setFocalLength(float value) {
		myFocalLength = value;
		changed();
	}

	public void setEyeY(float value) {
		myEyeY = value;
		changed();
	}

	public void setHeight(float value) {
		setEyeY(value);
	}

	public void setHorizonY(float value) {
		myHorizonY = value;
		changed();
	}

	public void setHorizonOffset(float value) {
		myHorizonOffset = value;
		changed();
	}

	public void setFlipX(boolean value) {
		myFlipX = value;
		changed();
	}

	public void setFlipY(boolean value) {
		myFlipY = value;
		changed();
	}

	public void setMirrored(boolean value) {
		setFlipX(value);
	}

	public void setInverted(boolean value) {
		setFlipY(value);
	}

	/**
	 * Fits the projection to two ground points: screen y1 stands at the distance z1, y2 at z2.
	 */
	public void setPoints(float y1, float z1, float y2, float z2) {
		// The model is screenY = horizon + k / z with k = focalLength * eyeY. For y 600 at z 100
		// and y 400 at z 200: k = 200 / 0.005 = 40000, horizon 200, eyeY 40 at focal length 1000.
		// Equal or zero distances divide by zero.
		float k = (y1 - y2) / (1 / z1 - 1 / z2);
		myHorizonY = y1 - k / z1;
		// The offset is cleared so the fitted horizon holds exactly.
		myHorizonOffset = 0;
		// The current focal length is used, so set it before fitting.
		myEyeY = k / myFocalLength;
		changed();
	}

	public void setFrame(float y1, float z1, float y2, float z2) {
		setPoints(y1, z1, y2, z2);
	}

	private float horizon() {
		return myHorizonY + myHorizonOffset;
	}

	public float getScale(float z) {
		// z = 0 gives infinity, and a negative z mirrors the point.
		return myFocalLength / z;
	}

	public float projectX(float x, float z) {
		return (myFlipX ? -x : x) * getScale(z);
	}

	/**
	 * This reverses projectX for the same z, including the flip.
	 */
	public float unprojectX(float screenX, float z) {
		float x = screenX / getScale(z);
		return myFlipX ? -x : x;
	}

	public float projectY(float y, float z) {
		return horizon() + (myFlipY ? -y : y) * getScale(z);
	}

	public float unprojectY(float screenY, float z) {
		float y = (screenY - horizon()) / getScale(z);
		return myFlipY ? -y : y;
	}

	/**
	 * The distance of the ground point that is drawn at the screen y.
	 */
	public float yToZ(float screenY) {
		float dy = screenY - horizon();
		if (myFlipY) dy = -dy;
		// A point at or above the horizon has no ground distance, so Float.MAX_VALUE stands for
		// infinity.
		if (dy <= 0) return Float.MAX_VALUE;
		// With the fit above, screen y 600 gives 1000 * 40 / 400 = 100.
		return myFocalLength * myEyeY / dy;
	}

	public float screenYToZ(float screenY) {
		return yToZ(screenY);
	}

	public float project(float screenY) {
		return yToZ(screenY);
	}
}
