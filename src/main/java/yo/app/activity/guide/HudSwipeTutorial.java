/*
 * Runs a two-step onboarding guide over the weather HUD: an animated finger sprite and a hint
 * label teach either dragging the HUD or tapping the temperature indicator, depending on whether
 * the HUD starts collapsed. start() builds the sprites, subscribes to the HUD opened and closed
 * signals, to folder actions and to after-layout, and starts a 60 Hz timer that drives either the
 * swipe animation or a pulse of the inspector folder's alpha. Each HUD closed event can switch
 * between the two steps, and the guide completes once the HUD has left its starting collapsed
 * state and come back to it. completeTutorial() reports to analytics and stop() tears everything
 * down, while updateLayout() recomputes anchor points from the HUD widgets whenever layout or the
 * step changes.
 */
package yo.app.activity.guide;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.Constants2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.render.Stage;
import rs.lib.ui2.Container;
import rs.lib.ui2.IconLabelButton;
import rs.lib.ui2.UiManager;
import rs.lib.ui3.DisplayUtil;
import rs.lib.util.Timer;

import yo.app.AppController;
import yo.app.view.InspectorPanelController;
import yo.app.view.StageViewHolder;
import yo.app.view.hud2.MainView;
import yo.app.view.hud2.SceneRenderer;
import yo.host.Host;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.Inspector;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.timeBar.TimeBar;

public class HudSwipeTutorial {
	private AppController app;
	private DisplayObjectContainer fingerSprite;
	/**
	 * HUD root: its collapsed flag picks the step, its dragging flag hides the finger, and its
	 * drag controller offset is moved by the swipe animation.
	 */
	private SceneRenderer hudState;
	/**
	 * Guide scale factor; every finger scale is this times the UI manager scale, times the press
	 * factor while swiping.
	 */
	private float baseScale;
	private InspectorFolder inspectorFolder;
	private Inspector inspector;
	private TemperatureIndicator temperatureIndicator;
	private TimeBar timeBar;
	private EventListener layoutListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updateLayout();
		}
	};
	/**
	 * Runs on the HUD opened signal. It deselects the folder skin and rechecks visibility so the
	 * finger hides while the HUD is dragged.
	 */
	private EventListener panelListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			inspectorFolder.skin.setSelected(false);
			updateVisibility();
		}
	};
	/**
	 * Runs on the HUD closed signal and advances the step. Starting collapsed (SWIPE_UP), the
	 * first close that leaves the HUD expanded switches to TAP_TEMPERATURE. The next close that
	 * leaves it collapsed finds pendingState SWIPE_UP and completes. Starting expanded runs the
	 * same cycle the other way round.
	 */
	private EventListener stateListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updateVisibility();
			if (state == STATE_SWIPE_UP) {
				if (!hudState.isCollapsed()) {
					if (pendingState == STATE_TAP_TEMPERATURE) {
						completeTutorial();
						return;
					}
					state = STATE_TAP_TEMPERATURE;
					// The swipe animation can leave the finger at 1.3 times its size, so the tap
					// step resets it to the plain base scale.
					float scale = app.getViewHolder().getRootContainer().getUiManager().scale;
					fingerSprite.setScaleX(baseScale * scale);
					fingerSprite.setScaleY(baseScale * scale);
					updateHintText();
				}
			}
			else if (state == STATE_TAP_TEMPERATURE) {
				if (hudState.isCollapsed()) {
					if (pendingState == STATE_SWIPE_UP) {
						completeTutorial();
						return;
					}
					state = STATE_SWIPE_UP;
					updateVisibility();
					updateFingerAnimation();
					updateHintText();
				}
			}
			updateLayout();

		}

	};
	/**
	 * While the second step is the tap, acting on the folder removes the hint at once, before the
	 * HUD close that completes the guide.
	 */
	private EventListener folderActionListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			if (state == STATE_TAP_TEMPERATURE && pendingState == STATE_SWIPE_UP && hintText != null) {
				hintText.parent.removeChild(hintText);
				hintText = null;
			}
		}
	};
	private IconLabelButton hintText;
	private Timer frameTimer;
	private EventListener frameListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			if (state == STATE_SWIPE_UP) {
				updateFingerAnimation();
			}
			else if (state == STATE_TAP_TEMPERATURE) {
				long t = System.currentTimeMillis() % 1000;

				// pulse the folder alpha between 0.2 and 1 once per second
				float tt = Math.abs(t / 1000f - 0.5f) * 0.8f * 2f + 0.2f;
				// Example: at 0 ms the alpha is 1.0, at 250 ms it is 0.6 and at 500 ms it reaches
				// the minimum 0.2, then it climbs back.
				inspectorFolder.setAlpha(tt);
			}
		}

	};
	/**
	 * Start of the current animation cycle. It is reset when the finger reappears or its x anchor
	 * changes, so the swipe restarts from the press phase.
	 */
	private long lastMoveTime;
	private static int STATE_INITIAL = 0;
	private static int STATE_SWIPE_UP = 1;
	private static int STATE_TAP_TEMPERATURE = 2;
	private int state = STATE_INITIAL;
	/**
	 * Step chosen in start() and never changed afterwards; stateListener compares against it to
	 * know that both steps have been shown.
	 */
	private int pendingState = STATE_INITIAL;
	private boolean stopped = false;
	/**
	 * Swipe path in the finger parent's coordinates: x stays fixed while y animates from
	 * fingerStartY to fingerTargetY.
	 */
	private float fingerX;
	private float fingerStartY;
	private float fingerTargetY;
	private Interpolator interpolator = new AccelerateInterpolator();

	public HudSwipeTutorial (AppController controller) {
		app = controller;
	}
	
	public void dispose() {
		stop();
	}

	public void start() {
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("onboarding").setAction("hudSwipe.start").build());

		StageViewHolder viewHolder = app.getViewHolder();
		MainView mainView = viewHolder.stageView;
		Stage stage = viewHolder.getRootContainer();
		UiManager gestureManager = stage.getUiManager();
		float theScale = gestureManager.scale;
		// Cleared so updateLayout works again after an earlier stop().
		stopped = false;
		hudState = mainView.getHudRoot();
		hudState.opened.add(this.panelListener);
		hudState.closed.add(this.stateListener);
		
		InspectorPanelController inspectorPanel = mainView.getInspectorHud();
		this.temperatureIndicator = inspectorPanel.getTemperatureIndicator();
		this.inspector = inspectorPanel.getInspector();
		this.inspectorFolder = inspectorPanel.getFolder(); 
		inspectorFolder.onAction.add(folderActionListener );
		this.timeBar = mainView.getTimeBar().getTimeBar();
		
		baseScale = GuideScale.scale();
		this.fingerSprite = app.tutorialTask.getAtlas().createImage("finger");
		// The point at x 72 on the image's top edge is what gets placed on the anchor positions.
		this.fingerSprite.setPivotX(72);
		this.fingerSprite.setPivotY(0);
		fingerSprite.setScaleX(baseScale * theScale);
		fingerSprite.setScaleY(baseScale * theScale);
		mainView.addChild(this.fingerSprite);

		IconLabelButton hintText =  new IconLabelButton();
		hintText.setAlphaStyle("alpha");
		hintText.setColorStyle("color");
		hintText.setInteractive(false);
		hintText.labelFormat = gestureManager.dispatcher.getTextFormat();
		hintText.setIndexModel(mainView.getConflictLayer());
		this.hintText = hintText;
		mainView.addChild(hintText);
		
		mainView.getOnAfterLayout().add(layoutListener);

		// an expanded HUD is taught to be swiped up, a collapsed one to be tapped
		state = STATE_SWIPE_UP;
		if (!hudState.isCollapsed()) {
			state = STATE_TAP_TEMPERATURE;
		}
		pendingState = state;

		updateHintText();
		lastMoveTime = System.currentTimeMillis();
		
		// Ticks about every 16 ms; updateVisibility pauses it while the finger is hidden.
		frameTimer = new Timer(1000 / 60);
		frameTimer.tickDispatcher.add(frameListener);
		frameTimer.start();

		updateVisibility();
		updateLayout();
		
	}

	private void updateHintText() {
		String s = state == STATE_SWIPE_UP ? RsLocale.translate("To hide weather information, drag it upwards") : RsLocale.translate("Tap the temperature to reveal weather information");
		this.hintText.setText(s);
	}


	
	/**
	 * Only the first call after start() does work, because the frameTimer null check guards it, so
	 * dispose() after completion does nothing more. Folder alpha is restored to 1 so the pulse
	 * does not leave it dimmed.
	 */
	private void stop() {
		stopped = true;
		if (frameTimer != null) {
			frameTimer.stop();
			frameTimer.tickDispatcher.remove(frameListener );
			frameTimer = null;
			hudState.opened.remove(this.panelListener);
			hudState.closed.remove(this.stateListener);
			hudState = null;
			this.inspectorFolder.setAlpha(1);
			inspectorFolder.onAction.remove(folderActionListener);
			app.getViewHolder().stageView.getOnAfterLayout().remove(layoutListener);
			if (fingerSprite != null) {
				fingerSprite.parent.removeChild(fingerSprite);
				fingerSprite = null;
			}
			if (hintText != null) {
				hintText.parent.removeChild(hintText);
				hintText = null;
			}
		}
	}

	/**
	 * On a change of the dragging flag, the timer pauses or resumes with the finger. lastMoveTime
	 * is reset so the swipe restarts, and in the tap step the folder alpha goes back to 1 instead
	 * of freezing mid-pulse.
	 */
	private void updateVisibility() {
		if (fingerSprite == null) return;
		boolean visible = !hudState.isDragging();
		if (fingerSprite.isVisible() != visible) {
			lastMoveTime = System.currentTimeMillis();
			fingerSprite.setVisible(visible);
			frameTimer.setRunning(visible);
			if (state == STATE_TAP_TEMPERATURE && !visible) {
				inspectorFolder.setAlpha(1);
			}
		}
	}

	private void completeTutorial() {
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("onboarding").setAction("hudSwipe.done").build());
		stop();
	}
	
	/**
	 * In the swipe step the anchor is the centre of the open inspector, else of the visible time
	 * bar, else of the temperature indicator. It is converted through global coordinates into the
	 * finger parent's space, and the swipe ends two finger heights above that parent's origin.
	 */
	private void updateLayout() {
		if (stopped) return;
		StageViewHolder viewHolder = app.getViewHolder();
		MainView mainView = viewHolder.stageView;
		Stage stage = viewHolder.getRootContainer();
		float theScale = stage.getUiManager().scale;
		boolean isPortrait = stage.getWidth() < stage.getHeight();
		if (state == STATE_SWIPE_UP) {
			Point2 v = new Point2();
			if (inspectorFolder.isOpen()) {
				v.x = inspector.getX() + inspector.getWidth() /2;
				v.y = inspector.getY() + inspector.getHeight() /2;
				DisplayUtil.localToGlobalInto(inspector.parent, v, v);
			}
			else if (timeBar.isVisible()) {
				v.x = timeBar.getX() + timeBar.getWidth() /2;
				v.y = timeBar.getY() + timeBar.getHeight() /2;
				DisplayUtil.localToGlobalInto(timeBar.parent, v, v);
			}
			else {
				v.x = temperatureIndicator.getX() + temperatureIndicator.getWidth() /2;
				v.y = temperatureIndicator.getY() + temperatureIndicator.getHeight() /2;
				DisplayUtil.localToGlobalInto (temperatureIndicator.parent, v, v);
			}
			DisplayUtil.globalToLocalInto(fingerSprite.parent, v, v);
			if (fingerX != v.x) {
				fingerX =  v.x;
	 			lastMoveTime = System.currentTimeMillis();
			}
			fingerStartY = v.y;
			fingerTargetY = -DisplayUtil.getHeight2(fingerSprite) * 2;
			
			updateFingerAnimation();
		}
		else if (state == STATE_TAP_TEMPERATURE) {
			temperatureIndicator.validate();
			// Tap step: the finger sits 2 scaled pixels under the bottom centre of the temperature
			// indicator, after validate() brings its size up to date.
			Point2 v = new Point2(temperatureIndicator.getX() + temperatureIndicator.getWidth() /2, temperatureIndicator.getY() + temperatureIndicator.getHeight() + 2 * theScale);
			DisplayUtil.localToGlobalInto(temperatureIndicator.parent, v, v);
			DisplayUtil.globalToLocalInto(fingerSprite.parent, v, v);
			fingerSprite.setX(v.x);
			fingerSprite.setY(v.y);
		}
		
		if (hintText != null) {
			// Apply, cap the label width, invalidate and apply again so getWidth() reflects the
			// wrapped text. For example, a stage 500 wide at scale 2 gives min(480, 600) = 480.
			hintText.apply();
			hintText.getLabel().setMaxWidth(Math.min(stage.getWidth() - 10 * theScale, 300 * theScale));
			hintText.invalidate();
			hintText.apply();
			int x = (int) (stage.getWidth() / 2 - hintText.getWidth() / 2);
			Container hudRoot = mainView.getHudRoot();
			// The hint follows the HUD bottom edge including the current drag offset, so it moves
			// with the swipe animation.
			float offset = hudState.getDragController().getOffset();

			offset = hudRoot.getHeight() + offset;
			int y = (int) offset;
			// On large landscape screens the hint is placed 25 scaled pixels below the time bar
			// instead.
			if (Constants2.isLargeScreen && !isPortrait) {
				TimeBar timeBar = mainView.getTimeBar().getTimeBar();
				float headerY = timeBar.getY();
				float headerHeight = timeBar.getHeight();
				y = (int) (headerY + headerHeight + 25 * theScale);
			}
			// Example at scale 2 with HUD height 400 and offset -30: y = 370, then 420 in the
			// swipe step or 470 in the tap step.
			y = state == STATE_SWIPE_UP ? (int)(y + 25 * theScale) : (int)(y + 50 * theScale);
			hintText.setX(x);
			hintText.setY(y);
		}
	}

	private void updateFingerAnimation() {
		float theScale = app.getViewHolder().getRootContainer().getUiManager().scale;
		long time = System.currentTimeMillis() - lastMoveTime;
		if (!fingerSprite.isVisible()) return;
		float t0, t;
		// 2 second cycle: press, release, then swipe up
		t0 = Math.abs(time % 2000.0f / 2000.0f);
		float scale, x = fingerX;
		float y;
		// Phase t0 spans 2000 ms. Up to 400 ms the finger is at 1.3 scale, by 800 ms it shrinks
		// linearly to 1 (1.15 at 600 ms), then over the last 1200 ms it accelerates from
		// fingerStartY to fingerTargetY.
		if (t0 < 0.2) {
			scale = 1.3f;
			y = fingerStartY;
		}
		else if (t0 < 0.4) {
			scale = 1.3f - 0.3f * (t0 - 0.2f) / 0.2f;
			y = fingerStartY;
		}
		else {
			t = interpolator.getInterpolation((t0 - 0.4f)/0.6f);
			scale = 1;
			y = fingerStartY + t * (fingerTargetY - fingerStartY);
		}
		fingerSprite.setX(x);
		fingerSprite.setY(y);
		fingerSprite.setScaleX(baseScale * scale * theScale);
		fingerSprite.setScaleY(baseScale * scale * theScale);
		
		// ty runs from 0 to 1 during the move and stays 1 otherwise, so (|ty-0.5|-0.5)*75*scale is
		// 0 at both ends and -37.5*scale halfway, e.g. -75 at scale 2, pulling the HUD along with
		// the finger.
		float ty = t0 > 0.4 && t0 < 1 ? (t0 - 0.4f)/0.6f : 1;
		hudState.getDragController().setOffset((Math.abs(ty - 0.5f) - 0.5f) * 75 * theScale);
	}

}
