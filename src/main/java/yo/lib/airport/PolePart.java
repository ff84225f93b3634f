/*
 * Restyles one pole in doUpdate the same way LanternPart does, but uses the inherited myDistance.
 * The body gets the distance colour, and the light shows and takes a light tint only in the dark.
 * A missing body is logged and ends the update.
 */
package yo.lib.airport;

import rs.lib.Log2;
import rs.lib.render.DisplayObject;

import yo.lib.stage.landscape.parts.StaticObjectPart;

public class PolePart extends StaticObjectPart {

	public PolePart(float distance, String path) {
		super(path, distance);
	}

	@Override
	protected void doUpdate()
	{
		boolean isNight = stageModel.light.isDarkForHuman();
		DisplayObject light = getContentContainer().getChildByName("light_mc");
		DisplayObject pole = getContentContainer().getChildByName("body_mc");
		
		if (pole == null)
		{
			Log2.error("Pole body missing, path=" + this.myPath);
			return;
		}
		
		setDistanceColorTransform(pole, myDistance);
		
		if (light != null)
		{
			light.setVisible(isNight);	
			
			if (isNight)
			{
				setDistanceColorTransform(light, myDistance, "light");
			}
		}
	}

}
