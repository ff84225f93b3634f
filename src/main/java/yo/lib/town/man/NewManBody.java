/*
 * Builds a randomised outfit for a townsperson and applies it to a bone armature. randomise reads
 * the felt temperature and fills the outfit fields: shared steps first, then a role-specific
 * method, then randomiseAfter for dependent parts. buildArmature later reads those fields to show,
 * tint or remove named child displays under each bone. Bear, Moroz and Claus skip randomisation
 * and get a fixed costume skin instead; every other role has costume skins stripped before head,
 * body, hands and legs are updated. Weight arrays are reused scratch space, cleared before each
 * weighted pick.
 */
package yo.lib.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import java.util.ArrayList;
import java.util.Arrays;

import rs.lib.color.ColorUtil;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.Point2;
import rs.lib.util.CoreUtil;
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;

public class NewManBody extends ManBody {

	public static final String BEAR_SKIN = "bear";
	public final static String CLAUS_SKIN = "claus";
	public final static String MOROZ_SKIN = "moroz";

	/**
	 * Child names of costume skins, which removeSkins strips from every bone display for ordinary
	 * roles.
	 */
	private static final String[] SKINS = new String[] { BEAR_SKIN, MOROZ_SKIN, CLAUS_SKIN };

	/**
	 * Offset added to the bear's hat position, multiplied by the man's vectorScale so it follows
	 * the drawing scale.
	 */
	private static final Point2 BEAR_HAT_SHIFT = new Point2(-5.25f, -3.5874999f);

	/**
	 * Each counter is read-and-incremented by the constants below it; static fields initialise in
	 * textual order, so HAIR is 0, BALD is 1 and HAIR_COUNT ends at 2.
	 */
	private static int HAIR_COUNT = 0;
	private static final int HAIR = HAIR_COUNT++;
	private static final int BALD = HAIR_COUNT++;

	/**
	 * Starts at 1 because index 0 means no hat; CUP ends up 1 through SUMMER_HAT 10, so HAT_COUNT
	 * is 11 and each index matches its entry in HAT_NAMES.
	 */
	private static int HAT_COUNT = 1;

	private static final int CUP = HAT_COUNT++;
	private static final int CAP = HAT_COUNT++;
	private static final int HAT = HAT_COUNT++;
	private static final int USHANKA = HAT_COUNT++;
	private static final int BASEBALL_CAP = HAT_COUNT++;
	private static final int CYLINDER = HAT_COUNT++;
	private static final int PANAMA = HAT_COUNT++;
	private static final int MILITARY_HAT = HAT_COUNT++;
	private static final int PEAKED_HAT = HAT_COUNT++;
	public static final int SUMMER_HAT = HAT_COUNT++;

	/**
	 * Indexed by hat constant: an added hat needs its name at the same position, or updateHat will
	 * show the wrong child.
	 */
	private static final String[] HAT_NAMES = new String[] { "no", "cup", "cap", "hat", "ushanka", "baseballHat", "cylinder", "panama",
			"militaryHat", "peakedHat", "summerHat" };

	/**
	 * TSHIRT 0 through WINTER_JACKET 4, giving COAT_COUNT 5 for the pCoat weights.
	 */
	private static int COAT_COUNT = 0;

	private static final int TSHIRT = COAT_COUNT++;
	private static final int SHIRT_LONG = COAT_COUNT++;
	private static final int JACKET = COAT_COUNT++;
	private static final int COAT = COAT_COUNT++;
	private static final int WINTER_JACKET = COAT_COUNT++;

	/**
	 * Values of the sleeves field; 0 means bare arms and -1 means not chosen yet.
	 */
	public static int SLEEVE_LONG = 1;
	public static int SLEEVE_SHORT = 2;

	/**
	 * Starts at 1 so that handItem 0 means an empty hand; DIPLOMAT 1, PORTFEL 2, VIOLIN 3.
	 */
	private static int HAND_ITEM_COUNT = 1;

	private static final int DIPLOMAT = HAND_ITEM_COUNT++;
	private static final int PORTFEL = HAND_ITEM_COUNT++;
	private static final int VIOLIN = HAND_ITEM_COUNT++;

	/**
	 * BOOT 0, SHOE 1, SHOE2 2; updateLeg hides the leg skin for BOOT when pants are worn.
	 */
	private static int SHOE_COUNT = 0;

	private static final int BOOT = SHOE_COUNT++;
	private static final int SHOE = SHOE_COUNT++;
	private static final int SHOE2 = SHOE_COUNT++;

	/**
	 * Felt temperature, set at the start of randomise; every weight curve and updateBear's hat
	 * choice read it.
	 */
	private float myTemperature;

	private float[] pHair = new float[HAIR_COUNT];
	public int hairIndex = HAIR;
	private boolean baldHair = false;
	public boolean haveBeard = false;
	public boolean haveMoustache = false;

	private float[] pHat = new float[HAT_COUNT];

	private float[] pCoat = new float[COAT_COUNT];
	private int coatIndex = 0;

	private boolean scarf = false;
	private int scarfColor = 0xffffff;

	private boolean shirtChest = false;
	private boolean bodyChest = false;
	private boolean shirtCollar = false;

	private boolean tie = false;
	private boolean bowTie = false;
	private int bowTieColor = 0x555555;

	private boolean stripedTShirt = false;
	private int stripeColor = 0xffffff;

	private boolean buttons = false;

	/**
	 * -1 means not chosen; randomiseAfter only fills sleeves, gloves and socks while they are
	 * still -1, so later calls keep the first choice.
	 */
	private int sleeves = -1;
	private int gloves = -1;
	private int glovesColor = 0xffffff;
	
	private float[] pHandItem = new float[HAND_ITEM_COUNT];
	/**
	 * Index into pHandItem; 0 is no item.
	 */
	private int handItem = 0;
	private int handItemColor = 0xffffff;

	private boolean pelvis = false;

	private boolean pants = false;
	private int pantsColor = 0xffffff;

	private int socks = -1;
	private int socksColor = 0xffffff;

	private float[] pShoe = new float[SHOE_COUNT];
	public int shoeIndex = BOOT;
	
	private NewMan myMacho;

	public NewManBody(NewMan man, ArmatureFactory factory) {
		super(man, factory);
		myMacho = man;
	}

	@Override
	public void randomise() {
		// Read before the role check, since updateBear also uses the temperature for seasonal
		// roles.
		myTemperature = myMan.getWeather().feelsLikeTemperature.safeValue;
		if (myMan.role == NewMan.BEAR || myMan.role == NewMan.MOROZ || myMan.role == NewMan.CLAUS)
			return;
		randomiseBefore();
		int role = myMan.role;
		if (role == NewMan.CAPITALIST) {
			randomiseCapitalist();
		} else if (role == NewMan.SOLDIER) {
			randomiseSoldier();
		} else if (role == NewMan.BUBBA) {
			randomiseBubba();
		} else if (role == NewMan.SUMMER_COSTUME) {
			randomiseSummerCostume();
		} else if (role == NewMan.BIKER) {
			randomiseBiker();
		} else {
			randomiseAnyone();
		}
		// Runs last because its choices depend on the coat, shoes and pants set by the role
		// method.
		randomiseAfter();
	}

	private void randomiseBefore() {
		randomiseSkin();
		randomiseHair();
		randomiseUmbrella();
	}

	private void randomiseAfter() {
		float[] p = pHandItem;

		// Weights are relative: they sum to 0.97, so an empty hand has 0.8/0.97, about 82%.
		p[0] = 0.8f;
		p[DIPLOMAT] = 0.1f;
		p[PORTFEL] = 0.02f;
		p[VIOLIN] = 0.05f;

		handItem = RandomUtil.randomWeightedIndex(p);

		// -1 means no earlier code chose a behaviour; a man carrying an item gets HAND_DOWN, which
		// updateHands shows through the HandDown bone.
		if (primaryHandBehavior == -1) {
			primaryHandBehavior = HAND_MOTION;
			if (handItem != 0)
				primaryHandBehavior = HAND_DOWN;
		}

		if (coatIndex == COAT) 
			buttons = Math.random() < 0.5;

		// Sleeves before gloves, since randomiseGloves gives bare-armed men no gloves.
		if (sleeves == -1)
			randomiseSleeves();
		if (gloves == -1)
			randomiseGloves();

		// A collar needs the chest skin visible, and a tie or bow tie needs the shirt chest under
		// it.
		if (shirtCollar)
			bodyChest = true;

		if (tie || bowTie)
			shirtChest = true;

		// Same coat condition updateBody uses for the pelvis child.
		pelvis = coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET;

		if (socks == -1)
			randomiseSocks();
	}

	private void randomiseAnyone() {
		randomiseHat();

		// Weights are linear in temperature between the given ends; at 20° SHIRT_LONG gets 0.5 and
		// TSHIRT 4 × 2/7 ≈ 1.14, so a T-shirt wins about 70% of picks.
		float[] p = pCoat;
		Arrays.fill(p, 0);
		p[WINTER_JACKET] = getCoatP(WINTER_JACKET);
		p[SHIRT_LONG] = getCoatP(SHIRT_LONG);
		p[JACKET] = getCoatP(JACKET);
		p[TSHIRT] = 4 * getCoatP(TSHIRT);

		coatIndex = RandomUtil.randomWeightedIndex(p);

		// T-shirts use the child palette, other coats the adult one.
		int[] colors = coatIndex == TSHIRT ? ChildColor.COAT : ManColor.COAT;
		coatColor = ColorUtil.pickRandom(colors);

		if (coatIndex == COAT) {
			tie = true;
		} else if (coatIndex == JACKET) {
			// A jacket worn with a casual hat gets neither tie nor bow tie, only a shirt collar;
			// randomiseHat runs first so hatIndex is already known here.
			if (canWearHatWithTie()) {
				tie = 0.5 < Math.random();
				if (!tie) {
					bowTie = 0.1 < Math.random();
					bowTieColor = ColorUtil.pickRandom(ManColor.BOW_TIE);
				}
			}

			if (!tie && !bowTie)
				shirtCollar = true;

		} else if (coatIndex == TSHIRT) {
			shirtCollar = Math.random() < 0.5;
			stripedTShirt = Math.random() < 0.1;
			stripeColor = ColorUtil.pickRandom(ChildColor.COAT);
		} else if (coatIndex == SHIRT_LONG) {
			shirtCollar = Math.random() < 0.5;
		}

		// Scarf chance is half a weight that falls from 1 at 0° to 0 at 8°; at 4° that is 0.5 ×
		// 0.5 = 25%.
		float scarfP = NumberUtil.interpolate(myTemperature, 0, 8, 1, 0);
		scarf = Math.random() < 0.5 * scarfP;
		// Half the scarves match the hat, whose color randomiseHat has already chosen.
		scarfColor = Math.random() < 0.5 ? ColorUtil.pickRandom(ManColor.SCARF) : hatColor;

		// Only T-shirt wearers may go without pants, with a chance that falls as it gets warmer.
		pants = true;
		if (coatIndex == TSHIRT)
			pants = randomisePants();

		// Without pants the color comes from ChildColor.COAT instead of the pants palette.
		pantsColor = (pants) ? ColorUtil.pickRandom(ManColor.PANTS) : ColorUtil.pickRandom(ChildColor.COAT);

		p = pShoe;
		// Boots keep their weight 1, so they win in the cold; SHOE2 is never set in this method.
		p[SHOE] = NumberUtil.interpolate(myTemperature, 5, 15, 0.01f, 1);
		p[BOOT] = 1;
		shoeIndex = RandomUtil.randomWeightedIndex(p);

		// Above 10° shoes come from the sneaker palette, otherwise from business shoes.
		colors = myTemperature > 10 ? ManColor.SNEAKERS : ManColor.BUSINESS_SHOES;

		shoeColor = ColorUtil.pickRandom(colors);
	}

	private void randomiseHat() {
		// hatIndex -1 means nothing preset; a preset index, as in updateBear, keeps its hat and
		// only gets a new color.
		int index = hatIndex;

		if (index == -1) {
			float[] p = pHat;
			Arrays.fill(p, 0);

			// Only role NO fills the hat weights. For any other role every weight stays 0, and
			// randomWeightedIndex then decides the result.
			if (myMan.role == Man.NO) {
				p[MILITARY_HAT] = 0.5f;
				p[HAT] = NumberUtil.interpolate(myTemperature, 5, 16, 1, 0);
				p[CAP] = NumberUtil.interpolate(myTemperature, -5, 10, 0, 1);
				p[BASEBALL_CAP] = p[PANAMA] = p[PEAKED_HAT] = NumberUtil.interpolate(myTemperature, 10, 25, 0, 1);
				p[SUMMER_HAT] = NumberUtil.interpolate(myTemperature, 20, 25, 0, 1);
				p[CUP] = NumberUtil.interpolate(myTemperature, 5, 16, 1, 0);
				p[USHANKA] = NumberUtil.interpolate(myTemperature, -5, 0, 1, 0);
			}

			// The weighted pick can then be overridden by a temperature-based no-hat roll: at 15°
			// getNoHatP gives 0.8 × 0.5 = 40%.
			index = RandomUtil.randomWeightedIndex(p);
			boolean noHat = Math.random() < getNoHatP();
			if (noHat)
				index = 0;

			hatIndex = index;
		}

		// Baseball-cap colors are the default for any hat not listed below, including no hat.
		int[] colors = ManColor.BASEBALL_CAP;

		if (index == CYLINDER || index == HAT || index == CAP) {
			colors = ManColor.BUSINESS_HAT;
		} else if (index == MILITARY_HAT) {
			colors = ManColor.BUSINESS_HAT;
			// Military hats get the military palette 20% of the time, otherwise a business color.
			if (Math.random() < 0.2)
				colors = ManColor.MILITARY;
		} else if (index == USHANKA || index == CUP) {
			colors = ManColor.USHANKA;
		}

		hatColor = ColorUtil.pickRandom(colors);
	}

	private void randomiseSleeves() {
		// All coats except the T-shirt have long sleeves; T-shirts get bare arms 20% of the time
		// and short sleeves otherwise.
		sleeves = SLEEVE_LONG;

		if (coatIndex == TSHIRT) {
			if (Math.random() < 0.2) {
				sleeves = 0;
				return;
			}

			sleeves = SLEEVE_SHORT;
		}

	}

	private void randomiseSocks() {
		// Socks are chosen only when the leg shows: with SHOE, or SHOE2 without pants; otherwise
		// socks stays -1 and updateLeg shows none.
		if (shoeIndex == SHOE || (shoeIndex == SHOE2 && pants == false)) {
			socks = Math.random() < 0.3 ? 1 : 0;
			socksColor = ColorUtil.pickRandom(ManColor.SOCKS);
		}
	}

	private void randomiseGloves() {
		// Bare arms never get gloves; elsewhere the chance falls from 1 at -5° to 0 at 15°, so 50%
		// at 5°.
		gloves = 0;
		if (sleeves != 0) {
			float gloveP = NumberUtil.interpolate(myTemperature, -5, 15, 1, 0);
			gloves = Math.random() < gloveP ? 1 : 0;
		}

		// Glove color copies the hat or coat color, so both must be chosen before this runs.
		if (gloves != 0) {
			if (Math.random() < 0.5) {
				glovesColor = hatColor;
			} else
				glovesColor = coatColor;
		}
	}

	private void randomiseHair() {
		hairColor = RandomUtil.randomElement(ManColor.HAIR);

		if (skinTone == 0x555555)
			hairColor = 0;

		// Borrows the hat weight array as scratch: after clearing, only indices HAIR and BALD are
		// weighted, so the pick is HAIR 90% or BALD 10%.
		float[] p = pHat;
		Arrays.fill(p, 0);

		p[HAIR] = 0.9f;
		p[BALD] = 0.1f;

		hairIndex = RandomUtil.randomWeightedIndex(p);

		// Half of bald men still show the baldHair child.
		if (hairIndex == BALD)
			baldHair = Math.random() < 0.5;

		haveBeard = Math.random() < 0.1;
		haveMoustache = Math.random() < 0.1;

		hairColor = ColorUtil.pickRandom(ManColor.HAIR);

		if (skinTone == 0x555555)
			hairColor = 0;

	}

	private boolean randomisePants() {
		// Chance of wearing pants falls from 1 at 10° to 0 at 30°; at 20° it is 50%.
		float p = NumberUtil.interpolate(myTemperature, 10, 30, 1, 0);
		return Math.random() < p;
	}

	private void randomiseUmbrella() {
		umbrellaBackground = ColorUtil.pickRandom(ManColor.UMBRELLA);
	}

	private float getNoHatP() {
		// No-hat chance rises from 0 at 0° to 0.8 at 30°.
		return 0.8f * NumberUtil.interpolate(myTemperature, 0, 30, 0, 1);
	}

	/**
	 * COAT and WINTER_JACKET share one curve, 1 at 5° falling to 0 at 16°; other coat kinds return
	 * 0.
	 */
	private float getCoatP(int coat) {
		float t = myTemperature;
		float p = NumberUtil.interpolate(t, 5, 16, 1, 0);

		if (coat == COAT || coat == WINTER_JACKET)
			return p;

		if (coat == TSHIRT)
			return NumberUtil.interpolate(t, 18, 25, 0, 1);

		if (coat == SHIRT_LONG)
			return NumberUtil.interpolate(t, 15, 25, 1, 0);

		if (coat == JACKET)
			return NumberUtil.interpolate(t, 8, 15, 0, 1);

		return 0;
	}

	@Override
	public Armature buildArmature(String armatureName) {
		Armature armature = super.buildArmature(armatureName);

		// Seasonal roles only reveal their costume skin; the others strip costume skins first so
		// none of them stays drawn.
		if (myMan.role == NewMan.BEAR)
			updateBear(armature);
		else if (myMan.role == NewMan.MOROZ)
			updateMoroz(armature);
		else if (myMan.role == NewMan.CLAUS)
			updateClaus(armature);
		else {
			removeSkins(armature);
			updateHead(armature);

			updateBody(armature);
			updateHands(armature);
			updateLegs(armature);
		}

		return armature;
	}

	private void updateBear(Armature armature) {
		// Holds boxed Integers so randomElement can take the array; the cast back to Integer below
		// relies on that.
		ArrayList<Object> possibleHats = new ArrayList<Object>();

		possibleHats.add(USHANKA);
		if (myTemperature > 15) {
			possibleHats.add(CAP);
			possibleHats.add(SUMMER_HAT);
		}

		hatIndex = 0;
		// Three bears in four stay hatless; a hat comes from the list, which adds the cap and
		// summer hat above 15°.
		if (Math.random() < 0.25)
			hatIndex = (Integer) RandomUtil.randomElement(possibleHats.toArray());

		// hatIndex is preset here, so randomiseHat only picks the hat color.
		randomiseHat();

		// Everything is hidden, the bear skin is re-shown, and removeInvisibleDisplayObjects at
		// the end drops every child still hidden.
		hideExtraBones(armature);
		hideNestedDisplayObjects(armature);
		makeSkinVisible(armature, BEAR_SKIN);

		Bone bone = armature.findBone("Head");
		DisplayObjectContainer head = (DisplayObjectContainer) bone.getDisplay();
		// updateHat returns null for hatIndex 0, so a hatless bear skips the scaling.
		DisplayObject child = updateHat(head);
		if (child != null) {
			// Hats are enlarged for the bear's head: ushanka by 1.3, cap and summer hat by 1.5.
			float scale = 1.3f;
			if (hatIndex != USHANKA) {
				scale = 1.5f;
			}

			child.setScaleX(scale);
			child.setScaleY(scale);
			child.setX(child.getX() + BEAR_HAT_SHIFT.x * myMan.vectorScale);
			child.setY(child.getY() + BEAR_HAT_SHIFT.y * myMan.vectorScale);
		}

		removeInvisibleDisplayObjects(armature);
	}

	private void updateMoroz(Armature armature) {
		skinTone = 0xffffff;
		hairColor = 0xeeeeee;

		// Unlike updateClaus, this keeps the umbrella bones, where doUpdateUmbrellaContent shows
		// the "moroz" child for this role.
		hideNestedDisplayObjects(armature);
		makeSkinVisible(armature, MOROZ_SKIN);

		Bone bone = armature.findBone("Head");
		DisplayObjectContainer head = (DisplayObjectContainer) bone.getDisplay();
		updateFace(head);
		// Beard and moustache are always shown in the fixed light hair color set above.
		childWithColor(true, head, "beard", hairColor);
		childWithColor(true, head, "moustache", hairColor);
		removeInvisibleDisplayObjects(armature);
	}

	private void updateClaus(Armature armature) {
		skinTone = 0xffffff;
		hairColor = 0xeeeeee;

		hideExtraBones(armature);
		hideNestedDisplayObjects(armature);

		makeSkinVisible(armature, CLAUS_SKIN);

		Bone bone = armature.findBone("Head");
		DisplayObjectContainer head = (DisplayObjectContainer) bone.getDisplay();
		updateFace(head);
		childWithColor(true, head, "beard", hairColor);
		childWithColor(true, head, "moustache", hairColor);
		removeInvisibleDisplayObjects(armature);
	}

	private void updateHead(Armature armature) {
		Bone bone = armature.findBone("Head");
		DisplayObjectContainer head = (DisplayObjectContainer) bone.getDisplay();

		updateFace(head);
		updateHair(armature, head);
		updateHat(head);
	}

	private void updateFace(DisplayObjectContainer head) {
		DisplayObject child = head.getChildByName("skin");
		child.setVisible(true);
		child.setColorLight(skinTone);
	}

	protected void updateHair(Armature armature, DisplayObjectContainer head) {
		// Bald men hide the hair child; brow is always shown.
		childWithColor(hairIndex == HAIR, head, "hair", hairColor);
		childWithColor(baldHair, head, "baldHair", hairColor);

		childWithColor(true, head, "brow", hairColor);
		childWithColor(haveBeard, head, "beard", hairColor);
		childWithColor(haveMoustache, head, "moustache", hairColor);
	}

	protected DisplayObject updateHat(DisplayObjectContainer head) {
		DisplayObject res = null;

		String[] list = HAT_NAMES;
		int n = list.length;
		// Starts at 1 to skip the "no" entry, so hatIndex 0 shows no hat and leaves res null.
		for (int i = 1; i < n; i++) {
			String name = list[i];
			boolean visible = hatIndex == i;
			// The summer hat keeps its own colors instead of hatColor and is removed from the head
			// when not chosen.
			if (i == SUMMER_HAT) {
				DisplayObject child = head.getChildByName(name);
				if (child != null) child.setVisible(true);

				if (child != null && !visible)
					head.removeChild(child);
			} else
				childWithColor(visible, head, name, hatColor);

			if (visible)
				res = head.getChildByName(name);
		}
		updateHelmet(head);

		return res;
	}

	private void updateBody(Armature armature) {
		Bone b = armature.findBone("Body");

		DisplayObjectContainer body = (DisplayObjectContainer) b.getDisplay();

		childWithLight(coatIndex == COAT, body, "coat", coatColor);
		childWithLight(coatIndex == WINTER_JACKET, body, "winterJacket", coatColor);
		childWithLight(coatIndex == JACKET, body, "jacket", coatColor);
		// SHIRT_LONG shows the tshirt layer too, with shirtLong drawn on it; stripes appear only
		// on those two coats.
		boolean tshirt = coatIndex == SHIRT_LONG || coatIndex == TSHIRT;
		childWithLight(tshirt, body, "tshirt", coatColor);
		childWithLight(tshirt && stripedTShirt, body, "tShirtStripes", stripeColor);
		childWithLight(coatIndex == SHIRT_LONG, body, "shirtLong", coatColor);

		childWithLight(shirtCollar, body, "shirtCollar", coatColor);
		childWithColor(shirtChest, body, "shirtChest", shirtColor);
		childWithLight(bodyChest, body, "bodyChest", skinTone);

		updateChild(tie, body, "tie");
		childWithColor(bowTie, body, "bowTie", bowTieColor);
		updateScarf(armature);
		updateChild(buttons, body, "buttons");
		childWithLight(coatIndex == SHIRT_LONG || coatIndex == TSHIRT || coatIndex == JACKET, body, "pelvis", pantsColor);
	}

	private void updateScarf(Armature armature) {
		// Front and Back armatures carry the scarf under the Head bone, others under Body.
		Bone b = armature.findBone(CoreUtil.equalsNullSafe(armature.name, "Front") || CoreUtil.equalsNullSafe(armature.name, "Back") ? "Head" : "Body");

		DisplayObjectContainer body = (DisplayObjectContainer) b.getDisplay();
		childWithLight(scarf, body, "scarf", scarfColor);

	}

	private void updateHands(Armature armature) {
		Bone bone;

		bone = armature.findBone("HandDown");
		if (bone != null) {
			// HandDown shows only for HAND_DOWN, set in randomiseAfter when the man carries an
			// item.
			bone.setVisible(primaryHandBehavior == HAND_DOWN);

			if (bone.isVisible())
				updateHand(armature, "Down");
		}

		updateHand(armature, "Left");
		updateHand(armature, "Right");
		updateHand(armature, "Umbrella");

	}

	/**
	 * Handles two rig layouts: a Hand bone whose display holds shoulder and forearm children, or
	 * separate Shoulder and Forearm bones.
	 */
	private void updateHand(Armature armature, String side) {
		Bone bone = armature.findBone("Hand" + side);

		DisplayObjectContainer shoulder = null;
		DisplayObjectContainer forearm = null;

		DisplayObjectContainer hand = null;
		if (bone != null) {

			// When the primary hand is not in motion its side bone is hidden; HandDown or another
			// bone draws it instead.
			if (primaryHandBehavior != HAND_MOTION && CoreUtil.equalsNullSafe(myPrimaryHandSide, side)) {
				bone.setVisible(false);
				return;
			}

			hand = (DisplayObjectContainer) bone.getDisplay();

			shoulder = (DisplayObjectContainer) (hand.getChildByName("shoulder"));

			// A forearm is only looked up when a shoulder child exists; without one the hand
			// display itself gets sleeve and skin.
			if (shoulder != null)
				forearm = (DisplayObjectContainer) (hand.getChildByName("forearm"));

			// Hand items exist only in the Hand-bone layout, tinted with handItemColor.
			childWithLight(handItem == DIPLOMAT, hand, "diplomat", handItemColor);
			childWithLight(handItem == PORTFEL, hand, "portfel", handItemColor);
			childWithLight(handItem == VIOLIN, hand, "violin", handItemColor);

		} else {
			bone = armature.findBone("Shoulder" + side);
			if (bone != null) {
				shoulder = (DisplayObjectContainer) bone.getDisplay();
				bone = armature.findBone("Forearm" + side);
				forearm = (DisplayObjectContainer) bone.getDisplay();
			}
		}

		// Null when neither layout's bones exist for this side, so nothing is drawn.
		if (bone == null)
			return;

		if (shoulder != null) {
			// Gloves replace skin tone on every exposed arm part.
			int color = skinTone;
			if (gloves == 1)
				color = glovesColor;

			childWithLight(sleeves == SLEEVE_LONG, shoulder, "sleeve", coatColor);
			childWithLight(sleeves == SLEEVE_SHORT, shoulder, "shortSleeve", coatColor);

			// Shoulder skin shows for bare arms and short sleeves; long sleeves cover it.
			childWithLight(sleeves == 0 || sleeves == SLEEVE_SHORT, shoulder, "skin", color);

			childWithLight(sleeves == SLEEVE_LONG, forearm, "sleeve", coatColor);
			childWithLight(true, forearm, "skin", color);

		} else {
			childWithLight(sleeves == SLEEVE_LONG, hand, "sleeve", coatColor);
			childWithLight(sleeves == SLEEVE_SHORT, hand, "shortSleeve", coatColor);

			// This layout also stores the chosen color in the inherited skinColor field.
			skinColor = skinTone;
			if (gloves == 1)
				skinColor = glovesColor;

			childWithLight(true, hand, "skin", skinColor);
		}
	}

	@Override
	protected void doUpdateUmbrellaContent(DisplayObjectContainer content, DisplayObjectContainer inner) {
		// Moroz shows his own "moroz" child in place of the umbrella, and the parent's umbrella
		// update runs only for other roles.
		boolean useMorozCostume = myMan.role == NewMan.MOROZ;

		updateChild(useMorozCostume, content, "moroz");
		updateChild(!useMorozCostume, content, "umbrella");

		if (!useMorozCostume)
			super.doUpdateUmbrellaContent(content, inner);
	}

	private void updateLegs(Armature armature) {
		updateLeg(armature, "Left");
		updateLeg(armature, "Right");

	}

	private void updateLeg(Armature armature, String side) {
		DisplayObjectContainer parentLeg = (DisplayObjectContainer) armature.findBone("Leg" + side).getDisplay();

		// without a separate thigh bone, the thigh and leg are children of the leg display
		Bone bone = armature.findBone("Thigh" + side);

		DisplayObject thigh;
		DisplayObjectContainer leg;
		if (bone != null) {
			thigh = (DisplayObject) bone.getDisplay();
			leg = parentLeg;
		} else {
			thigh = parentLeg.getChildByName("thigh");
			leg = (DisplayObjectContainer) parentLeg.getChildByName("leg");
		}

		// Legs without a thigh display are left untouched.
		if (thigh != null) {
			thigh.setColorLight(pantsColor);

			childWithLight(pants, leg, "pants", pantsColor);
			DisplayObject skin = leg.getChildByName("skin");
			if (skin != null) {
				// Boots with pants cover the leg skin, so it is removed; with SHOE, SHOE2 or no
				// pants it stays and takes the skin tone.
				boolean hideSkin = shoeIndex != SHOE && shoeIndex != SHOE2 && pants;
				if (hideSkin)
					leg.removeChild(skin);
				else
					skin.setColorLight(skinTone);
			}
			childWithColor(socks == 1, leg, "sock", socksColor);
			childWithColor(shoeIndex == SHOE, leg, "shoe", shoeColor);
			childWithColor(shoeIndex == SHOE2, leg, "shoe2", shoeColor);
		}
	}

	@Override
	protected String getUmbrellaSideHandName(Armature armature) {
		// Profile and Front views hold the umbrella in the primary hand; other views use the
		// opposite side of the primary hand of myArmature.
		return CoreUtil.equalsNullSafe(armature.name, "Profile") || CoreUtil.equalsNullSafe(armature.name, "Front") ? getPrimaryHandName(armature)
				: "Hand" + (CoreUtil.equalsNullSafe(getPrimaryHandSide(myArmature), "Left") ? "Right" : "Left");
	}

	@Override
	protected String getPrimaryHandName(Armature armature) {
		// HAND_DOWN men use the HandDown bone, others the Hand bone of their primary side.
		return (primaryHandBehavior == HAND_DOWN) ? "HandDown" : "Hand" + getPrimaryHandSide(armature);
	}

	/**
	 * One military color is shared by hat, coat and pants; 10% of soldiers go hatless.
	 */
	private void randomiseSoldier() {
		int color = ColorUtil.pickRandom(ManColor.MILITARY);

		int hat = MILITARY_HAT;
		hatIndex = Math.random() < 0.1 ? 0 : hat;

		if (hatColor != -1)
			hatColor = color;

		// Soldiers choose between coat, long shirt and a T-shirt weighted four times; a T-shirt
		// gets a collar or, failing that, a tie half the time.
		float[] p = pCoat;
		Arrays.fill(p, 0);
		p[COAT] = getCoatP(COAT);
		p[SHIRT_LONG] = getCoatP(SHIRT_LONG);
		p[TSHIRT] = 4 * getCoatP(TSHIRT);

		coatIndex = RandomUtil.randomWeightedIndex(p);
		coatColor = color;

		if (coatIndex == TSHIRT) {
			shirtCollar = Math.random() < 0.5;
			if (!shirtCollar)
				tie = 0.5 < Math.random();
		}

		pants = true;
		pantsColor = color;

		shoeIndex = SHOE;
		shoeColor = ColorUtil.pickRandom(ManColor.BUSINESS_SHOES);
	}

	/**
	 * Fixed outfit: summer hat (10% none), collared striped T-shirt, no pants with a fixed pants
	 * color, and sneakers.
	 */
	private void randomiseBubba() {
		int hat = SUMMER_HAT;
		hatIndex = Math.random() < 0.1 ? 0 : hat;

		coatIndex = TSHIRT;
		coatColor = ColorUtil.pickRandom(ManColor.BUBBA_TSHIRT);

		shirtCollar = true;
		stripedTShirt = true;
		stripeColor = ColorUtil.pickRandom(ManColor.BUBBA_STRIPES);

		pants = false;
		pantsColor = 0xeeeeee;

		// With SHOE, randomiseSocks may still add socks later.
		shoeIndex = SHOE;
		shoeColor = ColorUtil.pickRandom(ManColor.SNEAKERS);
	}

	/**
	 * One color is shared by hat, jacket, pants and shoes; the four hats are equally weighted
	 * before the no-hat roll.
	 */
	private void randomiseSummerCostume() {
		int color = ColorUtil.pickRandom(ManColor.SUMMER_COSTUME);

		float[] p = pHat;
		Arrays.fill(p, 0);
		p[HAT] = p[PANAMA] = p[CAP] = p[SUMMER_HAT] = 1;

		int hat = RandomUtil.randomWeightedIndex(p);
		hatIndex = Math.random() < getNoHatP() ? 0 : hat;

		if (hatColor != -1)
			hatColor = color;

		coatIndex = JACKET;
		coatColor = color;

		// A bow tie 20% of the time; otherwise a shirt collar.
		bowTie = 0.8 < Math.random();
		bowTieColor = ColorUtil.pickRandom(ManColor.BOW_TIE);

		if (!bowTie)
			shirtCollar = true;

		pants = true;
		pantsColor = color;

		shoeIndex = SHOE;
		shoeColor = color;
	}

	private void randomiseCapitalist() {
		float[] p = pHat;
		Arrays.fill(p, 0);
		// At 0° HAT and CYLINDER each weigh 0.75 and CAP 5/15 ≈ 0.33, so the cap comes up about
		// 18% of the time.
		p[HAT] = NumberUtil.interpolate(myTemperature, 5, 25, 1, 0);
		p[CYLINDER] = NumberUtil.interpolate(myTemperature, 5, 25, 1, 0);
		p[CAP] = NumberUtil.interpolate(myTemperature, -5, 10, 0, 1);

		hatIndex = RandomUtil.randomWeightedIndex(p);

		if (hatColor != -1)
			hatColor = ColorUtil.pickRandom(ManColor.BUSINESS_HAT);

		p = pCoat;
		Arrays.fill(p, 0);

		// COAT is the only weighted coat here.
		p[COAT] = getCoatP(COAT);

		coatIndex = RandomUtil.randomWeightedIndex(p);
		coatColor = ColorUtil.pickRandom(ManColor.COAT);

		if (coatIndex == TSHIRT) {
			shirtCollar = Math.random() < 0.5;
			if (!shirtCollar)
				tie = 0.5 < Math.random();
		}

		// A tie half the time, otherwise a bow tie with 90% chance, so about 45% overall.
		if (Math.random() < 0.5)
			tie = true;
		else
			bowTie = 0.1 < Math.random();

		shirtChest = tie || bowTie;

		pants = true;
		pantsColor = ColorUtil.pickRandom(ManColor.PANTS);

		shoeIndex = SHOE;
		shoeColor = ColorUtil.pickRandom(ManColor.BUSINESS_SHOES);
	}

	private void randomiseBiker() {
		float[] p = pHat;
		Arrays.fill(p, 0);
		// Index 0 is the no-hat weight, rising with temperature; at 15° the weights 0.5, 1, 0.5
		// give no hat 25%, cup 50%, military hat 25%.
		p[0] = NumberUtil.interpolate(myTemperature, 5, 25, 0, 1);
		p[CUP] = 1;
		p[MILITARY_HAT] = 0.5f;

		hatIndex = RandomUtil.randomWeightedIndex(p);

		if (hatColor == -1)
			hatColor = 0x303030;

		// Long shirt or T-shirt by temperature, all in the fixed color 0x303030.
		p = pCoat;
		Arrays.fill(p, 0);
		p[SHIRT_LONG] = getCoatP(SHIRT_LONG);
		p[TSHIRT] = getCoatP(TSHIRT);

		coatIndex = RandomUtil.randomWeightedIndex(p);
		coatColor = 0x303030;

		pants = randomisePants();
		pantsColor = 0x303030;

		// SHOE2 means socks appear only when randomisePants chose no pants.
		shoeIndex = SHOE2;
		shoeColor = ColorUtil.pickRandom(ManColor.BUSINESS_SHOES);
	}

	private boolean canWearHatWithTie() {
		// A jacket with any of these hats gets neither tie nor bow tie in randomiseAnyone.
		return hatIndex != CAP && hatIndex != CUP && hatIndex != BASEBALL_CAP && hatIndex != PANAMA && hatIndex != MILITARY_HAT
				&& hatIndex != PEAKED_HAT;
	}

	/**
	 * Each bone is used without a null check, so the armature must contain HandDown, HandUmbrella
	 * and Umbrella.
	 */
	private void hideExtraBones(Armature armature) {
		Bone b = armature.findBone("HandDown");
		b.setVisible(false);

		b = armature.findBone("HandUmbrella");
		b.setVisible(false);

		b = armature.findBone("Umbrella");
		b.setVisible(false);

	}

	/**
	 * Every bone display is cast to a container, so each must be one.
	 */
	private void removeSkins(Armature armature) {
		ArrayList<Bone> bones = armature.getBones();
		int n = bones.size();
		for (int i = 0; i < n; i++) {
			Bone bone = bones.get(i);
			DisplayObjectContainer obj = (DisplayObjectContainer) bone.getDisplay();

			for (int j = 0, m = SKINS.length; j < m; j++) {
				String skinName = SKINS[j];
				DisplayObject skin = obj.getChildByName(skinName);
				if (skin != null)
					skin.parent.removeChild(skin);
			}
		}
	}

	/**
	 * Hides only direct children of each bone display; makeSkinVisible then re-shows the chosen
	 * costume skin.
	 */
	private void hideNestedDisplayObjects(Armature armature) {
		ArrayList<Bone> bones = armature.getBones();
		int n = bones.size();
		for (int i = 0; i < n; i++) {
			Bone bone = bones.get(i);
			DisplayObjectContainer bornDisplay = (DisplayObjectContainer) bone.getDisplay();

			for (int j = 0, m = bornDisplay.children.size(); j < m; j++) {
				DisplayObject obj = bornDisplay.getChildAt(j);
				obj.setVisible(false);
			}
		}
	}

	private void removeInvisibleDisplayObjects(Armature armature) {
		ArrayList<Bone> bones = armature.getBones();
		int n = bones.size();
		for (int i = 0; i < n; i++) {
			Bone bone = bones.get(i);
			DisplayObjectContainer bornDisplay = (DisplayObjectContainer) bone.getDisplay();

			// The Umbrella bone is never pruned, even when hidden.
			if (CoreUtil.equalsNullSafe(bone.name, "Umbrella"))
				continue;

			if (!bornDisplay.isVisible()) {
				bornDisplay.parent.removeChild(bornDisplay);
			} else {
				// Runs backwards so that removing a child does not shift the indices still to be
				// visited.
				for (int j = bornDisplay.children.size() - 1; j >= 0; j--) {
					DisplayObject obj = bornDisplay.getChildAt(j);
					if (!obj.isVisible())
						obj.parent.removeChild(obj);
				}
			}
		}
	}

	/**
	 * Shows the named skin child wherever a bone display has one; bones without it are left as
	 * they are.
	 */
	private void makeSkinVisible(Armature armature, String skinName) {
		ArrayList<Bone> bones = armature.getBones();
		for (int i = 0, n = bones.size(); i < n; i++) {
			Bone bone = bones.get(i);
			DisplayObjectContainer obj = (DisplayObjectContainer) bone.getDisplay();
			DisplayObject skin = obj.getChildByName(skinName);
			if (skin != null)
				skin.setVisible(true);
		}
	}

}
