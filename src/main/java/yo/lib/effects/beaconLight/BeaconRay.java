/*
 * Fakes a 3D rotating light ray on a flat four-vertex sprite. Each setter stores its value and
 * calls update. update projects the ray through getVertexPositions and writes the result into the
 * sprite's vertices, offsetting y by 24 and multiplying by vectorScale.
 */
package yo.lib.effects.beaconLight;

import rs.lib.Log2;
import rs.lib.render.ImageSprite;

public class BeaconRay
{
	public float vectorScale = 1;
	private float myRayLength = 400; //= length from lamp to center of vertices
	private float myRayFarHeight = 70;
	private float myRayNearHeight = 5;
	private float myAngle = 0; //current status
	private ImageSprite myImage;
	
	public BeaconRay(ImageSprite rayImage)
	{
		myImage = rayImage;
	}
	
	protected void update()
	{
		if (myImage == null)
		{
			Log2.log("BeaconRay, myImage missing");
			return;
		}

		float[] v = getVertexPositions(myAngle, myRayLength, myRayNearHeight, myRayFarHeight);
		// The ray is hidden when its projected horizontal reach is within 2 units. At angle 0 the
		// cosine term is 0, so v[0] is 0 and the ray disappears.
		if (Math.abs(v[0]) > 2 )
			myImage.setVisible(true);
		else
			myImage.setVisible(false);
		
		// The quad runs horizontally from 0 to the projected tip v[0] and vertically between v[3]
		// and v[4]. The near-end values v[1] and v[2] are not used here.
		myImage.setVertexPosition(0, 0*vectorScale + 0 , (v[3]+24)*vectorScale);
		myImage.setVertexPosition(1, (v[0]+0)*vectorScale , (v[3]+24)*vectorScale);
		myImage.setVertexPosition(2, (v[0]+0)*vectorScale , (v[4]+24)*vectorScale);
		myImage.setVertexPosition(3, 0*vectorScale + 0 , (v[4]+24)*vectorScale);
	}
	
	public static float[] getVertexPositions(float angle, float rayLength, float nearHeight, float farHeight)
	{
		float a0 = (float)((- angle - 90)*Math.PI/180); //0 is right
		float sitePos = 0;
		
		float c = (float)(rayLength*Math.cos(a0));
		// The depth is ds = 300 + rayLength·sin(a0), and the perspective factor is 500/(500+ds).
		// At angle 90 with rayLength 400, ds is about 300, the scale is 0.625 and the tip x is
		// -250. At angle 180, ds is 700, so the far end shrinks most.
		float ds = (float)(sitePos + 100 + rayLength*Math.sin(a0) + 200);
		float scale0 = 500/(500+sitePos);
		float scale = 500/(500+ds);
		
		float x0 = 0;
		float x = x0 + c;
		float y3 = -farHeight/2;
		float y4 = farHeight/2;

		float[] res = new float[5];
		res[0] = (x*scale);
		res[1] = (x0 + nearHeight/2)*scale0;
		res[2] = (x0 - nearHeight/2)*scale0;
		res[3] = (y3 - 0)*scale;
		res[4] = (y4 + 0)*scale;
		
		return res;
	}

	public void setAngle(float value)
	{
		myAngle = value;
		update();
	}
	
	public void setRayLength(float value)
	{
		myRayLength = value;
		update();
	}
	
	public void setRayNearHeight(float value)
	{
		myRayNearHeight = value;
		update();
	}
	
	public void setRayFarHeight(float value)
	{
		myRayFarHeight = value;
		update();
	}				
}
