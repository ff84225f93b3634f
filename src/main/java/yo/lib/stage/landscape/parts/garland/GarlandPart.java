/*
 * Shows a light-garland effect as a landscape part: a Garland is built on attach, and only when a
 * display object exists, then disposed on detach. Lamp scale, glow alpha and style set before
 * attach are stored in the myInit fields and copied in at attach. While a garland exists, the
 * setters write to it directly. Each light or distance change recomputes the lamp tint from the
 * stage model.
 */
package yo.lib.stage.landscape.parts.garland;

import rs.lib.color.ColorTransform;

import yo.lib.effects.garland.Garland;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class GarlandPart extends LandscapePart {
	private Garland myGarland;
	/**
	 * Scratch buffer that findColorTransform refills on every light update and then passes to the
	 * garland.
	 */
	float[] lampCtv = ColorTransform.createIdentity();

	/**
	 * The values -1 and NaN mean "keep the Garland's own default". These fields are read only in
	 * doAttach, so changing them afterwards does not reach a live garland.
	 */
	public int period = -1;
	public float offPhase = Float.NaN;
	public float frameFraction = Float.NaN;
	private float myInitLampScale = 1;
	private float myInitGlowAlpha = 1;
	private int myInitStyle = 1;

	public GarlandPart(String name) {
		super(name);
		myDistance = 1000;
	}

	@Override
	protected void doAttach() {
		// With no display object no garland is created, so updateLight returns early and the
		// setters keep storing into the init fields.
		if(myDob != null) {
			myGarland = new Garland(getContentContainer(), getLandscape().getStageModel().ticker);
			myGarland.setNewYearMonitor(stageModel.newYearMonitor);
			myGarland.setPlay(isPlay());
			myGarland.lampScale = myInitLampScale;
			myGarland.glowAlpha = myInitGlowAlpha;
			myGarland.setStyle(myInitStyle);
			if(period != -1) myGarland.period = period;
			if(!Float.isNaN(offPhase)) myGarland.offPhase = offPhase;
			if(!Float.isNaN(frameFraction)) myGarland.frameFraction = frameFraction;
			updateLight();
		}
	}
	
	@Override
	protected void doDetach() {
		if(myGarland != null) {
			myGarland.dispose();
			// Clearing the reference sends later setter calls back to the init fields, which a
			// later attach will apply.
			myGarland = null;
		}
	}

	@Override
	protected void doPlay(boolean play) {
		if(myGarland != null) {
			myGarland.setPlay(play);
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if(delta.all || delta.light) {
			updateLight();
		}
	}

	private void updateLight() {
		if(myGarland == null) return;
		stageModel.findColorTransform(lampCtv, myDistance, "light");
		boolean isDark = stageModel.light.isDarkForHuman();
		myGarland.updateLight(lampCtv, isDark);
	}
	
	public void setLampScale(float lampScale) {
		if(myGarland != null) {
			myGarland.lampScale = lampScale;
		}
		else {
			myInitLampScale = lampScale;
		}
	}
	
	public void setGlowAlpha(float glowAlpha) {
		if(myGarland != null) {
			myGarland.glowAlpha = glowAlpha;
		}
		else {
			myInitGlowAlpha = glowAlpha;
		}
	}
	
	@Override
	public void setDistance(float distance) {
		// The super call must come first, because updateLight reads myDistance.
		super.setDistance(distance);
		updateLight();
	}
	
	public void setStyle(int style) {
		if(myGarland != null) {
			myGarland.setStyle(style);
		}
		else {
			myInitStyle = style;
		}
	}
	
	public Garland getGarland() {
		return myGarland;
	}
}
