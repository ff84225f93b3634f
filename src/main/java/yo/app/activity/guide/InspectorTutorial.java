/*
 * Shows a single-step guide that points a finger sprite at the temperature indicator and pulses
 * the inspector folder until the user acts on that folder. start() subscribes to moment changes,
 * folder actions and a 60 Hz frame timer. showTutorial() then builds the finger on the stage and
 * the hint in the main view, and subscribes to resize, layout, expandability and wait-screen
 * signals. updateVisibility() shows the guide only when it applies and updatePosition() re-anchors
 * it. onTapped() records completion in app settings, and stop() unsubscribes everything, removes
 * both sprites and dispatches onFinished.
 */
package yo.app.activity.guide;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.render.Stage;
import rs.lib.time.Moment;
import rs.lib.ui2.Container;
import rs.lib.ui2.IconLabelButton;
import rs.lib.ui2.UiManager;
import rs.lib.ui3.DisplayUtil;
import rs.lib.util.Timer;

import yo.app.AppController;
import yo.app.view.StageViewHolder;
import yo.app.view.hud2.MainView;
import yo.host.model.options.AppSettings;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.screen.wait.WaitScreen;

public class InspectorTutorial {
	private DisplayObjectContainer fingerSprite;
	private IconLabelButton hintText;
	/**
	 * Guide scale factor, multiplied by the UI manager scale for the finger size.
	 */
	private float fingerScale;
	private InspectorFolder inspectorFolder;
	private TemperatureIndicator temperatureIndicator;
	private Timer frameTimer;
	/**
	 * Moment, expandability and wait-screen changes rerun updateVisibility; after-layout,
	 * indicator resize and stage resize rerun updatePosition.
	 */
	private EventListener momentListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updateVisibility();
		}
	};
	private EventListener layoutListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updatePosition();
		}
	};
	private EventListener resizeListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updatePosition();
		}
	};
	private EventListener expandableListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updateVisibility();
		}
	};
	private EventListener actionListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			onTapped();
		}
	};
	private EventListener stageResizeListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			updatePosition();
		}
	};
	private EventListener visibleListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			updateVisibility();
		}
	};

	private EventListener frameListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			long t = System.currentTimeMillis() % 1000;
			// pulse the folder alpha between 0.2 and 1 once per second
			float tt = Math.abs(t / 1000f - 0.5f) * 0.8f * 2f + 0.2f;
			inspectorFolder.setAlpha(tt);
		}

	};
	
	/**
	 * Dispatched with null by stop() once a started guide has been torn down.
	 */
	public Signal onFinished = new Signal();
	private AppController app;

	public InspectorTutorial (AppController app) {
		this.app = app;
	}
	
	public void dispose() {
		stop();
	}

	public void start() {
		StageViewHolder viewHolder = app.getViewHolder();
		MainView mainView = viewHolder.stageView;
		this.temperatureIndicator = mainView.getInspectorHud().getTemperatureIndicator();
		
		// Without an indicator nothing is subscribed, so frameTimer stays null, later stop() calls
		// do nothing and onFinished is not dispatched.
		if (temperatureIndicator != null) {
			app.getModel().getMomentModel().moment.changeSignal.add(momentListener );
			inspectorFolder = mainView.getInspectorHud().getFolder();
			inspectorFolder.onAction.add(actionListener);
			frameTimer = new Timer(1000 / 60);
			frameTimer.tickDispatcher.add(frameListener);
			frameTimer.start();

			showTutorial();
		}
	}

	private void showTutorial() {
		StageViewHolder viewHolder = app.getViewHolder();
		MainView mainView = viewHolder.stageView;
		Stage stage = viewHolder.getRootContainer();
		UiManager gestureManager = stage.getUiManager();
		float theScale = gestureManager.scale;
		this.fingerScale = GuideScale.scale();

		if (temperatureIndicator == null) {
			Log2.log("Temperature indicator not found, \"Touch Inspector\" tutorial skipped");
			return;
		}

		this.fingerSprite = app.tutorialTask.getAtlas().createImage("finger");
		this.fingerSprite.setPivotX(72);
		this.fingerSprite.setPivotY(0);
		fingerSprite.setScaleX(fingerScale * theScale);
		fingerSprite.setScaleY(fingerScale * theScale);
		// Added to the stage itself, while the hint goes into the main view; stop() removes the
		// finger from the stage to match.
		stage.addChild(this.fingerSprite);

		IconLabelButton hintText =  new IconLabelButton();
		hintText.setAlphaStyle("alpha");
		hintText.setColorStyle("color");
		hintText.setInteractive(false);
		hintText.labelFormat = gestureManager.dispatcher.getTextFormat();
		hintText.setIndexModel(mainView.getConflictLayer());
		this.hintText = hintText;
		mainView.addChild(hintText);
		String s =  RsLocale.translate("Tap the temperature to reveal weather information");
		hintText.setText(s);
		
		stage.resizeSignal.add(stageResizeListener );
		// Runs before the layout listener is added; updatePosition only acts while the finger is
		// visible.
		updatePosition();
		mainView.getOnAfterLayout().add(layoutListener);
		temperatureIndicator.onResize.add(this.resizeListener);
		temperatureIndicator.onExpandableChange.add(expandableListener);
		viewHolder.waitScreen.onVisibleChange.add(visibleListener );
		updateVisibility();
	}

	/**
	 * Visible only when the indicator is expandable, the folder is closed, the moment is live and
	 * the wait screen is hidden. On a change both sprites toggle, the timer pauses or resumes with
	 * them, and hiding restores folder alpha to 1 so the pulse does not leave it dimmed.
	 */
	private void updateVisibility() {
		if (fingerSprite == null) return;
		Moment moment = app.getModel().getMomentModel().moment;
		StageViewHolder viewHolder = app.getViewHolder();
		MainView mainView = viewHolder.stageView;
		WaitScreen waitScreen = viewHolder.waitScreen;
		InspectorFolder folder = mainView.getInspectorHud().getFolder();

		boolean visible = temperatureIndicator.isExpandable() && !folder.isOpen() && moment.isLive() && !waitScreen.isVisible();
		if (fingerSprite.isVisible() != visible) {
			fingerSprite.setVisible(visible);
			hintText.setVisible(visible);
			updatePosition();

			frameTimer.setRunning(visible);
			if (!visible) {
				inspectorFolder.setAlpha(1);
			}
		}
	}

	/**
	 * The settings write is posted to the application loader rather than run here, while stop()
	 * runs right away.
	 */
	private void onTapped() {
		AppContext.getInstance().loader.post(new Runnable() {
			
			@Override
			public void run() {
				AppSettings.setTutorialInspectorComplete(true);
			}
		});
		stop();
	}
	
	/**
	 * frameTimer doubles as the started flag, so only the first call after start() does work and
	 * dispose() after a tap does nothing more.
	 */
	private void stop() {
		if (frameTimer != null) {
			frameTimer.stop();
			frameTimer.tickDispatcher.remove(frameListener);
			frameTimer = null;
			this.inspectorFolder.setAlpha(1);
			Moment moment = app.getModel().getMomentModel().moment;
			inspectorFolder.onAction.remove(this.actionListener);
			moment.changeSignal.remove(momentListener);
			StageViewHolder viewHolder = app.getViewHolder();
			MainView mainView = viewHolder.stageView;
			Stage stage = viewHolder.getRootContainer();
			mainView.getOnAfterLayout().remove(layoutListener);
			temperatureIndicator.onResize.remove(this.resizeListener);
			temperatureIndicator.onExpandableChange.remove(expandableListener);
			stage.resizeSignal.remove(stageResizeListener );
			viewHolder.waitScreen.onVisibleChange.remove(visibleListener );
			if (fingerSprite != null) {
				stage.removeChild(fingerSprite);
				fingerSprite = null;
			}
			if (hintText != null) {
				hintText.parent.removeChild(hintText);
				hintText = null;
			}
			onFinished.dispatch(null);
		}
	}

	private void updatePosition() {
		// Skipped while the finger is hidden or the indicator has no parent to convert coordinates
		// from.
		if (!fingerSprite.isVisible() || temperatureIndicator.parent == null) return;
		StageViewHolder viewHolder = app.getViewHolder();
		Stage stage = viewHolder.getRootContainer();
		MainView mainView = viewHolder.stageView;
		float theScale = stage.getUiManager().scale;
		temperatureIndicator.validate();
		// The finger sits 2 scaled pixels under the bottom centre of the indicator, after
		// validate() brings its size up to date.
		Point2 v = new Point2(temperatureIndicator.getX() + temperatureIndicator.getWidth() /2, temperatureIndicator.getY() + temperatureIndicator.getHeight() + 2 * theScale);
		DisplayUtil.localToGlobalInto(temperatureIndicator.parent, v, v);
		DisplayUtil.globalToLocalInto(fingerSprite.parent, v, v);
		fingerSprite.setX(v.x);
		fingerSprite.setY(v.y);
		
		// Apply, cap the label at min(stage width - 10*scale, 300*scale), invalidate and apply
		// again so getWidth() gives the wrapped width for centring.
		hintText.apply();
		hintText.getLabel().setMaxWidth(Math.min(stage.getWidth() - 10 * theScale, 300 * theScale));
		hintText.invalidate();
		hintText.apply();
		int x = (int) (stage.getWidth() / 2 - hintText.getWidth() / 2);
		Container hudRoot = mainView.getHudRoot();
		float panelHeight  = hudRoot.getHeight();
		// The hint top is 75 scaled pixels below the HUD root height, truncated to int at each
		// step; at scale 2 with HUD height 300, y is 350 and then 450.
		int y = (int) (panelHeight + 25 * theScale);
		y = (int)(y + 50 * theScale);
		hintText.setX(x);
		hintText.setY(y);
	}

}
