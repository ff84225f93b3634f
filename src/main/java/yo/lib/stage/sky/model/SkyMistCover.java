/*
 * Supplies the mist colour and alpha across the sky height of a SkyModel as a two-point gradient.
 * The top point takes the air model's mist at the sky's top distance, and the bottom point takes
 * its mist at the horizon distance. The gradient is rebuilt lazily after air or full stage changes
 * mark it invalid. Vertical positions are mapped onto the gradient's 0..255 ratio range, and
 * dispose must be called to detach the stage listener.
 */
package yo.lib.stage.sky.model;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.color.ColorAlpha;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.gradient.ColorPoint;
import rs.lib.gradient.GradientUtil;

import yo.lib.stage.model.AirModel;
import yo.lib.stage.model.ILandscapeModel;
import yo.lib.stage.model.YoStageModelDelta;

public final class SkyMistCover {
	private boolean myGradientValid = false;
	/**
	 * The two points are overwritten in place on each rebuild, so all callers share this same
	 * list.
	 */
	private ArrayList<ColorPoint> myGradient;
	private ColorAlpha myTempAlphaColor = new ColorAlpha();
	private SkyModel mySkyModel;
	
	private EventListener onStageChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)event).value;
			if(delta.all || delta.air) {
				invalidate();
			}
		}
	};
	
	public SkyMistCover(SkyModel skyModel) {
		mySkyModel = skyModel;
		skyModel.stageModel.onChange.add(onStageChange);
		
		ArrayList<ColorPoint> gradient = new ArrayList<ColorPoint>();
		gradient.add(new ColorPoint(0xffffff, 0f, 0f));
		gradient.add(new ColorPoint(0xffffff, 255f, 0f));
		myGradient = gradient;
	}
	
	public void dispose() {
		mySkyModel.stageModel.onChange.remove(onStageChange);
	}
	
	public ArrayList<ColorPoint> getAlphaGradient() {
		ArrayList<ColorPoint> value;
		// Null tells callers that no mist should be drawn.
		if(!toShowMist()) value = null;
		else {
			if(!myGradientValid) {
				myGradientValid = true;
		
				ArrayList<ColorPoint> gradient = myGradient;
				
				AirModel airModel = mySkyModel.stageModel.air;
				
				float dist = SkyModel.TOP_DISTANCE;
				airModel.distanceMistAlphaColor(dist, myTempAlphaColor);
				ColorPoint p = gradient.get(0);
				p.color = myTempAlphaColor.color;
				p.ratio = 0;
				p.alpha = myTempAlphaColor.alpha;
				
				dist = SkyModel.HORIZON_DISTANCE;
				airModel.distanceMistAlphaColor(dist, myTempAlphaColor);
				p = gradient.get(1);
				p.color = myTempAlphaColor.color;
				p.ratio = 255;
				p.alpha = myTempAlphaColor.alpha;
			}
			
			value = myGradient;
		}
		return value;
	}
	
	private ColorAlpha getAlphaColorForRatio(float ratio, ColorAlpha c) {
		ColorAlpha color;
		ArrayList<ColorPoint> gradient = getAlphaGradient();
		if(gradient == null) color = null;
		else {
			color = GradientUtil.getLinearAlphaColor(gradient, ratio, c);
			if(color == null) {
				Log2.error("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=" + ratio + ", gradient array...\n" + gradient);
				// When no point matches, the fallback is white with zero alpha, so no mist shows.
				color = new ColorAlpha(0xffffff, 0f);
			}
		}
		return color;
	}
	
	public ColorAlpha getAlphaColorForY(float horizontalY) {
		return getAlphaColorForY(horizontalY, null);
	}
	
	public ColorAlpha getAlphaColorForY(float horizontalY, ColorAlpha c) {
		float skyHeight = mySkyModel.getHeight();
		float y = horizontalY;
		if(y < 0) {
			y = 0;
		}
		else if(y > skyHeight) {
			y = skyHeight;
		}
		// y is clamped to 0..skyHeight first; for example, skyHeight 400 and y 100 give a ratio of
		// 63.75.
		float ratio = y/skyHeight*255f;
		return getAlphaColorForRatio(ratio, c);
	}
	
	private boolean toShowMist() {
		ILandscapeModel landscapeModel = mySkyModel.stageModel.getLandscapeModel();
		boolean doShow = true;
		if(landscapeModel != null) {
			boolean wantMist = landscapeModel.wantMist();
			// Without a landscape model mist is shown; with one, it shows only when the landscape
			// asks for sky mist and not for its own mist.
			if(!landscapeModel.wantSkyMist() || wantMist) doShow = false;
		}
		return doShow;
	}
	
	public void invalidate() {
		myGradientValid = false;
		// Also tells the sky model that its mist must be redrawn.
		mySkyModel.invalidateMist();
	}
}
