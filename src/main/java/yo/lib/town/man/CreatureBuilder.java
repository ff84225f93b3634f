/*
 * Abstract hook that turns a creature context into a new creature.
 */
package yo.lib.town.man;

import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;

public abstract class CreatureBuilder {

	public abstract Creature create(CreatureContext context);

}
