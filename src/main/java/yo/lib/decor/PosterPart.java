/*
 * Fills a sign's "stub" area with a random poster image from the land, "Poster1" to "Poster10" or
 * always "Poster6" when Log.isDebug is set, scaled to cover the stub and clipped to it.
 * updateColors tints an optional "snow" child, the "body" and the poster "container" with separate
 * transforms at distance 205.
 */
package yo.lib.decor;

import rs.lib.Log;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.IntRect;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Screen poster or advertising sign
 */
public class PosterPart extends LandscapePart {
	private ImageSprite poster;
	private float stubHeight;
	private ImageSprite myStub;
	private IntRect clipRect = new IntRect();
	public PosterPart (String landscapePartId) {
		super(landscapePartId);
	}
	@Override
	protected void doInit () {
		setDistance(205);
	}
	@Override
	protected void doAttach () {
		int n = 1 + (int)(Math.random() * 10);
		if (Log.isDebug) n = 6;
		String id = "Poster" + n;
		DisplayObjectContainer container = (DisplayObjectContainer)getContentContainer().getChildByName("container");
		ImageSprite stub = (ImageSprite)container.getChildByName("stub");
		// The stub leaves the container on the first attach, so later attaches fall back to the
		// reference kept in myStub.
		if (stub == null) stub = myStub;
		else myStub = stub;
		poster = (ImageSprite)getLandscape().getLand().buildDobForKey(id);
		// If the land has no image for the key, the stub stays and no initial tint is applied.
		if (poster != null) {
			stubHeight = stub.getHeight();
			// Scale first fits the height, then widens if the width would fall short, e.g. stub
			// 100x50 and poster 80x100 give 0.5, width 40 < 100, so scale becomes 100/80 = 1.25.
			float scale = stubHeight / poster.getHeight();
			if (stub.getWidth() > poster.getWidth() * scale) {
				scale = stub.getWidth() / poster.getWidth();
			}
			poster.setScaleX(scale);
			poster.setScaleY(scale);
			// move poster behind the canvas and remove stub dob
			poster.setX((float)(-Math.random() * (poster.getWidth() - stub.getWidth())));
			// A random negative x shows a random horizontal slice of the wider poster; y centres
			// it vertically on the stub.
			poster.setY(stub.getHeight()/2 - poster.getHeight()/2);
			container.setClipRect(clipRect);
			// The clip rectangle is the stub's size at the container's origin, so only the stub
			// area of the poster shows.
			clipRect.x = 0;
			clipRect.y = 0;
			clipRect.width = stub.getWidth();
			clipRect.height = stub.getHeight();
			container.addChildAt(poster, 0);
			if (stub.parent != null) container.removeChild(stub);
			refresh();
		}
	}
	
	@Override
	protected void doDetach () {
		// nothing to do here
	}
	
	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if (delta.all) refresh();
		else if (delta.light) updateColors();
	}

	private void refresh () {
		updateColors();
	}

	private void updateColors () {
		DisplayObject target = getContentContainer().getChildByName("snow");
		float[] m;
		if (target != null) {
			m = target.requestColorTransform();
			stageModel.findColorTransform(m, 205, "snow");
			target.applyColorTransform();
		}
		target = getContentContainer().getChildByName("body");
		m = target.requestColorTransform();
		stageModel.findColorTransform(m, 205);
		target.applyColorTransform();

		target = getContentContainer().getChildByName("container");
		m = target.requestColorTransform();
		stageModel.findColorTransform(m, 205, "light");
		target.applyColorTransform();
	}
}
