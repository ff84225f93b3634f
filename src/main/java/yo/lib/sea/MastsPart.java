/*
 * Sways each child of the content container, as a mast, by rotating it and bobbing it 2 units up
 * and down along a sine of its own phase. Attach builds one state per child with a random phase
 * and a speed up to 25% above the base sway speed, then lets a 33 ms timer drive the animation.
 * The timer runs only while playing and the 2D wind speed's magnitude exceeds 2. Wind changes set
 * each mast's amplitude to half the wind speed in degrees, and light changes recolor all masts.
 */
package yo.lib.sea;

import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Stage;
import rs.lib.util.Timer;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class MastsPart extends LandscapePart {
	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent (Event event) {
			for (int i = 0; i < masts.length; i++) {
				MastState ms = masts[i];
				DisplayObject dob = ms.dob;
				// Phase steps by speed divided by Log2.frameRate and wraps to 0 past 2π; the
				// amplitude in degrees is converted to radians for setRotation.
				ms.phase += ms.speed / Log2.frameRate;
				if (ms.phase > Math.PI * 2) {
					ms.phase = 0;
				}
				float angle = (float)(ms.amplitude * Math.sin(ms.phase) / 180 * Math.PI);
				dob.setRotation(angle);
				dob.setY((float)(ms.baseY + 2 * Math.sin(ms.phase)));
			}
		}
	};
	private float swaySpeed = 1;
	private Timer timer = new Timer(33);
	private MastState[] masts;
	
	public MastsPart () {
		super("masts_mc");
		// Base speed is 2 degrees in radians, about 0.0349.
		swaySpeed = (float)(2.0 * Math.PI / 180) * 1;
		masts = new MastState[0];
	}
	
	@Override
	protected void doAttach () {
		DisplayObjectContainer dob = getContentContainer();
		int length = dob.children.size();
		masts = new MastState[length];
		for (int i = 0; i < length; i++) {
			DisplayObject child = dob.getChildAt(i);
			MastState state = new MastState(child);
			state.baseY = child.getY();
			state.phase = (float)(Math.random() * Math.PI * 2);
			state.speed = (float)(swaySpeed * (1 + Math.random() / 4));
			masts[i] = state;
		}
		updateSway();
		timer.tickDispatcher.add(tickListener);
	}
	
	@Override
	protected void doDetach () {
		// An empty array keeps the tick, sway and color loops valid with no masts.
		masts = new MastState[0];
		timer.tickDispatcher.remove(tickListener);
	}
	
	@Override
	protected void doPlay (boolean value) {
		updateTimer();
	}
	
	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		boolean windSpeedChanged = delta.all || delta.weather;
		if (windSpeedChanged) {
			updateSway();
		} else if (delta.light) {
			updateColor();
		}
	}
	
	private void updateSway() {
		float windSpeed = stageModel.getWindSpeed2d();
		windSpeed = Math.abs(windSpeed);
		// E.g. a wind speed of -6 gives an amplitude of 3 degrees; updateSway then also refreshes
		// color and timer state.
		float amplitude = windSpeed / 2;
		for (int i = 0; i < masts.length; i++) {
			MastState state = masts[i];
			state.amplitude = amplitude;
		}
		updateColor();
		updateTimer();
	}

	private void updateColor() {
		float[] ctv = Stage.getCurrent().viewMatrix;
		stageModel.findColorTransform(ctv, SeaPart.steepDistances[0]);
		for (int i = 0; i < masts.length; i++) {
			MastState ms = masts[i];
			ColorTransform.applyColorTransform(ms.dob, ctv);
		}
	}

	private void updateTimer() {
		boolean play = isPlay();
		float windSpeed = stageModel.getWindSpeed2d();
		boolean windBlows = Math.abs(windSpeed) > 2;
		boolean running = play && windBlows;
		timer.setRunning(running);
	}
}
