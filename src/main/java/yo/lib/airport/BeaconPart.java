/*
 * Restyles one runway beacon on each update from the stage light. The grass and the beacon body
 * get the ground colour for this part's distance. The beacon light is shown and tinted only when
 * it is dark for a human. Children are found by name, and a missing grass sprite or beacon
 * container is skipped.
 */
package yo.lib.airport;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;

import yo.lib.stage.landscape.parts.StaticObjectPart;

public class BeaconPart  extends StaticObjectPart
{
	public BeaconPart(String pathFromContainer, float distance) {
		super(pathFromContainer, distance);
	}

	@ Override
	protected void doUpdate()
	{
		boolean isNight = stageModel.light.isDarkForHuman();
		DisplayObjectContainer c = getContentContainer();
		
		ImageSprite grass = (ImageSprite)c.getChildByName("grass_mc");
		
		if (grass != null)
		{
			setDistanceColorTransform(grass, myDistance, "ground");
		}
		
		
		DisplayObjectContainer beacon = (DisplayObjectContainer)c.getChildByName("beacon_mc");
		
		if (beacon != null)
		{
			DisplayObject pole = beacon.getChildByName("body_mc");
			setDistanceColorTransform(pole, myDistance, "ground");
		
			ImageSprite light = (ImageSprite)beacon.getChildByName("light_mc");
			
			if (light != null)
			{
				light.setVisible(isNight);	
			}
				
			// The light tint is computed only at night, when the light is visible.
			if (isNight)
			{
				setDistanceColorTransform(light, myDistance, "light");
			}
		}
	}

}
