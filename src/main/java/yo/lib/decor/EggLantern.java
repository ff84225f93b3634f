/*
 * Controls one swinging lantern: a VerticalStick sways the lantern dob, and a ground light mask
 * from the land is put under it at construction and removed on dispose. EggLanternPart calls
 * update with shared color transforms; on the VALENTINE date a built "HeartLantern" stands in for
 * the lantern, on EASTER with an egg set an EggActor does, and light_on or light_off shows
 * depending on darkness. The lantern must already sit in a container holding a "body" child.
 */
package yo.lib.decor;

import rs.lib.physics.VerticalStick;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.ui3.DisplayUtil;

import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggActor;
import yo.lib.model.location.moment.MomentDay;

public class EggLantern
{
	public DisplayObjectContainer lantern;
	public VerticalStick swing;
	public Egg egg;
	public DisplayObject groundLightMask;

	public EggLantern(EggLanternPart owner, DisplayObjectContainer dob, float offsetX)
	{
		this.owner = owner;
		this.lantern = dob;
		this.offset = offsetX;

		swing = new VerticalStick(dob);
		// Stiffness falls in [5.6, 8), so each lantern swings at its own rate.
		swing.setStiffness((float)(0.7f + 0.3f * Math.random()) * 8);
		swing.setDamping(0.98f);

		addGroundMask();
	}

	public void dispose()
	{
		lantern.setRotation(0f);
		swing.dispose();
		swing = null;

		removeGroundMask();
	}

	private void addGroundMask()
	{
		groundLightMask = owner.getLandscape().getLand().buildDobForKey("LanternGroundLightMask");
		// If the land has no "LanternGroundLightMask", no mask is made and the later mask steps
		// skip it.
		if (groundLightMask == null) return;

		groundLightMask.setAlpha(0.30f);
		groundLightMask.name = "ground_light_mask_" + lantern.name;
		DisplayObjectContainer land = lantern.parent;
		DisplayObject body = land.getChildByName("body");
		DisplayUtil.measureMaxSize(body, bounds);
		// x is the body's x plus half its measured x extent plus the offset, e.g. 100 + 80/2 - 30
		// = 110; index 0 keeps the mask behind the land's other children.
		groundLightMask.setX(body.getX() + bounds.x / 2 + offset);
		groundLightMask.setY(bounds.y);
		land.addChildAt(groundLightMask, 0);
	}

	private void removeGroundMask()
	{
		if (groundLightMask == null) return;
		groundLightMask.parent.removeChild(groundLightMask);
		groundLightMask = null;
	}

	public void update(float[] colorTransform, float[] lightColorTransform)
	{
		boolean isValentineHeart = owner.stageModel.getDay().isNotableDate(MomentDay.VALENTINE);
		boolean isDesiredDate = owner.stageModel.momentModel.day.isNotableDate(MomentDay.EASTER);
		boolean hasEgg = isDesiredDate && egg != null;

		DisplayObject attachTarget = lantern;
		lantern.setVisible(!isValentineHeart && !hasEgg);

		if (isValentineHeart) {
			// The heart is built once, moved to the lantern's position on each call, and removed
			// once the date no longer matches.
			if (heart == null) {
				heart = owner.getLandscape().getLand().buildDobForKey("HeartLantern");
				lantern.parent.addChild(heart);
			}
			attachTarget = heart;
			heart.setX(lantern.getX());
			heart.setY(lantern.getY());
		}

		if (heart != null && !isValentineHeart) {
			if (heart.parent != null)
				lantern.parent.removeChild(heart);
			heart = null;
		}


		if (hasEgg) {
			if (eggActor == null) {
				eggActor = new EggActor(egg, owner.getLandscape());
				// The actor sits in its own wrapper so the wrapper can follow the lantern while
				// the actor keeps its scale and half-turn rotation.
				DisplayObjectContainer eggParent = new DisplayObjectContainer();
				eggParent.addChild(eggActor);
				lantern.parent.addChild(eggParent);
				eggActor.setScale(0.65f * owner.getVectorScale());
				eggActor.setRotation((float)Math.PI);
				eggActor.distance = owner.getDistance();
			}
			DisplayObjectContainer eggParent = eggActor.parent;
			eggParent.setX(lantern.getX());
			eggParent.setY(lantern.getY() + 2 * owner.getVectorScale());
		}
		else if (eggActor != null)
		{
			lantern.parent.removeChild(eggActor.parent);
			eggActor = null;
		}


		// The swing targets the heart on the VALENTINE date and the lantern otherwise.
		swing.setTarget(attachTarget);


		boolean isDark = owner.stageModel.light.isDarkForHuman();
		DisplayObject body = lantern.getChildByName("body");
		DisplayObject glow = lantern.getChildByName("glow");

		DisplayObject lightOn = lantern.getChildByName("light_on");
		DisplayObject lightOff = lantern.getChildByName("light_off");

		lightOn.setVisible(isDark);
		lightOff.setVisible(!isDark);

		body.setColorTransform(colorTransform);
		if (glow != null) glow.setVisible(isDark);

		// In the dark the lit parts take the light transform; by day the off artwork takes the
		// ordinary one, and the ground mask shows only in the dark without the heart.
		if (isDark) {
			lightOn.setColorTransform(lightColorTransform);
			if (glow != null) glow.setColorTransform(lightColorTransform);
		}
		else {
			lightOff.setColorTransform(colorTransform);
		}

		if (groundLightMask != null) {
			groundLightMask.setVisible(isDark && !isValentineHeart);
		}
	}

	private EggLanternPart owner;
	private Point2 bounds = new Point2();
	private float offset;
	private DisplayObject heart;
	private EggActor eggActor;
}
