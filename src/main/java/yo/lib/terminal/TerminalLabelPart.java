/*
 * Draws the current location name as a text label on the terminal. doAttach creates the label,
 * sizes it and fills it. Later stage-model changes refill it when everything changed or the
 * location changed, and on a lighting-only change they call refresh.
 */
package yo.lib.terminal;

import rs.lib.font.TextField;
import rs.lib.font.TextStyle;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class TerminalLabelPart extends LandscapePart {
	private TextField label;

	public TerminalLabelPart() {
	}

	@Override
	protected void doAttach() {
		TextStyle style = myLandscape.getYoStage().mediumFontStyle;
		label = new TextField(style);
		label.name = "label_mc";
		float fontSize = style.fontSize;
		// The scale makes the text 18 vector units tall whatever the style's font size; a size of
		// 24 at scale 1 gives 0.75.
		float scale = 18f * getVectorScale() / fontSize;
		label.setFiltering(1);
		label.setScaleX(scale);
		label.setScaleY(scale);
		getContentContainer().addChild(label);
		updateLabel();
	}

	@Override
	protected void doDispose() {
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.momentModelDelta != null && delta.momentModelDelta.location != null) {
			updateLabel();
		} else if (delta.light) {
			refresh();
		}
	}

	private void updateLabel() {
		// The label exists only after doAttach, so any model change that comes earlier is ignored
		// here.
		if (label != null) {
			String name = stageModel.getLocation().getInfo().getName();
			// A null name becomes empty text, so the label shows nothing instead of failing.
			if (name == null) name = "";
			float vectorScale = this.getVectorScale();
			label.setText(name);
			// The label's scaled width is used to center it on x = 403 vector units.
			float x = 403 * vectorScale - label.getWidth() * label.getScaleX() / 2;
			label.setX(x);
			// Subtracting the scaled height puts the label's bottom edge at y = 70 vector units.
			float y = 70 * vectorScale - label.getHeight() * label.getScaleY();
			label.setY(y);
			refresh();
		}
	}

	private void refresh() {
	}
}
