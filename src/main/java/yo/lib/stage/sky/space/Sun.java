/*
 * Builds the sun from two centred atlas images: a body scaled to half size and a crown drawn above
 * it. If no atlas is set, init builds nothing and both getters return null. SunBox then scales the
 * crown and tints both layers.
 */
package yo.lib.stage.sky.space;

import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.atlas.TextureAtlas;

public class Sun extends DisplayObjectContainer {

	public TextureAtlas atlas;
	private ImageSprite myBody;
	private ImageSprite myCrown;

	public Sun() {
		name = "Sun";
	}

	public void init() {
		if (atlas == null) {
			return;
		}

		myBody = new ImageSprite(atlas.getRegion("moon_back"));
		myBody.setPivotX(myBody.getWidth() / 2.0F);
		myBody.setPivotY(myBody.getHeight() / 2.0F);
		// This half scale applies only to the body; SunBox scales the whole Sun on top of it.
		myBody.setScaleX(0.5F);
		myBody.setScaleY(0.5F);
		addChild(myBody);
		
		myCrown =  new ImageSprite(atlas.getRegion("crown"));
		myCrown.setPivotX(myCrown.getWidth() / 2.0F);
		myCrown.setPivotY(myCrown.getHeight() / 2.0F);
		addChild(myCrown);
	}

	public ImageSprite getBody() {
		return myBody;
	}
	
	public ImageSprite getCrown() {
		return myCrown;
	}
}
