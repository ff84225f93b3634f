/*
 * Drives a pull-to-refresh gesture with a SkyView indicator. Vertical drags reported by the
 * stage's TouchScrollController move the view down and set its alpha and rotation from the pull
 * distance in density-independent pixels. On release the view tweens back to its base. If the pull
 * went past 60 dips, the weather is reloaded through the loader. setPullOffsets sets the resting
 * position. updatePosition snaps the view or tweens its y, tracking the tween each frame so the
 * visuals stay in step.
 */
package yo.app.view.hud2;

import android.util.DisplayMetrics;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.animation2.Animator2;
import rs.lib.animation2.ListenerAdapter;
import rs.lib.animation2.Tween;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.MotionEventWrapper;
import rs.lib.ui2.Container;
import rs.lib.ui2.UiManager;
import rs.lib.util.NumberUtil;

import yo.app.view.TouchScrollController;
import yo.host.Host;

public class WindPanel {
	private SkyView view;
	private Tween tween;
	private Animator2.Listener tweenEndListener = new ListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator2 a) {
			host.getApp().glThreadController.getFrameEvent().removeListener(positionListener);
		}
	};
	
	
	private EventListener positionListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// Recomputes the visuals from the view's actual y during the tween, so alpha and
			// rotation fade as the view returns to pullBase.
			float distance = Math.max(0, view.getY() - pullBase);
			DisplayMetrics metric = host.getApp().getContext().getResources().getDisplayMetrics();
			distance /= metric.density;
			updatePullVisuals(distance);
		}};

	private EventListener swipeStartListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			Log2.info("onVerticalSwipeStart()");
		}
	};
	
	private EventListener swipeEndListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			Log2.info("onVerticalSwipeEnd()");
			swipeOffset = 0;
			updatePosition();
			
			if(pullDistance > 60) {
				refreshWeather();
			}
			pullDistance = 0;
		}
	};
	
	private EventListener swipeMoveListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			MotionEventWrapper event = (MotionEventWrapper)e;
			float baseY = getStageController().getTouchPoint().y;
			// Only downward movement from the touch start counts, and upward drags clamp to 0.
			// Example: 120 px at density 2 gives a pull of 60 dips.
			float translateY = Math.max(0, event.getY() - baseY);
			DisplayMetrics metric = host.getApp().getContext().getResources().getDisplayMetrics();
			pullDistance = translateY / metric.density;
			updatePullVisuals(pullDistance);
			swipeOffset = translateY;
			updatePosition();
		}
	};

	/**
	 * The NaN starting values make the first setPullOffsets and updatePosition calls always apply,
	 * since NaN never compares equal.
	 */
	private float targetY = Float.NaN;

	private float currentX = Float.NaN;
	private float pullOffset = Float.NaN;
	private float pullBase = Float.NaN;
	private float swipeOffset = 0;
	private float pullDistance = Float.NaN;
	private MainView host;
	
	public WindPanel(MainView host) {
		this.host = host;
		// The view holder's stage controller must exist at construction; removeListeners undoes
		// these three registrations.
		TouchScrollController controller = getStageController();
		controller.onVerticalScroll.addListener(swipeStartListener);
		controller.onVerticalDrag.addListener(swipeMoveListener);
		controller.onDragEnd.addListener(swipeEndListener);
	}
	
	public void removeListeners() {
		TouchScrollController controller = getStageController();
		controller.onVerticalScroll.removeListener(swipeStartListener);
		controller.onVerticalDrag.removeListener(swipeMoveListener);
		controller.onDragEnd.removeListener(swipeEndListener);
	}
	
	public void setPullOffsets(float offset, float base) {
		if(pullOffset != offset || pullBase != base) {
			this.pullOffset = offset;
			this.pullBase = base;
			
			updatePosition();
		}
	}
	

	
	
	private void updatePosition() {
		float newX = pullOffset;
		float newY = pullBase + swipeOffset;
		
		if(currentX == newX && targetY == newY) {
			return;
		}
		currentX = newX;
		targetY = newY;
		
		TouchScrollController controller = getStageController();
		boolean dragging = controller.isVerticalDragging();
		// The view is tweened only when no drag is running and it is not fully transparent;
		// otherwise it snaps straight to the target.
		if (!dragging && view.getAlpha() != 0) {
			view.setX(currentX);
			if (tween == null) {
				tween = Tween.to(view, "y");
				tween.setDuration(400);
				tween.addListener(tweenEndListener);
			}
			tween.setValues(newY);
			// A single tween is reused: a running one is cancelled before it restarts toward the
			// new y over 400 ms.
			if(tween.isRunning()) {
				tween.cancel();
			}
			tween.start();
			// Frame tracking stays registered until tweenEndListener removes it when the animation
			// ends.
			host.getApp().glThreadController.getFrameEvent().addListener(positionListener);
			
		} else {
			view.setX(currentX);
			view.setY(targetY);
		}
	}
	
	protected void updatePullVisuals(float distance) {
		// here's where distance is in DIPs
		float alpha = NumberUtil.interpolate(distance, 5, 60, 0, 1);
		view.setAlpha(alpha);
		float imgAlpha = NumberUtil.interpolate(distance, 5, 60, 0, 0.7f);
		// Past the 60-dip refresh threshold the image jumps to full alpha, still scaled by the UI
		// alpha.
		if(distance > 60) imgAlpha = 1;
		UiManager uim = view.stage.getUiManager();
		float uiAlpha = uim.getFloat("alpha");
		view.foreground.setAlpha(imgAlpha * uiAlpha);
		// Rotation is distance·π/60, so a 30-dip pull gives π/2.
		view.setRotation((float)(distance * Math.PI / 60));
	}
	
	public Container getView() {
		if(view == null) {
			view = new SkyView();
			view.init();
		}
		return view;
	}
	
	private TouchScrollController getStageController() {
		return host.getApp().getViewHolder().stageView.getStageController();
	}

	private void refreshWeather() {
		AppContext.getInstance().loader.post(new Runnable() {

			@Override
			public void run() {
				// The reload and the analytics hit are skipped if the app is already disposing
				// when the posted task runs.
				if(host.getApp().isDisposing()) return;

				Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("action")
				.setAction("updateWeather")
				.setLabel("pull")
				.build());

				host.getApp().reloadWeather();
			}});
	}
}
