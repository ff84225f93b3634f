/*
 * Builds and styles the armature-based body of a Man: it picks rigs, mirrors side-view rigs,
 * tracks which hand is primary, and shows or hides helmet and umbrella parts according to its
 * public style fields. buildArmature records the primary hand side of each rig it builds. After an
 * armature change the Man is notified first, and then the umbrella state is applied again so the
 * umbrella bones match the new rig. The style fields are plain public values that are read when
 * the display is updated.
 */
package yo.lib.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.town.creature.ArmatureBody;

public class ManBody extends ArmatureBody {
	
	/**
	 * Counter that numbers hand behaviours; after the two constants below it holds 2, with
	 * HAND_MOTION 0 and HAND_DOWN 1.
	 */
	static protected int HAND_BEHAVIOR_COUNT = 0;
	static public final int HAND_MOTION = HAND_BEHAVIOR_COUNT++;
	static public final int HAND_DOWN = HAND_BEHAVIOR_COUNT++;
	
	public final static String SIT_ARMATURE = "Sit";
	public final static String BIKE_ARMATURE = "Bike";

	final static public String[] ARMATURE_NAMES = { "Profile", "Front", "Back" };

	/**
	 * Starts as an identity colour transform from ColorTransform.
	 */
	public float[] v = ColorTransform.createIdentity();

	public boolean backpack = false;
	protected boolean myHasHelmet = false;
	public boolean helmetVisor = false;
	public boolean helmetGlass = false;
	public int skinTone = -1;
	public int skinColor = 0xffffff;
	public int hairColor = 0xffffff;
	public int hatIndex = -1;
	public int hatColor = -1;
	public int coatColor = 0xffffff;
	public int shirtColor = 0xffffff;
	public int shoeColor = 0xffffff;
	public int umbrellaBackground = 0xffffff;
	public int umbrellaForeground = 0xffffff;
	public String umbrellaStyle = "plain";
	public int primaryHandBehavior = -1;


	public boolean invisibleMan = false;
	
	protected String myPrimaryHandSide;
	protected Man myMan;
	
	public ManBody(Man man, ArmatureFactory factory) { 
		super(man, factory);

		myMan = man;
		myArmatureFactory = factory;
	}
	

	@Override
	public Armature buildArmature (String name) 
	{
		Armature armature = myArmatureFactory.buildArmature(name);
		
		// Side effect: remembers the primary hand side of the last rig built, Right for Front and
		// Left for any other name.
		myPrimaryHandSide = getPrimaryHandSide(armature);
		
		// Every rig other than Front and Back, such as Profile, has its x scale negated, which
		// mirrors it horizontally; a scale of 1 becomes -1.
		if (!CoreUtil.equalsNullSafe(name, "Front") && !CoreUtil.equalsNullSafe(name, "Back")) {
			DisplayObjectContainer display = armature.getDisplay();
			display.setScaleX(display.getScaleX() * -1);
		}
		
		return armature;
	}
	

	@Override
	protected void doAfterArmatureChange() 
	{
		// The Man is told before the null check, so its handler runs even when the change left no
		// armature, and the exception follows.
		myMan.onArmatureChange();

		if (myArmature == null) throw new RuntimeException("Armature is null");

		reflectUmbrellaState();
	}
	

	/**
	 * Choosing a helmet also sets hatIndex to 0.
	 */
	public void selectHelmet () { hatIndex = 0; myHasHelmet = true; }
	public boolean hasHelmet () { return myHasHelmet; }

	
	protected void updateHelmet (DisplayObjectContainer content) 
	{
		DisplayObjectContainer helmet = (DisplayObjectContainer)content.getChildByName("helmet");

		if (helmet != null) {
			// Without a helmet the child is removed from content, not hidden, so a later call
			// finds no helmet child to restyle.
			if (myHasHelmet == false) {
				content.removeChild(helmet);
			} else {
				(helmet.getChildByName("color")).setColorLight(hatColor);
				(helmet.getChildByName("visor")).setVisible(helmetVisor);
				(helmet.getChildByName("glass")).setVisible(helmetGlass);
			}
		}
	}

	
	public void reflectUmbrellaState () 
	{
		if (myArmature != null) {
			// The umbrella shows only when the Man has the umbrella hand selected and
			// canHoldUmbrella is set; the bare hand on the umbrella side is shown in exactly the
			// opposite case.
			boolean isSet = myMan.isUmbrellaHandSelected() && myMan.canHoldUmbrella;
			
			String handName = getUmbrellaSideHandName(myArmature);
			Bone handBone = myArmature.findBone(handName);
			if (handBone != null) handBone.setVisible(isSet == false);

			Bone handUmbrellaBone = myArmature.findBone("HandUmbrella");
			if (handUmbrellaBone != null) {
				handUmbrellaBone.setVisible(isSet);
				
				Bone umbrellaBone = myArmature.findBone("Umbrella");
				DisplayObjectContainer content;
				if (umbrellaBone != null) {
					umbrellaBone.setVisible(isSet);
					content = (DisplayObjectContainer)umbrellaBone.getDisplay();
				} else {
					// Rigs without an Umbrella bone carry the umbrella as a child named umbrella
					// inside the HandUmbrella display.
					content = (DisplayObjectContainer)((DisplayObjectContainer)handUmbrellaBone.getDisplay()).getChildByName("umbrella");
				}

				// A nested umbrella child, when present, is the part passed on for styling;
				// otherwise content itself is used.
				DisplayObjectContainer inner = (DisplayObjectContainer)content.getChildByName("umbrella");
				doUpdateUmbrellaContent(content, inner == null ? content : inner);
			}
		}
	}

	
	protected void doUpdateUmbrellaContent (DisplayObjectContainer content, DisplayObjectContainer inner) 
	{
		DisplayObjectContainer body = (DisplayObjectContainer)inner.getChildByName("body");
		updateUmbrellaBody(body);
	}
	
	
	protected void updateUmbrellaBody (DisplayObjectContainer body) 
	{
		// Only the plain style shows and tints the plain layer, multiplying its colours by
		// umbrellaBackground; any other style hides it.
		boolean isSet = CoreUtil.equalsNullSafe(umbrellaStyle, "plain");

		DisplayObject plain = body.getChildByName("plain");
		if (plain != null) plain.setVisible(isSet);
		if (isSet && plain != null) {
			ColorTransform.setMultiplier(plain.requestColorTransform(), umbrellaBackground);
			plain.applyColorTransform();
		}
	}
	
	
	public void randomise () 
	{
		// About 1 call in 200 makes the man invisible.
		invisibleMan = Math.random() < 0.005;
		randomiseSkin();
	}
	
	protected void randomiseSkin() 
	{
		// A tone is picked only when none is set yet (-1); a set tone stays. With 14 white entries to 1
		// black, about 1 pick in 15 is black.
		if (skinTone == -1) skinTone = RandomUtil.randomElement(ManColor.SKIN_TONES);
	}
	
	protected String getPrimaryHandSide (Armature armature) 
	{
		return CoreUtil.equalsNullSafe(armature.name, "Front") ? "Right" : "Left";
	}
	

	protected String getPrimaryHandName(Armature armature) 
	{
		return "Hand" + getPrimaryHandSide(armature);
	}
	
	
	protected String getUmbrellaSideHandName (Armature armature) 
	{
		// Profile uses the primary hand, which is HandLeft. Other rigs use the side opposite
		// myArmature's primary side: Front gives HandLeft and Back gives HandRight.
		return CoreUtil.equalsNullSafe(armature.name, "Profile") ? 
				getPrimaryHandName(armature) : 
				"Hand" + (CoreUtil.equalsNullSafe(getPrimaryHandSide(myArmature), "Left") ? "Right" : "Left");
	}
	
}
