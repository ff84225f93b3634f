/*
 * Turns raw touch events from the GL view into gestures. Horizontal drags scroll either the
 * displayed time or the landscape, with fling inertia. Vertical drags are reported through
 * signals, a single tap runs the overlay's tap action and a double tap snaps time to now. Touch
 * handling runs on the main thread, while hit testing, scrolling and signal dispatch are posted to
 * the GL thread. GestureState holds what getTouchPoint and isVerticalDragging read there. Each
 * touch down restarts a one-tick tap timer whose tick or a second touch decides between single and
 * double tap.
 */
package yo.app.view;

import android.support.annotation.MainThread;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Point2;
import rs.lib.render.Stage;
import rs.lib.thread.ThreadManager;
import rs.lib.ui.FlingTracker;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;

import yo.app.AppController;
import yo.app.model.ModelHolder;
import yo.app.view.hud2.MainView;
import yo.host.model.options.DebugSettings;

public class TouchScrollController {

	/**
	 * Signals dispatched from runnables posted to the GL thread, only when no display object was
	 * hit.
	 */
	public Signal onHorizontalScroll = new Signal();
	public Signal onTap = new Signal();
	public Signal onVerticalScroll = new Signal();
	public Signal onVerticalDrag = new Signal();
	public Signal onDragEnd = new Signal();
	/**
	 * Gates only the single and double tap actions, not scrolling.
	 */
	public boolean enabled = true;
	private Stage stage;
	private GestureState state = new GestureState();
	/**
	 * Set once addListeners has run; removeListeners returns early unless it is set.
	 */
	private boolean listening;

	private AppController app;
	private FlingTracker flingTracker;
	private Timer tapDetector;
	/**
	 * Written by the GL-thread hit test; while non-null, scroll, drag, tap and double tap
	 * runnables do nothing.
	 */
	private DisplayObjectContainer hitTarget;
	/**
	 * Set on the main thread after a hit; move, up, cancel and pointer handlers then return early
	 * until the next touch down resets it.
	 */
	private boolean cancelled = false;
	private boolean touchDown = false;
	private boolean horizontalDrag = false;
	private boolean verticalDrag = false;
	private boolean doubleTap = false;
	private boolean skipNextChange = false;
	/**
	 * Pointer whose movement drives the drag; onPointerUp hands it to another pointer when it
	 * lifts.
	 */
	private int pointerId;
	/**
	 * Start point for the slop test; during a horizontal drag it advances on each move, so dx is
	 * the step since the previous move.
	 */
	private Point2 touchStart;
	/**
	 * True when the drag began with a single pointer of id 0; selects time scrolling over
	 * landscape scrolling.
	 */
	private boolean timeScroll;
	private boolean disposed;

	public TouchScrollController(AppController app, Stage stage) {
		this.app = app;
		this.stage = stage;
	}

	/**
	 * Registration is posted, so it happens later on the main thread.
	 */
	public void attach() {
		AppContext.getInstance().mainThreadController.post(new Runnable() {
			public void run() {
				addListeners();
			}
		});

	}

	@MainThread
	private void addListeners() {
		if (disposed) {
			return;
		}
		listening = true;
		app.getViewHolder().glView.touchEvents.add(touchListener);
		flingTracker = new FlingTracker();
		flingTracker.dispatcher.add(scrollViewListener);
		// One-tick timer lasting the double-tap timeout. A second touch down while it runs becomes
		// a double tap, and a tick with no touch down becomes a single tap.
		tapDetector = new Timer(ViewConfiguration.getDoubleTapTimeout(), 1);
		tapDetector.tickDispatcher.add(changeListener);
	}

	/**
	 * The flag is set first so an addListeners still waiting in the queue returns without
	 * registering.
	 */
	public void dispose() {
		disposed = true;
		if (app == null) {
			throw new RuntimeException("myApp is null");
		}
		if (app.getViewHolder() == null) {
			throw new RuntimeException("myApp.getView() is null");
		}

		AppContext.getInstance().mainThreadController.invoke(new Runnable() {
			public void run() {
				removeListeners();
			}
		});
	}

	@MainThread
	private void removeListeners() {
		// Without addListeners the timer and tracker were never created, so there is nothing to
		// remove.
		if (!listening) {
			return;
		}
		tapDetector.stop();
		tapDetector = null;
		app.getViewHolder().glView.touchEvents.remove(touchListener);
		flingTracker.dispatcher.remove(scrollViewListener);
		flingTracker.dispose();
		flingTracker=null;
	}

	/**
	 * Stops any running fling, on the main thread.
	 */
	public void refresh() {
		AppContext.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				stopInertia();
			}
		});
	}

	@MainThread
	private void stopInertia() {
		if (flingTracker != null) {
			flingTracker.stopInertia();
		}

	}

	@MainThread
	private void onTouchDown(MotionEvent event) {

		touchDown = true;

		cancelled = false;

		int p = MotionEventCompat.getActionIndex(event);
		final float x = event.getX(p);
		final float y = event.getY(p);
		pointerId = event.getPointerId(0);
		touchStart = new Point2(x, y);

		// A new touch halts any fling still scrolling from the last gesture.
		flingTracker.stopInertia();

		// A touch that lands right after a drag or double tap must not count as the second tap. It
		// also suppresses the next timer tick, so no single tap fires either.
		if (doubleTap || horizontalDrag || verticalDrag) {
			skipNextChange = true;
			doubleTap = false;
		} else {
			// A touch that lands while the previous touch's timer still runs is a double tap.
			doubleTap = tapDetector.isRunning();
		}

		flingTracker.onDown(event);

		// The timer restarts in both cases, so its next tick judges this touch.
		if (doubleTap) {
			stopInertia();
			tapDetector.reset();
			tapDetector.start();
		} else {
			tapDetector.reset();
			tapDetector.start();
		}
		// The hit test runs on the GL thread. If a display object is hit, it owns the gesture: the
		// touch point is cleared and cancelled is set back on the main thread unless the app is
		// disposing. Otherwise the point is stored for getTouchPoint.
		app.glThreadController.post(new Runnable() {
			public void run() {
				DisplayObjectContainer c = stage.getEventDispatcher().hitTest(x, y);
				if (c != null) {
					hitTarget = c;
					state.point = null;
					AppContext.getInstance().mainThreadController.post(new Runnable() {
						public void run() {
							if (!app.isDisposing()) {
								cancelled = true;
							}
						}
					});
				} else {
					state.point = new Point2(x, y);
					hitTarget = null;
				}
			}
		});
	}

	@MainThread
	private void onTouchMove(MotionEvent event) {
		// Moves are ignored once a hit target has claimed the gesture, or while a double tap is
		// pending.
		if (cancelled || doubleTap) {
			return;
		}

		// true only on the move that starts the drag
		boolean horizontalDrag;
		boolean verticalDrag;

		// Direction is decided once per gesture, after movement from touchStart exceeds
		// Constants2.touchSlop. Any upward motion or a mainly sideways one is horizontal, and only
		// a mainly downward one is vertical. Example: dx 5, dy -20 is horizontal; dx 5, dy 20 is
		// vertical.
		if (touchStart != null && !this.horizontalDrag && !this.verticalDrag) {
			int pointerIndex=  event.findPointerIndex(pointerId);
			float x;
			float y;
			int pointerCount = event.getPointerCount();
			if (pointerIndex < 0 || pointerIndex >= pointerCount) {
				Log2.log("unexpected pointer index, index=" + pointerIndex + ", pointerCount=" + pointerCount);
				return;
			}

			try {
				x=event.getX(pointerIndex);
				y=event.getY(pointerIndex);
			}
			catch (Exception e) {
				if (Log2.debug) {
					throw new RuntimeException("2, unexpected pointer index, index=" + pointerIndex + ", pointerCount=" + event.getPointerCount() + ", e2...\n" + CoreUtil.stackTraceToString(e));
				}
				return;
			}

			float dx = x - touchStart.x;
			float dy = y - touchStart.y;
			double d = Math.sqrt(dx * dx + dy * dy);
			if (d > Constants2.touchSlop) {
				if (Math.abs(dx) > Math.abs(dy) || dy < 0) {
					this.horizontalDrag = true;
				} else {
					this.verticalDrag = true;
				}
			}

			if (this.horizontalDrag || this.verticalDrag) {
				verticalDrag = this.verticalDrag;
				horizontalDrag = this.horizontalDrag;
				// Starting a drag stops the tap timer, so no single tap fires for this gesture.
				tapDetector.stop();
				if (event.getPointerCount() == 1 && event.getPointerId(0) == 0) {
					timeScroll = true;
				} else {
					timeScroll = false;
				}
			} else {
				horizontalDrag = false;
				verticalDrag = false;
			}
		} else {
			horizontalDrag = false;
			verticalDrag = false;
		}


		// Each move of a horizontal drag schedules a scroll by the step since the last move and
		// feeds the fling tracker.
		if (this.horizontalDrag) {
			int pointerIndex=  event.findPointerIndex(pointerId);
			float x;
			int pointerCount = event.getPointerCount();
			if (pointerIndex < 0 || pointerIndex >= pointerCount) {
				Log2.log("unexpected pointer index, index=" + pointerIndex + ", pointerCount=" + pointerCount);
				return;
			}

			try {
				x=event.getX(pointerIndex);
			}
			catch (Exception e) {
				if (Log2.debug) {
					throw new RuntimeException("2, unexpected pointer index, index=" + pointerIndex + ", pointerCount=" + event.getPointerCount() + ", e2...\n" + CoreUtil.stackTraceToString(e));
				}
				return;
			}
			float dx = x - touchStart.x;

			touchStart.x = x;
			scheduleScroll(dx);

			flingTracker.onMove(event);
		}

		// The vertical capture reflects the ongoing drag, while dVertical and dHorizontal are true
		// only on the starting move. So onHorizontalScroll and onVerticalScroll fire once per
		// drag, and onVerticalDrag fires on every move.
		final boolean vertical = this.verticalDrag;
		MotionEventWrapper e = new MotionEventWrapper(event, System.currentTimeMillis());
		boolean dVertical = verticalDrag;
		boolean dHorizontal = horizontalDrag;
		app.glThreadController.post(new Runnable() {
			public void run() {
				if (TouchScrollController.this.hitTarget == null && state.point != null) {
					if (dHorizontal) {
						onHorizontalScroll.dispatch(null);
					}
					if (dVertical) {
						onVerticalScroll.dispatch(null);
					}
					state.verticalDrag = vertical;
					if (vertical) {
						onVerticalDrag.dispatch(e);
					}
				}
			}
		});

	}

	@MainThread
	private void onTouchUp(MotionEvent event) {
		if (cancelled) {
			return;
		}

		flingTracker.onUp(event);
		touchDown = false;
		touchStart = null;

		// Flags are captured before being reset so the posted runnable sees this gesture's state.
		final boolean horizontal = horizontalDrag;
		if (horizontalDrag) {
			// Fling inertia starts only after a horizontal drag.
			flingTracker.startInertia();
			horizontalDrag = false;
		}

		final boolean vertical = verticalDrag;
		if (verticalDrag) {
			verticalDrag = false;
		}

		if (doubleTap) {
			// The double tap fires only if the finger lifts before the double-tap timeout runs
			// out.
			if (tapDetector.isRunning()) {
				tapDetector.stop();
				onDoubleTap();
			}
			doubleTap = false;
		}

		// On the GL thread the touch point is cleared. onTap is dispatched after a horizontal
		// drag, and onDragEnd after a vertical one.
		app.glThreadController.post(new Runnable() {
			public void run() {
				if (hitTarget == null) {
					state.point = null;
					if (horizontal) {
						onTap.dispatch(null);
					}

					if (vertical) {
						state.verticalDrag = false;
						onDragEnd.dispatch(null);
					}
				}
			}
		});

	}

	@MainThread
	private void onTouchCancel(MotionEvent event) {
		if (cancelled) return;

		flingTracker.onCancel(event);
	}

	private void onPointerDown(MotionEvent event) {
		if (cancelled) return;
	}

	/**
	 * When the tracked pointer lifts, tracking moves to index 1 if index 0 lifted, else to index
	 * 0. touchStart jumps to that pointer's position so the next step has no jump.
	 */
	private void onPointerUp(MotionEvent event) {
		if (cancelled) return;
		int index = MotionEventCompat.getActionIndex(event);
		if (touchStart != null) {
			int id = event.getPointerId(index);
			if (pointerId == id && event.getPointerCount() != 0) {
				int i = index == 0?1:0;
				touchStart.x = event.getX(i);
				touchStart.y = event.getY(i);
				pointerId = event.getPointerId(i);
			}
		}
	}

	@MainThread
	private void onDoubleTap() {
		if (cancelled) {
			return;
		}
		if (enabled) {
			// The snap runs on the GL thread and is skipped when the touch hit a display object.
			app.glThreadController.post(new Runnable() {
				public void run() {
					if (hitTarget==null) {
						app.getLocalTimeController().snapToNow();
					}
				}
			});
		}
	}

	/**
	 * Drag steps and fling velocities both pass through here and are applied on the GL thread only
	 * when no display object was hit.
	 */
	private void scheduleScroll(final float delta) {
		app.glThreadController.post(new Runnable() {
			public void run() {
				if (hitTarget==null) {
                    applyScroll(delta);
				}
			}
		});

	}

	private void applyScroll(float delta) {
		if (timeScroll) {
			// Time scrolling is mirrored for right-to-left locales.
			scrollTime(RsLocale.rightToLeft ? -delta : delta);
		} else {
			scrollLandscape(delta);
		}

		ThreadManager.getCurrent().getRenderer().invalidate();
	}

	/**
	 * dx is measured in scroll units of Constants2.scrollUnit, each moving time by offsetHours,
	 * which is 5 unless a debug value is set in virtual reality mode. Example: half a unit moves
	 * 2.5 hours, 9,000,000 ms, ahead of the moment's date.
	 */
	private void scrollTime(float dx) {
		ModelHolder mh = app.getModel();
		float t = dx / Constants2.scrollUnit;
		long hour = (long)1000*60*60;
		float offsetHours = DebugSettings.isVirtualRealityEnabled() && !Float.isNaN(Log2.debugTimeScrollHours) ? Log2.debugTimeScrollHours : 5;

		long tt = (long)((long)(offsetHours * hour) * t);
		long ct = mh.getMomentModel().moment.getDate().getTime()+tt;
		app.getLocalTimeController().setLocalTime(ct);
	}

	private void scrollLandscape(float delta) {
		MainView view = app.getViewHolder().stageView;
		// The delta is truncated to whole units before reaching the landscape.
		view.yoStage.getLandscape().onScroll((int)delta, 0);
		view.yoStage.getSunGlowBox().invalidate();
	}

	private void onSingleTap() {
		if (enabled) {
			app.getOverlayController().tapAction.run();
		}
	}

	private EventListener touchListener = new EventListener() {

		public void onEvent(Event event) {
			// The masked action is used so secondary pointer down and up events are told apart
			// from the first pointer's.
			MotionEvent motionEvent = ((MotionEventWrapper)event).getMotionEvent();
			int action = MotionEventCompat.getActionMasked(motionEvent);
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					onTouchDown(motionEvent);
					break;
				case MotionEvent.ACTION_UP:
					onTouchUp(motionEvent);
					break;
				case MotionEvent.ACTION_CANCEL:
					onTouchCancel(motionEvent);
					break;
				case MotionEvent.ACTION_MOVE:
					onTouchMove(motionEvent);
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					onPointerDown(motionEvent);
					break;

				case MotionEvent.ACTION_POINTER_UP:
					onPointerUp(motionEvent);
					break;
			}
		}

	};

	private EventListener scrollViewListener = new EventListener() {

		public void onEvent(Event event) {
			FlingTracker.InertiaEvent e = (FlingTracker.InertiaEvent)event;
			// Each inertia event's velocity is scrolled as one delta.
			scheduleScroll(e.velocity);
		}
	};

	private EventListener changeListener = new EventListener() {

		public void onEvent(Event event) {
			// A tick is consumed without effect after a touch that followed a drag or double tap.
			if (skipNextChange) {
				skipNextChange = false;
				return;
			}

			// A tick after the finger lifted with no second touch is a single tap; if the finger
			// is still down, the tick does nothing.
			if (!touchDown) {
				onSingleTap();
			}
		}
	};

	public Point2 getTouchPoint() {
		// state is written only on the GL thread, so reads from any other thread throw.
		if (Thread.currentThread()!=app.glThreadController.getThread()) throw new RuntimeException("GL thread expected");
		return state.point;
	}

	public boolean isVerticalDragging() {
		if (Thread.currentThread()!=app.glThreadController.getThread()) throw new RuntimeException("GL thread expected");
		return state.verticalDrag;
	}

	/**
	 * Touch point and vertical drag flag, written only by runnables on the GL thread.
	 */
	private static class GestureState {
		public Point2 point;
		public boolean verticalDrag;
	}



}
