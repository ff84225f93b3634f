/*
 * Keeps the location button in its initial search state until a home location exists, then stops
 * the guide. doStart checks for a home and listens to location changes. The button is set up on
 * the GL thread, and buttonController is handled only inside posted runnables there. A press on
 * the button releases it, and the 5 second timer, restarted on each resume while no home is set,
 * puts it back into initial search.
 */
package yo.app.activity.guide;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

import yo.app.view.hud2.LocationButtonController;
import yo.host.Host;
import yo.lib.model.location.LocationManager;

public class InitialLocationSearchGuide extends GuideController {
	private Timer timer;
	private LocationButtonController buttonController;

	public InitialLocationSearchGuide(GuideController2 controller) {
		super(controller);
		// Timer of 5000 ms, started only by doResume and stopped by doPause.
		timer = new Timer(5000, 1);
		timer.tickDispatcher.add(timerListener);
	}
	
	@Override
	protected void doDispose() {}

	@Override
	protected void doStart() {
		// check home location is already set
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		if (locationManager.getHomeId() != null) {
			Log2.info("InitialLocationSearchGuide.doStart(), homeId is already selected");
			stop();
			return;
		}

		// listen for location change
		locationManager.onChange.add(homeChangeListener);
		getAppScreen().glThreadController.post(new Runnable() {

			@Override
			public void run() {
				// The GL thread post can run after the guide is disposed, so it checks disposed
				// before it touches the button.
				if (disposed) {
					return;
				}
				// doStart expects to be the first to attach the button and throws if one is
				// already held.
				if (buttonController != null) {
					throw new RuntimeException("unexpected state, myButtonController != null");
				}
				buttonController = getAppScreen().getViewHolder().stageView.getHeaderPanel().getLocationController();
				buttonController.enterInitialSearch();
				buttonController.pressed.add(buttonClickListener);
			}
			
		});
	}

	@Override
	protected void doFinish() {
		// remove the listeners
		Host.getInstance().getHostModel().getLocationManager().onChange.remove(homeChangeListener);
		getAppScreen().glThreadController.post(new Runnable() {

			@Override
			public void run() {
				if (disposed) {
					return;
				}
				if (buttonController == null) {
					return;
				}
				buttonController.pressed.remove(buttonClickListener);
				buttonController = null;
			}
			
		});
	}

	/**
	 * listen to change of location manager: for home change
	 */
	private EventListener homeChangeListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			LocationManager locationManager = Host.getInstance().getHostModel()
					.getLocationManager();
			// Any location change that leaves a home id set ends the guide, whether the home was
			// picked from the button or elsewhere.
			if (locationManager.getHomeId() != null) {
				onHomeSelected();
			}
		}
	};

	private EventListener buttonClickListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			Log2.log("onLocationButtonAction()");
			// Releasing the button lets the next timer tick put it back into initial search.
			buttonController.pressed.remove(buttonClickListener);
			buttonController = null;
		}
	};

	@Override
	protected void doPause() {
		timer.stop();
	}

	@Override
	protected void doResume() {
		LocationManager locationManager = Host.getInstance().getHostModel().getLocationManager();
		// Once a home is set the timer is not restarted, so the button is left alone.
		if (locationManager.getHomeId() == null) {
			timer.reset();
			timer.start();
		}
	}

	
	private void onHomeSelected() {
		Log2.log("InitialLocaitonSearchGuide.onHomeSelected()");
		stop();
	}

	private final EventListener timerListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			getAppScreen().glThreadController.post(new Runnable() {

				@Override
				public void run() {
					if (disposed) {
						return;
					}
					if (buttonController == null) {
						buttonController = getAppScreen().getViewHolder().stageView.getHeaderPanel().getLocationController();
						buttonController.enterInitialSearch();
						buttonController.pressed.add(buttonClickListener);
					}
					
				}
				
			});
		}
	};
}
