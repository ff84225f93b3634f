package yo.lib.town.creature;

import rs.lib.script.Script;

/**
 * Script bound to one creature.
 */
public class CreatureScript extends Script {
	protected Creature myCreature;
	
	public CreatureScript(Creature creature) {
		super(creature);
		myCreature = creature;
	}
	
	public Creature getCreature () {
		return myCreature;
	}
}
