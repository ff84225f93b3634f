/*
 * Animates the three fir trees found by name in the content container and keeps their play state,
 * light and wind in step with the stage. On attach it builds one Fir for each of treeSmall,
 * treeMedium and treeBig, applies light and subscribes to the valley landscape's wind model.
 * Detach unsubscribes before it disposes the trees and drops the list. Stage changes that touch
 * weather or light recolor every tree, and each wind change pushes the current speed to them all.
 */
package yo.lib.windmill;

import java.util.ArrayList;

import rs.lib.color.ColorTransform;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObjectContainer;
import yo.lib.effects.fir.Fir;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class FirsPart extends LandscapePart {

	private static final String[] treeTypes = new String[]{"treeSmall", "treeMedium", "treeBig"};

	private ArrayList<Fir> firs;
    /**
     * The listener is kept in a field so that doDetach can remove the same instance from onChange.
     */
    private EventListener windListener = new EventListener() {
        public void onEvent(Event e) {
            updateWind();
        }

    };
    public FirsPart() {
        super("firs");
   }

    protected void doAttach() {
        firs = new ArrayList();
		// The winter flag is read once per attach and passed to each Fir when it is built.
		boolean winter = stageModel.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER);
		for(int i = 0; i < treeTypes.length; i++) {
			String type = treeTypes[i];
	    	DisplayObjectContainer c = (DisplayObjectContainer)getContentContainer().getChildByName(type);
	    	Fir fir = new Fir(c, getLandscape().getStageModel().ticker, winter, stageModel.newYearMonitor);
	    	firs.add(fir);
    		fir.setPlay(isPlay());
        }
        updateLight2();
        ((ValleyLandscape)getLandscape()).getWindModel().onChange.add(windListener);
        // This pushes the current speed right away instead of waiting for the first wind change.
        updateWind();
    }

    protected void doDetach() {
    	((ValleyLandscape)getLandscape()).getWindModel().onChange.remove(windListener);
    	int n = firs.size();
    	for(int i = 0; i < n; i++)firs.get(i).dispose();
        this.firs = null;
    }

    protected void doPlay(boolean value) {
    	int n = this.firs.size();
        for(int i = 0; i < n; i++)this.firs.get(i).setPlay(value);
    }
    
    protected void doStageModelChange(YoStageModelDelta delta) {
        if(delta.all || delta.weather || delta.light) updateLight2();
    }
    
    /**
     * These three transforms are allocated once and refilled on every light update, each sampled
     * at distance 50.
     */
    float[] colorTransform = ColorTransform.createIdentity();
    float[] lightColorTransform = ColorTransform.createIdentity();
    float[] snowColorTransform = ColorTransform.createIdentity();
    private void updateLight2() {
    	stageModel.findColorTransform(colorTransform, 50f);
    	stageModel.findColorTransform(lightColorTransform, 50f, "light");
    	stageModel.findColorTransform(snowColorTransform, 50f, "snow");
    	// Each tree also gets the darkness flag along with the plain, snow and light transforms.
    	boolean dark = stageModel.light.isDarkForHuman();
    	int n = this.firs.size();
        for(int i = 0; i < n; i++)this.firs.get(i).updateLight(colorTransform, snowColorTransform, lightColorTransform, dark);
    }
    

    private void updateWind() {
    	DynamicWindModel windModel = ((ValleyLandscape)getLandscape()).getWindModel();
    	
    	int n = firs.size();
    	for(int i = 0; i < n; i++) {
    		firs.get(i).setWindSpeedMs(windModel.getSpeed());
    	}
    }

}
