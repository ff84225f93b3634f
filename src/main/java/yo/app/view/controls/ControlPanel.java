package yo.app.view.controls;

import rs.lib.ui2.Container;

import yo.app.AppController;

/**
 * Panel of controls pinned above the bottom toolbar of the main screen. The screens create it,
 * call init once and lay it out from its size; it holds no control of its own yet, so it keeps a
 * zero height.
 */
public class ControlPanel extends Container {
	private final AppController app;

	public ControlPanel(AppController app) {
		this.app = app;
		name = "controlPanel";
	}

	public void init() {
		// Marks the layout stale so the next pass measures its zero height.
		invalidate();
	}
}
