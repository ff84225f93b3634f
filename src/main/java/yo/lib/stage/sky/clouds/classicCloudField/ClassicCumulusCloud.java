/*
 * Wraps one cloud texture and gives it a pseudo depth; the host field turns that depth into a
 * uniform scale and a drift speed. It also disposes any attached AmelieCloud.
 */
package yo.lib.stage.sky.clouds.classicCloudField;

import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.TextureRegion;

public class ClassicCumulusCloud extends DisplayObjectContainer {
	public ImageSprite image;
	private AmelieCloud myAmelieCloud;
	private float myZ;
	private ClassicCloudField myHost;

	public ClassicCumulusCloud(ClassicCloudField host, TextureRegion texture) {
		image = new ImageSprite(texture);
		image.name = "cloud_body";
		addChild(image);
		myHost = host;
	}

	@Override
	public void doDispose () {
		if (myAmelieCloud != null) {
			myAmelieCloud.dispose();
			myAmelieCloud = null;
		}
	}

	public void setPseudoZ (float zvalue) {
		// Scale is set only here, so a later coupleScaleAndZ on the host leaves this cloud's size
		// unchanged.
		float scale = myHost.getScaleForZ(zvalue);
		setScaleX(scale);
		setScaleY(scale);
		myZ = zvalue;
	}

	public float getPseudoZ () {
		return myZ;
	}

	public float getSpeed () {
		return myHost.getScaleForZ(myZ) * myHost.getSpeed();
	}

	public void setAmelieCloud (AmelieCloud value) {
		myAmelieCloud = value;
	}

	public AmelieCloud getAmelieCloud () {
		return myAmelieCloud;
	}

	public float getWidth () {
		return image.getWidth() * getScaleX();
	}

	public float getHeight () {
		// Scale X is used for the height as well; setPseudoZ sets both axes to the same value.
		return image.getHeight() * getScaleX();
	}

	public ClassicCloudField getHost () {
		return myHost;
	}
}
