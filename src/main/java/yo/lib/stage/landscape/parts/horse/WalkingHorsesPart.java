/*
 * Runs a landscape layer of walking animals: role 0 is drawn from the horse source and role 1 is
 * counted as a cow. doAttach takes the cached role sources and starts a delayed preload for a
 * missing one, whose ready callback stores it and re-evaluates spawning. updateNextSpawn starts or
 * stops a one-shot spawn timer from the play state, the sources, the season and the child count.
 * Each tick walks an animal in; onExit disposes it and reschedules. mySources is shared by all of
 * these paths and indexed by role.
 */
package yo.lib.stage.landscape.parts.horse;

import java.util.ArrayList;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.SpriteSheet;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.ui3.MovieClipVectorSource;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class WalkingHorsesPart extends LandscapePart {

    /**
     * Delay before the preload started in doAttach; debug builds use 100 ms instead.
     */
    private static final long FIRST_PRELOAD_IGNITION_DELAY = 4000;
    /**
     * Delay used by scheduleSecondRolePreload; debug builds also use 100 ms.
     */
    private static final long SECOND_PRELOAD_IGNITION_DELAY = 1000;
    public ArrayList<HorseWalkingArea> areas;
    private CallbackTask myRolesLoadedTask;
    /**
     * Counts ready callbacks from the two requests in doContributePreloadTask and completes the
     * preload task on the second one.
     */
    private MovieClipVectorSource.ReadyListener onRoleLoaded = new MovieClipVectorSource.ReadyListener() {
        public void onReady(MovieClipVectorSource mc) {
            myRoleLoadedCount++;
            if (myRoleLoadedCount == 2) myRolesLoadedTask.done();
        }
    };
    private int myRoleLoadedCount = 0;
    /**
     * Fired by the preload ignition timer to request the pending role; -1 means nothing is
     * pending.
     */
    private EventListener tickIgnitePreload = new EventListener() {

        public void onEvent(Event e) {
            if (myRoleToPreload == -1) {
                Log2.warning("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped");
                return;
            }
            myLandscape.requestHorseSource(myRoleToPreload, onMovieClipVectorSourceReady);
        }
    };
    private MovieClipVectorSource.ReadyListener onMovieClipVectorSourceReady = new MovieClipVectorSource.ReadyListener() {
        public void onReady(MovieClipVectorSource mc) {
            // A source that arrives after detach or as null is dropped, so the role stays pending.
            if (!myIsAttached) return;
            if (mc == null) return;
            if (myRoleToPreload == -1) {
                Log2.warning("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped");
                return;
            }
            mySources[myRoleToPreload] = mc;
            if (myRoleToPreload == 0) {
            }
            // Clearing the pending role makes later callbacks log and skip instead of overwriting
            // a slot.
            myRoleToPreload = -1;
            if (canLive()) updateNextSpawn();
        }

    };
    private EventListener tickSpawn = new EventListener() {

        // Each tick walks one animal in through an entrance and then re-checks whether another
        // spawn is due.
        public void onEvent(Event e) {
            if (Log2.isTestMode) return;
            spawnEntrance();
            updateNextSpawn();
        }
    };
    public float distanceScale = 1f;
    private MovieClipVectorSource[] mySources = new MovieClipVectorSource[2];
    /**
     * Role index awaiting a deferred load, or -1 when none is pending.
     */
    private int myRoleToPreload = -1;
    /**
     * These two counters are only incremented, so they count animals created since construction,
     * not animals alive.
     */
    private int myCowCount = 0;
    private int myHorseCount = 0;
    private Timer myPreloadIgnitionTimer;
    private Timer mySpawnTimer;

    public WalkingHorsesPart(String name) {
        this(name, null);
    }

    public WalkingHorsesPart(String name, String options) {
        super(name, options);
        // Ignition delay is 4000 ms normally and 100 ms in debug; the spawn timer starts at 1000
        // ms and is re-timed in updateNextSpawn.
        long delay = Log2.isDebug ? 100 : FIRST_PRELOAD_IGNITION_DELAY;
        setDistance(1000);
        myPreloadIgnitionTimer = new Timer(delay, 1);
        mySpawnTimer = new Timer(1000, 1);
    }

    @Override
    protected void doDispose() {
        mySources = null;
    }

    @Override
    protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
        // Only test mode or forced preload blocks the stage preload on both role sources;
        // otherwise sources load lazily after attach.
        if (Log2.isTestMode || Log2.forcePreload) {
            myRolesLoadedTask = new CallbackTask();
            getLandscape().requestHorseSource(0, onRoleLoaded);
            getLandscape().requestHorseSource(1, onRoleLoaded);
            task.add(myRolesLoadedTask);
        }
    }

    @Override
    protected void doAttach() {
        getLandscapeHost();
        // Picks a random first role; the debug walk-in flag forces role 1.
        int role = Math.random() < 0.5 ? 0 : 1;
        if (WalkingHorsePart.DEBUG_WALK_IN) role = 1;
        MovieClipVectorSource mc = myLandscape.getHorseSource(role);
        mySources[role] = mc;
        // The other role is only requested when the first source is available
        int otherRole;
        if (mc != null) {
            otherRole = role == 0 ? 1 : 0;
            mc = myLandscape.getHorseSource(otherRole);
            mySources[otherRole] = mc;
        } else {
            otherRole = role;
        }
        // mc is null when either lookup missed, so exactly one role is queued and the timer fires
        // the request later.
        if (mc == null) {
            if (otherRole == -1) Log2.error("role is -1");
            myRoleToPreload = otherRole;
            myPreloadIgnitionTimer.tickDispatcher.add(tickIgnitePreload);
            myPreloadIgnitionTimer.start();
        }
        // Populates the scene at once when at least one source is ready and it is not winter.
        if (canLive() && haveSource() && !Log2.isTestMode) saturate();
        mySpawnTimer.tickDispatcher.add(tickSpawn);
        updateNextSpawn();
    }

    @Override
    protected void doDetach() {
        // Children are released before the timers are stopped; removeAllChildren does nothing if
        // no source was loaded.
        removeAllChildren();
        myPreloadIgnitionTimer.tickDispatcher.remove(tickIgnitePreload);
        myPreloadIgnitionTimer.stop();
        mySpawnTimer.tickDispatcher.remove(tickSpawn);
        mySpawnTimer.stop();
    }

    @Override
    protected void doPlay(boolean value) {
        // Pausing stops the spawn timer; resuming recomputes the schedule, since the child count
        // may have changed.
        mySpawnTimer.setRunning(value);
        if (value) updateNextSpawn();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta eventMask) {
        // Only full or day changes matter, because the season check in canLive reads the day.
        if (!haveSource()) return;
        if (eventMask.all || eventMask.day)
            totalUpdate();
    }

    @Override
    protected boolean doSpecialEvent(String action) {
        // The "q" action adds one animal already browsing at a random spot, skipping the walk-in.
        if ("q".equals(action)) {
            spawn();
            return true;
        }
        return false;
    }

    /**
     * Called when a walker leaves the area; disposing it frees a child slot, which updateNextSpawn
     * may refill.
     */
    void onExit(WalkingHorsePart w) {
        w.dispose();
        updateNextSpawn();
    }

    private void scheduleSecondRolePreload(int role) {
        if (role == -1) {
            Log2.error("scheduleSecondRolePreload() role is -1, skipped");
            return;
        }
        // Skips when the landscape already caches this role's source.
        if (myLandscape.getHorseSource(role) != null) return;
        myRoleToPreload = role;
        long delay = Log2.isDebug ? 100 : SECOND_PRELOAD_IGNITION_DELAY;
        myPreloadIgnitionTimer.setDelay(delay);
        myPreloadIgnitionTimer.reset();
        myPreloadIgnitionTimer.start();
    }

    private void totalUpdate() {
        if (!canLive())
            removeAllChildren();
        updateNextSpawn();
    }

    private boolean canLive() {
        // Animals appear in every season except winter; a null season id also counts as not
        // winter.
        return (!CoreUtil.equalsNullSafe(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER));
    }

    private void spawnEntrance() {
        WalkingHorsePart h = addHorsePart();
        h.walkIn();
    }

    private void spawn() {
        WalkingHorsePart h = addHorsePart();
        // addHorsePart returns null when no source is loaded.
        if (h == null) return;
        h.randomisePositionDirection();
        h.browse();
    }

    private void updateNextSpawn() {
        // Allows 2 children only when the horse source exists and either there are several areas
        // or the single area's left and right entrances are the same object; otherwise the cap is
        // 1.
        int maxChildren = mySources[0] != null ? 1 : 0;
        if (maxChildren != 0 && (areas.size() != 1 || areas.get(0).leftEntrance == areas.get(0).rightEntrance))
            maxChildren = 2;
        else
            maxChildren = 1;
        boolean needRun = isPlay() && haveSource() && canLive() && myChildren.size() < maxChildren;
        // The timer is touched only when the wanted state differs from the running state, so a
        // pending countdown is not restarted.
        if (needRun != mySpawnTimer.isRunning()) {
            if (!needRun) {
                mySpawnTimer.stop();
            } else {
                // The first animal comes after 1 s; later ones wait a random 10 to 60 s, e.g. 0.5
                // gives about 35000 ms if the range is linear.
                long delay = 1000;
                if (myChildren.size() > 0)
                    delay = (long) (1000 * RandomUtil.randomInRange(10f, 60f));
                // Test mode never arms the timer, so spawns happen only through explicit actions.
                if (!Log2.isTestMode) {
                    mySpawnTimer.setDelay(delay);
                    mySpawnTimer.reset();
                    mySpawnTimer.start();
                }
            }
        }
    }

    private void saturate() {
        // Adds one or two walkers, but only one when the horse source is missing or there is a
        // single area.
        int count = RandomUtil.randomInt(1, 2);
        if (WalkingHorsePart.DEBUG_WALK_IN) count = 1;
        if (mySources[0] == null || areas.size() == 1) count = 1;
        for (int i = 0; i < count; i++) {
            addHorsePart().walkIn();
        }
        if (Log2.isVerbose) {
        }
    }

    private void removeAllChildren() {
        if (!haveSource()) return;
        // Each pass takes the last child and releases its role's source; the loop ends only
        // because dispose removes the child from myChildren.
        while (myChildren.size() != 0) {
            WalkingHorsePart h = ((WalkingHorsePart) myChildren.get(myChildren.size() - 1));
            int role = h.getHorse().getRole();
            mySources[role].release();
            h.dispose();
        }
    }

    private WalkingHorsePart addHorsePart() {
        HorseWalkingArea usedArea = null;
        // The first child's area is recorded so a second animal can be placed in a different area.
        if (myChildren.size() != 0) {
            WalkingHorsePart h1 = (WalkingHorsePart) myChildren.get(0);
            usedArea = h1.getArea();
        }
        int areaIndex = RandomUtil.randomInt(0, areas.size() - 1);
        HorseWalkingArea area = areas.get(areaIndex);
        // With two or more areas, a clash with the used area is resolved by taking area 1 if index
        // 0 was drawn, else area 0.
        if (usedArea != null && area == usedArea && areas.size() > 1)
            area = areas.get(areaIndex == 0 ? 1 : 0);
        boolean haveHorse = mySources[0] != null;
        boolean haveCow = mySources[1] != null;
        // A role 1 animal is picked at random only while myCowCount is not 1; without a horse
        // source, role 1 is chosen regardless.
        if (myCowCount == 1) haveCow = false;
        int role;
        if (!haveHorse) {
            role = 1;
            myCowCount++;
        } else if (haveHorse && (Math.random() < 0.5) && haveCow) {
            role = 1;
            myCowCount++;
        } else {
            role = 0;
            myHorseCount++;
        }
        WalkingHorsePart h = createHorsePart(role, area);

        if (h != null) {
            add(h);
            // Role 0 gets a name and colour: white by default, a lighter grey for the second horse
            // created, a 5% chance of dark grey, and brown shades on weekends, which override the
            // earlier choices.
            int color = 0xFFFFFF;
            if (role == 0) {
                h.setName("Millie");
                if (myHorseCount == 2) {
                    h.setName("Franky");
                    color = 0xe5e4e4;
                }
                if (Math.random() < 0.05f) {
                    h.setName("Oilly");
                    color = 0x555555;
                }
                if (stageModel.momentModel.day.isWeekend()) {
                    h.setName("Billy");
                    color = 0xbf9260;
                    if (myHorseCount == 2) {
                        h.setName("Washy");
                        color = 0xedbe8a;
                    }
                }
            } else if (role == 1) {
                h.setName("Marfa");
            }
            h.setColor(color);
            return h;
        }
        return null;
    }


    public WalkingHorsePart createHorsePart(int role, HorseWalkingArea walkingArea) {
        if (!haveSource()) {
            Log2.warning("WalkingHorsesPart.addHorsePart(), source missing, skipped");
            return null;
        }
        // Acquiring sprite sheets from the role's source is matched by release() in
        // removeAllChildren.
        SpriteSheet[] mcSet = mySources[role].acquire();

        if (mcSet == null) {
            throw new RuntimeException("mcSet is null");
        }
        int childIndex = myChildren.size();
        final WalkingHorsePart h = new WalkingHorsePart(this, walkingArea, role, mcSet, "horse" + (childIndex + 1));
        h.setDistance(myDistance);
        int unitIds = mcSet[0].getTextures()[0].getTexture().pendingId;
        // Scale is the unit scale of the texture's pendingId divided by the unit scale of 1, and 1
        // when pendingId is -1; a ratio of 2 with distanceScale 1 gives a horse scale of 0.5.
        float distance = unitIds != -1 ? Constants2.getUnitScale(unitIds) / Constants2.getUnitScale(1) : 1f;
        Horse horse = h.getHorse();
        h.setDistanceScale(distanceScale / distance);
        // The area's y is in vector units and is converted to stage units.
        horse.setY(getVectorScale() * walkingArea.y);
        if (walkingArea.locationTransform != null) horse.setLocationTransform(walkingArea.locationTransform);
        return h;
    }

    private boolean haveSource() {
        // True when either role has a source; the spawning checks need only one.
        return mySources[0] != null || mySources[1] != null;
    }

}
