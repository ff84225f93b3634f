/*
 * Randomly dresses a boy according to the weather's feels-like temperature, then applies that
 * outfit to a freshly built armature. randomise() draws hair, hat, hood, coat, trousers, sleeves,
 * gloves, shoes and their colors from temperature-weighted chances into instance fields.
 * buildArmature() reads those fields to color, keep or remove named child clips of the head, body,
 * hand and leg bones. randomise() therefore has to run before buildArmature() for a random outfit
 * to show.
 */
package yo.lib.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.color.ColorUtil;
import rs.lib.color.HslColor;
import rs.lib.color.HslConverter;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;

public class BoyBody extends ManBody {

    static final int[] LONG_COAT_COLORS = new int[] {
            0xd0d0d0,
            0x505050,
            0x505050,
            0x818080,
            0x705943,
            0x725232,
            0x364935,
            0x363d70,
            0x283459,
            0x8e7a57,
            0x83461b };

    static final int[] HAT_COLORS =
            new int[]
                    {0xeeeeee
                    , 0x505050
                    , 0x818080
                    , 0x705943
                    , 0x4f874c
                    , 0x6b8e47
                    , 0x2f3e70
                    , 0x4369a2
                    , 0x920a10
                    , 0xc4a56f
                    , 0xe4d361
                    , 0xd38a56};

    static final int[] BOOT_COLORS = {
            0x505050
            , 0x7b6e56
            , 0x57390e
            , 0x3b5188
            , 0x4f6c4e
    };

    static final int[] BACKPACK_COLORS = {
            0x505050,
            0x505050,
            0x505050,
            0x505050,
            0x505050,
            0x505050,
            0x3b5188,
            0x3b5188,
            0x4f6c4e,
            0x4f6c4e,
            0xd5bc91,
            0x7aa4be,
            0x601520,
            0xd38a56 };


    private static final int SHORT, HAIR2, HAIR3;

	/**
	 * Hair styles are numbered 0..2 in declaration order, so HAIR_COUNT ends at 3, the range
	 * randomiseAnyone draws from.
	 */
	private static int HAIR_COUNT = 0;

    static {
        SHORT = HAIR_COUNT++;
        HAIR2 = HAIR_COUNT++;
        HAIR3 = HAIR_COUNT++;
    }

	private static final int BEANIE, CUP, PEAKED_CAP, USHANKA, BASEBALL_CAP, EDGE, SUMMER_HAT;
	/**
	 * Counting starts at 1 so that index 0 means no hat. The seven hats get 1..7, and HAT_COUNT
	 * ends at 8, the length of pHat.
	 */
	private static int HAT_COUNT = 1;

    static {
        BEANIE = HAT_COUNT++;
        CUP = HAT_COUNT++;
        PEAKED_CAP = HAT_COUNT++;
        USHANKA = HAT_COUNT++;
        BASEBALL_CAP = HAT_COUNT++;
        EDGE = HAT_COUNT++;
        SUMMER_HAT = HAT_COUNT++;
    }

	/**
	 * HATS and HAT_NAMES are parallel arrays: entry i gives a hat index and the child clip name
	 * that updateHat matches to it.
	 */
	private static final int[] HATS = {CUP, BEANIE, PEAKED_CAP, BASEBALL_CAP, USHANKA, EDGE, SUMMER_HAT};
    
    private static final String[] HAT_NAMES = {"cup", "beanie", "peakedCap", "baseballCap", "ushanka", "edge", "summerHat"};

    private static final int SHIRT, SHIRT_LONG, JACKET_SHORT, JACKET_LONG;
	/**
	 * Coat indices run 0..3, giving pCoat four weights.
	 */
	private static int COAT_COUNT = 0;

    static {
        SHIRT = COAT_COUNT++;
        SHIRT_LONG = COAT_COUNT++;
        JACKET_SHORT = COAT_COUNT++;
        JACKET_LONG = COAT_COUNT++;
    }

	private int head = 1;
	public int hairIndex = SHORT;
	/**
	 * Weights per hat index for randomWeightedIndex. randomiseHat sets entries 0, PEAKED_CAP,
	 * BASEBALL_CAP, CUP, BEANIE and USHANKA, leaving EDGE and SUMMER_HAT at 0.
	 */
	private float[] pHat = new float[HAT_COUNT];
	private boolean hatEdge = false;
	private int hatEdgeColor = 0xffffff;
	private int cupColor = 0xffffff;
	private boolean hoodOn = false;
	private boolean hoodOff = false;
	private int body = 1;
	private boolean collar = false;
	private boolean scarf = false;
	private int scarfColor = 0xffffff;
	private float[] pCoat = new float[COAT_COUNT];
	private int coatIndex = 0;
	private int hands = 1;
	private boolean sleeves = false;
	private boolean shortSleeves = false;
	private boolean gloves = false;
	private int glovesColor = 0xffffff;
	private int backpackColor = 0;
	private int thighs = 1;
	private int legs = 1;
	private boolean pants = false;
	private int pantsColor = 0xffffff;
	private boolean socks = false;
	private int socksColor = 0xffffff;
	private static final int BOOT, SHOE;
	/**
	 * Index 0 is boot and index 1 is shoe; pShoe gets two weights.
	 */
	private static int SHOE_COUNT = 0;

    static {
        BOOT = SHOE_COUNT++;
        SHOE = SHOE_COUNT++;
    }

	private float[] pShoe = new float[SHOE_COUNT];
	public int shoeIndex = BOOT;
	private Boy myBoy;

	public BoyBody (Boy modelMan, ArmatureFactory af) {
		super(modelMan, af);
		myBoy = modelMan;
	}

    @Override
    public void randomise() {
        randomiseAnyone();
    }

	private void randomiseAnyone(){

		randomiseSkin();

		hairColor = ColorUtil.pickRandom(ChildColor.HAIR);
		// Skin tone 0x555555 always gets black hair.
		if(skinTone == 0x555555) {
			hairColor = 0x000000;
		}
		float feelsLikeTemperature = myMan.getWeather().feelsLikeTemperature.safeValue;
		
		// Runs before the hair pick so that a hat or hood can force short hair, and before the
		// color steps below that reuse hatColor.
		randomiseHat();

		hairIndex = (int)(HAIR_COUNT * Math.random());
		if(hatIndex != 0 || hoodOn) hairIndex = SHORT;

		// The scarf chance falls from 0.9 at 0 to 0 at 8, for example 0.45 at 4 on a linear ramp.
		float scarfChance = NumberUtil.interpolate(feelsLikeTemperature, 0, 8, 0.9f, 0);
		scarf = Math.random() < scarfChance;

		//das hemd
		pCoat[JACKET_SHORT] = NumberUtil.interpolatePiecewise(feelsLikeTemperature, -10, 0,
			15, 20,
			0, 1);
		// The long jacket and the two shirts share one temperature ramp running in opposite
		// directions. For example, at 10.5 a linear ramp gives s = 0.5: long jacket 0.5, long
		// shirt 0.5 and short shirt 0.1, plus the short-jacket weight from the piecewise curve.
		pCoat[JACKET_LONG] =  NumberUtil.interpolate(feelsLikeTemperature, 5, 16, 1, 0);
		float s = NumberUtil.interpolate(feelsLikeTemperature, 5, 16, 0, 1);
		pCoat[SHIRT] = s * 0.2f;
		pCoat[SHIRT_LONG] = s;

		coatIndex = RandomUtil.randomWeightedIndex(pCoat);

        int[] coatColors = ChildColor.COAT;
		// Long jackets pick from LONG_COAT_COLORS; every other coat picks from the child coat
		// palette.
		coatColor = ColorUtil.pickRandom(coatIndex == JACKET_LONG ? LONG_COAT_COLORS : coatColors);

		//die hose
		float pantsChance = NumberUtil.interpolate(feelsLikeTemperature, 10,30, 0, 1);
		// Negated, so pants become less likely as the temperature rises toward 30.
		pants = !(Math.random() < pantsChance);

		backpack = Math.random() < 0.1;
		backpackColor = ColorUtil.pickRandom(BACKPACK_COLORS);

		float sleevesChance = NumberUtil.interpolate(feelsLikeTemperature, 15, 25, 1, 0.2f);
		// Either jacket forces sleeves. shortSleeves is only drawn when there are no sleeves, with
		// a 70% chance.
		sleeves = coatIndex == JACKET_LONG || coatIndex == JACKET_SHORT || Math.random() < sleevesChance;
		if(!sleeves) {
			shortSleeves = Math.random() < 0.7;
		}

		if(sleeves) {
			float collarChance = NumberUtil.interpolate(feelsLikeTemperature, 0, 10, 1, 0);
			collar = Math.random() < collarChance;
		}

		// Reset on every call, so gloves only appear when this run gives sleeves.
		gloves = false;
		if(sleeves) {
			float glovesChance = NumberUtil.interpolate(feelsLikeTemperature, -5, 15, 1, 0);
			gloves = Math.random() < glovesChance;
		}
        int[] pantsColors = ChildColor.PANTS;
        // Without pants, the color comes from the coat palette instead.
        pantsColor = ColorUtil.pickRandom(!pants ? ChildColor.COAT : pantsColors);

		//Füße
		pShoe[SHOE] = NumberUtil.interpolate(feelsLikeTemperature,  5, 15, 0.01f, 1);
		// Boots keep weight 1 while shoes range from 0.01 to 1, so under proportional weighting
		// shoes win at most half the time.
		pShoe[BOOT] = 1;
		shoeIndex = RandomUtil.randomWeightedIndex(pShoe);

		int[] bootColors = BOOT_COLORS;
		// The palette depends on temperature, not on shoeIndex: above 10, sneaker colors are used
		// even for boots.
		shoeColor = ColorUtil.pickRandom(feelsLikeTemperature > 10 ? ManColor.SNEAKERS : bootColors);
		
		if(shoeIndex == SHOE && pants) {
			socks = Math.random() < 0.3;
			socksColor = ColorUtil.pickRandom(ChildColor.SOCKS);
		}
		
		// Half the time the scarf takes a random sneaker color; otherwise it matches the hat.
		scarfColor = Math.random() < 0.5 ? ManColor.SNEAKERS[(int)(Math.random() * ManColor.SNEAKERS.length)] : hatColor;
		// 60% of the time the hat edge is the hat color moved 0.1 toward mid lightness (0.7
		// becomes 0.6, 0.3 becomes 0.4); otherwise it matches the coat.
		if ((float) Math.random() < 0.6) {
			HslColor hsl = HslConverter.rgbToHsl(hatColor, myTempHsl);
			hsl.setLightness(hsl.getLightness() > 0.5
					? hsl.getLightness() - 0.1f : 0.1f + hsl.getLightness());
			hatEdgeColor = HslConverter.hslToRgb(hsl);
		} else {
			hatEdgeColor = coatColor;
		}
        if(gloves) {
			glovesColor = (float) Math.random() < 0.5 ? hatColor : coatColor;
        }
		umbrellaBackground = ColorUtil.pickRandom(WomanColor.UMBRELLA);

	}

    private void randomiseHat() {
		float feelsLikeTemperature = myMan.getWeather().feelsLikeTemperature.safeValue;

		// The no-hat weight rises from 0 to 2 with warmth. Caps, the cup and beanie, and the
		// ushanka each get their own ramp, and paired hats share one weight.
		pHat[0] = NumberUtil.interpolate(feelsLikeTemperature, 0.01f, 10, 0, 2);
		pHat[PEAKED_CAP] = NumberUtil.interpolate(feelsLikeTemperature, 0, 10, 0, 1);
		pHat[BASEBALL_CAP] = pHat[PEAKED_CAP];
		pHat[CUP] = NumberUtil.interpolate(feelsLikeTemperature, 5, 16, 1, 0);
		pHat[BEANIE] = pHat[CUP];
		pHat[USHANKA] =  NumberUtil.interpolate(feelsLikeTemperature, -5, 0, 1, 0);

		int hatChoice = RandomUtil.randomWeightedIndex(pHat);
		hatIndex = hatChoice;

		// The hood chance is at most 0.2 and is zero at -10 or below. For example, at 25 it is
		// 0.5*0.2 = 0.1. A hood clears the hat.
		hoodOn = feelsLikeTemperature > -10 && Math.random() < NumberUtil.interpolate(feelsLikeTemperature, 20, 30, 1, 0)*0.2;
		if(hoodOn) hatIndex = 0;

		// The hood-off variant is excluded with a hood on or an ushanka.
		hoodOff = !hoodOn && hatIndex != USHANKA && Math.random() < 0.2;

		// Uses hatChoice, so the edge depends on the drawn hat even when a hood reset hatIndex to
		// 0.
		hatEdge = (hatChoice == CUP || hatChoice == BEANIE) && Math.random() < 0.5;

        randomiseHatColors();
    }

    private void randomiseHatColors() {
        // The ushanka also sets cupColor, 0.1 darker than the hat, for the cup layer that
        // updateHat keeps under it.
        if (hatIndex == USHANKA) {
            hatColor = ColorUtil.pickRandom(ManColor.USHANKA);
            HslColor hsl = HslConverter.rgbToHsl(hatColor, myTempHsl);
            hsl.setLightness(hsl.getLightness() - 0.1f);
            cupColor = HslConverter.hslToRgb(hsl);
        } else {
            hatColor = ColorUtil.pickRandom(HAT_COLORS);
        }
    }

	@Override
	public Armature buildArmature (String name) {
		// Builds the base armature, then tints or strips the head, body, hands and legs from the
		// randomised fields.
		Armature armature = super.buildArmature(name);
		updateHead(armature);
		updateBody(armature);
		updateHands(armature);
		updateLegs(armature);
		return armature;
	}

	private void updateHead (Armature armature) {
		Bone headBone = armature.findBone("Head");
		// The head is scaled relative to the body growth: at age 16 this is 1.08 / 1.2 = 0.9.
		headBone.getOrigin().scaleX = headBone.getOrigin().scaleY = AnthropoUtil.getInfantHeadScaleForAge(myMan.age) / AnthropoUtil.getInfantScaleForAge(myMan.age);
		DisplayObjectContainer head = (DisplayObjectContainer)headBone.getDisplay();
		updateFace(head);
		updateHair(armature, head);
		updateHat(head);
	}

	/**
	 * Rigs with a "skin" child are tinted there; otherwise the "face" child takes the skin tone.
	 */
	private void updateFace (DisplayObjectContainer head) {
		DisplayObject skin = head.getChildByName("skin");
		if (skin != null) {
			skin.setColorLight(skinTone);
		}
		else {
			DisplayObject face = head.getChildByName("face");
			face.setColorLight(skinTone);
		}
	}

	protected void updateHair (Armature armature, DisplayObjectContainer head) {
		childWithColor(hairIndex == SHORT, head, "hairShort", hairColor);
		childWithColor(hairIndex == HAIR2, head, "hair2", hairColor);
		childWithColor(hairIndex == HAIR3, head, "hair3", hairColor);
	}

	protected void updateHat(DisplayObjectContainer head) {
		int l = HATS.length;
		// A hat clip missing from this head is skipped.
		for(int i = 0; i < l; i++){ 
			int hatType = HATS[i];
			DisplayObject hatMc = (DisplayObject)head.getChildByName(HAT_NAMES[i]);
			if(hatMc != null) {
				if(hatIndex == hatType) {
					// The summer hat keeps its own drawn colors.
					if (hatType != SUMMER_HAT) {
						hatMc.setColor(hatColor);
					} 
				} else if(hatIndex == USHANKA && hatType == CUP) {
					hatMc.setColor(cupColor);
				} else if (hatType == EDGE && hatEdge) {
					hatMc.setColor(hatEdgeColor);
				} else{
					// Every other hat clip is removed from the head.
					head.removeChild(hatMc);
				}
			}
		}
		childWithColor(hoodOn, head, "hoodOn", coatColor);
		childWithColor(hoodOff, head, "hoodOff", coatColor);
	}

	private void updateBody(Armature armature) {
		Bone bodyBone = armature.findBone("Body");
		DisplayObjectContainer bodyMc = (DisplayObjectContainer)bodyBone.getDisplay();
		childWithLight(collar, bodyMc, "collar", coatColor);
		updateScarf(armature);
		childWithLight(coatIndex == JACKET_LONG, bodyMc, "jacketLong", coatColor);
		childWithLight(coatIndex == JACKET_SHORT, bodyMc, "jacketShort", coatColor);
		childWithLight(coatIndex == SHIRT, bodyMc, "shirt", coatColor);
		childWithLight(coatIndex == SHIRT_LONG, bodyMc, "shirtLong", coatColor);
		// Every coat except the long jacket shows the pelvis, tinted in the pants color.
		boolean hasPelvis = coatIndex == SHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET_SHORT;
		childWithLight(hasPelvis, bodyMc, "pelvis", pantsColor);
		childWithLight(backpack, bodyMc, "backpack", backpackColor);
	}

	/**
	 * The scarf is either a child of the body clip or the display of a separate "Scarf" bone.
	 */
	private void updateScarf (Armature armature) {
		DisplayObjectContainer body = (DisplayObjectContainer)armature.findBone("Body").getDisplay();
		DisplayObject scarfMc = body.getChildByName("scarf");
		if (scarfMc == null) {
			Bone scarfBone = armature.findBone("Scarf");
			if (scarfBone != null) {
				scarfMc = (DisplayObject)scarfBone.getDisplay();
			}
		}
		if (scarf) {
			scarfMc.setColorLight(scarfColor);
		}
		else {
			scarfMc.parent.removeChild(scarfMc);
		}
	}

	private void updateHands (Armature armature) {
		updateHand(armature, "Left");
		updateHand(armature, "Right");
		updateHand(armature, "Umbrella");
	}

	/**
	 * Called for the left, right and umbrella hands.
	 */
	private void updateHand (Armature armature, String name) {
		Bone handBone = armature.findBone("Hand" + name);
		DisplayObjectContainer handMc = (DisplayObjectContainer)handBone.getDisplay();
		childWithLight(sleeves, handMc, "sleeve", coatColor);
		childWithLight(shortSleeves, handMc, "shortSleeve", coatColor);
		DisplayObject handSkin = handMc.getChildByName("skin");
		// Gloves are tinted with setColor; bare hands get the skin tone through setColorLight.
		if (gloves) {
			handSkin.setColor(glovesColor);
		} else {
			handSkin.setColorLight(skinTone);
		}
	}

	private void updateLegs (Armature armature) {
		updateLeg(armature, "Left");
		updateLeg(armature, "Right");
	}

	/**
	 * Handles two rig layouts: a separate Thigh bone, or thigh and leg clips nested inside the Leg
	 * bone's display.
	 */
	private void updateLeg (Armature armature, String name) {
		DisplayObjectContainer legMc = (DisplayObjectContainer)armature.findBone("Leg" + name).getDisplay();
		Bone thighBone = armature.findBone("Thigh" + name);
		DisplayObject thighBox;
		if (thighBone != null) {
			thighBox = (DisplayObject)thighBone.getDisplay();
		}
		else {
			thighBox = legMc.getChildByName("thigh");
			legMc = (DisplayObjectContainer)legMc.getChildByName("leg");
		}
		// A container thigh is tinted through its "pants" child, and an image thigh is tinted
		// directly; either way it is made visible.
		DisplayObject thighMc = !(thighBox instanceof ImageSprite) ? ((DisplayObjectContainer)thighBox).getChildByName("pants") : thighBox;
		thighMc.setColorLight(pantsColor);
		thighMc.setVisible(true);
		childWithLight(pants, legMc, "pants", pantsColor);
		
		childWithColor(shoeIndex == BOOT, legMc, "boot", shoeColor);

        childWithColor(shoeIndex == SHOE, legMc, "shoe", shoeColor);
	}

}
