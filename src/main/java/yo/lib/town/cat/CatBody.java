/*
 * Builds and colours the cat's armatures. There is one profile armature for walking and two static
 * sitting poses. A shared table of five coat styles is created the first time any CatBody is
 * built. randomise or setStyle copies one style's body and stripe colours into the instance.
 * buildArmature then mirrors each new armature horizontally and paints it with those colours, so a
 * colour change reaches only armatures built after it.
 */
package yo.lib.town.cat;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.Log2;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.town.creature.ArmatureBody;

public class CatBody extends ArmatureBody {
	public static final String SITDOWN = "SitDown";
	public static final String SITUP = "SitUp";
	private static CatStyle[] ourStyles;
	public static final String[] ARMATURE_NAMES = new String[]{"Profile", SITUP, SITDOWN};
	/**
	 * The counter is read in declaration order, so RED..BLACK get 0..4 and STYLE_COUNT ends at 5,
	 * the length of ourStyles.
	 */
	private static int STYLE_COUNT = 0;
	public static final int RED = STYLE_COUNT++;
	public static final int GRAY = STYLE_COUNT++;
	public static final int LIGHT_GRAY = STYLE_COUNT++;
	public static final int WHITE = STYLE_COUNT++;
	public static final int BLACK = STYLE_COUNT++;

	/**
	 * Both colours stay 0 until randomise or setStyle is called.
	 */
	private int color = 0;
	private int stripeColor = 0;

	public CatBody(Cat creature, ArmatureFactory f) {
		super(creature, f);
		// The style table is static and filled lazily, so every cat shares one table built by the
		// first constructor.
		if(ourStyles == null){
			ourStyles = new CatStyle[STYLE_COUNT];
			ourStyles[RED] = new CatStyle(0xD59A56, 0xC9772D);
			ourStyles[GRAY] = new CatStyle(0x8A8A8A, 0x707070);
			ourStyles[LIGHT_GRAY] = new CatStyle(0xDDDDDD, 0xAAAAAA);
			// WHITE and BLACK use the single-argument CatStyle, so their stripe colour is -1 and
			// their stripes are hidden.
			ourStyles[WHITE] = new CatStyle(0xEEEEEE);
			ourStyles[BLACK] = new CatStyle(0x303030);
		}
	}
	
	@Override
	public Armature buildArmature(String name) {
		Armature a = myArmatureFactory.buildArmature(name);

		// flip the armature horizontally
		DisplayObjectContainer doc = a.getDisplay();
		doc.setScaleX(-1 * doc.getScaleX());

		// The walking profile colours each limb joint; the two sitting poses colour a single body
		// and stripe bone; any other name is returned uncoloured.
		if(CoreUtil.equalsNullSafe(name, ARMATURE_NAMES[0])) {
			updateProfile(a);
		} else if(CoreUtil.equalsNullSafe(name, SITUP) || CoreUtil.equalsNullSafe(name, SITDOWN)) {
			updateStaticPose(a);
		}
		return a;
	}

	private void updateProfile(Armature a) {
		updateProfileJoint(a, "Head");
		updateProfileJoint(a, "Body");
		updateProfileJoint(a, "Tail");

		updateProfileJoint(a, "L11");
		updateProfileJoint(a, "L12");
		updateProfileJoint(a, "L13");
		updateProfileJoint(a, "L14");

		updateProfileJoint(a, "L21");
		updateProfileJoint(a, "L22");
		updateProfileJoint(a, "L23");
		updateProfileJoint(a, "L24");

		updateProfileJoint(a, "L31");
		updateProfileJoint(a, "L32");
		updateProfileJoint(a, "L33");

		updateProfileJoint(a, "L41");
		updateProfileJoint(a, "L42");
		updateProfileJoint(a, "L43");
	}

	private void updateProfileJoint(Armature a, String boneName) {
		Bone b = a.findBone(boneName);
		if(b == null){
			Log2.error("bone not found, name=" + boneName);
		}
		// A joint's display is either a container with optional "body" and "stripe" children or a
		// plain display. A container without a "body" child is tinted as a whole, and a plain
		// display takes the body colour directly.
		DisplayObject child = (DisplayObject)b.getDisplay();
		DisplayObject body;
		if(child instanceof DisplayObjectContainer){
			body = ((DisplayObjectContainer)child).getChildByName("body");
			if(body == null) body = child;
			DisplayObject stripe = ((DisplayObjectContainer)child).getChildByName("stripe");
			if(stripe != null) {
				// A stripe colour of -1 means the style has no stripe, so the stripe child is
				// hidden instead of tinted.
				stripe.setVisible(stripeColor != -1);
				if (stripe.isVisible()) {
					stripe.setColor(stripeColor);
				}
			}
		} else {
			body = child;
		}
		body.setColor(color);
	}

	private void updateStaticPose(Armature a) {
		DisplayObject body = (DisplayObject)a.findBone("body").getDisplay();
		Bone stripe = a.findBone("stripe");
		DisplayObject stripeChild = (DisplayObject)stripe.getDisplay();

		body.setColor(color);
		// Here visibility is toggled on the stripe bone, while the colour goes on that bone's
		// display.
		stripe.setVisible(stripeColor != -1);
		if(stripe.isVisible()) {
			stripeChild.setColor(stripeColor);
		}
	}

	public void randomise() {
		CatStyle style = (CatStyle) RandomUtil.randomElement(ourStyles);
		color = style.color;
		stripeColor = style.stripeColor;
	}

	/**
	 * index is expected to be one of the style constants RED..BLACK.
	 */
	public void setStyle(int index){
		CatStyle style = ourStyles[index];
		this.color = style.color;
		this.stripeColor = style.stripeColor;
	}
}
