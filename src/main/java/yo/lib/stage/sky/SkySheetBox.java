/*
 * Paints the sky background as a vertical gradient of up to three color quads, rebuilt from the
 * sky model's gradient whenever the model changes or content becomes visible.
 */
package yo.lib.stage.sky;

import java.util.ArrayList;

import rs.lib.event.ValueEvent;
import rs.lib.gradient.ColorPoint;
import rs.lib.render.ColorRect;
import rs.lib.render.DisplayObjectContainer;

public class SkySheetBox extends SkyPartBox {

	private ColorRect[] myQuads;

	private DisplayObjectContainer myContainer;

	public SkySheetBox(Sky mySky) {
		super(mySky);
		
		myContainer = new DisplayObjectContainer();
		addChild(myContainer);

		float w = myWidth;
		float h = myHeight;
		
		myQuads = new ColorRect[3];
		for (int i = 0; i < 3; i++) {
			ColorRect quad = new ColorRect();
			quad.name = "quad_" + i;
			quad.setWidth(w);
			quad.setHeight(h);
			myQuads[i] = quad;
			myContainer.addChild(quad);
		}
		
	}

	@Override
	protected void doSkyChange(ValueEvent event) {
		update();
	}

    @Override
    protected void doContentVisible(boolean visible)
    {
    	if (visible) update();
    }

    private void update() {
		// At overcast transition phase 1 the sheet is hidden, and it is also hidden when content
		// is not visible; otherwise it is invalidated so that doValidate redraws it.
		boolean thisVisible = getStageModel().momentModel.weather.sky.getOvercastTransitionPhase() != 1;
		if (thisVisible) thisVisible = isContentVisible();

		myContainer.setVisible(thisVisible);
		if (!thisVisible) return;
		invalidate();
	}
    
    @Override
    protected void doValidate() {
		float h = getHeight();
		ArrayList<ColorPoint> colorPoints = getSkyModel().getGradient();
		
		// The gradient needs one to four points, since each pair of neighbouring points fills one
		// of the three quads.
		int cn = colorPoints.size();
		ColorPoint cp = colorPoints.get(0);
		int topColor = cp.color;
		
		float y = 0;
		float y2;
		for (int i = 1; i < cn; i++) {
			cp = colorPoints.get(i);
			ColorRect quad = myQuads[i - 1];
			quad.setVisible(true);
			// Ratios run from 0 to 255 down the height; with h 400 and ratios 0, 128 and 255, the
			// quads span 0 to 200 and 200 to 400.
			y2 = (int)Math.floor((h * cp.ratio / 255f));
			int bottomColor = cp.color;
			
			quad.setVertexColor(0, topColor);
			quad.setVertexColor(1, topColor);
			quad.setVertexColor(2, bottomColor);
			quad.setVertexColor(3, bottomColor);

			quad.setX(0);
			quad.setY(y);
			quad.setWidth(Math.round(getWidth()));
			quad.setHeight(Math.round((y2 - y)));
			y = y + quad.getHeight();
			
			topColor = cp.color;
		}
		
		// Quads beyond the last point pair are hidden, for example index 2 when there are three
		// points.
		for (int i = cn - 1; i < myQuads.length; i++) {
			myQuads[i].setVisible(false);
		}
	}
    
}
