/*
 * Computes a scrolling texture offset for a cloud layer from its speed in pixels per second, its
 * size and its texture size, and exposes it as the first two entries of a four-float vector.
 * Setters recompute only when a value changes, and update re-bases the offsets so the scroll phase
 * stays continuous when the period changes. Before the first texture size is set, update does
 * nothing.
 */
package yo.lib.stage.sky.clouds;

import rs.lib.Log2;
import rs.lib.render.Point2;
import rs.lib.render.Vec2;

public class BitmapCloudLayer {

	private int myWidth;
	private int myHeight;
	private Vec2 myTextureSize;
	private Point2 myPixelPerSecond = new Point2(0, 0);
	/**
	 * Scroll period in ms per texture length, per axis; 0 means that axis does not move.
	 */
	private Point2 myPeriodMs = new Point2(0, 0);
	private float myXPeriodMs;
	private float myYPeriodMs;
	/**
	 * Phase offsets, in texture lengths, added to time divided by the period.
	 */
	private double myOffsetX = 0;
	private double myOffsetY = 0;
	private float[] myConstantVector = new float[] {0,0,0,0};

	public BitmapCloudLayer () {
	}

	private void update () {
		if (myTextureSize == null) return;
		float ppsX = myPixelPerSecond.x;
		float ppsY = myPixelPerSecond.y;
		boolean horizontal1 = myWidth >= myHeight;
		// texture axes are swapped when the layer is at least as wide as it is high
		int xLength = (int)(horizontal1 ? myTextureSize.y : myTextureSize.x);
		int yLength = (int)(horizontal1 ? myTextureSize.x : myTextureSize.y);
		// For example a 256x512 texture on an 800x600 layer uses 512 for x; at 64 px/s that gives
		// 8000 ms per cycle.
		myXPeriodMs = (ppsX == 0) ? 0 : xLength/ppsX*1000;
		myYPeriodMs = (ppsY == 0) ? 0 : yLength/ppsY*1000;
		// time, ms
		long tm = (long)((double)System.currentTimeMillis()/Log2.timeScale);
		double px = myOffsetX + (myPeriodMs.x == 0 ? 0 : (double)tm/myPeriodMs.x);
		double py = myOffsetY + (myPeriodMs.y == 0 ? 0 : (double)tm/myPeriodMs.y);
		// Subtracting the phase under the new period from the phase under the old one keeps the
		// phase at time tm unchanged, so the texture does not jump when speed or size changes.
		myOffsetX = px - (myXPeriodMs == 0 ? 0 : (double)tm/myXPeriodMs);
		myOffsetY = py - (myYPeriodMs == 0 ? 0 : (double)tm/myYPeriodMs);
		myPeriodMs = new Point2(myXPeriodMs, myYPeriodMs);
		updateConstantVector(tm);
	}

	public void updateConstantVector (long ts) {
		boolean horizontal1 = myWidth >= myHeight;
		double px = myOffsetX + (myPeriodMs.x == 0 ? 0 : (double)ts/myPeriodMs.x);
		double py = myOffsetY + (myPeriodMs.y == 0 ? 0 : (double)ts/myPeriodMs.y);
		// Only the fractional part of the phase is kept, so each entry is in [0, 1).
		double dpx = px - Math.floor(px);
		double dpy = py - Math.floor(py);
		float sx = (float)dpx;
		float sy = (float)dpy;
		// On wide layers the axes swap, giving (sy, -sx); otherwise (sx, -sy).
		myConstantVector[0] = horizontal1 ? sy : sx;
		myConstantVector[1] = horizontal1 ? -sx : -sy;
	}
	
	public void setPixelPerSecond (float ppsX, float ppsY) {
		if (myPixelPerSecond.x == ppsX && myPixelPerSecond.y == ppsY) return;
		myPixelPerSecond.x = ppsX;
		myPixelPerSecond.y = ppsY;
		update();
	}

	public void setSize (int w, int h) {
		if (myWidth == w && myHeight == h) return;
		myWidth = w;
		myHeight = h;
		update();
	}

	public void setTextureSize (Vec2 size) {
		setTextureSize((int)size.x, (int)size.y);
	}

	public void setTextureSize (int w, int h) {
		// The first call only stores the size; periods are computed on the next change of size or
		// speed.
		if (myTextureSize == null) {
			myTextureSize = new Vec2(w, h);
		} else {
			myTextureSize.x = w;
			myTextureSize.y = h;
			update();
		}
	}

	public float[] getConstantVector() {
		return myConstantVector;
	}

}
