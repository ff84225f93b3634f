/*
 * Produces a random straight path across the PlaneBox as a Line in box coordinates. The angle is
 * either a fixed Float or drawn from a FloatRange.
 */
package yo.lib.stage.sky.planes;

import rs.lib.FloatRange;
import rs.lib.geom.Line;
import rs.lib.util.RandomUtil;

public class PlaneEesGenerator {

	private PlaneBox myBox;
	
	private Object myAngle;
	
	public PlaneEesGenerator (PlaneBox parent) 
	{
		myBox = parent;
		myAngle = 5f;
	}
	
	//////////////////////////////////////
	// PUBLIC
	//////////////////////////////////////
	
	public void setAngle( Object value ) {
		myAngle = value;
	}
	
	public Line generateSegment () {
		float boxW = myBox.getWidth();
		float boxH = myBox.getHeight();
		
		float angle = 0;
		if (myAngle instanceof FloatRange) 
		{
			FloatRange angleRange = (FloatRange)myAngle;
			angle = RandomUtil.randomInRange(angleRange.getMin(), angleRange.getMax());
		}
		else {
			angle = (Float)myAngle;
		}
		
		float sX = 0;
		float sY = 0;
		float eX = boxW;
		float eY = boxH;
		
		// Three times in ten the path starts on the top edge at a random x, heading right from the
		// left half and mirrored from the right half.
		if (Math.random() < .3f) // vertical
		{
			sX = (float)(Math.random() * boxW);
			
			if (!(sX < boxW / 2)) {
				eX = 0;
				// Adding (90 - angle) * 2 mirrors the heading: 3 degrees becomes 177.
				angle += (90 - angle) * 2;
			}
		}
		
		else // horizontal 
		{
			if (Math.random() < .5) { // from left
				sX = 0;
				eX = boxW;
			}
			else { // from right
				eX = 0;
				sX = boxW;
				angle += (90 - angle) * 2;
			}
			
			if (Math.random() < .5) // from top
			{
				sY = RandomUtil.randomInRange(0, Math.max(0, boxH - (float)(boxW * Math.tan(5 * Math.PI / 180))));
			}
			else // from bottom 
			{
				// Paths starting low climb, so the angle is negated.
				angle = -angle;
				float min = (float)(boxW / 2 * Math.tan(5 * Math.PI / 180));
				sY = RandomUtil.randomInRange(min, Math.max(min, boxH));
			}
		}
		
		// end point: either at the box bottom edge or at the far side
		float k = (float)Math.tan(angle * Math.PI / 180);
		// The path ends at the far side if it reaches that side above the bottom edge, else where
		// it meets the bottom. A 1000 by 300 box, start y 100 and 3 degrees give k about 0.052 and
		// end y about 152.
		if (k == 0 || (eX - sX) * k < boxH - sY)
			eY = sY + k * (eX - sX);
		else eX = sX + 1 / k * (boxH - sY);
		
		Line l = new Line(sX, sY, eX, eY);
		
		return l;
	}
}
