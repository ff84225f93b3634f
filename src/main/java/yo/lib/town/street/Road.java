/*
 * Describes a stretch from x1 to x2 at depth z1 to z2 and keeps the actors currently on it. Every
 * add and every remove that succeeds fires a signal carrying a single reused ActorEvent.
 */
package yo.lib.town.street;

import java.util.ArrayList;

import rs.lib.action.Actor;
import rs.lib.action.ActorEvent;
import rs.lib.event.Signal;

public class Road {
    private StreetLife myHost;

    public Signal onActorAdded = new Signal();
    public Signal onActorRemoved = new Signal();

    /**
     * to be used as a reusable event when adding/removing actors
     */
    private ActorEvent myCurrentActorEvent = new ActorEvent("child", null);

    public String id = null;
    public float x1 = 0;
    public float x2 = 0;
    public float z1 = 0;
    public float z2 = 0;

    public ArrayList<Intersection> intersections = new ArrayList();


    private ArrayList<Actor> myActors = new ArrayList<Actor>();

    public Road(float x1, float x2, float z) {
        this(x1, x2, z, Float.NaN);
    }

    public Road(float x1, float x2, float z1, float z2) {
        this.x1 = x1;
        this.x2 = x2;
        this.z1 = z1;

        // A NaN z2 makes the road flat at z1.
        this.z2 = !Float.isNaN(z2) ? z2 : z1;

    }

    public void init(StreetLife host) {
        myHost = host;
    }

    /**
     * Duplicates are not checked, so adding an actor twice stores it twice and signals twice.
     */
    public void add(Actor c) {
        myActors.add(c);

        myCurrentActorEvent.actor = c;
        onActorAdded.dispatch(myCurrentActorEvent);
        // The actor is cleared after dispatch, so listeners must read it during the callback and
        // not keep the event.
        myCurrentActorEvent.actor = null;
    }


    public void remove(Actor c) {
        int index = myActors.indexOf(c);
        // Removing an absent actor is a silent no-op with no signal; otherwise only the first
        // occurrence is removed.
        if (index == -1) {
            return;
        }

        myActors.remove(index);
        myCurrentActorEvent.actor = c;
        onActorRemoved.dispatch(myCurrentActorEvent);
        myCurrentActorEvent.actor = null;
    }


    /**
     * Returns the live list, so changing it directly skips the add and remove signals.
     */
    public ArrayList<Actor> getActors() {
        return myActors;
    }


    @Override
    public String toString() {
        return "id=" + id + ", x1=" + x1 + ", x2=" + x2 + ", z1=" + z1 + ", z2=" + z2;
    }
}
