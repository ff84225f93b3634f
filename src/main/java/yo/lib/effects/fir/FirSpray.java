/*
 * Wraps one fir branch so it can be rotated, lit and snow-toggled. A container branch may supply
 * "body", "snow" and "garland" children; any garland found gets the host's ticker, monitor and
 * current play state. Otherwise the branch itself serves as the body.
 */
package yo.lib.effects.fir;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

import yo.lib.effects.garland.Garland;

public class FirSpray {

	private Fir myHost;
	private DisplayObject myDob;
	private DisplayObject myBody;
	private DisplayObject mySnow;
	/**
	 * phase, speed and amplitude are written and read by Fir's tick; the spray never changes them
	 * itself.
	 */
	public float phase = 0f;
	public float speed = 1f;
	public float amplitude = 1f;
	private Garland myGarland;
	
	public FirSpray(Fir host, DisplayObject dob, boolean isSnow) {
		myHost = host;
		myDob = dob;
		
		if(dob instanceof DisplayObjectContainer)
		{
			DisplayObjectContainer c = (DisplayObjectContainer)dob;
			myBody = c.getChildByName("body");
			mySnow = c.getChildByName("snow");
			// The snow child's visibility is fixed here from isSnow, independent of Fir's own snow
			// list.
			if(mySnow != null) mySnow.setVisible(isSnow);
			
			DisplayObjectContainer g = (DisplayObjectContainer)c.getChildByName("garland");
			if(g != null)
			{
				myGarland = new Garland(g, host.getTicker());
				myGarland.setNewYearMonitor(host.getNewYearMonitor());
				myGarland.setPlay(host.isPlay());
			}
		}
		
		// A branch with no "body" child, or one that is not a container, is lit as a whole.
		if(myBody == null)
		{
			myBody = dob;
		}
	}

	public void dispose()
	{
		if(myGarland != null)
		{
			myGarland.dispose();
			myGarland = null;
		}
	}

	public void setRotation(float degrees)
	{
		// Callers pass degrees; the display object expects radians, so 2 degrees becomes about
		// 0.035.
		myDob.setRotation((float)(degrees*Math.PI/180));
	}

	public void setPlay(boolean isPlay)
	{
		// A spray has no motion of its own to start; only its garland reacts to play.
		if(myGarland != null) myGarland.setPlay(isPlay);
	}

	public void updateLight(float[] body, float[] snow, float[] garland, boolean darkForHuman) {
		ColorTransform.applyColorTransform(myBody, body);
		ColorTransform.applyColorTransform(mySnow, snow);
		if(myGarland != null) myGarland.updateLight(garland, darkForHuman);
	}

	public void setSnowVisible(boolean b)
	{
		if(mySnow != null) mySnow.setVisible(b);
	}

}
