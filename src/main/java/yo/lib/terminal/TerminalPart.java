/*
 * A static object named "terminal_mc" at distance 280 that carries a TerminalLabelPart. On each
 * update it tints its body and snow for distance and shows its lights only when it is dark for
 * humans.
 */
package yo.lib.terminal;

import rs.lib.render.DisplayObject;

import yo.lib.stage.landscape.parts.StaticObjectPart;

public class TerminalPart extends StaticObjectPart {
	public TerminalPart() {
		super("terminal_mc", 280.0f);
		add(new TerminalLabelPart());
	}

	@Override
	protected void doUpdate() {
		// The lights are on exactly when the scene is dark for a human viewer.
		boolean hasLight = stageModel.light.isDarkForHuman();

		DisplayObject body = getContentContainer().getChildByName("body_mc");
		if (body != null) {
			DisplayObject snowDisplayObject = getContentContainer().getChildByName("snow_mc");
			if (snowDisplayObject != null) {
				setDistanceColorTransform(snowDisplayObject, 280, "snow");
			}
		} else {
			// Without a body_mc child, the whole content container is tinted as ground instead,
			// and no snow lookup is made.
			body = getContentContainer();
		}
		setDistanceColorTransform(body, 280, "ground");

		DisplayObject lights = getContentContainer().getChildByName("lights_mc");
		// lights_mc is expected to exist, since it is used without a null check, unlike the body
		// and snow children.
		lights.setVisible(hasLight);
		if (hasLight) {
			setDistanceColorTransform(lights, 280, "light");
		}
	}

}
