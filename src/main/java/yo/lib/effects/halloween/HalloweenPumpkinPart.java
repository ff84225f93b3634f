/*
 * Adds one Pumpkin to the landscape only when the current day is Halloween, the stage model
 * reports haveFun(), and the season is not winter. The decision is re-evaluated on attach and
 * whenever the day changes, and content is added or removed only when the decision flips.
 * myHaveContent records whether the pumpkin currently exists, which keeps add and remove paired.
 */
package yo.lib.effects.halloween;

import rs.lib.util.CoreUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.model.location.moment.MomentDay;

public class HalloweenPumpkinPart extends LandscapePart {
	private boolean myHaveContent = false;
	private Pumpkin myPumpkin;
	private float myDistance = Float.NaN;
	/**
	 * Position in vector units, multiplied by the landscape's vector scale when the pumpkin is
	 * placed.
	 */
	public float x = 100;
	public float y = 100;
	public float identityScale;
	/**
	 * Fraction by which the scale may vary randomly around its base value, for example 0.2 allows
	 * 0.8 to 1.2.
	 */
	public float scaleRadiusPercent = 0;
	/**
	 * NaN asks for a random tilt within plus or minus 10 degrees.
	 */
	public float rotation = Float.NaN;

	public HalloweenPumpkinPart (float distance) {
		this(distance, "pumpkin", null);
	}
	
	public HalloweenPumpkinPart (float distance, String name, String tag) {
		super(name, tag);
		setParallaxDistance(distance);
		myDistance = distance;
	}
	
	@Override
	protected void doAttach() {
		updateContent();
	}
	
	@Override
	protected void doDetach() {
		
		// Only removes content that was actually added, so a detach without content does nothing.
		if(myHaveContent) {
			myHaveContent = false;
			removeContent();
		}
	}
	
	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if(delta.all || delta.day) updateContent();
	}
	
	private void updateContent()
	{
		YoStageModel stageModel = getLandscape().getStageModel();
		String season = stageModel.getDay().getSeasonId();
		boolean havePumpkins = stageModel.getDay().isNotableDate(MomentDay.HALLOWEEN) 
										&& getLandscape().getStageModel().haveFun() 
										&& !CoreUtil.equalsNullSafe(season, SeasonMap.SEASON_WINTER);
		
		if(myHaveContent != havePumpkins) {
			
			myHaveContent = havePumpkins;

			if(myHaveContent)
				addContent();
			else
				removeContent();
		}
	}

	private void addContent () {
		myPumpkin = new Pumpkin(getLandscape());
		myPumpkin.distance = myDistance;
		myPumpkin.setX(x * getLandscape().getVectorScale());
		myPumpkin.setY(y * getLandscape().getVectorScale());
		double angle = Math.random();
		// The random value is mapped to 1 ± scaleRadiusPercent. For example, 0.2 with a random
		// value of 0.75 gives 1 + 0.2*0.25*2 = 1.1, then times the vector scale and identityScale.
		float scale = (float) ((1 + scaleRadiusPercent * (angle - 0.5) * 2) * getVectorScale() * identityScale);
		myPumpkin.setScale(scale);
		float rotation = this.rotation;
		if (Float.isNaN(rotation)) {
			float maxAngle = 10;
			// (random - 0.5) * 20 degrees, converted to radians.
			rotation = (float) ((Math.random() - 0.5) * maxAngle * 2 * Math.PI / 180);
		}
		myPumpkin.setRotation(rotation);
		getContentContainer().addChild(myPumpkin);
		
	}
	
	private void removeContent () {
		getContentContainer().removeChild(myPumpkin);
		myPumpkin.dispose();
	}
}
