/*
 * Draws a rotating beacon made of a lamp sprite and a ray sprite. Each tick advances the angle and
 * hands it to a BeaconRay, which reshapes the ray quad, and fades the lamp by the cosine of the
 * angle. ctv is a color transform shared by both sprites; callers change it and then call
 * ctvUpdated to reapply it.
 */
package yo.lib.effects.beaconLight;

import rs.lib.Log2;
import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.Stage;

public class BeaconLight extends DisplayObjectContainer
{
	public static final String LAMP_ID = "BeaconLight_Lamp";
	public static final String RAY_ID = "BeaconLight_Ray";
	
	private float myAngle = 0;
	private float myAngleDelta = 1.7f;
	public float[] ctv = ColorTransform.createIdentity(); 
	private float myLampAlpha = 1;
	
	private ImageSprite myLampImage;
	private ImageSprite myRayImage;
	private BeaconRay myRayLight;
	
	public BeaconLight(ImageSprite lampImage, ImageSprite rayImage)
	{
		setInteractive(false);

		myLampImage = lampImage;
		myRayImage = rayImage;
	
		myRayLight = new BeaconRay(myRayImage);
		addChild(rayImage);
		
		myRayLight.setAngle(myAngle);
		
		addChild(myRayImage);
		addChild(myLampImage);
	}

	@Override
	public void doDispose()
	{
	}
	
	public void tick(float deltaSec)
	{
		// The angle grows by myAngleDelta divided by Log2.speedDivider on every call. Past 360 it
		// resets to exactly 0, so 359.5 + 1.7 gives 0 rather than 1.2.
		float a = myAngle + myAngleDelta / Log2.speedDivider;

		if (a > 360)
			a = 0;		
		setAngle(a);
		
		myLampAlpha = 0;
		// The lamp shows only while the angle is below 90 or above 270. At 0 the alpha is 1, at 60
		// it is 0.5, and from 90 through 270 it is 0.
		if (myAngle < 90 || myAngle > 270)
			myLampAlpha = (float)Math.cos(myAngle*Math.PI/180);			
		
		updateLight();
	}
	
	public void setAngleDelta(float value)
	{
		myAngleDelta = value;
	}
	
	public void setAngle(float value)
	{
		myAngle = value;
		myRayLight.setAngle(myAngle);
	}

	public void ctvUpdated()
	{
		updateLight();
	}
	
	private void updateLight()
	{
		// The lamp's transform is written into the stage's viewMatrix array from ctv scaled by
		// myLampAlpha. The ray gets ctv unscaled, so only the lamp fades.
		float[] t = Stage.getCurrent().viewMatrix;
		ColorTransform.scale(ctv, myLampAlpha, false, t);
		myLampImage.setColorTransform(t);
		myRayImage.setColorTransform(ctv);
	}

	public void setRayLength(float value)
	{
		myRayLight.setRayLength(value);
	}
	
	public void setRayNearHeight(float value)
	{
		myRayLight.setRayNearHeight(value);
	}
	
	public void setRayFarHeight(float value)
	{
		myRayLight.setRayFarHeight(value);
	}	

	public void setVectorScale(float value)
	{
		myRayLight.vectorScale = value;
	}
}
