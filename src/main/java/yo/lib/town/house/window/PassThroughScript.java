/*
 * Moves a display object horizontally at constant speed from just past one side of left..right to
 * just past the other, then finishes. A positive speed goes left to right and a negative one right
 * to left. The object is added to the parent on start and removed on finish unless the parent is
 * disposed.
 */
package yo.lib.town.house.window;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.script.Script;
import rs.lib.ui3.DisplayUtil;

public class PassThroughScript extends Script {
	public float left = 0;
	public float right = 100;
	public float speed = 1;

	private DisplayObjectContainer myParent;
	private float myX1 = 0;
	private float myX2 = 0;
	private float myX = 0;
	
	public PassThroughScript(DisplayObjectContainer parent) {
		myParent = parent;
	}

	@Override
	protected void doStart() {
		// The endpoints lie half the object's width beyond the range, so it enters and leaves the
		// range fully.
		myX1 = left - DisplayUtil.getWidth2(myMc) / 2;
		myX2 = right + DisplayUtil.getWidth2(myMc) / 2;
		myX = speed > 0 ? myX1 : myX2;
		myMc.setX(myX);
		myParent.addChild(myMc);
	}
	
	@Override
	protected void doFinish() {
		if (!myParent.isDisposed()) {
			myParent.removeChild(myMc);
		}
	}
	
	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
	}
	
	@Override
	protected void doTick(float delta) {
		boolean finish = false;
		// speed is in units per 1000 ticker time units, e.g. speed 25 and delta 16 give dx 0.4.
		float dx = delta * speed / 1000;
		myX += dx;
		if (dx > 0) {
			// An overshoot is clamped to the endpoint, so the last frame sits exactly at the end.
			if (myX > myX2) {
				finish = true;
				myX = myX2;
			}
		}
		else {
			if (myX < myX1) {
				finish = true;
				myX = myX1;
			}
		}
		myMc.setX(myX);
		if (finish) finish();
	}
	
	private DisplayObject myMc;
	
	public void setMc(DisplayObject mc) {
		myMc = mc;
	}
	
	public DisplayObject getMc() {
		return myMc;
	}
	
}
