/*
 * Builds a delivery lorry whose body colors, roof decoration and tap sounds all follow one
 * decoration id. randomiseStyle draws the id by weight from styleProbabilities, looks up its
 * Decoration (sprite name, unscaled offset, palette), picks a LorryStyle from that palette and
 * adds the decoration sprite to the car container. updateLight then tints the three color layers
 * from myStyle and lights the decoration parts, while doTapSound chooses tunes by decoration id
 * and whether the lorry is stopped. The static arrays and the decoration map are shared by every
 * lorry.
 */
package yo.lib.town.car;

import java.util.HashMap;
import java.util.Map;

import rs.lib.color.ColorTransform;
import rs.lib.color.HslColor;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;
import rs.lib.atlas.SpriteTreeBuilder;

import yo.lib.town.street.StreetLife;

public class Lorry extends Car {
	public static final int biegeLight = 15521455;
	public static final int biegeDark = 13087632;
	public static final int blue = 8698065;
	public static final int brown = 12550229;
	private static final int dirtyLightOrange = 14909800;
	public static final int milk = 15919309;
	public static final int ice = 14410730;
	public static final int pink = 16757951;
	public static final int salad = 10801832;
	private static final HslColor ourTempHsl = new HslColor();
	/**
	 * Default palette, used by decorations built with the short Decoration constructor (bread and
	 * post).
	 */
	private static final LorryStyle[] STYLES = {new LorryStyle(15521455, 15521455, 8698065), new LorryStyle(15919309, 15521455, 8698065), new LorryStyle(12550229), new LorryStyle(15919309), new LorryStyle(13087632)};
	private static final LorryStyle[] MILK_STYLES = {new LorryStyle(14410730)};
	private static final LorryStyle[] MEAT_STYLES = {new LorryStyle(11884894), new LorryStyle(15521455), new LorryStyle(13087632)};
	private static final LorryStyle[] PIZZA_STYLES = createPizzaStyles();
	private static final LorryStyle[] ICE_CREAM_STYLES = {new LorryStyle(15919309, pink, pink), new LorryStyle(15919309, salad, salad), new LorryStyle(15919309, blue, blue)};
	private static final LorryStyle[] HOT_DOG_STYLES = {new LorryStyle(13087632)};
	/**
	 * Consumed by the id constants below in declaration order, so PIZZA is 0 and POST is 6, and it
	 * ends at 7; it sizes styleProbabilities.
	 */
	private static int DECORATION_COUNT = 0;
	public static final int PIZZA = DECORATION_COUNT++;
	public static final int ICE_CREAM = DECORATION_COUNT++;
	public static final int HOT_DOG = DECORATION_COUNT++;
	public static final int BREAD = DECORATION_COUNT++;
	public static final int MILK = DECORATION_COUNT++;
	public static final int MEAT = DECORATION_COUNT++;
	public static final int POST = DECORATION_COUNT++;
	/**
	 * Must stay after the id constants and style arrays, because static fields initialise in
	 * textual order and createDecorations reads them.
	 */
	private static final Map<Integer, Decoration> ourDecorations = createDecorations();
	private Decoration myDecoration;
	private DisplayObject myDecorationMc;
	private LorryStyle myStyle;
	/**
	 * Stays -1, which matches none of the ids, until a decoration is chosen.
	 */
	private int myDecorationId = -1;
	/**
	 * Counts taps made while stopped with the pizza decoration, so two tunes can alternate.
	 */
	private int myPizzaHonkCounter = 0;
	/**
	 * One weight per decoration id; POST keeps the default of zero and the other weights sum to
	 * 2.6, HOT_DOG being the lightest at 0.1. Public, so a caller can reweight before
	 * randomiseStyle reads it.
	 */
	public float[] styleProbabilities;
	
	public Lorry(StreetLife streetLife) {
		super(streetLife, "LorrySymbol");
		setIdentityWidth(160.55f);
		addHeadlight(72, -27);
		
		styleProbabilities = new float[DECORATION_COUNT];
		styleProbabilities[PIZZA] = 0.5f;
		styleProbabilities[ICE_CREAM] = 0.5f;
		styleProbabilities[MILK] = 0.5f;
		styleProbabilities[MEAT] = 0.5f;
		styleProbabilities[BREAD] = 0.5f;
		styleProbabilities[HOT_DOG] = 0.1f;
		
		honkSoundNames = new String[]{"honk-chrysler"};
	}

	@Override
	public void randomise() {
		randomiseStyle();
		super.randomise();
	}
	
	public void randomiseStyle() {
		// Decoration offsets are stored unscaled; s converts them, e.g. at vector scale 1 the
		// pizza x of -65.75 becomes about -55.89.
		float s = getLandscape().getVectorScale() * 0.85f;
		SpriteTreeBuilder actorsSpriteTree = myStreetLife.getActorsSpriteTree();
		myDecorationId = RandomUtil.randomWeightedIndex(styleProbabilities);
		myDecoration = ourDecorations.get(myDecorationId);
		LorryStyle[] decorationStyles = myDecoration.styles;
		// A decoration without a palette falls back to the shared defaults.
		if (decorationStyles == null) {
			decorationStyles = STYLES;
		}
		myStyle = (LorryStyle) RandomUtil.randomElement(decorationStyles);
		// The sprite name is "Lorry" plus the capitalised decoration name, e.g. "LorryIceCream"
		// for iceCream.
		myDecorationMc = actorsSpriteTree.buildDisplayObject("Lorry" + StringUtil.capitalize(myDecoration.name));
		myDecorationMc.setX(myDecoration.x * s);
		myDecorationMc.setY(myDecoration.y * s);
		getContainer().addChild(myDecorationMc);
		
		// The pizza sprite is cast to a container and must have children named neonLogo and flag,
		// each shown with even odds.
		if (myDecorationId == PIZZA) {
			DisplayObject logo = ((DisplayObjectContainer)myDecorationMc).getChildByName("neonLogo");
			logo.setVisible(Math.random() < 0.5);
			
			boolean flagVisible = Math.random() < 0.5;
			DisplayObject flag = ((DisplayObjectContainer)myDecorationMc).getChildByName("flag");
			flag.setVisible(flagVisible);
			// Without the flag the logo moves down by 8 scaled units, 6.8 at vector scale 1.
			if (!flag.isVisible()) logo.setY(logo.getY() + 8 * s);
			
		}
	}
	
	/**
	 * Chooses the decoration by id instead of by weight; a null style is drawn from that
	 * decoration's palette the same way randomiseStyle does. Only sets the fields that updateLight
	 * and doTapSound read.
	 */
	public void setDecorationAndStyle(int decorationId, LorryStyle style) {
		myDecorationId = decorationId;
		myDecoration = ourDecorations.get(decorationId);
		if (style == null) {
			LorryStyle[] decorationStyles = myDecoration.styles;
			if (decorationStyles == null) {
				decorationStyles = STYLES;
			}
			style = myStyle = (LorryStyle) RandomUtil.randomElement(decorationStyles);
		}
		myStyle = style;
	}
	
	@Override
	public void setDirection(int direction) {
		// Repeat calls with the same direction return early, so the logo is only re-mirrored on a
		// real change.
		if (getDirection() == direction) return;
		super.setDirection(direction);
		updateLogoDirection();
	}
	
	@Override
	protected void updateLight() {
		super.updateLight();
		// Each optional color layer gets its style color as a multiplier combined with the current
		// light, refilling the shared transform v per layer.
		DisplayObject dob = getContainer().getChildByName("color1");
		if (dob != null) {
			ColorTransform.setMultiplier(v, myStyle.color1);
			ColorTransform.concat(v, myLight);
			dob.setColorTransform(v);
		}
		dob = getContainer().getChildByName("color2");
		if (dob != null) {
			ColorTransform.setMultiplier(v, myStyle.color2);
			ColorTransform.concat(v, myLight);
			dob.setColorTransform(v);
		}
		dob = getContainer().getChildByName("color3");
		if (dob != null) {
			ColorTransform.setMultiplier(v, myStyle.color3);
			ColorTransform.concat(v, myLight);
			dob.setColorTransform(v);
		}
		
		// Runs after the body layers so the decoration is relit on every light update.
		updateDecorationLight();
	}
	
	/**
	 * The neon logo takes myAirLight while the flag and pizza take myLight; only when none of the
	 * three is present and visible does the whole decoration sprite get myLight.
	 */
	private void updateDecorationLight() {
		boolean lightSet = false;
		if (myDecorationMc instanceof DisplayObjectContainer) {
			DisplayObject logo = ((DisplayObjectContainer)myDecorationMc).getChildByName("neonLogo");
			if (logo != null && logo.isVisible()) {
				logo.setColorTransform(myAirLight);
				lightSet = true;
			}
			
			DisplayObject flag = ((DisplayObjectContainer)myDecorationMc).getChildByName("flag");
			if (flag != null && flag.isVisible()) {
				flag.setColorTransform(myLight);
				lightSet = true;
			}
			
			DisplayObject pizza = ((DisplayObjectContainer)myDecorationMc).getChildByName("pizza");
			if (pizza != null && pizza.isVisible()) {
				pizza.setColorTransform(myLight);
				lightSet = true;
			}
			
		}
		if (!lightSet && myDecorationMc != null) myDecorationMc.setColorTransform(myLight);
	}
	
	@Override
	protected void doTapSound() {
		// Pizza plays tarantella-01 while moving; while stopped the counter alternates, so the
		// first stopped tap plays -02, the second -03, the third -02 again.
		if (myDecorationId == PIZZA) {
			String name = "tarantella-01";
			if (myState == STOPPED) {
				name = "tarantella-02";
				myPizzaHonkCounter++;
				if (myPizzaHonkCounter % 2 == 0) name = "tarantella-03";
			}
			honk(name);
			return;
		}
		else if (myDecorationId == ICE_CREAM) {
			String name = "entertainer-01";
			if (myState == STOPPED) name = "entertainer-03";
			// This 20% override applies whether moving or stopped.
			if (Math.random() < 0.2) name = "entertainer-02";
			honk(name);
			return;
		}
		else if (myDecorationId == MILK) {
			// Milk plays "moo-" followed by the two-digit form of a number from randomInt(1, 4).
			int i = RandomUtil.randomInt(1, 4);
			String name = "moo-" + StringUtil.twoDigits(i);
			honk(name);
			return;
		}
		
		// Decorations with no tune of their own use the base car's tap sound.
		super.doTapSound();
	}
		
	private void updateLogoDirection() {
		if (myDecorationMc instanceof DisplayObjectContainer) {
			DisplayObject logo = ((DisplayObjectContainer)myDecorationMc).getChildByName("neonLogo");
			// The logo is mirrored with scaleX -1 for any direction other than 2.
			if (logo != null) logo.setScaleX(getDirection() == 2 ? 1 : -1);
		}
	}
	
	private static LorryStyle[] createPizzaStyles() {
		return new LorryStyle[]{new LorryStyle(15919309, 9600344, 9600344), new LorryStyle(15919309), new LorryStyle(15521455), new LorryStyle(13087632), new LorryStyle(15919309, 8698065, 8698065), new LorryStyle(15521455, 14246982, 3706168)};
	}
		
	/**
	 * Bread and post use the short constructor, so they get the default STYLES palette.
	 */
	private static HashMap<Integer, Decoration> createDecorations() {
		HashMap<Integer, Decoration> r = new HashMap<Integer, Decoration>();
		r.put(PIZZA, new Decoration("pizza", -65.75f, -128.05f, PIZZA_STYLES));
		r.put(ICE_CREAM, new Decoration("iceCream", -70.3f, -113.65f, ICE_CREAM_STYLES));
		r.put(HOT_DOG, new Decoration("hotDog", -109.6f, -138.05f, HOT_DOG_STYLES));
		r.put(BREAD, new Decoration("bread", -66.2f, -91.9f));
		r.put(MILK, new Decoration("milk", -69.45f, -96.6f, MILK_STYLES));
		r.put(MEAT, new Decoration("meat", -75.25f, -96.9f, MEAT_STYLES));
		r.put(POST, new Decoration("post", -49.95f, -83.35f));
		return r;
	}
	
	/**
	 * Holds a decoration's sprite name, its unscaled x and y offset and its palette.
	 */
	private static class Decoration {
		
		public String name;
		public float x, y;
		public LorryStyle[] styles;
		
		
		public Decoration(String name, float x, float y) {
			this(name, x, y, STYLES);
		}
		
		
		public Decoration(String name, float x, float y, LorryStyle[] decorationStyles) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.styles = decorationStyles;
		}
		
	}

}
