/*
 * Sizes its first child, a PlaneBox, to full width and half its own height.
 */
package yo.lib.stage.sky.planes;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;

public class PlaneBoxContainer extends SkyPartBox {

	public PlaneBoxContainer (Sky parent) {
		super(parent);
	}
	
	@Override
	protected void doLayout() {
		PlaneBox child = (PlaneBox)getChildAt(0);
		child.setSize(getWidth(), getHeight() * .5f);
	}
}
