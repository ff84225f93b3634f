/*
 * Green vertical bar whose size, LINE_WIDTH scaled by the DPI factor wide and 20 high, is set when
 * staged.
 */
package yo.lib.ui.timeBar;

import rs.lib.render.ColorRect;

public class LiveMark extends ColorRect {
    public static final float LINE_WIDTH = 3;

	public LiveMark (TimeBar host) {
		super();
		setColor(0x2fa900);
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		setSize(LINE_WIDTH * stage.getUiManager().dpiScale, 20);
	}


}
