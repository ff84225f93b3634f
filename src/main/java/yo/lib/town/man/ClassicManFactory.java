/*
 * Picks random people by category and builds them through ClassicCreatureFactory with a shared
 * creature context. createForType maps a category constant to a private creator, and each creator
 * picks a style name and may set age, backpack or role. createMan then sets the man's vectorScale
 * from the landscape.
 */
package yo.lib.town.man;

import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.town.creature.CreatureContext;

public class ClassicManFactory {
	public static final int ANYONE = 1;
	public static final int ADULT = 2;
	public static final int NO_KIDS = 3;
	public static final int SCHOOLMATE = 4;
	public static final int BEAR = 5;
	public static final int FOR_CAFE = 6;

	private static final float MAN_IDENTITY_SCALE = 1.0f;

	private CreatureContext myCreatureContext;

	public ClassicManFactory(CreatureContext creatureContext) {
		myCreatureContext = creatureContext;
	}

	/**
	 * After dispose the context is null, so createMan can no longer be called.
	 */
	public void dispose() {
		myCreatureContext = null;
	}

	public Man createAnyone() {
		float r = (float) Math.random();

		Man man = null;

		// Split of r in [0, 1): 70% adults, 20% young people (0.7 up to 0.9) and 10% kids.
		if (r < 0.7) man = createAdult();
		else if (r < 0.9) man = createYoungMan();
		else man = createKid();

		return man;
	}

	private Man createNoKids() {
		float r = (float) Math.random();

		Man man = null;

		if (r < 0.7) man = createAdult();
		else man = createYoungMan();

		return man;
	}

	private Man createAdult() {
		boolean isMale = Math.random() < 0.5;
		Man man = createMan(isMale ? "new_man" : "woman");
		return man;
	}

	private Man createYoungMan() {
		boolean isBoy = Math.random() < 0.5;

		String style = isBoy ? "boy" : "girl";
		Man man = createMan(style);
		// Young girls get an age from RandomUtil.randomInt with bounds 16 and 18; young boys get
		// one with bounds 16 and 20.
		if (CoreUtil.equalsNullSafe(style, "girl")) {
			man.age = RandomUtil.randomInt(16, 18);
		} else if (CoreUtil.equalsNullSafe(style, "boy")) {
			man.age = RandomUtil.randomInt(16, 20);
		}

		return man;
	}

	private Man createKid() {
		boolean isBoy = Math.random() < 0.5;
		Man man = createMan(isBoy ? "boy" : "girl");
		man.age = RandomUtil.randomInt(8, 16);
		return man;
	}

	private Man createSchoolmate() {
		Man man = createKid();
		man.getManBody().backpack = true;
		return man;
	}

	private Man createBear() {
		Man man = createMan("new_man");
		man.role = NewMan.BEAR;
		return man;
	}

	private Man createForCafe() {
		boolean isMale = Math.random() < 0.5;
		Man man = createMan(isMale ? "new_man" : "woman");
		return man;
	}

	public Man createMan(String name) {
		// The name must map to a builder that returns a Man; cat or dog would fail this cast.
		Man man = (Man) ClassicCreatureFactory.create(myCreatureContext, name);

		float houseScale = myCreatureContext.streetLife.getLandscape().getVectorScale();
		// Example: a landscape vector scale of 2 gives 2 × 0.35 = 0.7.
		man.vectorScale = houseScale * 0.35f;

		return man;
	}

	public Man createForType(int type) {
		Man man;

		switch (type) {
		case ANYONE:
			man = createAnyone();
			break;

		case NO_KIDS:
			man = createNoKids();
			break;

		case ADULT:
			man = createAdult();
			break;

		case SCHOOLMATE:
			man = createSchoolmate();
			break;

		case BEAR:
			man = createBear();
			break;

		case FOR_CAFE:
			man = createForCafe();
			break;

		// Unknown type values fall back to createAnyone.
		default:
			man = createAnyone();
			break;
		}

		return man;
	}

}
