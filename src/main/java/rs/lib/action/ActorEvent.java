package rs.lib.action;

import rs.lib.event.Event;

/**
 * Carries the actor that raised the event, such as disposal.
 */
public class ActorEvent extends Event {
  public ActorEvent(String type, Actor actor) {
    super(type);
    
    this.actor = actor;
  }
  
  public Actor actor;
}
