/*
 * Holds the app's GL view and main stage view, and reaches the root stage through the GL view's
 * renderer, so glView must be set before any stage access. initStageView picks the screen
 * controller by device class: TV, compact or tablet. It inserts that controller at index 0 of the
 * root stage, ahead of any children already there.
 */
package yo.app.view;

import rs.lib.Constants2;
import rs.lib.render.RenderContext;
import rs.lib.render.Stage;

import yo.app.AppController;
import yo.app.view.hud2.MainView;
import yo.app.view.phone.PhoneScreenController;
import yo.app.view.tablet.AppTabletScreenController;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.tv.TabletScreenController;

/**
 * Shortcut to gl view components.
 *
 */
public class StageViewHolder {
	private AppController app;
	public WaitScreen waitScreen;
	public MainView stageView;
	public AppGLSurfaceView glView;
	
	public StageViewHolder(AppController app) {
		this.app = app;
	}
	
	public void dispose() {
		if (stageView != null) {
			stageView.dispose();
			stageView = null;
		}
		// dispose needs glView to be set. The GL view is released after the stage view.
		glView.release();
		glView = null;
	}

	public void initStageView() {
		MainView view;
		if (Constants2.tv) {
			view = new TabletScreenController(app);
		}
		else if (Constants2.compact) {
			view = new PhoneScreenController(app);
		}
		else {
			view = new AppTabletScreenController(app);
		}
		stageView = view;
		getRootContainer().addChildAt(view, 0);
	}
	
	public Stage getStage() {
		return getRootContainer();
	}

	public RenderContext getRenderContext() {
		return glView.renderer;
	}
	
	public Stage getRootContainer() {
		// Returns null once the GL view's renderer has been released.
		return glView.renderer == null ? null : glView.renderer.stage;
	}
}
