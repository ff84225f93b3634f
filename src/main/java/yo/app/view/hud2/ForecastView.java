/*
 * Owns the forecast panel and keeps the panel's moment and the app's moment model in two-way sync.
 * It also shows a limited day count taken from the purchase manager. The `suppressSync` flag stops
 * echoes: when the app's moment changes, it is copied into the panel with the flag set, so the
 * panel's resulting change is not written back. The panel is built lazily by `getOrCreatePanel`.
 * `dispose` removes all three listeners and clears the field, so a later call builds a new panel.
 * Purchase changes update the day count through the GL thread controller.
 */
package yo.app.view.hud2;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;

import yo.app.AppController;
import yo.app.model.ModelHolder;
import yo.app.view.StageViewHolder;
import yo.host.Host;
import yo.host.model.PurchaseManager;
import yo.lib.ui.forecastPanel.ForecastPanel;

public class ForecastView {
    /**
     * Starts true so that nothing is pushed to the app before `createPanel` finishes wiring;
     * `createPanel` then sets it to false.
     */
    private boolean suppressSync = true;
    private AppController app;
    private ForecastPanel forecastPanel;
    private EventListener momentFromAppListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            suppressSync = true;
            Moment moment = app.getModel().getMomentModel().moment;
            forecastPanel.getMoment().assign(moment);
            suppressSync = false;
        }
    };
    private EventListener momentToAppListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Ignores the change that `momentFromAppListener` itself caused, which would otherwise
            // loop back into the app model.
            if(suppressSync) return;
            app.getViewHolder().stageView.getStageController().refresh();
            Moment moment = app.getModel().getMomentModel().moment;
            moment.assign(forecastPanel.getMoment());
        }
    };
    private EventListener glRefreshListener = new EventListener(){
        @Override
        public void onEvent(Event event) {
            // Nothing is scheduled once the app is disposing. Otherwise the day count is refreshed
            // through `glThreadController.post` rather than directly, and a missing controller is
            // treated as an error.
            if (app.isDisposing()) return;
            if (app.glThreadController != null) {
                app.glThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        updateDayCount();
                    }
                });

                return;
            }

            throw new RuntimeException("App.glThreadController is null");

        }
    };


    public ForecastView(AppController app) {
        this.app = app;
    }

    public void dispose(){
        // Does nothing when no panel exists, so repeated calls are harmless.
        if (forecastPanel != null) {
            Host.getInstance().getHostModel().getPurchaseManager().changeSignal.remove(glRefreshListener);
            this.app.getModel().getMomentModel().moment.changeSignal.remove(momentFromAppListener);
            this.forecastPanel.getMoment().changeSignal.remove(momentToAppListener);
            this.forecastPanel.dispose();
            this.forecastPanel = null;
        }
    }

    private ForecastPanel createPanel() {
        StageViewHolder stageView = this.app.getViewHolder();
        float density = stageView.getRootContainer().getUiManager().density;
        ModelHolder model = this.app.getModel();
        Moment moment = model.getMomentModel().moment;
        // The app-to-panel listener is attached before the panel exists. It dereferences
        // `forecastPanel`, so the panel field must be set before the app moment next changes.
        moment.changeSignal.add(this.momentFromAppListener);

        this.forecastPanel = new ForecastPanel(model.getLocation());
        this.forecastPanel.setAutoSwipeToSelection(true);
        this.forecastPanel.getMoment().changeSignal.add(this.momentToAppListener);
        // On first creation `suppressSync` is still true, so this initial copy is not sent back to
        // the app.
        this.forecastPanel.getMoment().assign(model.getMomentModel().moment);
        // 20 dp, for example 40 pixels at density 2.
        this.forecastPanel.sideMargin = (int)(20 * density);
        this.suppressSync =false;
        this.updateDayCount();

        Host.getInstance().getHostModel().getPurchaseManager().changeSignal.add(this.glRefreshListener);
        return forecastPanel;
    }

    public ForecastPanel getOrCreatePanel(){
        if(forecastPanel == null) forecastPanel = createPanel();
        return forecastPanel;
    }

    private void updateDayCount(){
        PurchaseManager purchaseManager = Host.getInstance().getHostModel().getPurchaseManager();
        // -1 tells the panel that days are not limited; otherwise the panel gets the remaining
        // count.
        int dayCount = purchaseManager.isLimited() ? purchaseManager.getRemainingCount() : -1;
        this.forecastPanel.setLimitedDayCount(dayCount);
    }

    public ForecastPanel getCurrentPanel() {
        return forecastPanel;
    }
}
