/*
 * Shows the loading state of the current landscape's content as a status line, a progress bar and
 * a retry button in a flow layout. The panel subscribes to the stage's landscape-change signal and
 * to the start, progress and finish signals of the landscape's content task. When the landscape
 * changes, the task subscriptions move to the new one, and doDispose removes them all. refresh
 * derives every part of the panel from the task and from the stage's load error, while the
 * progress listener updates only the bar.
 */
package yo.app.view.hud2;

import android.text.TextUtils;

import rs.lib.Constants2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.CompositeTask;
import rs.lib.ui2.ContentControl;
import rs.lib.ui2.IconLabelButton;
import rs.lib.ui2.LayoutContainer;
import rs.lib.ui2.ProgressBar2;
import rs.lib.ui2.UiManager;
import rs.lib.ui2.layout.FlowLayout;
import yo.lib.YoApp;
import yo.lib.stage.LandscapeChangeEvent;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.host.skins.WidgetStyler;

public class LandscapePanel extends ContentControl {
	private final IconLabelButton retryButton;
	private MainView host;
	private ProgressBar2 progressBar;
	private IconLabelButton statusText;
	/**
	 * This is the landscape whose content task currently holds this panel's listeners. doDispose
	 * and landscapeChangeListener remove the listeners through it.
	 */
	private Landscape landscape;

	public LandscapePanel(MainView activity) {
		// The layout comes from a static method because the super call runs before any instance
		// field is set.
		super(new LayoutContainer(createLayout(activity)));
		host = activity;
		name = "landscapePanel";
		// The panel stays hidden until refresh finds a running load or an error.
		setVisible(false);

		UiManager uim = host.stage.getUiManager();
		float density = uim.scale;

		IconLabelButton statusText = new IconLabelButton();
		statusText.name = "yo-transparent-button";
		statusText.setAlphaStyle("alpha");
		statusText.setColorStyle("color");
		// The status text is only a label, so it takes no touches.
		statusText.setInteractive(false);
		statusText.init();
		statusText.ensureLabel().setStyle(((WidgetStyler) uim.dispatcher).getSmallFontStyle());
		statusText.setVisible(false);
		getContent().addChild(statusText);
		this.statusText = statusText;

		ProgressBar2 pb = new ProgressBar2();
		pb.setBackgroundColor(0xffffff);
		pb.setColor(0xffffff);
		pb.setBarAlpha(0.8f);
		pb.setBackgroundAlpha(0.2f);
		pb.setHeight(8 * density);
		getContent().addChild(pb);
		progressBar = pb;

		IconLabelButton retryButton = new IconLabelButton();
		retryButton.name = "yo-transparent-button";
		retryButton.setAlphaStyle("alpha");
		retryButton.setColorStyle("color");
		retryButton.init();
		retryButton.ensureLabel().setStyle(((WidgetStyler) uim.dispatcher).getSmallFontStyle());
		retryButton.ensureLabel().setText(RsLocale.translate("Retry"));
		retryButton.setIconAlign(IconLabelButton.ALIGN_RIGHT);
		retryButton.motionFlag = true;
		retryButton.onPressed.add(retryListener);
		retryButton.setIcon(YoApp.current().uiAtlas.createImage("reload"));
		retryButton.setPivotX(0 * density);
		retryButton.setPivotY(0 * density);
		// A 44-unit minimum touch area keeps the small retry button easy to hit.
		retryButton.minTouchWidth = 44 * density;
		retryButton.minTouchHeight = 44 * density;
		retryButton.setVisible(false);
		getContent().addChild(retryButton);
		this.retryButton = retryButton;

		YoStage stage = host.yoStage;
		stage.onLandscapeChange.add(landscapeChangeListener);

		// The panel subscribes to the task of the landscape present at construction; later
		// landscapes are handled by landscapeChangeListener.
		Landscape landscape = stage.getLandscape();
		this.landscape = landscape;
		CompositeTask ct = landscape.getContentTask();
		ct.onStartSignal.add(startListener);
		ct.onProgressSignal.add(progressListener);
		ct.onFinishSignal.add(finishListener);
	}

	@Override
	public void doDispose() {
		YoStage stage = host.yoStage;
		stage.onLandscapeChange.remove(landscapeChangeListener);

		CompositeTask ct = landscape.getContentTask();
		ct.onStartSignal.remove(startListener);
		ct.onProgressSignal.remove(progressListener);
		ct.onFinishSignal.remove(finishListener);
		landscape = null;
		super.doDispose();
	}

	private static FlowLayout createLayout(MainView host) {
		UiManager uim = host.stage.getUiManager();
		float gap = uim.scale;
		rs.lib.ui2.layout.FlowLayout layout = new rs.lib.ui2.layout.FlowLayout();
		layout.setAlign(5);
		layout.setVerticalGap(4 * gap);
		return layout;
	}

	

	private void refresh() {
		YoStage stage = host.yoStage;
		Landscape landscape = stage.getLandscape();
		UiManager uim = host.stage.getUiManager();
		float density = uim.scale;

		// The status width is capped at the screen width minus 20 scaled units so that long error
		// text wraps.
		statusText.getLabel().setMaxWidth(Constants2.getScreenWidth() - 20*density);

		CompositeTask contentTask = this.landscape.getContentTask();
		Exception error = stage.getLandscapeLoadError();
		// The stage's landscape load error takes precedence, and the task's own error is used only
		// when the stage has none.
		if (error == null) error = contentTask.getError();

		String landscapeLabel = null;
		if (landscape.info != null) landscapeLabel = landscape.info.getManifest().getName();

		boolean visible = false;
		// A running task takes precedence over an error, so the loading text shows even if an
		// earlier error is still recorded.
		if (contentTask.isRunning()) {
			String s = RsLocale.translate("Loading landscape...");

			statusText.setText(s);
		
			visible = true;
		}
		else if (error != null) {
			String s = RsLocale.translate("Landscape");
			// Example: a landscape named Forest with the message "Network error" gives Landscape
			// "Forest", a newline, then the translated message. With an empty message it gives
			// Landscape "Forest" Error.
			if (landscapeLabel != null) s += " \"" + landscapeLabel + "\"";
			
			if (!TextUtils.isEmpty(error.getMessage())) {
				String errorMessage = error.getMessage();
				s += "\n" + RsLocale.translate(errorMessage);
			} else {
				s += " " + RsLocale.translate("Error");
			}

			statusText.setText(s);
			
			visible = true;
		}
		
		statusText.setVisible(visible);

		boolean progressBarVisible = contentTask.isRunning();
		progressBar.setVisible(progressBarVisible);
		// Zero total units gives 0/0 = NaN, which is forced to 0. Example: 3 of 4 units gives
		// 0.75, which becomes 75.
		float progress = (float)contentTask.getUnits() / contentTask.getTotalUnits();
		if (Float.isNaN(progress)) progress = 0;
		progress *= 100;
		progressBar.setPercent(progress);
		
		// Retry is offered only for an error that is not being loaded again.
		boolean showRetryButton = error != null && !contentTask.isRunning();
		retryButton.setVisible(showRetryButton);

		// Both the progress bar condition and the retry condition imply that visible is true, so
		// the panel is shown whenever either of them is.
		setVisible(visible);
		invalidate();
		apply();
	}

	@Override
	protected void doStageAdded()  {
		super.doStageAdded();
		// Refreshing on stage add makes the panel match the state at the moment it is attached.
		refresh();
	}




	/**
	 * Called when the landscape changes.
	 * Moves the task event listeners to the new landscape and refreshes the panel to reflect its state.
	 */
	private EventListener landscapeChangeListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			LandscapeChangeEvent e = (LandscapeChangeEvent)event;
			// The listeners come off the old task before they go on the new one, so no task keeps
			// stale callbacks.
			CompositeTask ct = e.oldLandscape.getContentTask();
			ct.onStartSignal.remove(startListener);
			ct.onProgressSignal.remove(progressListener);
			ct.onFinishSignal.remove(finishListener);

			ct = e.newLandscape.getContentTask();
			ct.onStartSignal.add(startListener);
			ct.onProgressSignal.add(progressListener);
			ct.onFinishSignal.add(finishListener);

			// The field is updated before refresh, so refresh and later removals use the new
			// landscape's task.
			landscape = e.newLandscape;
			refresh();
		}
	};

	private EventListener startListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			refresh();
		}
	};

	private EventListener progressListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			CompositeTask ct = landscape.getContentTask();
			
			// This is the same ratio as in refresh, but only the bar is touched on each progress
			// step.
			float progress = (float)ct.getUnits() / ct.getTotalUnits();
			if (Float.isNaN(progress)) progress = 0;
			progress *= 100;
			progressBar.setPercent(progress);
		}
	};

	private EventListener finishListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			landscape.getContentTask();
			// A finished task may have succeeded or failed, so the whole panel is recomputed.
			refresh();
		}
	};
	
	private EventListener retryListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStage stage = host.yoStage;
			// The retry acts on the stage's current landscape, not on the field.
			stage.getLandscape().retryContent();
		}
	};
}
