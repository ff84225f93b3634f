/*
 * Base for the horse scripts, giving typed access to the acting Horse.
 */
package yo.lib.animals.horse.script;

import rs.lib.action.ActorScript;

import yo.lib.animals.horse.Horse;

public class HorseScript extends ActorScript {

	public HorseScript(Horse horse) {
		super(horse);
	}

	public Horse getHorse () {
		return (Horse)myActor;
	}
}
