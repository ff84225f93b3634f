/*
 * Sets up two EggLantern objects from the "leftLamp" and "rightLamp" children on attach, offset 30
 * vector-scale units to each side, and disposes them on detach. Day and light changes recompute an
 * ordinary and a "light" color transform at distance 225 into arrays shared by the "body" sprite
 * and both lanterns. Wind comes from the parent, which must be a KioskPart; onWindChange passes
 * its negated wind force to both swings.
 */
package yo.lib.decor;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.util.CoreUtil;

import yo.lib.effects.eggHunt.Egg;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class EggLanternPart
	extends LandscapePart
{
	private EggLantern leftLantern;
	private EggLantern rightLantern;
	private ImageSprite body;

	private float[] colorTransform = ColorTransform.createIdentity();
	private float[] lightColorTransform = ColorTransform.createIdentity();

	public EggLanternPart(float distance, String id) {
		super(id);
		myDistance = distance;
	}

	protected void doAttach () {
		getContentContainer().setInteractive(false);

		float deltaX = 30 * getVectorScale();
		DisplayObjectContainer leftLamp = (DisplayObjectContainer)getContentContainer().getChildByName("leftLamp");
		DisplayObjectContainer rightLamp = (DisplayObjectContainer)getContentContainer().getChildByName("rightLamp");

		leftLantern = new EggLantern(this, leftLamp, -deltaX);
		rightLantern = new EggLantern(this, rightLamp, deltaX);

		body = (ImageSprite)getContentContainer().getChildByName("body");
		body.setInteractive(false);

		// Only a part whose dob is named "lantern2" gets an egg, on its right lantern; it is set
		// before the first updateColors so update already sees it.
		if(CoreUtil.equalsNullSafe(getDob().name, "lantern2")) {
			Egg egg = stageModel.eggHuntModel.getEgg(7);
			rightLantern.egg = egg;
		}

		updateSwing();
		updateColors();
	}

	protected void doDetach()
	{
		leftLantern.dispose();
		rightLantern.dispose();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta)
	{
		if(delta.all || delta.day || delta.light) updateColors();
	}

	private void updateColors()
	{
		DisplayObject body = getContentContainer().getChildByName("body");

		stageModel.findColorTransform(colorTransform, 225);
		stageModel.findColorTransform(lightColorTransform, 225, "light");

		body.setColorTransform(colorTransform);

		leftLantern.update(colorTransform, lightColorTransform);
		rightLantern.update(colorTransform, lightColorTransform);
	}

	private void updateSwing()
	{
		float angle = -((KioskPart)myParent).getWindForce();

		// A wind change before the first attach finds no lanterns and is ignored.
		if(leftLantern != null)
		{
			leftLantern.swing.setOffset(angle);
			rightLantern.swing.setOffset(angle);
		}
	}

	public void onWindChange()
	{
		updateSwing();
	}
}
