/*
 * Animates a figure approaching a window. Over inTime it grows from scale1 to scale2 (times
 * symbolScale), slides from one random x to another and fades in. It then holds for a random
 * delay, reverses over outTime back to the first x while shrinking and fading out, and finishes.
 * subjectType picks the tap sound, and flip mirrors the figure. setMc must be called before start.
 */
package yo.lib.town.house.window;

import rs.lib.FloatRange;
import rs.lib.Log2;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.script.Script;
import rs.lib.ui3.DisplayUtil;
import rs.lib.util.RandomUtil;

public class ComeOutScript extends Script {
	
	public static final int MAN = 1;
	public static final int WOMAN = 2;
	public static final int SKELETON = 3;
	public int subjectType;
	public FloatRange DELAY_RANGE = new FloatRange(2000, 60000);
	public float left = 0;
	public float right = 100;
	public boolean flip = false;
	public float inTime = 3000;
	public float outTime = 1000;
	private float delayTime = 0;
	public float symbolScale = 1;
	public float scale1 = 0.75f;
	public float scale2 = 1;
	public float y1 = 0;
	public float y2 = 0;

	private float myTime = 0;
	private float myX1 = 0;
	private float myX2 = 0;
	private DisplayObjectContainer myParent;
	private static String[] manTapSoundNames = new String[] {"man_gasp-01", "man_gasp-02"};
	private static String[] womanTapSoundNames = new String[] {"woman_hmm-01", "woman_hmm-02"};
	public String tapSoundName = null;
	
	public ComeOutScript(DisplayObjectContainer parent) {
		myParent = parent;
	}

	@Override
	protected void doStart() {
		// Any subjectType other than MAN, including SKELETON, gets the woman sounds.
		tapSoundName = RandomUtil.randomString(subjectType == MAN ? manTapSoundNames : womanTapSoundNames);

		myTime = 0;
		delayTime = RandomUtil.randomInRange(DELAY_RANGE);
		float s = symbolScale;
		myMc.setScaleX(s);
		if (flip) myMc.setScaleX(-myMc.getScaleX());
		myMc.setScaleY(s);
		
		// The x bounds are measured at full symbolScale, before the figure is shrunk to its
		// starting scale1.
		float xMin = left + DisplayUtil.getWidth2(myMc) / 4;
		float xMax = right - DisplayUtil.getWidth2(myMc) / 4;
		float s2 = symbolScale * scale1;
		myMc.setScaleX(flip ? -s2 : s2);
		myMc.setScaleY(s2);
		
		myX1 = RandomUtil.randomInRange(xMin, xMax);
		myX2 = RandomUtil.randomInRange(xMin, xMax);
		myMc.setX(myX1);
		myMc.setY(y1);
		myMc.setAlpha(0);
		myParent.addChild(myMc);
	}
	
	@Override
	protected void doFinish() {
		if (!myParent.isDisposed()) {
			// If the object has been moved to another parent, an error is logged and it is left
			// there.
			if (myMc.parent != myParent) {
				Log2.error("bad parent, myMc.parent=" + myMc.parent);
			}
			else myParent.removeChild(myMc);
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
		float d = myTime - inTime;
		if (d < 0) {
			// t runs from 0 to 1 through the entrance, e.g. inTime 3000 and myTime 1500 give t 0.5
			// and a scale of symbolScale × 0.875.
			t = d / inTime + 1;
			float s = symbolScale * (scale1 + t * (scale2 - scale1));
			myMc.setScaleX(flip ? -s : s);
			myMc.setScaleY(s);
			myMc.setX(myX1 + t * (myX2 - myX1));
			myMc.setAlpha(Math.min(1, t));
		}
		else {
			d -= delayTime;
			if (d < 0) {
				// stay in place during the delay
			}
			else {
				d -= outTime;
				if (d < 0) {
					t = d / outTime + 1;
					// Scale and alpha use 1 - t, so they run back down while x moves from myX2 to
					// myX1.
					float s = symbolScale * (scale1 + (scale2 - scale1) * (1 - t));
					myMc.setScaleX(flip ? -s : s);
					myMc.setScaleY(s);
					myMc.setX(myX2 + t * (myX1 - myX2));
					myMc.setAlpha(Math.min(1, 1 - t));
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
