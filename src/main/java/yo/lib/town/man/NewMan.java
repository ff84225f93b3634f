/*
 * Creates a man from the "new_man" armature factory with six laugh tap sounds. When no role is
 * set, it draws one at random with weights based on the temperature. Roles numbered below
 * DEFAULT_ROLE_COUNT can be drawn at random; BEAR, MOROZ and CLAUS are never drawn. The BEAR role
 * changes how randomise and taps behave.
 */
package yo.lib.town.man;

import dragonBones.ArmatureFactory;

import rs.lib.Log2;
import rs.lib.render.MotionEventWrapper;
import rs.lib.util.NumberUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.town.cafe.ManCafeScript;
import yo.lib.town.creature.CreatureContext;

public class NewMan extends Man {

	/**
	 * The counter starts at 1, so CAPITALIST is 1, BIKER 5, BEAR 6 and CLAUS 8.
	 */
	private static int ROLE_COUNT = 1;

	public static final int CAPITALIST = ROLE_COUNT++;
	public static final int BUBBA = ROLE_COUNT++;
	public static final int SUMMER_COSTUME = ROLE_COUNT++;
	public static final int SOLDIER = ROLE_COUNT++;
	public static final int BIKER = ROLE_COUNT++;

	/**
	 * This snapshot is taken after BIKER, so it is 6; the weight array has indices 0 to 5, and the
	 * later roles cannot be picked by randomiseRole.
	 */
	private static int DEFAULT_ROLE_COUNT = ROLE_COUNT;
	
	public static final int BEAR = ROLE_COUNT++;
	public static final int MOROZ = ROLE_COUNT++;
	public static final int CLAUS = ROLE_COUNT++;


	public NewMan(CreatureContext context) {
		super(context);
		ArmatureFactory af = context.getArmatureFactoryCollection().getArmatureFactory("new_man");
		NewManBody body = new NewManBody(this, af);
		setBody(body);
		tapSoundNames = new String[6];
		for(int i = 0; i < 6; i++) {
			tapSoundNames[i] = "man_laugh-" + StringUtil.twoDigits(i + 1);
		}
	}

	@Override
	public void randomise() {
		// The bear keeps a fixed height, uses a profile view, holds no umbrella and has a single
		// tap sound, and it skips the weather-based role choice.
		if(role == BEAR) {
			randomHeight = false;
			profileProjection = true;
			canHoldUmbrella = false;
			tapSoundNames = new String[]{"kalinka"};
			super.randomise();
			return;
		}
		if(randomHeight) {
			float sz = getIdentityScale();
			// The scale grows by a random factor between 1.0 and 1.1.
			sz *= 1. + 0.1f * Math.random();
			setIdentityScale(sz);
		}
		float temperature = getWeather().temperature.value;
		if(Float.isNaN(temperature)) Log2.log("NewMan temperature is NaN");
		if(role == Man.NO){
			randomiseRole(temperature);
		}
		super.randomise();
	}
	
	
	public void randomiseRole(float temperature){
		float[] weights = new float[DEFAULT_ROLE_COUNT]; 

		// requireSit sets the capitalist and soldier weights to zero. NO takes 0.9 minus the
		// capitalist weight, so the two together always weigh 0.9, and warmer temperatures shift
		// weight toward bubba and summer costume.
		weights[CAPITALIST] = requireSit ? 0 : 0.5f * NumberUtil.interpolate(temperature, 15f, 22f, 1.f, 0.f); 
		weights[NO] = 0.9f - weights[CAPITALIST];
		weights[SOLDIER] = requireSit ? 0 : 0.1f; 
		weights[BUBBA] = NumberUtil.interpolate(temperature, 20f, 25f, 0.f, 1.f) * 0.1f; 
		weights[SUMMER_COSTUME] = NumberUtil.interpolate(temperature, 20f, 25f, 0.f, 1.f) * 0.1f;
		
		weights[BIKER] = 0.05f;
		role = RandomUtil.randomWeightedIndex(weights);
	}

	@Override
	protected void doToast() {
		// A toast is only forwarded while a cafe script is running; otherwise it is logged and
		// ignored.
		if(!(myScript instanceof ManCafeScript)) {
			Log2.log("Man.doToast(), myScript is not ManCafeScript, skipped");
			return;
		}
		((ManCafeScript)myScript).requestToast();
	}
	
	@Override
	protected void doTap(MotionEventWrapper e) {
		if(role == BEAR) {
			makeTapSound();
			// Each tap on a bear doubles its speed, so repeated taps compound, for example 1 to 2
			// to 4, and the x speed is recomputed from the new value.
			setSpeed(getSpeed() * 2); 
			updateXSpeed();
		} else {
			super.doTap(e);
		}
	}
	
	
}
