/*
 * Animates the seven palms "palm1_mc" to "palm7_mc": on attach each becomes a PalmItem and the
 * part listens to a DynamicWindModel bound to the stage model. Each wind change sets every palm's
 * stick offset from the model's speed and its leaves' speed from the stage's 2D wind speed; play
 * state goes to sticks, leaves and the wind model. Detach disposes the items and unbinds the
 * model, which is disposed only in doDispose.
 */
package yo.lib.village;

import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.physics.VerticalStick;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Stage;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class PalmsPart extends LandscapePart {
	private DynamicWindModel windModel;
	private PalmItem[] palms;

	public PalmsPart()
	{
		windModel = new DynamicWindModel();
		palms = new PalmItem[0];
	}

	protected void doDispose () {
		windModel.dispose();
		windModel = null;
	}
	
	protected void doAttach() {
		windModel.setStageModel(stageModel);
		windModel.onChange.add(windListener);
		windModel.setPlay(isPlay());
		// All seven children must exist and be containers.
		palms = new PalmItem[7];
		for (int i = 0; i < 7; i++) {
			String id = "palm" + (i + 1) + "_mc";
			DisplayObject obj = getContentContainer().getChildByName(id);
			PalmItem p = new PalmItem(((DisplayObjectContainer)obj));
			p.getLeaves().setPlaying(isPlay());
			palms[i] = p;
		}
		updateColors();
	}

	protected void doDetach() {
		windModel.setStageModel(null);
		windModel.onChange.remove(windListener);
		for (int i = 0; i < palms.length; i++) {
			palms[i].dispose();
		}
		// An empty array makes doPlay and wind updates do nothing after detach.
		palms = new PalmItem[0];
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateColors();
		}
	}

	protected void doPlay(boolean play) {
		for (int i = 0; i < palms.length; i++) {
			PalmItem palm = palms[i];
			palm.getSwing().setEnabled(play);
			palm.getLeaves().setPlaying(play);
		}
		windModel.setPlay(play);
	}

	private void updateColors() {
		float[] m = Stage.getCurrent().viewMatrix;
		stageModel.findColorTransform(m, 200);

		DisplayObjectContainer c = getContentContainer();

		for (int i = 0; i < 7; i++) {
			DisplayObject palmDob = c.getChildByName("palm" + (i + 1) + "_mc");
			ColorTransform.applyColorTransform(palmDob, m);
		}
	}


	private EventListener windListener = new EventListener() {
		public void onEvent(Event e) {
			onWindChange();
		}
	};

	private void onWindChange() {
		updatePalms();
	}

	private void updatePalms() {
		for (int i = 0; i < palms.length; i++) {
			PalmItem palm = palms[i];
			updateSway(palm.getSwing());
			palm.getLeaves().setWindSpeed(stageModel.getWindSpeed2d());
		}
	}

	private void updateSway(VerticalStick stick) {
		float speed = windModel.getSpeed();
		if (!Float.isNaN(speed)) {
			// Offset grows as |speed|^1.2 times a random factor in [1.5, 1.7), keeping the wind's
			// sign; e.g. speed -4 with factor 1.6 gives about -8.4. A NaN speed leaves the offset
			// as it was.
			float r = (float) (1.5 + Math.random() * 0.2f);
			float offset = (float) (r * Math.pow(Math.abs(speed), 1.2f));
			offset = (speed < 0) ? -offset : offset;
			stick.setOffset(offset);
		}
	}
}
