/*
 * Owns a lazily created TimeBar and keeps it in sync in both directions with the app's moment
 * model. ensureTimeBar builds the bar once and wires four listeners. App moment changes are copied
 * into the bar, and bar moment changes are pushed to the local time controller. Stage light
 * changes retint the bar, and purchase changes update the limited day count. dispose detaches
 * these listeners.
 */
package yo.app.view.hud2;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.time.Moment;

import yo.app.AppController;
import yo.app.model.ModelHolder;
import yo.app.view.StageViewHolder;
import yo.host.Host;
import yo.host.model.PurchaseManager;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.ui.timeBar.TimeBar;

public class TimeBarView {
	private TimeBar timeBar;
	private AppController app;
	
	public TimeBarView(AppController app) {
		this.app = app;
	}

	private TimeBar createTimeBar() {
		ModelHolder model = app.getModel();
		StageViewHolder view = app.getViewHolder();

		timeBar = new TimeBar(model.getLocation(), model.getMomentModel());
		view.stageView.yoStage.getStageModel().onChange.addListener(modelDeltaListener);
		
		model.getMomentModel().moment.changeSignal.addListener(momentListener);

		// The bar's moment is seeded before momentChangeListener is attached, so this first copy
		// does not trigger applyMoment.
		timeBar.getMoment().assign(model.getMomentModel().moment);
		timeBar.getMoment().changeSignal.addListener(momentChangeListener);		
		updateLight();
		updateDayLimit();
		Host host = Host.getInstance();
		host.getHostModel().getPurchaseManager().changeSignal.addListener(stageListener);
		return timeBar;
	}

	public void dispose() {
		Host host = Host.getInstance();
		host.getHostModel().getPurchaseManager().changeSignal.removeListener(stageListener);
		if (timeBar != null) {
			timeBar.getMoment().changeSignal.removeListener(momentChangeListener);
			app.getModel().getMomentModel().moment.changeSignal.removeListener(momentListener);
			app.getViewHolder().stageView.yoStage.getStageModel().onChange.removeListener(modelDeltaListener);
		}
	}

	private EventListener stageListener = new EventListener() {

		@Override
		public void onEvent(Event event) {

			// The update is posted through glThreadController, so updateDayLimit runs on that
			// controller's thread rather than inside the purchase event.
			app.glThreadController.post(new Runnable() {

				@Override
				public void run() {
					updateDayLimit();
				}
			});
		}
	};

	private EventListener modelDeltaListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)event).value;
			// Only deltas flagged as a full change or a light change retint the bar.
			if (delta.all || delta.light) {
				updateLight();
			}

		}
	};

	private EventListener momentListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// Detaching during assign keeps the copy from the app moment from echoing back through
			// momentChangeListener as a user change.
			timeBar.getMoment().changeSignal.removeListener(momentChangeListener);
			ModelHolder model = app.getModel();
			timeBar.getMoment().assign(model.getMomentModel().moment);
			timeBar.getMoment().changeSignal.addListener(momentChangeListener);
		}};

		private EventListener momentChangeListener = new EventListener() {

			@Override
			public void onEvent(Event e) {
				AppController app = TimeBarView.this.app;
				
				StageViewHolder viewHolder = app.getViewHolder();
				// Runs when the bar's own moment changes: the stage is refreshed first, then the
				// bar's moment is applied to the local time controller.
				viewHolder.stageView.getStageController().refresh();
				Moment moment = timeBar.getMoment();
				app.getLocalTimeController().applyMoment(moment);

			}

		};

		private void updateDayLimit() {

			PurchaseManager purchaseManager = Host.getInstance().getHostModel().getPurchaseManager();
			// -1 is passed when purchases are not limited; otherwise the remaining count, e.g. 3,
			// is set as the day limit.
			int count = -1;
			if (purchaseManager.isLimited()) {
				count = purchaseManager.getRemainingCount();
			}
			timeBar.setLimitedDayCount(count);
		}

		private void updateLight() {
			StageViewHolder view = app.getViewHolder();
			if (view == null) {
				Log2.warn("ForecastTimeBarView.updateBarLight(), view is null");
				return;
			}
			int color = view.stageView.yoStage.getModel().light.getAmbientLightColor();
			timeBar.setLight(color);
		}

		public TimeBar getTimeBar() {
			return timeBar;
		}

		public TimeBar ensureTimeBar() {
			if (timeBar != null) {
				return timeBar;
			}

			timeBar = createTimeBar();
			return timeBar;
		}

}
