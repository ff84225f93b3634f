/*
 * Script base class that keeps the Actor it was built for, for subclasses to drive.
 */
package rs.lib.action;

import rs.lib.script.Script;

public class ActorScript extends Script {
  public ActorScript(Actor actor) {
    myActor = actor;
  }
  
  protected Actor myActor;

  public Actor getActor() {
    return myActor;
  }
}
