/*
 * Base for sky layer boxes: it holds the owning Sky and reaches the sky and stage models through
 * it. It listens to sky model changes only while its content is visible and passes them to the
 * doSkyChange hook.
 */
package yo.lib.stage.sky;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.render.DisplayObject;
import rs.lib.ui3.ValidatedContainer;

import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.model.SkyModel;

public class SkyPartBox extends ValidatedContainer {

	protected Sky mySky;
	
	public SkyPartBox(Sky sky) {
		mySky = sky;
	}
	
	
    @Override
    protected void setContentVisible(boolean value)
    {
    	// Acting only on a real change keeps the listener from being added twice or removed when
    	// it is absent.
    	if (myIsContentVisible != value) {
			super.setContentVisible(value);
			if (value) {
				getSkyModel().onChange.addListener(onSkyModelChange);
			}
			else {
				getSkyModel().onChange.removeListener(onSkyModelChange);
			}
    	}
    }

    private EventListener onSkyModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			ValueEvent evt = (ValueEvent)e;
			doSkyChange(evt);
		}

	};
	
	protected void doSkyChange(ValueEvent event) {
	}

	protected void layoutExpandChildren() {
		for (DisplayObject child : children) {
			if (child instanceof ValidatedContainer) {
				ValidatedContainer container = (ValidatedContainer)child;
				// Every ValidatedContainer child is stretched to this box's full size.
				container.setBounds(0, 0, getWidth(), getHeight());
			}
		}
	}


	public SkyModel getSkyModel() {
		return mySky.getModel();
	}


	public YoStageModel getStageModel() {
		return getSkyModel().stageModel;
	}

	
}
