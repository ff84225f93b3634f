/*
 * Base script for a Man, keeping it as myMan for subclasses.
 */
package yo.lib.town.man;

import yo.lib.town.creature.CreatureScript;

public class ManScript extends CreatureScript {

	protected Man myMan;
	
	public ManScript (Man man) 
	{
		super(man);
		
		myMan = man;
	}
	

	public Man getMan ()
	{
		return myMan;
	}


}
