/*
 * Maps creature names to builders in a static table that is filled once when the class loads.
 * create looks up a name and asks its builder for a new creature with the given context. NAMES
 * holds only the four human styles; moroz, cat and dog are registered but not listed there.
 */
package yo.lib.town.man;

import java.util.HashMap;

import rs.lib.Log2;

import yo.lib.town.cat.Cat;
import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;
import yo.lib.town.dog.Dog;
import yo.lib.town.man.moroz.Moroz;

public class ClassicCreatureFactory {
	public static final String[] NAMES = new String[] { "new_man", "woman", "girl", "boy" };

	/**
	 * Seven name-to-builder entries, added only in the static block below.
	 */
	private static HashMap<String, CreatureBuilder> ourMap = new HashMap<String, CreatureBuilder>();

	static {
		ourMap.put("new_man", new CreatureBuilder() {
			@Override
			public Man create(CreatureContext context) {
				return new NewMan(context);
			}
		});
		ourMap.put("moroz", new CreatureBuilder() {
			@Override
			public Man create(CreatureContext context) {
				return new Moroz(context);
			}
		});
		ourMap.put("woman", new CreatureBuilder() {
			@Override
			public Man create(CreatureContext context) {
				return new Woman(context);
			}
		});
		ourMap.put("girl", new CreatureBuilder() {
			@Override
			public Man create(CreatureContext context) {
				return new Girl(context);
			}
		});
		ourMap.put("boy", new CreatureBuilder() {
			@Override
			public Man create(CreatureContext context) {
				return new Boy(context);
			}
		});

		ourMap.put("cat", new CreatureBuilder() {
			@Override
			public Cat create(CreatureContext context) {
				return new Cat(context);
			}
		});
		ourMap.put("dog", new CreatureBuilder() {
			@Override
			public Dog create(CreatureContext context) {
				return new Dog(context);
			}
		});

	}

	/**
	 * An unknown name logs an error and returns null instead of throwing, so callers must handle a
	 * null result.
	 */
	public static Creature create(CreatureContext context, String name) {
		Creature creature = null;
		CreatureBuilder builder = ourMap.get(name);
		if (builder == null) {
			Log2.error("ClassicCreatureFactory.create(), builder not found, name=" + name);
		} else {
			creature = builder.create(context);
		}
		return creature;
	}
}
