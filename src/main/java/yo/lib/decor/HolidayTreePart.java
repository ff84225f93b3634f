/*
 * Finds a tree's body, optional snow layer and optional pot inside its display object and tints
 * them with the stage colour transform for distance 225. On Halloween, outside winter, it swaps
 * the body of an evergreen potted tree for a randomly scaled and tilted pumpkin. Attaching
 * resolves the sprites, then updates the pumpkin and the colour. Stage changes redo the pumpkin
 * when the day changes and the colour when the light changes, and detaching removes a shown
 * pumpkin.
 */
package yo.lib.decor;

import yo.lib.effects.halloween.Pumpkin;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.CoreUtil;

public class HolidayTreePart extends LandscapePart {
	private DisplayObject snowSprite;
	private DisplayObject bodySprite;
	private DisplayObjectContainer bodyContainer;
	private DisplayObject potSprite;
	
	private float[] colorTransform = ColorTransform.createIdentity();
	public boolean evergreen = false;
	private Pumpkin pumpkin;
	private boolean pumpkinShown = false;

	public HolidayTreePart(String name) {
		super(name);
	}
	
	/**
	 * Example: a root with a "snow" child takes its "body" child, and if that is a container, its
	 * own "body" and "pot" children are used. A missing "body" falls back to the last container
	 * found. A root that is not a container becomes the body, with no snow or pot.
	 */
	protected void doAttach() {
		bodySprite = getDob();
		if (bodySprite instanceof DisplayObjectContainer) {
			bodyContainer = (DisplayObjectContainer)bodySprite;
			snowSprite = bodyContainer.getChildByName("snow");
			if (snowSprite != null) {
				bodySprite = bodyContainer.getChildByName("body");
			}
			if (bodySprite instanceof DisplayObjectContainer) {
				bodyContainer = (DisplayObjectContainer)bodySprite;
				bodySprite = bodyContainer.getChildByName("body");
				potSprite = bodyContainer.getChildByName("pot");
			} 
			if (bodySprite == null) bodySprite = bodyContainer;
		}
		updatePumpkin();
		applyColorTransform();
	}
	
	protected void doDetach() {
		if (pumpkinShown) hidePumpkin();
		pumpkinShown = false;
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) updatePumpkin();
		if (delta.all || delta.light) applyColorTransform();
	}

	private void applyColorTransform() {
		float distance = 225;
		stageModel.findColorTransform(colorTransform, distance);
		bodySprite.setColorTransform(colorTransform);
		if (potSprite != null) potSprite.setColorTransform(colorTransform);
		if (snowSprite != null) {
			setDistanceColorTransform(snowSprite, distance, "snow");
		}
	}
	
	private void updatePumpkin() {
		boolean pumpkinShown = true;
		YoStageModel stageModel = getLandscape().getStageModel();
		String seasonId = stageModel.getDay().getSeasonId();
		// A pumpkin appears only if all four hold: the tree is evergreen, a pot was found (which
		// also guarantees bodyContainer is set), the day is Halloween, and the season is not
		// winter.
		if (!evergreen || potSprite == null || !stageModel.getDay().isNotableDate(MomentDay.HALLOWEEN) || CoreUtil.equalsNullSafe(seasonId, SeasonMap.SEASON_WINTER)) pumpkinShown = false;
		
		// It acts only on a change, so repeated updates never add a second pumpkin or remove one
		// that is not there.
		if (this.pumpkinShown != pumpkinShown) {
			this.pumpkinShown = pumpkinShown;
			if (pumpkinShown) {
				showPumpkin();
			} else {
				hidePumpkin();
			}
		}
	}
	
	private void showPumpkin() {
		float scale = getLandscape().getVectorScale();
		pumpkin = new Pumpkin(getLandscape());
		double baseScale = 0.44999999999999996;
		// The scale is 0.45 * (1 + r), with r in [-0.1, 0.1), giving roughly 0.405 to 0.495.
		double randomScale = 0.1 * (Math.random() - 0.5) * 2;
		pumpkin.setScale((float)(baseScale * (1 + randomScale)));
		pumpkin.setX(0);
		pumpkin.setY(-18 * scale);
		// The tilt is a random angle within about ±10 degrees, converted to radians.
		pumpkin.setRotation((float)((Math.random() - 0.5) * 10 * 2 * Math.PI / 180));
		pumpkin.distance = 225;
		bodyContainer.addChild(pumpkin);
		// The body is hidden while the pumpkin stands in for it, and hidePumpkin makes it visible
		// again.
		bodySprite.setVisible(false);
	}
	
	private void hidePumpkin() {
		bodyContainer.removeChild(pumpkin);
		pumpkin.dispose();
		pumpkin = null;
		bodySprite.setVisible(true);
	}
}
