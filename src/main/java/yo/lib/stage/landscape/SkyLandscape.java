/*
 * A built-in landscape of only sky, land and balloons, built from a manifest created in code
 * rather than loaded. Layout scales the sky model by screen density and sizes it to the viewport
 * or to the manifest horizon. It then attaches and lays out the part tree, and fires onResize only
 * when the viewport size changed.
 */
package yo.lib.stage.landscape;

import rs.lib.Constants2;
import rs.lib.Range;
import rs.lib.event.Event;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.sky.model.SkyModel;

public class SkyLandscape extends Landscape {
	public static final String ID = "com.yowindow.sky";
	private static final String NAME = "Sky";

	public SkyLandscape(YoStage stage) {
		info = new LandscapeInfo(ID);
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.setName(NAME);
		info.setManifest(manifest);
		name = "SkyLandscape";
		init(stage, info);
	}

	@Override
	protected void doInit() {
		mySkyPart = new SkyPart("sky");
		getRootPart().add(mySkyPart);
		myLandPart = new LandPart("land");
		getRootPart().add(myLandPart);
		BalloonsPart balloons = new BalloonsPart("balloons");
		balloons.zRange = new Range(300, 800);
		myRootPart.add(balloons);
	}

	@Override
	protected void doDispose() {

	}

	@Override
	protected void doLayout() {
		if (!isContentVisible() || getHost() == null) return;
		SkyModel sky = getHost().getStageModel().getSkyModel();
		if (sky != null) {
			// Scale is 1.2 at 160 dpi and grows in proportion, e.g. 320 dpi gives 2.4; sky sizes
			// are divided by it to get unscaled units.
			float scale = 1.2f * (Constants2.screenDpi / 160);
			sky.setScale(scale);
			sky.setLocation(0, 0);
			float h = myViewportHeight / scale;
			int horizonLevel = info.getManifest().getHorizonLevel();
			// A horizon level of -1 means none is set, so the sky then fills the whole viewport
			// height.
			if (horizonLevel != -1) h = horizonLevel / scale;
			sky.setSize(myViewportWidth / scale, h);
		}

		boolean changed = myWidth != myViewportWidth || myHeight != myViewportHeight;

		if (changed) {
			myWidth = myViewportWidth;
			myHeight = myViewportHeight;
		}

		if (!myRootPart.isAttached()) {
			myRootPart.attach();
		}
		if (myRootPart.isStarted()) {
			myRootPart.layout();
		}

		if (changed) {
			onResize.dispatch((Event) null);
		}
	}

	@Override
	protected float doGetSunShineThroughLevel(float cloudDensity, float windowFactor, float environmentDarknessFactor) {
		return 1f;
	}

	@Override
	public String toString() {
		return "SkyLandscape";
	}
}
