/*
 * Builds and randomises the look of a girl figure on a skeletal armature. randomise() picks hair,
 * hat, clothes, shoes and their colours from the feels-like temperature and random draws, and
 * stores them in fields, some of them inherited from ManBody. buildArmature() lets the parent
 * build the armature, then reads those fields to colour, show, hide or remove named child display
 * objects on the head, body, hands and legs. The build uses whatever the fields hold at that
 * moment, so randomise has to run first for a new look to appear.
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
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;

public class GirlBody extends ManBody {


	private static final int[] STOCKING_COLORS = {0x525252, 0xB0B0B0, 0xEEDECB};
	static final int[] BOOT_COLORS = {0x19788E, 0x0A4185, 0x964B8D, 0x4F7C4C, 0x9A2423, 0xD5BC91, 0x57390E};
	static final int[] BACKPACK_COLORS = {0x964B8D, 0x4F7C4C, 0x9A2423, 0xD5BC91, 0x7AA4BE, 0x2C5E7C, 0xFFEB67, 0x601520, 0xD38A56};

	/**
	 * Each constant below takes the counter's current value and then increments it, giving SHORT=0
	 * up to PONY_TAIL=4 and leaving HAIR_COUNT at 5; the counter must be declared before the
	 * constants for this to work.
	 */
	private static int HAIR_COUNT = 0;
	private static final int SHORT = HAIR_COUNT ++;
	private static final int LONG = HAIR_COUNT ++;
	private static final int CARE = HAIR_COUNT ++;
	private static final int PIG_TAILS = HAIR_COUNT ++;
	private static final int PONY_TAIL = HAIR_COUNT ++;
	
	// slot 0 means no hat
	private static int HAT_COUNT = 1;
	private static final int POMPOM = HAT_COUNT ++;
	private static final int CUP = HAT_COUNT ++;
	private static final int BEANIE = HAT_COUNT ++;
	private static final int FUR_HAT = HAT_COUNT ++;
	
	private static int SHOE_COUNT = 0;
	/**
	 * BOOT=0 and SHOE=1, leaving SHOE_COUNT at 2.
	 */
	private static final int BOOT = SHOE_COUNT ++;
	private static final int SHOE = SHOE_COUNT ++;
	
	public int hairIndex = SHORT;
	
	public boolean hairBangs = false;
	public boolean hairBangsRight = false;
	/**
	 * Holds one weight per hat index, including index 0, and is refilled by randomiseHat before
	 * each weighted pick.
	 */
	private float[] pHat = new float[HAT_COUNT];
	
	public int pompomColor = 0xffffff;
	public int hatEdgeColor = 0xffffff;

	public boolean collar = false;
	public boolean jacket = false;
	public int jacketColor = 0xffffff;
	public boolean coat = false;
	public boolean shirt = false;
	public boolean zipper = false;
	public int zipperColor = 0xffffff;
	
	public boolean pants = false;
	public int pantsColor = 0xffffff;
	public boolean pelvis = false;
	
	public boolean sleeves = false;
	public boolean gloves = false;
	public int glovesColor = 0xffffff;
	
	private int backpackColor = 0;
	
	public int legColor = 0xffffff;
	public boolean socks = false;
	public int socksColor = 0xffffff;

	/**
	 * Holds one weight per shoe type; randomise refills it before each weighted pick.
	 */
	private float[] pShoe = new float[SHOE_COUNT];
	public int shoeIndex = BOOT;
	
	private Girl myGirl;


	public GirlBody(Girl girl, ArmatureFactory factory) {
		super(girl, factory);
		myGirl = girl;
	}
	
	@Override
	public Armature buildArmature(String name) {
		// The parent builds the armature first, so the bones looked up below already exist when
		// each update runs.
		Armature armature = super.buildArmature(name);
		updateHead(armature);
		updateBody(armature);
		updateHands(armature);
		updateLegs(armature);
		return armature;

	}
	
	

	private void updateHead(Armature armature) {
		Bone bone = armature.findBone("Head");
		// Sets both scales to the age's head scale divided by its body scale, which keeps the head
		// in the right proportion to the body.
		bone.getOrigin().scaleX = bone.getOrigin().scaleY = AnthropoUtil.getInfantHeadScaleForAge(this.myMan.age) / AnthropoUtil.getInfantScaleForAge(this.myMan.age);
		DisplayObjectContainer head = (DisplayObjectContainer)bone.getDisplay();
		updateFace(head);
		updateHair(armature, head);
		updateHat(head);
	}
	
	private void updateFace(DisplayObjectContainer head) {
		
		// Heads that have a "skin" child are tinted through it; otherwise the "face" child is
		// tinted.
		DisplayObject face = head.getChildByName("skin");
		if (face != null) {
			face.setColorLight(skinTone);
		}
		else {
			head.getChildByName("face").setColorLight(skinTone);
		}
	}
	
	
	protected void updateHair(Armature armature, DisplayObjectContainer head) {
		// Despite the name, isBeanie is true for every nonzero hat index, so any hat hides all
		// hair pieces.
		boolean isBeanie = hatIndex != 0; // any hat hides the hair
		// The short hair piece is also the base layer for pony tails and pig tails.
		childWithColor(!isBeanie && (hairIndex == PONY_TAIL || hairIndex == PIG_TAILS || hairIndex == SHORT), head, "hairShort", hairColor);
		childWithColor(!isBeanie && (hairIndex == CARE), head, "hair3", hairColor);
		childWithColor(!isBeanie && (hairIndex == LONG), head, "hair4", hairColor);
		
		DisplayObject ponyTailO;
		// The pony tail can be a separate bone or a child of the head; in either case it is
		// removed through its own parent.
		Bone ponyTailBone  = armature.findBone("HeadPonytail");
		if (ponyTailBone != null) {
			ponyTailO = (DisplayObject)(ponyTailBone).getDisplay();
		}
		else {
			ponyTailO = head.getChildByName("ponyTail");
		}

		
		if (ponyTailO != null) {
			DisplayObjectContainer ponyTail = (DisplayObjectContainer)ponyTailO;
			boolean hasPonyTail = !isBeanie && hairIndex == PONY_TAIL;
			if (hasPonyTail) {
				// The elastic takes the hat colour, so the hair tie matches the hat.
				ponyTail.getChildByName("elastic").setColor(hatColor);
				ponyTail.getChildByName("hair").setColor(hairColor);
			}
			else  {
				ponyTailO.parent.removeChild(ponyTailO);
			}
		}
		
		DisplayObject pigTailsO = head.getChildByName("pigTails");
		DisplayObjectContainer pigTails = (DisplayObjectContainer)pigTailsO;
		boolean hasPigTails = !isBeanie && hairIndex == PIG_TAILS;
		if (hasPigTails) {
			pigTails.getChildByName("elastic").setColor(hatColor);
			pigTails.getChildByName("hair").setColor(hairColor);
		}
		else {
			// Unused pig tails are removed from the head, not just hidden.
			head.removeChild(pigTailsO);
		}
		
		DisplayObject bangs = head.getChildByName("hairBangs");
		if (bangs != null) {
			// Bangs go with every style except pig tails, and a hat does not hide them; hidden
			// bangs are also removed from the head.
			boolean bangsVisible = hairBangs && (hairIndex == PONY_TAIL || hairIndex == SHORT || hairIndex == LONG || hairIndex == CARE);
			bangs.setVisible(bangsVisible);
			// A scale of -1 mirrors the bangs to the right side.
			bangs.setScaleX(hairBangsRight ? -1 : 1);
			if (bangsVisible) {
				bangs.setColor(hairColor);
			}
			else {
				head.removeChild(bangs);
			}
		}
	}
	
	
	protected void updateHat(DisplayObjectContainer head) {
		DisplayObject hatO = head.getChildByName("beanie");
		DisplayObjectContainer hat = (DisplayObjectContainer)hatO;
		
		// True for indices 1 to 4; index 0 removes the whole "beanie" container.
		boolean hasHat = (hatIndex == POMPOM || hatIndex == CUP || hatIndex == BEANIE || hatIndex == FUR_HAT);
		
		if (hasHat) {
			// Every hat type shows the cup in the hat colour; a CUP hat shows nothing else, while
			// the other types each add one part.
			childWithColor(true, hat, "cup", hatColor);
			childWithColor(hatIndex == POMPOM, hat, "pompom", pompomColor);
			childWithColor(hatIndex == BEANIE, hat, "edge", hatEdgeColor);
			childWithColor(hatIndex == FUR_HAT, hat, "collar", 0xffffff);
		}
		else {
			head.removeChild(hatO);
		}	
	}
	
	private void updateBody(Armature armature) {
		Bone bone = armature.findBone("Body");
		DisplayObjectContainer body = (DisplayObjectContainer)bone.getDisplay();
		
		// Collar, coat and shirt share coatColor, while the pelvis appears with the shirt and
		// takes the leg colour.
		childWithLight(collar, body, "collar", coatColor);
		childWithLight(jacket, body, "jacket", jacketColor);
		childWithLight(coat, body, "coat", coatColor);
		childWithLight(shirt, body, "shirt", coatColor);
		childWithColor(shirt, body, "pelvis", legColor);
		childWithColor(zipper, body, "zipper", zipperColor);
		
		childWithLight(backpack, body, "backpack", backpackColor);
	}

	private void updateHands(Armature armature) {
		updateHand(armature, "Left");
		updateHand(armature, "Right");
		// The umbrella hand is dressed the same way as the left and right hands.
		updateHand(armature, "Umbrella");
	}

	private void updateHand(Armature armature, String lr) {
		DisplayObjectContainer hand = (DisplayObjectContainer)(armature.findBone("Hand" + lr).getDisplay());
		childWithLight(sleeves, hand, "sleeve", coatColor);

		// gloved but not sleeved hands still show skin
		boolean isHandSkin = !(gloves && sleeves);
		childWithLight(isHandSkin, hand, "skin", skinTone);
				
		childWithLight(gloves, hand, "glove", glovesColor);
	}
	
	private void updateLegs(Armature armature) {
		updateLeg(armature, "Left");
		updateLeg(armature, "Right");
	}

	private void updateLeg(Armature armature, String lr) {
		Bone legBone =  armature.findBone("Leg" + lr);
		
		// The thigh is either its own bone or a "thigh" child of the leg display.
		Bone thighBone =  armature.findBone("Thigh" + lr);
		DisplayObject thigh = thighBone != null ? (DisplayObject)thighBone.getDisplay()
				: ((DisplayObjectContainer)(DisplayObjectContainer)legBone.getDisplay()).getChildByName("thigh");
		
		thigh.setColorLight(legColor);
		
		DisplayObjectContainer leg = (DisplayObjectContainer)((DisplayObjectContainer)legBone.getDisplay());
		DisplayObject legSprite = leg.getChildByName("leg");
		legSprite.setColorLight(legColor);
		
		// Boots replace the foot and shoe pieces, and shoes replace the boot, so only one kind of
		// footwear shows.
		childWithColor(shoeIndex == BOOT, leg, "boot", shoeColor);
		// A bare foot takes the skin colour that randomise works out from the skin tone.
		int footColor = socks ? socksColor : skinColor; 
		childWithColor(shoeIndex == SHOE, leg, "foot", footColor);
		childWithColor(shoeIndex == SHOE, leg, "shoe", shoeColor);
	}
	
	
	@Override
	public void randomise() {
		randomiseSkin();
		
		hairBangs = Math.random() < 0.5;
		hairBangsRight = Math.random() < 0.5;
		hairColor = ColorUtil.pickRandom(ChildColor.HAIR);
		// This skin tone always gets black hair.
		if (skinTone == 0x555555) hairColor = 0x000000;
		// Girls older than 7 have a 10% chance of dyed pink or blue hair, which overrides the
		// colour picked above.
		if (myGirl.age > 7 && Math.random() < 0.1) {
			hairColor = RandomUtil.randomElement(new int[] {0xFFB3B3, 0x4FCAFE});
		}
		float temp =  myMan.getWeather().feelsLikeTemperature.safeValue;
		
		// randomiseHat reads the temperature itself.
		randomiseHat();
		
		
		// Picks one of the five hair styles with equal chance.
		hairIndex = (int)(HAIR_COUNT * Math.random()); 
		
		float pantsChance = NumberUtil.interpolatePiecewise(temp, 0, 15, 15, 30, 0, 0.1f);
		pants = Math.random() < pantsChance;
		pantsColor = ColorUtil.pickRandom(ChildColor.PANTS);
		
		// Pants decide the outfit: without pants a girl gets a coat, and with pants she gets a
		// shirt and pelvis, which is the only case where a jacket can be added.
		coat = !pants;
		coatColor = ColorUtil.pickRandom(ChildColor.COAT);
		shirt = pants;
		jacket = Math.random() < 0.5 && !coat;
		jacketColor = ColorUtil.pickRandom(ChildColor.COAT);
		if (jacket) zipper = Math.random() < 0.5;
		pelvis = pants;
		
		backpack = Math.random() < 0.1;
		backpackColor = ColorUtil.pickRandom(BACKPACK_COLORS);

		float sleevesChance = NumberUtil.interpolate(temp, 15, 25, 1, 0.2f);
		sleeves = Math.random() < sleevesChance;
		if (sleeves) {
			// A collar is only considered when sleeves are worn.
			float collarChance = NumberUtil.interpolate(temp, 0, 10, 1, 0);
			collar = (Math.random() < collarChance);
		}
		
		// Gloves are reset here and can only be set again when sleeves are worn.
		gloves = false;
		if (sleeves) {
			float glovesChance = NumberUtil.interpolate(temp, -5, 15, 1, 0);
			gloves = Math.random() < glovesChance;
			if (gloves) {
				float rand = (float)Math.random();
				// Picks the glove colour: 20% off-white, 30% hat colour, 20% coat colour, 30%
				// jacket colour.
				if (rand < 0.2) {
					glovesColor = 0xeeeeee;
				}
				else if (rand < 0.5){
					glovesColor = hatColor;
				}
				else if (rand < 0.7){
					glovesColor = coatColor;
				}
				else {
					glovesColor = jacketColor;
				}
			}
		}
		// Worked out before the legs so that bare legs and feet share the same skin colour.
		skinColor = ColorUtil.multiply(ManColor.DEFAULT_SKIN_COLOR, skinTone);
		boolean stockings;
		// Pants set the leg colour and rule out stockings; otherwise the legs show either stocking
		// or skin colour.
		if (pants) {
			legColor = pantsColor;
			stockings = false;
		}
		else {
			float stockingChance = NumberUtil.interpolate(temp, 5, 20, 0.8f, 0.1f);
			stockings = Math.random() < stockingChance;
			if (stockings) {
				legColor = ColorUtil.pickRandom(STOCKING_COLORS);
			}
			else {
				legColor = ColorUtil.multiply(ManColor.DEFAULT_SKIN_COLOR, skinTone);
			}
		}
		
		// Both shoe weights come from the temperature, and randomWeightedIndex picks BOOT or SHOE
		// in proportion to them.
		pShoe[SHOE] = NumberUtil.interpolate(temp, 5, 15, 0.01f, 1);
		pShoe[BOOT] = NumberUtil.interpolate(temp, 5, 20, 1, 0.1f);
		shoeIndex = RandomUtil.randomWeightedIndex(pShoe);
		shoeColor = ColorUtil.pickRandom(BOOT_COLORS);
		// Socks are only considered for shoes worn on bare legs.
		if (shoeIndex == SHOE && !pants && !stockings) {
			socks = Math.random() < 0.3;
			socksColor = ColorUtil.pickRandom(ChildColor.SOCKS);
		}
		
		randomiseHatColor();
		
		umbrellaBackground = ColorUtil.pickRandom(WomanColor.UMBRELLA);
		
	}
	
	private void randomiseHatColor() {
		hatColor = ColorUtil.pickRandom(ChildColor.COAT);
		
		int col;
		float rand = (float)Math.random();
		// The hat edge and pompom share one colour: 20% white, 40% a lighter or darker hat colour,
		// 20% jacket colour, 20% coat colour.
		if (rand < 0.2) {
			col = 0xffffff;
		}
		else if (rand < 0.6){ // darken or lighten
			HslColor hsl = HslConverter.rgbToHsl(hatColor, myTempHsl);
			// Moves lightness 0.1 toward the middle, so 0.8 becomes 0.7 and 0.3 becomes 0.4.
			hsl.setLightness(hsl.getLightness() > 0.5 ? hsl.getLightness() - 0.1f : 0.1f + hsl.getLightness());
			col = HslConverter.hslToRgb(hsl);
		}
		else if (rand < 0.8){
			col = jacketColor;
		}
		else {
			col = coatColor;
		}

		hatEdgeColor = col;
		pompomColor = hatEdgeColor;
	}

	private void randomiseHat() {
		float temp =  myMan.getWeather().feelsLikeTemperature.safeValue;
		// Weight 0 is for no hat; pompom, cup and beanie share one weight, so they are equally
		// likely, while the fur hat has a weight of its own.
		pHat[0] = NumberUtil.interpolate(temp, 0, 16, 0, 1);
		pHat[POMPOM] = NumberUtil.interpolate(temp, 5, 16, 1, 0);
		pHat[CUP] = pHat[POMPOM];
		pHat[BEANIE] = pHat[POMPOM];
		pHat[FUR_HAT] = NumberUtil.interpolate(temp, -5, 5, 1, 0);
		hatIndex = RandomUtil.randomWeightedIndex(pHat);
	}



}
