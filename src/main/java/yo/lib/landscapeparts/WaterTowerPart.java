/*
 * Shows a water tower with a garland and a label carrying the current location's name. On attach
 * it adds the label to the content container and lays it out. updateLabel splits the name into at
 * most two lines, picks a smaller font for wider text, centres the label, then recolours. A full
 * stage change reruns the layout, while a light change only recolours.
 */
package yo.lib.landscapeparts;

import java.util.ArrayList;

import rs.lib.color.ColorTransform;
import rs.lib.font.TextField;
import rs.lib.font.TextStyle;
import rs.lib.render.DisplayObject;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.stage.model.YoStageModelDelta;

public class WaterTowerPart extends LandscapePart {

	private float[] airColorTransform = ColorTransform.createIdentity();
	private TextField label;
	private DisplayObject bodyDob;
	private DisplayObject snowDob;

	public WaterTowerPart() {
		super("waterTower");
		// The garland is a child part at distance 1200, the same distance used for the tower's
		// colour transforms.
		GarlandPart w = new GarlandPart("garland");
		w.setDistance(1200f);
		w.setStyle(4);
		w.frameFraction = 0.5f;
		add(w);
	}

	@Override
	protected void doAttach() {
		bodyDob = getContentContainer().getChildByName("body");
		snowDob = getContentContainer().getChildByName("snow");
		TextStyle textStyle = getLandscape().getYoStage().mediumFontStyle;
		label = new TextField(textStyle);
		label.name = "label";
		label.setColor(0);
		label.setFiltering(1);
		getContentContainer().addChild(label);

		updateLabel();
	}

	@Override
	protected void doDetach() {
		getContentContainer().removeChild(label);
		label.dispose();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if(delta.all) {
			updateLabel();
			return;
		}
		if(delta.light) {
			updateColorTransforms();
		}
	}

	private void updateLabel() {
		String text = stageModel.getLocation().getInfo().getName();
		if(text == null) text = "";
		label.setText(text);
		float fontSize = label.style.fontSize;
		float vectorScale = getLandscape().getVectorScale();
		float targetFontSize = 12 * vectorScale;
		// The base scale makes the style's font render at 12 * vectorScale; for example, a 24 font
		// at vectorScale 1 gives 0.5.
		float scale = targetFontSize/fontSize;
		label.setText(text);
		label.setScaleX(scale);
		label.setScaleY(scale);
		int lineWidth = (int)(label.getWidth()*scale);

		// construct lines
		ArrayList<String> lines = new ArrayList<String>();
		// Only the first space splits the name. With no space, the first hyphen splits it and
		// stays on the first line; otherwise an over-wide name is cut at its middle. "New York"
		// becomes "New" and "York".
		int p = text.indexOf(" ");
		if(p != -1) {
			lines.add(text.substring(0, p));
			lines.add(text.substring(p + 1));
		}
		else {
			p = text.indexOf("-");
			if(p != -1) {
				lines.add(text.substring(0, p + 1));
				lines.add(text.substring(p + 1));
			}
			else if(lineWidth*scale > 62*vectorScale) {
				p = (int)(text.length()/2f);
				lines.add(text.substring(0, p));
				lines.add(text.substring(p));
			}
			else
				lines.add(text);
		}

		// join the lines and find the widest one
		text = "";
		int maxWidth = 0;
		// Each line is measured on its own to find the widest, while the lines are joined with
		// newlines for display.
		for(int i = 0, n = lines.size(); i < n; i++) {
			if(i != 0)
				text += "\n";
			String line = lines.get(i);
			label.setText(line);
			int w = (int)(label.getWidth()*scale);
			if(w > maxWidth)
				maxWidth = w;
			text += line;
		}

		// reduce the font size for wider text
		int fontSz = 14;
		if(maxWidth > 36*vectorScale)
			fontSz = 12;
		if(maxWidth > 50*vectorScale)
			fontSz = 10;
		if(maxWidth > 60*vectorScale)
			fontSz = 8;
		if(maxWidth > 120*vectorScale)
			fontSz = 4;

		// A size of 14 keeps the base scale, and 10 shrinks it to 10/14 of the base.
		scale = fontSz*scale/14f;
		label.setScaleX(scale);
		label.setScaleY(scale);

		float cx = 40*getLandscape().getVectorScale();
		float cy = 43*getLandscape().getVectorScale();
		label.setText(text);
		// Centres the label on (40, 43) * vectorScale using its scaled size.
		label.setX(cx - label.getWidth()*scale/2);
		label.setY(cy - scale*label.getHeight()/2);

		updateColorTransforms();
	}

	private void updateColorTransforms() {
		stageModel.findColorTransform(airColorTransform, 1200);
		bodyDob.setColorTransform(airColorTransform);
		label.setColorTransform(airColorTransform);
		// The label is tinted like the body and then drawn at 40% opacity.
		label.setAlpha(0.4f);
		if(snowDob != null) {
			stageModel.findColorTransform(airColorTransform, 1200, "snow");
			snowDob.setColorTransform(airColorTransform);
		}
	}
}
