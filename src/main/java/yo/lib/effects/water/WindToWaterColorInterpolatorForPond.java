/*
 * Defines a two-stop color ramp: input 0 maps to 0x007da8, the same as the water sheets' default
 * color, and input 20 maps to the darker 0x1a2328.
 */
package yo.lib.effects.water;

import rs.lib.ColorStop;
import rs.lib.color.ColorInterpolator;

public class WindToWaterColorInterpolatorForPond extends ColorInterpolator {

	public WindToWaterColorInterpolatorForPond()
	{
		super(createInput());
	}
	
	private static ColorStop[] createInput()
	{
		ColorStop[] stops = new ColorStop[2];
		
		stops[0] = new ColorStop(0, 0x007da8);
		stops[1] = new ColorStop(20, 0x1a2328); 
		
		return stops;
	}
	
}
