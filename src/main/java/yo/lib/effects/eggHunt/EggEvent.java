/*
 * Event named "egg" that carries the egg the model reports as found.
 */
package yo.lib.effects.eggHunt;

import rs.lib.event.Event;

public class EggEvent extends Event {
    public Egg egg;

    public EggEvent(Egg egg) {
        super("egg");
        this.egg = egg;
    }
}
