/*
 * Disposal event that carries its Actor both as the ObjectEvent target and as a typed field.
 */
package rs.lib.action;

import rs.lib.core.ObjectEvent;

public class ActorEvent extends ObjectEvent {
  public ActorEvent(String type, Actor actor) {
    super(type, actor);
    
    this.actor = actor;
  }
  
  public Actor actor;
}
