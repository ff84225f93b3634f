/*
 * Lazily builds a TimeIndicator bound to the model's current moment and the host view's conflict
 * layer. The first ensureIndicator call creates it, and later calls return the cached instance.
 */
package yo.app.view.hud2;

import yo.app.model.ModelHolder;
import yo.lib.ui.TimeIndicator;

public class BottomPanel {
	private MainView host;
	private TimeIndicator indicator;

	public BottomPanel(MainView host) {
		this.host = host;
	}

	private TimeIndicator createIndicator() {
		ModelHolder model = host.getApp().getModel();
		indicator = new TimeIndicator(model.getMomentModel().moment);
		indicator.setHudReadConflict(host.getConflictLayer());
		return indicator;
	}
	
	public void refresh() {
		if(indicator == null) return;
		
		
	}
	
	public TimeIndicator getIndicator() {
		// Returns null until ensureIndicator has run.
		return indicator;
	}

	public TimeIndicator ensureIndicator() {
		if (indicator != null) {
			return indicator;
		}

		indicator = createIndicator();
		return indicator;

	}
}
