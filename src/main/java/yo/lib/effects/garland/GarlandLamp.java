/*
 * Sets one garland lamp's brightness from its host's shared time. At construction it sets the glow
 * to white at the host's glowAlpha, applies the lamp's color at strength 0, and picks a random
 * start phase so the lamps blink out of step. Each tick then reads the host's time, period,
 * offPhase, maxBulbAlpha and frameFraction to compute a triangle-wave strength.
 */
package yo.lib.effects.garland;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;

public class GarlandLamp {

	public float startPhase = 0f;

	private DisplayObject myDob;
	private DisplayObject myBulb;
	private DisplayObject myGlow;
	private Garland myHost;

	
	private float[] colorTransform = ColorTransform.createIdentity();
	private int myColor = 0xffffff;
	/**
	 * NaN means that no tick has run yet, so the first tick is never throttled.
	 */
	private float myFrameThrottle = Float.NaN;
	
	public GarlandLamp(Garland garland, DisplayObject dob, int color) {
		
		myHost = garland;
		myDob = dob;
		myColor = color;
		
		if(dob instanceof DisplayObjectContainer)
		{
			DisplayObjectContainer c = (DisplayObjectContainer)dob;
			c.setInteractive(false);
			myBulb = c.getChildByName("bulb");
			myGlow = c.getChildByName("glow");
			if(myGlow != null)
			{
				float[] ct = myGlow.requestColorTransform();
				ColorTransform.setOffsetAlpha(ct, 0xffffff, myHost.glowAlpha);
				myGlow.applyColorTransform();
			}
		}
		
		if(dob instanceof ImageSprite)
		{
			ImageSprite sprite = (ImageSprite)dob;
			sprite.filtering = 0;
		}
		
		float[] ct = myDob.requestColorTransform();
		ColorTransform.setOffsetAlpha(ct, myColor, 0);
		myDob.applyColorTransform();
		
		startPhase = (float)Math.random();
	}

	public void tick(){
		
		if(!Float.isNaN(myFrameThrottle))
		{
			// The frame fraction accumulates until it reaches 1; with frameFraction 0.5 the lamp
			// updates on every second call.
			myFrameThrottle += myHost.frameFraction;
			if(myFrameThrottle < 1) return;
		}
		myFrameThrottle = 0;
		
		// This is a triangle wave from 1 down to 0 and back over one period. With time 875, period
		// 3500 and startPhase 0: 0.25*2-1 = -0.5, so p is 0.5.
		float p = (float)Math.abs(((double)myHost.time/myHost.period + startPhase)%1*2 - 1);
		if(myHost.time == 0) p = 1;

		float a = 0;
		float offPhase = myHost.offPhase;
		if(!(p < offPhase))
		{
			// Below offPhase the lamp stays dark. Above it, strength rises linearly to
			// maxBulbAlpha; with offPhase 0.5, p of 0.75 gives 0.5 and p of 1 gives 1.
			a = (p - offPhase)*myHost.maxBulbAlpha/(1 - offPhase);
		}
		
		
		float[] ct =  myDob.requestColorTransform();
		ColorTransform.setOffsetAlpha(ct, myColor, a);
		myDob.applyColorTransform();
	}

	public void setScale(float s) {
		myDob.setScaleX(s);
		myDob.setScaleY(s);
	}
}
