/*
 * One hunt egg. It registers itself in its model's list at the index equal to its id, tells the
 * model when it becomes found, and fires onChange on every change of found state; only the found
 * flag is restored from JSON.
 */
package yo.lib.effects.eggHunt;

import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;

public class Egg {
    public Signal onChange = new Signal();
    public int color = -1;
    public int spotColor;
    public boolean spotsVisible;
    public String landscapeId = null;
    private EggHuntModel myModel;
    private int myId = -1;
    private boolean myIsFound = false;

    public Egg(EggHuntModel model, int id) {
        myModel = model;
        myId = id;

        // ArrayList.add at index id throws unless id is at most the list size, so eggs are created
        // in id order starting from 0.
        myModel.getEggs().add(id, this);
    }

    public int getId() {
        return myId;
    }

    public void setFound(boolean value) {
        if (myIsFound != value) {
            myIsFound = value;
            if (myIsFound)
                myModel.handleEggFound(this);
            onChange.dispatch((Event) null);
        }
    }

    public boolean isFound() {
        return myIsFound;
    }

    public void writeJson(JSONObject m) {
        JsonUtil.setInt(m, "id", getId());
        JsonUtil.setBoolean(m, "found", isFound());
    }

    public void readJson(JSONObject m) {
        setFound(JsonUtil.getBoolean(m, "found", false));
    }
}
