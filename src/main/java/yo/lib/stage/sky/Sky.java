/*
 * Base container for a sky view that holds the stage and the sky model and subscribes to the
 * model's onChange only while its content is visible; subclasses react by overriding
 * doSkyModelChange.
 */
package yo.lib.stage.sky;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.render.DisplayObject;
import rs.lib.ui3.ValidatedContainer;

import yo.lib.stage.YoStage;
import yo.lib.stage.sky.model.SkyModel;

public class Sky extends ValidatedContainer {

	protected SkyModel myModel;
	protected YoStage myYoStage;
	
	public Sky(YoStage stage, SkyModel model) {
		myYoStage = stage;
		myModel = model;
	}
	
    @Override
    protected void doDispose()
    {
        super.doDispose();
        // Hiding content removes the model listener, which needs myModel, so this call must come
        // before the fields are cleared.
        setContentVisible(false);
        myYoStage = null;
        myModel = null;
    }

	private EventListener onSkyModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			ValueEvent evt = (ValueEvent)e;
			doSkyModelChange(evt);
		}

	};
	
	@Override
	protected void setContentVisible(boolean value)
	{
		// Only a real change adds or removes the listener, so repeated calls never register it
		// twice.
		if (myIsContentVisible != value) {
			super.setContentVisible(value);
			if (value) {
				myModel.onChange.addListener(onSkyModelChange);
			}
			else {
				myModel.onChange.removeListener(onSkyModelChange);
			}
		}
	}

	protected void doSkyModelChange(ValueEvent event) {
	}

	protected void layoutExpandChildren() {
		for (DisplayObject child : children) {
			if (child instanceof ValidatedContainer) {
				ValidatedContainer container = (ValidatedContainer)child;
				container.setBounds(0, 0, getWidth(), getHeight());
			}
		}
	}

	public YoStage getYoStage() {
		return myYoStage;
	}

	public SkyModel getModel() {
		return myModel;
	}
}
