/*
 * Holds the fixed set of hunt eggs, with colors and landscape ids set in the constructor. Eggs are
 * created in id order, so each egg's list index equals its id and getEgg looks eggs up by id
 * directly. Found-state changes flow up from Egg.setFound through handleEggFound, which fires
 * onEggFound and then onChange. restart clears every egg and fires onChange once more.
 */
package yo.lib.effects.eggHunt;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.util.CoreUtil;

public class EggHuntModel {
    public static final int COUNT = 10;
    public static final int ID_VILLAGE_1 = 0;
    public static final int ID_VILLAGE_2 = 1;
    public static final int ID_SEASIDE = 2;
    public static final int ID_AIRPORT = 3;
    public static final int ID_ORIENTAL = 4;
    public static final int ID_VALLEY = 5;
    public static final int ID_TOWN_1 = 6;
    public static final int ID_TOWN_2 = 7;
    public static final int ID_AMERICANA_1 = 8;
    public static final int ID_AMERICANA_2 = 9;
    public Signal onEggFound = new Signal();
    public Signal onChange = new Signal();
    public boolean welcomeSeen = false;
    /**
     * Live list filled by the Egg constructor; COUNT is only its initial capacity.
     */
    private ArrayList<Egg> myEggs = new ArrayList<>(COUNT);
    private boolean myIsEnabled;

    public EggHuntModel() {
        Egg egg;
        egg = new Egg(this, ID_VILLAGE_1);
        // Colors are 0xRRGGBB values that EggActor uses to tint the egg's color layer and spots.
        egg.color = 0x68c8ff;
        egg.spotColor = 0xffffff;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.village";

        egg = new Egg(this, ID_VILLAGE_2);
        egg.color = 0x1c5a29;
        egg.spotColor = 0x89c786;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.village";

        egg = new Egg(this, ID_SEASIDE);
        egg.color = 0x20962b;
        egg.spotColor = 0xcccccc;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.seaside";

        egg = new Egg(this, ID_AIRPORT);
        egg.color = 0xff8468;
        egg.spotColor = 0xffffff;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.airport";

        egg = new Egg(this, ID_ORIENTAL);
        egg.color = 0x433837;
        egg.spotColor = 0x7e7173;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.oriental";

        egg = new Egg(this, ID_VALLEY);
        egg.color = 0x6a5945;
        egg.spotColor = 0xa29383;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.valley";

        egg = new Egg(this, ID_TOWN_1);
        egg.color = 0x23a7cd;
        egg.spotColor = 0xffffff;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.town";

        egg = new Egg(this, ID_TOWN_2);
        egg.color = 0x516887;
        egg.spotColor = 0xffffff;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.town";

        egg = new Egg(this, ID_AMERICANA_1);
        egg.color = 0xdd6e68;
        egg.spotsVisible = true;
        egg.spotColor = 0xffffff;
        egg.landscapeId = "com.yowindow.americana";

        egg = new Egg(this, ID_AMERICANA_2);
        egg.color = 0x5e7083;
        egg.spotsVisible = true;
        egg.spotColor = 0xffffff;
        egg.landscapeId = "com.yowindow.americana";
    }

    /**
     * The index equals the id; an id outside 0..size-1 throws.
     */
    public Egg getEgg(int id) {
        return myEggs.get(id);
    }

    public void handleEggFound(Egg egg) {
        onEggFound.dispatch(new EggEvent(egg));
        onChange.dispatch((Event) null);
    }

    public int findMissingEggsCount() {
        int n = myEggs.size();
        int count = 0;
        for (int i = 0; i < n; i++) {
            Egg egg = myEggs.get(i);
            if (!egg.isFound())
                count++;
        }

        return count;
    }

    /**
     * Returns the first unfound egg of landscapeId, or else the last unfound egg, or null when all
     * eggs are found. With only eggs 3 and 6 unfound, both the town id and the seaside id give egg
     * 6.
     */
    public Egg findNextMissingEgg(String landscapeId) {
        Egg result = null;
        int n = myEggs.size();
        for (int i = 0; i < n; i++) {
            Egg egg = myEggs.get(i);
            if (!egg.isFound()) {
                if (CoreUtil.equalsNullSafe(egg.landscapeId, landscapeId)) {
                    result = egg;
                    break;
                }
                // without a match in this landscape, the last missing egg is returned
                result = egg;
            }
        }
        return result;
    }

    public void restart() {
        int n = myEggs.size();
        for (int i = 0; i < n; i++) {
            // Only eggs that were found fire their own onChange; clearing never calls
            // handleEggFound, so onEggFound stays silent.
            myEggs.get(i).setFound(false);
        }

        onChange.dispatch((Event) null);
    }

    /**
     * Stores the flag without firing any signal.
     */
    public void setEnabled(Boolean value) {
        if (myIsEnabled == value)
            return;
        myIsEnabled = value;
    }

    public boolean isEnabled() {
        return myIsEnabled;
    }

    public ArrayList<Egg> getEggs() {
        return myEggs;
    }
}
