/*
 * Draws a glow sprite at the sun's position. Its size and opacity follow the sun's elevation and
 * are reduced by landscape occlusion, distant mist and overcast. The box listens to sky change
 * events only while its content is visible, and each event just invalidates, so doValidate
 * recomputes everything. The sun point goes from classic-sky space to global coordinates for the
 * landscape's shine-through test, then into this stage's local space to place the glow. init must
 * run before validation, because doValidate uses myGlow.
 */
package yo.lib.stage.sky.space;

import rs.lib.color.ColorTransform;
import rs.lib.color.HslColor;
import rs.lib.color.HslConverter;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.ImageSprite;
import rs.lib.render.Point2;
import rs.lib.render.Stage;
import rs.lib.ui3.DisplayUtil;
import rs.lib.util.NumberUtil;

import yo.lib.stage.StagePartBox;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.ILandscapeModel;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SunGlowAlphaInterpolator;
import yo.lib.stage.sky.model.SunGlowScaleInterpolator;

public class SunGlowBox extends StagePartBox {
	private ImageSprite myGlow;
	/**
	 * Kept as a field so the same listener instance can be removed and added again.
	 */
	private EventListener onSkyChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};

	private HslColor myTempHsl = new HslColor();
	private Point2 myTempPoint = new Point2();

	public SunGlowBox(YoStage yoStage) {
		super(yoStage);
	}

	public void init() {
		myGlow = new ImageSprite(myYoStage.getTextures().skyAtlasTask.getAtlas().getRegion("glow"));
		myGlow.setPivotX(myGlow.getWidth() / 2.0F);
		myGlow.setPivotY(myGlow.getHeight() / 2.0F);
		if (myGlow != null) {
			myGlow.setVisible(false);
			addChild(myGlow);
		}
	}

	@Override
	protected void doDispose() {
	}

	@Override
	protected void doContentVisible(boolean visible) {
		SkyModel sky = getModel().getSkyModel();
		// Removing first means repeated calls with visible = true never register the listener
		// twice.
		sky.onChange.remove(onSkyChange);
		if (visible) {
			sky.onChange.add(onSkyChange);
		}
	}

	@Override
	protected void doLayout() {
	}

	@Override
	protected void doValidate() {
		boolean visible = false;
		SkyModel sky = getModel().getSkyModel();
		ILandscapeModel landscape = getModel().getLandscapeModel();
		visible = sky.isSunVisible();
		// When there is a landscape, it can suppress the glow through wantSky.
		if ((visible) && (landscape != null)) {
			visible = landscape.wantSky();
		}
		if (!visible) {
			myGlow.setVisible(false);
			return;
		}
		sky.getSunPoint(myTempPoint);
		DisplayUtil.localToGlobalInto(myYoStage.getClassicSky(), myTempPoint, myTempPoint);
		float shineThroughLevel = 1.0F;
		if (landscape != null) {
			// Sun radius in sky units; getExtentX converts it to this box's horizontal extent
			// before the shine-through query.
			float radiusCore = sky.getSunDiameter() * sky.getScale() / 2.0F;
			float sunRadius = DisplayUtil.getExtentX(this, radiusCore);
			shineThroughLevel = landscape.getSunShineThroughLevel(myTempPoint.x, myTempPoint.y, sunRadius);
			visible = shineThroughLevel > 0.0F;
		}
		DisplayUtil.globalToLocalInto(myYoStage, myTempPoint, myTempPoint);
		float x = myTempPoint.x;
		float y = myTempPoint.y;
		float overcastPhase = getModel().getWeather().sky.getOvercastTransitionPhase();
		// A completed overcast transition hides the glow entirely.
		if (overcastPhase == 1.0F) {
			visible = false;
		}
		myGlow.setVisible(visible);

		if (visible) {
			float elevation = sky.getSunScreenElevation();
			float shine = seenLevelToShineLevel(shineThroughLevel);
			int mistColor = getModel().air.distanceMistCover(4500.0F);
			// Top byte of the mist colour, an alpha from 0 to 255.
			float ta = mistColor >> 24 & 0xFF;
			float mistFactor = 1.0F;
			if (ta > 0.0F) {
				// Maps mist alpha 180 to 1 and 255 to 0; for example, 217.5 gives 0.5.
				mistFactor = NumberUtil.interpolate(ta, 180.0F, 255.0F, 1.0F, 0.0F);
			}
			float alpha = SunGlowAlphaInterpolator.instance.get(elevation) * 0.8F * shine * mistFactor;
			// Overcast fades the glow twice as fast as its phase: 0.25 halves the alpha, and 0.5
			// or more removes it.
			alpha *= (1.0F - Math.min(1.0F, overcastPhase * 2.0F));
			float scale = SunGlowScaleInterpolator.instance.get(elevation);
			myGlow.setScaleX(sky.getScale() * scale * 15.0F);
			myGlow.setScaleY(scale * sky.getScale() * 15.0F);
			myGlow.setX(x);
			myGlow.setY(y);
			HslConverter.rgbToHsl(sky.getSunColor(), myTempHsl);
			// Saturation is scaled by 1 - 2 * overcastPhase, so a phase of 0.25 halves it.
			myTempHsl.setSaturation(myTempHsl.getSaturation() * (1.0F - overcastPhase * 2.0F));
			int color = HslConverter.hslToRgb(myTempHsl);
			float[] m = Stage.getCurrent().viewMatrix;
			ColorTransform.setBlendAlpha(m, color, mistColor, alpha);
			myGlow.setColorTransform(m);
		}
	}

	private float seenLevelToShineLevel(float seenLevel) {
		float shineLevel;
		// Seen levels above 0.7 give full shine, and lower levels scale linearly from there. Any
		// nonzero result below 0.4 is raised to 0.4; for example, 0.14 gives 0.2, which becomes
		// 0.4, while 0 stays 0.
		if (seenLevel > 0.7D) {
			shineLevel = 1.0F;
		} else {
			shineLevel = seenLevel / 0.7F;
		}
		if ((shineLevel != 0.0F) && (shineLevel < 0.4D)) {
			shineLevel = 0.4F;
		}
		return shineLevel;
	}
}
