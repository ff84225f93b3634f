/*
 * Shows a heart's lit or unlit clip depending on whether the stage model reports darkness for a
 * human, and tints the visible clip with the model's color transform for this heart's distance.
 * attach() looks up the three named child clips and subscribes to model changes, and detach()
 * unsubscribes. Nothing is toggled or tinted until the first change event after attach().
 */
package yo.lib.effects.valentine;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

import yo.lib.stage.model.YoStageModel;

public class ValentineHeart {
   public DisplayObjectContainer container;
   
   private YoStageModel myStageModel;
   private DisplayObject myOn;
   private DisplayObject myOff;
   private DisplayObject myGlow;
   private float myDistance;
   
   /**
    * When dark, one transform array is requested from the on clip, filled once, and then applied
    * to both the on clip and the glow, so the two always share a tint.
    */
   private EventListener onStageModelChange = new EventListener() {
	   @Override
	   public void onEvent(Event e) {
		   boolean isDark = myStageModel.light.isDarkForHuman();
		   myOn.setVisible(isDark);
		   myGlow.setVisible(isDark);
		   myOff.setVisible(!isDark);
		   if (isDark) {
			   float[] ct;
			   ct = myOn.requestColorTransform();
			   myStageModel.findColorTransform(ct, myDistance, "light");
			   myOn.setColorTransform(ct);
			   myOn.applyColorTransform();
			   
			   myGlow.setColorTransform(ct);
			   myGlow.applyColorTransform();
		   }
		   else {
			   float[] ct = myOff.requestColorTransform();
			   myStageModel.findColorTransform(ct, myDistance, "light");
			   myOff.setColorTransform(ct);
			   myOff.applyColorTransform();
		   }
	   }
   };

	public ValentineHeart(YoStageModel stageModel, float distance) {
		myStageModel = stageModel;
		myDistance = distance;
	}

	public void attach(DisplayObjectContainer c) {
		container = c;
		myOn = c.getChildByName("light_on");
		myOff = c.getChildByName("light_off");
		myGlow = c.getChildByName("glow");
		myStageModel.onChange.add(onStageModelChange);
	}
	
	public void detach() {
		myStageModel.onChange.remove(onStageModelChange);
		container = null;
	}
}
