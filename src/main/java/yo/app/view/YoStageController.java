/*
 * Stage controller that builds the app's YoStage from the moment model, the root stage's renderer
 * and the sound context. It names the stage and its model, sets the clip directory and sets the
 * app role from the start mode. Parallax starts on except on TV, and on other devices
 * applySettings later follows the user setting. Egg-hunt state is loaded from EggHuntStore and
 * enabled only at Easter outside start modes 2 and 3. Each later egg-hunt change is saved on the
 * main thread.
 */
package yo.app.view;

import rs.lib.AppContext;
import rs.lib.Constants2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.AppController;
import yo.host.model.options.AppSettings;
import yo.host.model.options.EggHuntStore;
import yo.host.model.options.Options;
import yo.host.skins.AbstractStageController;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.stage.YoStage;
import yo.lib.model.location.moment.MomentDay;

/**
 * Creates the app's YoStage from the model.
 */
public class YoStageController extends AbstractStageController {
	private AppController app;

	public YoStageController(AppController app) {
		this.app = app;
	}
	
	@Override
	protected YoStage createStage() {
		// The root stage must already exist, because its renderer is passed in here.
		YoStage result = new YoStage(app.getModel().getMomentModel(), app.getViewHolder().getRootContainer().renderer, app.getSoundContext());
		result.name = "YoStage App";
        if (app.getFragment() != null) {
        	result.activityContext = app.getFragment().getActivity();
        }
        result.getModel().name = "YoStage App";
        result.getModel().clipDir = "clip";
        result.getStageModel().appRole = app.getStartMode();
        result.setParallaxEnabled(!Constants2.tv);  
        setPrefsManager(app.getPrefsManager());
        
        EggHuntModel eggHuntModel = result.getModel().eggHuntModel;
        EggHuntStore.loadEggHunt(eggHuntModel);
        // egg hunt only at Easter and not in start modes 3 and 2
        eggHuntModel.setEnabled(
        		result.getModel().momentModel.day.isNotableDate(MomentDay.EASTER) &&
        			app.getStartMode() != 3 &&
        			app.getStartMode() != 2
        );
        eggHuntModel.onChange.add(eggHuntListener);
        
        // Stored in the inherited stage field, which eggHuntListener, dispose and applySettings
        // read.
        this.stage = result;
        return result;
	}
	
	private EventListener eggHuntListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The model is read when the event fires. Saving and Options.apply are posted to the
			// main thread.
			final EggHuntModel eggHuntModel = stage.getModel().eggHuntModel;
			AppContext.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					EggHuntStore.saveEggHunt(eggHuntModel);
					Options.getMainThreadInstance().apply();
				}
			});
		}
	};
	
	@Override
	public void dispose() {
		// If createStage never ran there is nothing to unhook, and the parent dispose is skipped
		// too.
		if (stage == null) return;
		stage.getModel().eggHuntModel.onChange.remove(eggHuntListener);
		super.dispose();
	}
	
	@Override
	protected void applySettings() {
		if (!Constants2.tv) stage.setParallaxEnabled(AppSettings.isParallaxEnabled());
	}
}
