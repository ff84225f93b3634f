/*
 * Draws a thin horizontal strip along the bottom edge of the host forecast panel. The strip's
 * thickness is fixed at twice the UI scale when the outline is added. update then stretches it to
 * the host's current width.
 */
package yo.lib.ui.forecastPanel;

import rs.lib.render.ColorRect;
import rs.lib.render.DisplayObjectContainer;

public class DayOutline extends DisplayObjectContainer {
	private ForecastPanel myHost;
	int mySize;
	private ColorRect myTimeTop;
	private ColorRect myTop;
	private ColorRect myBottom;
	private ColorRect myLeftTimeTop;
	private ColorRect myRightDayEdge;
	private ColorRect myLeftDayEdge;
	private ColorRect myRightTimeEdge;
	private ColorRect myLeftTimeEdge;
	private ColorRect myRightTimeTop;

	public DayOutline(ForecastPanel host) {
		myHost = host;
	}

	protected void doAdded() {
		super.doAdded();
		// Truncated to whole pixels; scale 1.5 gives 3.
		mySize = (int)(stage.getUiManager().scale * 2);
		
		myTimeTop = new ColorRect();
		myTimeTop.setHeight(mySize);
		addChild(myTimeTop);
	}

	public void update() {
		myHost.getSelectedTile();
		myTimeTop.setX(0);
		myTimeTop.setWidth(myHost.getWidth());
		myTimeTop.setY(myHost.getHeight() - mySize);
	}
}
