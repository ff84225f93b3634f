/*
 * Base container for a part of a YoStage, which reaches the stage's model and sound context
 * through that stage. While its content is visible, it listens to the model's onChange and passes
 * each event, cast to ValueEvent, to doStageChange. Here doStageChange does nothing, so subclasses
 * override it. The listener is removed again when the content is hidden.
 */
package yo.lib.stage;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.sound.SoundContext;
import rs.lib.ui3.ValidatedContainer;

import yo.lib.stage.model.YoStageModel;

public class StagePartBox extends ValidatedContainer {
	private EventListener onStageModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			doStageChange((ValueEvent)e);
		}
	};
    protected YoStage myYoStage;
    
    public StagePartBox(YoStage stage) {
    	myYoStage = stage;
    }
    
    public SoundContext getSoundManager() {
    	return getModel().soundManager;
    }
    
    protected void doStageChange(ValueEvent e) {
    	
    }
    
    public YoStageModel getModel() {
    	return myYoStage.getModel();
    }

	@Override
	protected void setContentVisible(boolean visible) {
		if (myIsContentVisible == visible) return;
		super.setContentVisible(visible);
		if (visible) {
			getModel().onChange.add(onStageModelChange);
		} else {
			getModel().onChange.remove(onStageModelChange);
		}
	}
    
    
}
