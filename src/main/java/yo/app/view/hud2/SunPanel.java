/*
 * Manages the LIVE button that returns the moment to live time. The panel watches moment changes,
 * and also locale changes when Log2.dynamicLocale is set. updateState marks the panel active when
 * the moment is not live and the local time controller is not running, then slides the button
 * between focusedX and unfocusedX with a 500 ms tween. createLiveButton must be called before
 * updateState can animate, and unbind removes the subscriptions. Pressing the button makes the
 * moment live and stops the local time controller.
 */
package yo.app.view.hud2;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.animation2.Animator2;
import rs.lib.animation2.Tween;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui2.IconLabelButton;

public class SunPanel {
	private IconLabelButton liveButton;
	private MainView host;
	private boolean active;
	private Tween animation;
	private int focusedX = 0;
	private int unfocusedX = 0;
	/**
	 * NaN equals nothing, so the first animateTo always goes ahead.
	 */
	private float currentX = Float.NaN;
	private boolean interactive = true;

	public SunPanel(MainView host) {
		this.host = host;
		host.getApp().getModel().getMomentModel().moment.onChange.add(momentListener);
		host.getApp().getLocalTimeController().changeEvents.add(emptyListener);
		if (Log2.dynamicLocale) RsLocale.dispatcher.add(localeListener);
	}

	public void unbind() {
		if (liveButton != null) {
			liveButton.onPressed.remove(clickListener);
		}
		host.getApp().getModel().getMomentModel().moment.onChange.remove(momentListener);
		host.getApp().getLocalTimeController().changeEvents.remove(emptyListener);
		if (Log2.dynamicLocale) RsLocale.dispatcher.remove(localeListener);
	}


	/**
	 * Create live button.
	 */
	public IconLabelButton createLiveButton() {
		float scale = host.stage.getUiManager().scale;
		IconLabelButton button = new IconLabelButton();
		liveButton = button;
		button.setVisible(false);
		button.name = "yo-live-button";
		button.motionFlag = true;
		button.init();
		button.setLayer(host.getConflictLayer());
		button.onPressed.add(clickListener);
		button.setInteractive(interactive);

		button.getLabel().setText(RsLocale.translate("LIVE"));
		button.setMinWidth(70 * scale);
		return button;
	}
	
	private void setLiveText() {
		getLiveButton().getLabel().setText(RsLocale.translate("LIVE"));
		getLiveButton().invalidate();
	}

	private EventListener momentListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			updateState();
		}
	};
	

	private EventListener localeListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// The label change is posted to the host's thread controller rather than done in the
			// locale callback.
			host.getThreadController().post(new Runnable() {
				
				@Override
				public void run() {
					setLiveText();
				}
			});
		}
	};
	
	public void updateState() {
		// Without a button there is nothing to move, so only the host is invalidated.
		if (liveButton == null) {
			host.invalidate();
			return;
		}

		boolean active = !host.getApp().getModel().getMomentModel().moment.isLive()
				&& !host.getApp().getLocalTimeController().isRunning();

		// Work happens only when the active state flips, so repeated moment changes do not restart
		// the tween.
		if (this.active != active) {
			this.active = active;
			host.invalidate();

			if (active) {
				liveButton.setFocusable(true);
				// The slide to the focused position happens only once the button has a parent.
				if (liveButton.parent != null) {
					animateTo(focusedX);
				}
			}
			else if (liveButton != null) {
				liveButton.setFocusable(false);
				animateTo(unfocusedX);
			}
		}
	}

	private void animateTo(float x) {
		if (currentX == x) return;
		currentX = x;
		if (animation == null) {
			// On the first call the button jumps straight to x without animating. The listener
			// shows the button when a slide starts and, at its end, leaves it visible only if the
			// panel is active.
			animation = Tween.ofFloat(liveButton, "x", new float[0]);
			animation.setDuration(500);
			liveButton.setX(x);
			animation.addListener(new Animator2.Listener() {

				@Override
				public void onAnimationStart(Animator2 animator) {
					liveButton.setVisible(true);
				}

				@Override
				public void onAnimationRepeat(Animator2 animator) {
				}

				@Override
				public void onAnimationEnd(Animator2 animator) {
					liveButton.setVisible(active);
				}

				@Override
				public void onAnimationCancel(Animator2 animator) {
				}
			});
		}
		else {
			// Later calls retarget the tween. A running tween is ended before it restarts toward
			// x.
			animation.setFloatValues(new float[]{x});
			if (animation.isRunning()) {
				animation.onEnd();
			}
			animation.onStart();
		}
	}

	public IconLabelButton getLiveButton() {
		return liveButton;
	}

	private EventListener emptyListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// intentionally empty
		}
	};



	private EventListener clickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			host.getApp().getModel().getMomentModel().moment.setLive();
			// The moment change triggers updateState through momentListener, which sets active to
			// false and slides the button out.
			host.getApp().getLocalTimeController().stop();
			// On TV, focus leaves the button, since updateState makes it unfocusable once live;
			// the next D-pad press then focuses the first focusable control.
			if (Constants2.isTv && liveButton.isFocused()) {
				liveButton.setFocused(false);
			}
		}
	};

	public void setFocusedX(int x) {
		if (focusedX == x) return;
		focusedX = x;
		// The focused position is animated only while active, and setUnfocusedX only while
		// inactive, so only the on-screen target moves the button.
		if (!active) return;
		animateTo(x);
	}

	public int getFocusedX() {
		return focusedX;
	}

	public void setUnfocusedX(int x) {
		if (unfocusedX == x) return;
		unfocusedX = x;
		if (active) return;
		animateTo(x);
	}
}
