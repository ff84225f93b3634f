/*
 * Keeps up to two seasonal walkers on the host's streets, stored in a fixed two-slot list indexed
 * by PRIMARY and SECONDARY. Enabling picks the walker names from the location info, sends the
 * primary walker out at once and, when a second name exists, arms a timer that spawns the
 * secondary walker after a random delay. When a walker exits, onManExit sends the primary back
 * onto a random street while enabled, and otherwise disposes the walker and frees its slot. A
 * freed secondary slot is rescheduled.
 */
package yo.lib.town.street;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.Log;
import rs.lib.Range;
import rs.lib.action.ActorEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationInfo;
import yo.lib.stage.landscape.monitors.NewYearMonitor;
import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.man.NewMan;
import yo.lib.town.man.moroz.Moroz;

public class MorozClausController {
    public static final int PRIMARY = 0;
    public static final int SECONDARY = 1;

    /**
     * Delay window in milliseconds for the secondary spawn, from 5 seconds to 5 minutes.
     */
    private static final Range SECONDARY_SPAWN_RANGE_MS = new Range(5000, 300000);

    private boolean myIsEnabled;
    private MenController myHost;

    /**
     * Arrays.asList over a two-element array gives a fixed-size list: set works, add and remove
     * throw, and an empty slot holds null.
     */
    private List<Moroz> myMen = Arrays.asList(new Moroz[2]);

    private String myPrimaryName;
    private String mySecondaryName;


    private Timer myTimer;


    public MorozClausController(MenController host) {
        myHost = host;

        // Every tick spawns the secondary walker; scheduleSecondarySpawn sets the real delay
        // before each start.
        myTimer = new Timer(1000, 1);
        myTimer.tickDispatcher.add(tick);
    }


    /**
     * Detaches the exit listener before disposing each walker, so slots are cleared here rather
     * than through onManExit. The timer is nulled, so the controller cannot be enabled again
     * afterwards.
     */
    public void dispose() {
        if (myMen.get(PRIMARY) != null) {
            Moroz m = myMen.get(PRIMARY);
            m.selectStreetLocation(null);
            m.onExit.remove(onManExit);
            m.dispose();
            myMen.set(PRIMARY, null);
        }

        if (myMen.get(SECONDARY) != null) {
            Moroz m = myMen.get(SECONDARY);
            m.selectStreetLocation(null);
            m.onExit.remove(onManExit);
            m.dispose();
            myMen.set(SECONDARY, null);
        }

        myTimer.tickDispatcher.remove(tick);
        if (myTimer.isRunning()) {
            myTimer.stop();
        }

        myTimer = null;
    }


    public void setEnabled(boolean v) {
        // Repeating the same value does nothing, so names are not recomputed and no second spawn
        // is scheduled.
        if (myIsEnabled == v) return;

        myIsEnabled = v;

        // Disabling only stops the timer; walkers already out keep walking, and onManExit disposes
        // them on exit because myIsEnabled is now false.
        if (!v) {
            if (myTimer.isRunning()) {
                myTimer.stop();
            }
            return;
        }

        LocationInfo info = myHost.getStreetLife().getLandscape().getStageModel().getLocation().getInfo();

        // By default there is only a "claus" primary; when info.isCis() is true the primary
        // becomes "moroz" and "claus" moves to the secondary slot.
        myPrimaryName = "claus";
        mySecondaryName = null;
        if (info.isCis()) {
            myPrimaryName = "moroz";
            mySecondaryName = "claus";
        }


        spawn(PRIMARY);

        // The timer is armed only when the secondary slot is empty, so an existing secondary
        // walker is not duplicated.
        if (mySecondaryName != null && myMen.get(SECONDARY) == null) {
            scheduleSecondarySpawn();
        }
    }

    /**
     * Reuses the walker already in the slot and creates one only when the slot is null, then sends
     * it onto a random street.
     */
    public void spawn(int index) {
        Moroz m = myMen.get(index);

        if (m == null) {
            m = createMan(index);
            myMen.set(index, m);
        }

        enterRandomly(index, m);
    }

    public Moroz createMan(int index) {
        Moroz man = (Moroz) myHost.getFactory().createMan("moroz");
        // Auto-disposal is off so that onManExit decides between re-entry and disposal.
        man.autoDisposeOnExit = false;

        String type;
        // The role is MOROZ when "is primary moroz" equals "is primary slot". With primary
        // "moroz", the PRIMARY slot gives true==true, so MOROZ, and the SECONDARY slot gives
        // true==false, so CLAUS. With primary "claus", the PRIMARY slot gives false==true, so
        // CLAUS.
        if (CoreUtil.equalsNullSafe(myPrimaryName, "moroz") == (index == PRIMARY)) {
            man.role = NewMan.MOROZ;
            type = "moroz";
        } else {
            man.role = NewMan.CLAUS;
            type = "claus";
        }

        // Builds three tap sound names from the type and StringUtil.twoDigits of 1, 2 and 3.
        List<String> tapSounds = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            tapSounds.add(type + "-" + StringUtil.twoDigits(i + 1));
        }
        man.tapSoundNames = tapSounds.toArray(new String[tapSounds.size()]);


        man.getParticleHost().particleManager = myHost.getStreetLife().getParticleManager();

        man.randomise();
        man.onExit.add(onManExit);

        return man;
    }


    private EventListener onManExit = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Moroz man = ((Moroz) ((ActorEvent) event).actor);

            // The exiting actor is located by identity in the slot list; an unknown actor is
            // logged and ignored.
            int index = myMen.indexOf(man);
            if (index == -1) {
                Log.error("moroz not found in array");
                return;
            }

            man.selectStreetLocation(null);
            // The primary keeps its instance and listener and simply re-enters, so it walks for as
            // long as the controller is enabled.
            if (myIsEnabled && index == PRIMARY) {
                enterRandomly(index, man);
            } else {
                man.onExit.remove(onManExit);
                man.dispose();
                if (myMen.get(index) == null) Log.warn("moroz man is not found");
                myMen.set(index, null);
                if (myIsEnabled && index == SECONDARY) {
                    scheduleSecondarySpawn();
                }
            }
        }
    };

    private void enterRandomly(int index, Moroz man) {
        Street street = myHost.randomiseStreet();
        // In NewYearMonitor.DEBUG mode the random street is replaced by the street at the first
        // entry of manStreetIndices.
        if (NewYearMonitor.DEBUG) street = myHost.getStreetLife().streets.get(myHost.getStreetLife().manStreetIndices.get(0));
        man.selectStreetLocation(myHost.randomiseStreetEntrance(street));
        man.runScript(new StreetWalkScript(man, street));
    }

    private final EventListener tick = new EventListener() {
        @Override
        public void onEvent(Event event) {
            spawn(SECONDARY);
        }
    };


    private void scheduleSecondarySpawn() {
        // Reset comes before the new random delay so each scheduling starts a fresh countdown.
        myTimer.reset();

        long delay = (long) RandomUtil.randomInRange(SECONDARY_SPAWN_RANGE_MS);
        myTimer.setDelay(delay);
        myTimer.start();
    }

}
