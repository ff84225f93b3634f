/*
 * Tints a shadow layer for its distance under the current light and fades it with the ambient
 * light's lightness. Each full or light change recomputes both colour and alpha; the layer is set
 * non-interactive on attach.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.color.HslColor;
import rs.lib.color.HslConverter;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.NumberUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class ShadowPart extends LandscapePart {
	private HslColor myTempHsl = new HslColor();
	public ShadowPart(String name, float distance) {
		super(name);
		myDistance = distance;
	}

	@Override
	protected void doAttach() {
		update();
		((DisplayObjectContainer)getDob()).setInteractive(false);
	}

	@Override
	protected void doDetach() {
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			update();
		}
	}

	private void update() {
		YoStageModel m = stageModel;
		float[] colorTransform = getDob().requestColorTransform();
		m.findColorTransform(colorTransform, myDistance);
		getDob().applyColorTransform();
		
		HslConverter.rgbToHsl(m.light.getAmbientLightColor(), myTempHsl);
		
		// Lightness is interpolated over the 0.7 to 0.4 range into 1 to 0 and then scaled by 0.72,
		// so an interpolated 1 gives alpha 0.72 and an interpolated 0 hides the shadow.
		float alpha = NumberUtil.interpolate(myTempHsl.getLightness(), 0.7f, 0.4f, 1, 0) * 0.72f;
		getDob().setAlpha(alpha);
	}
}
