/*
 * Sets an actor's screen position to its logical x and y multiplied by its z-scale.
 */
package rs.lib.action;

public class LocationTransform {
  public void apply(Actor actor) {
    actor.setScreenX(actor.getX()*actor.getZScale());
    actor.setScreenY(actor.getY()*actor.getZScale());
  }
}
