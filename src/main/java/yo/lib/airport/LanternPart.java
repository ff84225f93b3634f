/*
 * Recolours one lantern on attach and whenever the stage light changes. Its body_mc gets the
 * colour for the lantern's distance, and light_mc is shown, with a light-mode tint, only when it
 * is dark for a human.
 */
package yo.lib.airport;

import rs.lib.Log2;
import rs.lib.render.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class LanternPart extends LandscapePart {
	
	/**
	 * The constructor argument replaces this 100 default; LanternsPart passes 400.
	 */
	private float distance = 100;

	public LanternPart(float distance, String path1) {
		super(path1);
		
		this.distance = distance;
	}

	@Override
	protected void doAttach()
	{
		updateLight();
	}
	
	@Override
	protected void doDetach() {
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta)
	{
		if (delta.all || delta.light)
		{
			updateLight();
		}
		
	}
	
	private void updateLight()
	{
		boolean isNight = stageModel.light.isDarkForHuman();
		DisplayObject light = getContentContainer().getChildByName("light_mc");
		DisplayObject pole = getContentContainer().getChildByName("body_mc");
		
		// Without a body, the part logs its path and returns, so the light is left unchanged too.
		if (pole == null)
		{
			Log2.error("Lantern body missing, path=" + this.myPath);
			return;
		}
		
		setDistanceColorTransform(pole, distance);
		
		if (light != null)
		{
			light.setVisible(isNight);	
			
			if (isNight)
			{
				setDistanceColorTransform(light, distance, "light");
			}
		}
	}

}
