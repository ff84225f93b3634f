/*
 * A base for armature-driven creature bodies, rooted in the creature's container, which it renames
 * "body". It defines a three-valued flag, armature view names and animation names. Its static
 * helpers strip or tint named children of a display container according to whether a feature is
 * present.
 */
package yo.lib.town.creature;

import dragonBones.ArmatureFactory;

import rs.lib.armature.ArmatureContainer;
import rs.lib.color.HslColor;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;

public class ArmatureBody extends ArmatureContainer {
	
	/**
	 * Three-valued flag: -1 means undefined, 0 no, 1 yes.
	 */
	public static final int UNDEF = -1;
	public static final int NO = 0;
	public static final int YES = 1;
	public static final String FRONT = "Front";
	public static final String BACK = "Back";
	public static final String PROFILE = "Profile";
	public static final String DEFAULT_ANIMATION = "default";
	public static final String WALK_ANIMATION = "walk";
	public String skin = null;
	
	
	protected HslColor myTempHsl = new HslColor();
	
	public ArmatureBody(Creature creature, ArmatureFactory factory) {
		super(creature.getContainer());
	    ((DisplayObjectContainer)creature.getContainer()).name = "body";	
		myArmatureFactory = factory;
	}
	
	/**
	 * This helper only removes: a present child is left untouched, and a missing child is ignored.
	 */
	protected static void updateChild (boolean isPresent, DisplayObjectContainer dob, String childName) {
		DisplayObject child = dob.getChildByName(childName);
		if (child != null && !isPresent) {
			dob.removeChild(child);
		}
	}
	
	/**
	 * A present child gets the colour and is made visible, while an absent feature removes the
	 * child; a missing child is ignored. childWithLight below does the same using setColorLight.
	 */
	protected static void childWithColor(boolean isPresent, DisplayObjectContainer dob, String childName, int colorValue) {
		DisplayObject child = dob.getChildByName(childName);
		if (child == null) return;
		if (isPresent) {
			child.setColor(colorValue);
			child.setVisible(true);
		}
		else {
			dob.removeChild(child);
		}
	}
	
	protected static void childWithLight (boolean isPresent, DisplayObjectContainer dob, String childName, int lightValue) {
		DisplayObject child = dob.getChildByName(childName);
		if (child == null) return;
		
		if (isPresent) {
			child.setColorLight(lightValue);
			child.setVisible(true);
		}
		else {
			dob.removeChild(child);
		}
	}
	
}
