/*
 * An actor script bound to a Creature, keeping a typed reference for subclasses.
 */
package yo.lib.town.creature;

import rs.lib.action.ActorScript;

public class CreatureScript extends ActorScript {
	protected Creature myCreature;
	
	public CreatureScript(Creature creature) {
		super(creature);
		myCreature = creature;
	}
	
	public Creature getCreature () {
		return myCreature;
	}
}
