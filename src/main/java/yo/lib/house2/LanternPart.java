/*
 * Draws a lantern that hangs from its HousePart parent. A static body sits at distance 400, and
 * its display object is driven by a VerticalStick that is created on attach and disposed on
 * detach. The stick's offset is the negative of the parent's sway, and light changes switch
 * between the on_mc and off_mc clips.
 */
package yo.lib.house2;

import rs.lib.Log2;
import rs.lib.render.DisplayObject;
import rs.lib.physics.VerticalStick;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.model.YoStageModelDelta;

public class LanternPart extends LandscapePart {
    private VerticalStick lamp;
    
    public LanternPart(String childName){
    	super(childName);
    	StaticObjectPart body = new StaticObjectPart("body_mc", 400);
    	this.add(body);
    }
    
    @Override
    protected void doAttach(){
		lamp = new VerticalStick(this.getDob());
		// The stiffness falls between 5.6 and 8 (8 × 0.7 up to 8 × 1.0), so the lanterns do not
		// all swing alike.
		lamp.setStiffness((float) (8 * (0.7f + Math.random() * 0.3f)));
		lamp.setDamping(0.98f);
		applySway();
	}
	
	@Override
	protected void doDetach(){
		lamp.dispose();
	}
	
    @Override 
    protected void doStageModelChange(YoStageModelDelta delta){
    	if (delta.all || delta.light) {
        	updateLight();
        }
    }
    
    private void applySway(){
		if (lamp != null ){
			// The cast means the lantern only works when its parent is a HousePart. The null check
			// skips calls made before attach or after the stick exists.
			float sway = ((HousePart)myParent).getSway();
			lamp.setOffset(-sway);
		}
	}
	
	
	private void updateLight(){
		if (this.getDob() == null){
			Log2.error("Lantern.updateLight(), mc missing");
			return;
		}
		
		boolean dark = this.stageModel.light.isDarkForHuman();
		DisplayObject onDob = this.getContentContainer().getChildByName("on_mc");
		DisplayObject offDob = this.getContentContainer().getChildByName("off_mc");
		// When it is dark, only on_mc shows and gets the "light" colour variant at distance 400;
		// otherwise off_mc gets the plain transform.
		if (dark) {
			onDob.setVisible(true);
			offDob.setVisible(false);
			this.setDistanceColorTransform(onDob, 400, "light");
		}
		else{
			onDob.setVisible(false);
			offDob.setVisible(true);
			this.setDistanceColorTransform(offDob, 400);
		}
	}
    
    public void refresh(){
    	applySway();
    }
}
