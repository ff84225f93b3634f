/*
 * Dresses a female town character: randomise() picks hair, hat, clothes, bag, shoes and umbrella
 * colors from the current weather and feels-like temperature, and buildArmature() then applies
 * those choices to the named bones and child displays of a freshly built armature. Both methods
 * share the fields below, so randomise() must run before buildArmature() for a new look to show.
 * Option indices come from static counters; slot 0 of each hat, neck, skirt and bag scale means
 * none. Inside randomise() the order matters, because gloves, shoes and bag reuse colors chosen
 * earlier.
 */
package yo.lib.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.color.HslColor;
import rs.lib.color.HslConverter;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.CoreUtil;
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;

import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherSky;

public class WomanBody extends ManBody {
    /**
     * Static fields initialise in textual order, so each counter is final before the instance
     * arrays are sized: SHORT..HAIR3 are 0..4 and HAIR_COUNT ends at 5.
     */
    private static int HAIR_COUNT = 0;
    private static final int SHORT = HAIR_COUNT++;
    private static final int LONG = HAIR_COUNT++;
    private static final int HAIR1 = HAIR_COUNT++;
    private static final int HAIR2 = HAIR_COUNT++;
    private static final int HAIR3 = HAIR_COUNT++;
    /**
     * Starts at 1 so index 0 means no hat; HAT, CAP and BERET become 1, 2 and 3, and HAT_COUNT
     * ends at 4.
     */
    private static int HAT_COUNT = 1;
    private static final int HAT = HAT_COUNT++;
    private static final int CAP = HAT_COUNT++;
    private static final int BERET = HAT_COUNT++;
    private static int SHOE_COUNT = 0;
    private static final int BOOT = SHOE_COUNT++;
    private static final int SHOE = SHOE_COUNT++;
    private static int NECK_GARMENT_COUNT = 1;
    private static final int COLLAR = NECK_GARMENT_COUNT++;
    private static final int SCARF = NECK_GARMENT_COUNT++;
    private static int SKIRT_COUNT = 1;
    private static final int SKIRT = SKIRT_COUNT++;
    private static final int MINI_SKIRT = SKIRT_COUNT++;
    /**
     * Extends the hand-behavior counter inherited from the superclass with a woman-only pose.
     */
    public static final int HAND_BABY_CARRIAGE = HAND_BEHAVIOR_COUNT++;
    private static int BAG_COUNT = 1;
    private static final int HAND_BAG = BAG_COUNT++;
    private static final int BIG_BAG = BAG_COUNT++;

    private int hairIndex = SHORT;
    private float[] pHair = new float[HAIR_COUNT];
    private float[] pShoe = new float[SHOE_COUNT];
    private int shoeIndex = SHOE;
    private float[] pNeckGarments = new float[NECK_GARMENT_COUNT];
    private boolean sunglasses = false;
    private boolean collar = false;
    private boolean scarf = false;
    private boolean coat = false;
    private boolean jacket = false;
    private int jacketColor = 0xffffff;
    private boolean blouse = false;
    private int blouseColor = 0xffffff;
    private boolean strap = false;
    private int strapColor = 0xffffff;
    private float[] pSkirt = new float[SKIRT_COUNT];
    private int skirt = 0;
    private int skirtColor = 0x303030;
    private boolean sleeves = false;
    private boolean gloves = false;
    private int glovesColor = 0xffffff;
    private float[] pBag = new float[BAG_COUNT];
    private int bag = 0;
    private int bagColor = 0xffffff;
    private Woman myWoman;

    public WomanBody(Woman woman, ArmatureFactory armatureFactory) {
        super(woman, armatureFactory);
        myWoman = woman;
    }

    @Override
    public Armature buildArmature(String key) {
        // The armature is recolored in place after the superclass builds it.
        Armature armature = super.buildArmature(key);

        updateHead(armature);
        updateBody(armature);
        updateHands(armature);
        updateLegs(armature);

        return armature;
    }

    private void updateHead(Armature armature) {
        Bone bone = armature.findBone("Head");
        DisplayObjectContainer headDo = (DisplayObjectContainer) bone.getDisplay();

        DisplayObject skinDo = headDo.getChildByName("skin");
        // Some heads name their skin part "face" rather than "skin".
        if (skinDo == null) skinDo = headDo.getChildByName("face");
        skinDo.setColorLight(skinTone);
        DisplayObject browDo = headDo.getChildByName("brow");
        if (browDo != null) {
            browDo.setColor(hairColor);
        }
        DisplayObject sunglassesDo = headDo.getChildByName("sunglasses");
        // Sunglasses are part of the head art and are removed unless chosen.
        if (sunglassesDo != null && !sunglasses) {
            headDo.removeChild(sunglassesDo);
        }

        updateHair(headDo);
        updateHat(headDo);
    }

    protected void updateHair(DisplayObjectContainer headDo) {
        // Exactly one of the five flags is true, the one matching hairIndex.
        childWithColor(hairIndex == SHORT, headDo, "hairShort", hairColor);
        childWithColor(hairIndex == LONG, headDo, "hairLong", hairColor);
        childWithColor(hairIndex == HAIR1, headDo, "hair1", hairColor);
        childWithColor(hairIndex == HAIR2, headDo, "hair2", hairColor);
        childWithColor(hairIndex == HAIR3, headDo, "hair3", hairColor);
    }

    protected void updateHat(DisplayObjectContainer headDo) {
        // A hat is drawn as two parts, "hat" and "hatBack", both keyed by the same flag.
        boolean hat = hatIndex == HAT;
        childWithColor(hat, headDo, "hat", hatColor);
        childWithColor(hat, headDo, "hatBack", hatColor);
        childWithColor(hatIndex == CAP, headDo, "cap", hatColor);
        childWithColor(hatIndex == BERET, headDo, "beret", hatColor);
        updateHelmet(headDo);
    }

    private void updateBody(Armature armature) {
        Bone bone = armature.findBone("CoatBody");

        DisplayObjectContainer coatDo = (DisplayObjectContainer) bone.getDisplay();

        childWithLight(collar, coatDo, "collar", coatColor);
        childWithLight(scarf, coatDo, "scarf", coatColor);
        childWithLight(jacket, coatDo, "jacket", jacketColor);
        childWithLight(coat, coatDo, "coat", coatColor);
        childWithLight(blouse, coatDo, "blouse", blouseColor);
        childWithLight(skirt == SKIRT, coatDo, "skirt", skirtColor);
        childWithLight(skirt == MINI_SKIRT, coatDo, "miniSkirt", skirtColor);
        childWithLight(strap, coatDo, "strap", strapColor);

        DisplayObject buttonsDo = coatDo.getChildByName("buttons");
        // Buttons stay only for a coat worn without a jacket; every other combination removes
        // them.
        if (buttonsDo != null && !(coat && !jacket)) {
            coatDo.removeChild(buttonsDo);
        }
    }

    private void updateHands(Armature armature) {
        Bone bone = armature.findBone("HandDown");
        if (bone != null) {
            // Visibility follows the chosen pose, and only a visible pose bone is colored.
            bone.setVisible(primaryHandBehavior == HAND_DOWN);
            if(bone.isVisible() ) {
                updateHand(armature, "Down");
            }
        }

        bone = armature.findBone("HandBabyCarriage");
        if (bone != null) {
            bone.setVisible(primaryHandBehavior == HAND_BABY_CARRIAGE);
            if(bone.isVisible() ) {
                updateHand(armature, "BabyCarriage");
            }
        }

        updateHand(armature, "Left");
        updateHand(armature, "Right");
        updateHand(armature, "Umbrella");
    }

    private void updateHand(Armature armature, String side) {
        // A worn jacket overrides the coat color for sleeves.
        int coatColor = this.coatColor;
        if(jacket) coatColor = jacketColor;
        Bone bone;

        DisplayObjectContainer handDo = null;
        DisplayObjectContainer shoulderDo = null;
        DisplayObjectContainer forearmDo = null;

        bone = armature.findBone("Hand" + side);

        if(bone != null) {
            // The arm on the primary side is hidden when another pose bone stands in for it, and
            // the right arm is hidden while pushing a baby carriage; the early return skips all
            // coloring of a hidden arm.
            if (primaryHandBehavior != HAND_MOTION && CoreUtil.equalsNullSafe(myPrimaryHandSide, side)
                    || primaryHandBehavior == HAND_BABY_CARRIAGE && CoreUtil.equalsNullSafe(side, "Right")) {
                bone.setVisible(false);
                return;
            }

            handDo = (DisplayObjectContainer) bone.getDisplay();
            shoulderDo = (DisplayObjectContainer) handDo.getChildByName("shoulder");

            if(shoulderDo != null) {
                forearmDo = (DisplayObjectContainer) handDo.getChildByName("forearm");
            }

            childWithLight(bag == HAND_BAG, handDo, "handBag", bagColor);
            childWithLight(bag == BIG_BAG, handDo, "bigBag", bagColor);
        } else {
            // Rigs without a single hand bone split the arm into separate shoulder and forearm
            // bones.
            bone = armature.findBone("Shoulder" + side);
            if(bone != null) {
                shoulderDo = (DisplayObjectContainer) bone.getDisplay();
                bone = armature.findBone("Forearm" + side);
                forearmDo = (DisplayObjectContainer) bone.getDisplay();
            }
        }

        if(bone != null) {

            if (shoulderDo != null) {
                childWithLight(sleeves, shoulderDo, "sleeve", coatColor);
                // Skin is passed a true flag unless both gloves and sleeves are worn; for example,
                // gloves without sleeves leave the skin flag true.
                childWithLight(!(gloves && sleeves), shoulderDo, "skin", skinTone);

                childWithLight(sleeves, forearmDo, "sleeve", coatColor);
                childWithLight(!(gloves && sleeves), forearmDo, "skin", skinTone);

                childWithLight(gloves, forearmDo, "glove", glovesColor);
            } else {
                childWithLight(sleeves, handDo, "sleeve", coatColor);
                childWithLight(!(gloves && sleeves), handDo, "skin", skinTone);

                childWithLight(gloves, handDo, "glove", glovesColor);
            }
        }
    }

    private void updateLegs(Armature armature) {
        updateThigh(armature, "Left");
        updateThigh(armature, "Right");
        updateLeg(armature, "Left");
        updateLeg(armature, "Right");
    }

    private void updateThigh(Armature armature, String side) {
        Bone bone = armature.findBone("Thigh" + side);
        DisplayObjectContainer legDo = (DisplayObjectContainer) bone.getDisplay();

        // The thigh display itself is tinted, not a named child.
        DisplayObject skinDo = legDo;
        skinDo.setColorLight(skinTone);
    }

    private void updateLeg(Armature armature, String side) {
        Bone bone = armature.findBone("Leg" + side);
        DisplayObjectContainer legDo = (DisplayObjectContainer) bone.getDisplay();

        DisplayObject skinDo = legDo.getChildByName("skin");
        skinDo.setColorLight(skinTone);

        childWithColor(shoeIndex == BOOT, legDo, "boot", shoeColor);
        childWithColor(shoeIndex == SHOE, legDo, "shoe", shoeColor);
    }

    @Override
    protected String getPrimaryHandName(Armature armature) {
        // Maps the pose to its bone name; only the free-moving case depends on which side is
        // primary.
        return primaryHandBehavior == HAND_DOWN ?
                "HandDown" :
                primaryHandBehavior == HAND_BABY_CARRIAGE ?
                        "HandBabyCarriage" :
                        "Hand" + getPrimaryHandSide(armature);
    }

    @Override
    public void randomise() {
        super.randomise();

        Weather w = myMan.getWeather();
        WeatherSky sky = w.sky;
        float t = w.feelsLikeTemperature.safeValue;

        // Runs first because gloves, shoes and bag may copy hatColor.
        randomiseHat();

        hairColor = RandomUtil.randomElement(ManColor.HAIR);
        if (skinTone == 0x555555) {
            // the darkest skin tone gets black hair
            hairColor = 0;
        }

        // Slot 0 is SHORT's slot, so the next lines overwrite it and all five styles weigh 0.5
        // each, one chance in five.
        pHair[0] = 0f;
        pHair[LONG] = 0.5f;
        pHair[SHORT] = 0.5f;
        pHair[HAIR1] = 0.5f;
        pHair[HAIR2] = 0.5f;
        pHair[HAIR3] = 0.5f;

        hairIndex = RandomUtil.randomWeightedIndex(pHair);

        // Sunglasses chance is 5% by default, rising to 10%, 20% or 30% for partly cloudy, fair or
        // clear skies.
        float dirL = 0.05f;
        if (CoreUtil.equalsNullSafe(sky.clouds.getValue(), "clear")) {
            dirL = 0.3f;
        }
        if (CoreUtil.equalsNullSafe(sky.clouds.getValue(), "fair")) {
            dirL = 0.2f;
        }
        if (CoreUtil.equalsNullSafe(sky.clouds.getValue(), "partlyCloudy")) {
            dirL = 0.1f;
        }
        sunglasses = Math.random() < dirL;

        // The coat weight is 0 below 20 degrees and 0.3 from 20 up, plus a term from
        // NumberUtil.interpolate over 0..20 with end values 1 and 0.
        float p = t < 20 ? 0 : 0.3f;
        p += NumberUtil.interpolate(t, 0, 20, 1, 0);
        coat = Math.random() < p;

        coatColor = RandomUtil.randomElement(WomanColor.DRESS);

        jacket = Math.random() < 0.5;
        jacketColor = RandomUtil.randomElement(WomanColor.DRESS);

        // A strap only goes with a coat worn without a jacket, half of the time, in the coat color
        // with lightness scaled by 0.85.
        strap = coat && !jacket && Math.random() < 0.5;
        if (strap) {
            HslConverter.rgbToHsl(coatColor, myTempHsl);
            myTempHsl.setLightness(myTempHsl.getLightness() * 0.85f);
            strapColor = HslConverter.hslToRgb(myTempHsl);
        }

        // A blouse is chosen only when neither coat nor jacket is worn.
        if (!coat && !jacket) {
            blouse = true;
            blouseColor = RandomUtil.randomElement(WomanColor.DRESS);
        }

        // A coat means no skirt; otherwise slot 0 has weight 0, so a skirt is always drawn, 80%
        // full length and 20% mini.
        skirt = 0;
        if (!coat) {
            pSkirt[0] = 0;
            pSkirt[SKIRT] = 0.8f;
            pSkirt[MINI_SKIRT] = 0.2f;

            skirt = RandomUtil.randomWeightedIndex(pSkirt);

            skirtColor = RandomUtil.randomElement(WomanColor.SKIRT);
        }

        p = NumberUtil.interpolate(t, 15, 25, 1, 0.2f);
        // Sleeves need a coat or jacket; the chance comes from NumberUtil.interpolate over 15..25
        // with end values 1 and 0.2.
        sleeves = (coat || jacket) && Math.random() < p;
        pNeckGarments[COLLAR] = NumberUtil.interpolate(t, 0, 10, 1, 0);
        // Zeroing the weight means a collar can only be picked together with sleeves.
        if (!sleeves) {
            pNeckGarments[COLLAR] = 0;
        }
        pNeckGarments[SCARF] = NumberUtil.interpolate(t, -10, 10, 1, 0);
        // Slot 0 is the no-neck-garment weight, with end values opposite to the scarf's, 0 and 1
        // over -10..10.
        pNeckGarments[0] = NumberUtil.interpolate(t, -10, 10, 0, 1);
        int neckGarmentIndex = RandomUtil.randomWeightedIndex(pNeckGarments);
        collar = neckGarmentIndex == COLLAR;
        scarf = neckGarmentIndex == SCARF;

        p = NumberUtil.interpolate(t, -5, 15, 1, 0.2f);
        gloves = Math.random() < p;
        if (gloves) {
            // The same uniform draw splits as 20% dark gray, 30% hat color, 20% coat color and 30%
            // jacket color.
            dirL = (float) Math.random();

            if (dirL < 0.2) {
                glovesColor = 0x222222;
            } else if (dirL < 0.5) {
                glovesColor = hatColor;
            } else if (dirL < 0.7) {
                glovesColor = coatColor;
            } else {
                glovesColor = jacketColor;
            }
        }

        // No bag 80% of the time, handbag or big bag 10% each.
        pBag[0] = 0.8f;
        pBag[HAND_BAG] = 0.1f;
        pBag[BIG_BAG] = 0.1f;

        bag = RandomUtil.randomWeightedIndex(pBag);

        // -1 marks a pose not yet chosen, so a preset pose is kept; a big bag always means a
        // lowered hand, and a handbag does so 20% of the time.
        if (primaryHandBehavior == -1) {
            primaryHandBehavior = HAND_MOTION;
            if (bag == BIG_BAG || (bag != 0 && Math.random() < 0.2)) {
                primaryHandBehavior = HAND_DOWN;
            }
        }

        // Weights come from NumberUtil.interpolate: shoes use 5..15 with end values 0.01 and 1,
        // boots use 5..20 with end values 1 and 0.1.
        pShoe[SHOE] = NumberUtil.interpolate(t, 5, 15, 0.01f, 1);
        pShoe[BOOT] = NumberUtil.interpolate(t, 5, 20, 1, 0.1f);

        shoeIndex = RandomUtil.randomWeightedIndex(pShoe);

        if (shoeIndex == BOOT) {
            shoeColor = RandomUtil.randomElement(WomanColor.BOOT);
        } else {
            // Shoe color is 10% black, and 30% each for the hat, gloves or coat color.
            dirL = (float) Math.random();

            if (dirL < 0.1) {
                shoeColor = 0x000000;
            } else if (dirL < 0.4) {
                shoeColor = hatColor;
            } else if (dirL < 0.7) {
                shoeColor = glovesColor;
            } else {
                shoeColor = coatColor;
            }

            // rgbToHsl fills the shared myTempHsl and returns it; capping lightness at 0.4 and
            // saturation at 0.5 keeps shoes dark and muted whatever color they copied.
            HslColor hsl = HslConverter.rgbToHsl(shoeColor, myTempHsl);
            hsl.setLightness(Math.min(hsl.getLightness(), 0.4f));
            hsl.setSaturation(Math.min(hsl.getSaturation(), 0.5f));
            shoeColor = HslConverter.hslToRgb(hsl);
        }

        if(bag != 0) {
            // Runs after the shoe choice so the bag can match it.
            bagColor = Math.random() < 0.5 ? hatColor : shoeColor;
        }

        umbrellaBackground = RandomUtil.randomElement(WomanColor.UMBRELLA);
        HslColor hsl = HslConverter.rgbToHsl(umbrellaBackground, myTempHsl);
        // The foreground is a pale, low-saturation version of the background: lightness at least
        // 0.9, saturation at most 0.25.
        hsl.setLightness(Math.max(hsl.getLightness(), 0.9f));
        hsl.setSaturation(Math.min(hsl.getSaturation(), 0.25f));
        umbrellaForeground = HslConverter.hslToRgb(hsl);

        umbrellaStyle = "plain";
    }

    private void randomiseHat() {
        Weather w = myMan.getWeather();
        WeatherSky sky = w.sky;
        float t = w.feelsLikeTemperature.safeValue;

        float p;
        // Below 15 degrees the no-hat weight uses NumberUtil.interpolate over -2..10 with end
        // values 0 and 0.2; from 15 up it uses 15..25 with end values 0.2 and 0.8.
        if (t < 15) {
            p = NumberUtil.interpolate(t, -2, 10, 0, 0.2f);
        } else {
            p = NumberUtil.interpolate(t, 15, 25, 0.2f, 0.8f);
        }

        if (Math.random() < p) {
            hatIndex = 0;
        } else {
            // Math.random() * 3 truncates to 0..2, so adding 1 picks HAT, CAP or BERET with equal
            // odds.
            hatIndex = (int) (Math.random() * (HAT_COUNT - 1)) + 1;
        }

        // hat color
        if (hatColor != -1) {
            hatColor = RandomUtil.randomElement(WomanColor.DRESS);
        }
    }
}
