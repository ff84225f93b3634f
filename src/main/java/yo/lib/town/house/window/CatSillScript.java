/*
 * Animates a display object (a cat shadow when started by ClassicWindowBox) that rises from y1 to
 * y2 over inTime, holds for a random delay, then sinks back over outTime, after which the script
 * finishes. doStart picks a tap sound and the delay, places the object at a random x inside
 * left..right, and adds it to the parent. doFinish removes it unless the parent is disposed. setMc
 * must be called before start, because doStart and doTick use the object.
 */
package yo.lib.town.house.window;

import rs.lib.FloatRange;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.script.Script;
import rs.lib.ui3.DisplayUtil;
import rs.lib.util.RandomUtil;

public class CatSillScript extends Script {
	public FloatRange DELAY_RANGE = new FloatRange(2000, 60000);
	public float left = 0;
	public float right = 100;
	public float inTime = 100;
	public float outTime = 100;
	private float delayTime = 0;
	public float y1 = 0;
	public float y2 = 0;

	private float myTime = 0;
	private DisplayObjectContainer myParent;
	public String tapSoundName = null;

	private static String[] tapSoundNames = new String[] {"cat-01"};

	public CatSillScript(DisplayObjectContainer parent) {
		myParent = parent;
	}

	@Override
	protected void doStart() {
		myTime = 0;
		tapSoundName = RandomUtil.randomString(tapSoundNames);
		delayTime = RandomUtil.randomInRange(DELAY_RANGE);
		
		// The x range is inset by a quarter of the object's width on each side, so at least half
		// of it stays inside left..right.
		float xMin = left + DisplayUtil.getWidth2(myMc) / 4;
		float xMax = right - DisplayUtil.getWidth2(myMc) / 4;
		myMc.setX(RandomUtil.randomInRange(xMin, xMax));
		myMc.setY(y1);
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
		myTime += delta;
		
		float t;
		// d is the time past the end of the rise, and a negative d means it is still rising; t =
		// d/inTime + 1 runs from 0 to 1, e.g. inTime 100 and myTime 25 give d = -75 and t = 0.25.
		float d = myTime - inTime;
		if (d < 0) {
			t = d / inTime + 1;
			myMc.setY(y1 + t * (y2 - y1));
		}
		else {
			d -= delayTime;
			if (d < 0) {
				myMc.setY(y2);
			}
			else {
				d -= outTime;
				if (d < 0) {
					t = d / outTime + 1;
					myMc.setY(y2 + t * (y1 - y2));
				}
				else {
					finish();
				}
			}
		}
	}
	
	private DisplayObject myMc;
	
	public void setMc(DisplayObject mc) {
		myMc = mc;
	}
	
	public DisplayObject getMc() {
		return myMc;
	}
	
}
