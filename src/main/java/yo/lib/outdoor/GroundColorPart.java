/*
 * Tints the part's image sprite with the color transform for distance 300 and the current ground
 * type, applying it on attach and again whenever the stage model reports a full or light-only
 * change.
 */
package yo.lib.outdoor;

import rs.lib.render.ImageSprite;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class GroundColorPart extends LandscapePart {

	public GroundColorPart(String name) {
		super(name);
	}
	
	@Override
	protected void doStart() {
	}

	@Override
	protected void doDispose() {
		
	}

	@Override
	protected void doAttach() {
       refresh();
	}

	@Override
	protected void doDetach() {

	}
	
    @Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Both branches end in the same recolor, because refresh does nothing but apply the
		// transform.
		if (delta.all) {
			refresh();
		} else if (delta.light) {
			applyColorTransform();
		}
    }

	private void refresh() {
		applyColorTransform();
	}

	private void applyColorTransform() {
	   	setDistanceColorTransform((ImageSprite)getDob(), 300, GroundTypes.getGroundType(stageModel));
	}
	
    @Override
    protected void doPlay(boolean play) {
		startEffects();
		stopEffects();
    }
    
    private void startEffects() {
    }
    
    private void stopEffects() {
	}
}
