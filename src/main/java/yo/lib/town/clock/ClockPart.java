/*
 * A landscape part that builds a Clock over its content container when attached, forwards the play
 * state to it and disposes it on detach. On a stage model change, full or moment changes refresh
 * both the clock time and the tint, while light-only changes just retint.
 */
package yo.lib.town.clock;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Stage;
import rs.lib.ui3.UiUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class ClockPart extends LandscapePart {

	private Clock myClock;


	
	public ClockPart(String name, float distance) {
		super(name);
		myDistance = distance;
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer dob = getContentContainer();
		// If the container has no hit rectangle, one is made from its computed bounds so that taps
		// on the clock register.
		if (dob.getHitRect() == null) {
			dob.setHitRect(UiUtil.computeBounds(dob));
		}
		
		myClock = new Clock(myLandscape, dob);
		myClock.setPlay(isPlay());
		
		update();
	}

	@Override
	protected void doDetach() {
		myClock.dispose();
	}

	@Override
	protected void doPlay(boolean value) {
		myClock.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.momentModelDelta != null) {
			update();
		}
		else if (delta.light) {
			updateLight();
		}
	}
	
	private void update () {
		myClock.update();
		updateLight();
	}
	
	private void updateLight() {
		// When it is dark for people the face takes the "light" colour transform, while the hands
		// always take the plain one. The current Stage's viewMatrix and projectionMatrix arrays
		// are passed to findColorTransform and then applied as these transforms.
		boolean isDarkClock = stageModel.light.isDarkForHuman();
		DisplayObjectContainer dob = getContentContainer();
		float[] color = Stage.getCurrent().viewMatrix;
		stageModel.findColorTransform(color, myDistance);
		float[] colorLight = Stage.getCurrent().projectionMatrix;
		stageModel.findColorTransform(colorLight, myDistance, "light");
		
		DisplayObject face = dob.getChildByName("face");
		DisplayObject hour = dob.getChildByName("hour_handle");
		DisplayObject minute = dob.getChildByName("minute_handle");
		
		face.setColorTransform(isDarkClock ? colorLight : color);
		hour.setColorTransform(color);
		minute.setColorTransform(color);
	}

}
