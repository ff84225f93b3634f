/*
 * Runs the time-based behaviour of a man seated on a cafe chair. doStart claims the chair,
 * switches his body to the sitting armature and starts random timers for sipping, toasting and
 * staying; doTick counts each timer down by dt and fires its action. Drinking is a two-step cycle,
 * drinkUp then drinkDown, and myIsDrinking is cleared only when the drinkDown animation reports
 * completion, so toasts and the exit wait for an idle man. Cafe open changes and stage weather
 * changes re-check whether a leaving timer should run. When an exit is pending and the man is not
 * drinking, a route script out of the cafe replaces this one, and doFinish removes every listener
 * doStart added.
 */
package yo.lib.town.cafe;

import dragonBones.Armature;
import dragonBones.animation.Animation;
import dragonBones.events.AnimationEvent;

import java.util.ArrayList;

import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManRouteScript;
import yo.lib.town.man.ManScript;
import yo.lib.town.street.StreetLocation;

public class ManCafeScript extends ManScript {
    /**
     * Timer ranges in the units of the dt passed to doTick; each scheduled timer takes a random
     * value from its range.
     */
    private static final Range DRINK_UP_RANGE = new Range(5000f, 60000f);
    private static final Range DRINK_DOWN_RANGE = new Range(2000f, 4000f);
    private static final Range TOAST_RANGE = new Range(5000f, 60000f);
    private static final Range LEAVING_RANGE = new Range(2000f, 10000f);

    private EventListener onCafeOpenChange = new EventListener() {

        @Override
        public void onEvent(Event e) {
            updateLeaving();
        }
    };

    private EventListener onStageModelChange = new EventListener() {

        @Override
        public void onEvent(Event e) {
            YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)e).value;
            if (delta.all || delta.weather) {
                updateLeaving();
            }
        }
    };

    private EventListener onAnimationComplete = new EventListener() {

        @Override
        public void onEvent(Event event) {
            AnimationEvent e = (AnimationEvent)event;
            // Only completion of drinkDown ends a drinking cycle; completion of drinkUp is
            // ignored, so the man stays busy between raising and lowering the glass.
            if (myIsDrinking && CoreUtil.equalsNullSafe(e.getAnimationName(), "drinkDown")) {
                myIsDrinking = false;
            }
        }
    };

    private Armature mySitArmature;
    /**
     * Every timer uses -1 for not scheduled, and doTick counts down only timers that are not -1.
     */
    private long myDrinkUpTimer = -1;
    private long myDrinkDownTimer = -1;
    private boolean myIsDrinking = false;
    private long myToastTimer = -1;
    private long myExitTimer = -1;
    private long myLeavingTimer = -1;
    /**
     * Set when the stay timer or the leaving timer expires; the actual exit waits until the man is
     * no longer drinking.
     */
    private boolean myExitPending = false;
    /**
     * Null when built with the one-argument constructor; then no chair is claimed and no stay
     * timer, toast schedule or cafe listener is set up.
     */
    private CafeChairLocation myLocation;

    public ManCafeScript(Man man) {
        this(man, null);
    }

    public ManCafeScript(Man man, CafeChairLocation location) {
        super(man);
        myLocation = location;
    }

    @Override
    protected void doStart() {
        if (myLocation != null) {
            myLocation.man = myMan;
        }
        // The sit armature is kept so doFinish can remove the completion listener from the same
        // object.
        mySitArmature = myMan.getBody().selectArmature("Sit");
        mySitArmature.getAnimation().gotoAndStop("drinkUp");
        mySitArmature.addEventListener("complete", onAnimationComplete);
        myMan.getBody().setPlay(true);
        if (myLocation != null) {
            // The length of the stay comes from the cafe's stayRange; its expiry sets
            // myExitPending.
            myExitTimer = (long)RandomUtil.randomInRange(myLocation.cafe.stayRange);
            scheduleToast();
        }
        if (myMan.getLandscape() != null) {
            myMan.getLandscape().getStageModel().onChange.add(onStageModelChange);
        }
        if (myLocation != null) {
            myLocation.cafe.onOpenChange.add(onCafeOpenChange);
        }
        myMan.getBody().getCurrentArmature().getAnimation().stop();
        scheduleDrinkUp();
    }

    @Override
    protected void doFinish() {
        if (myLocation != null) {
            myLocation.man = null;
        }
        mySitArmature.removeEventListener("complete", onAnimationComplete);
        if (myLocation != null) {
            myLocation.cafe.onOpenChange.remove(onCafeOpenChange);
        }
        if (myMan.getLandscape() != null) {
            myMan.getLandscape().getStageModel().onChange.remove(onStageModelChange);
        }

        mySitArmature = null;

        if (myIsCancelled) {
        }
    }

    /**
     * cafeOk is open and good weather, and the timer changes only when it disagrees with cafeOk:
     * closing with no timer running starts one of 2000 to 10000, a second bad-weather event keeps
     * the running timer, and reopening cancels it.
     */
    private void updateLeaving() {
        if (myLocation != null) {
            boolean cafeOk = myLocation.cafe.isOpen() && myLocation.cafe.isGoodWeather();
            if (cafeOk != (myLeavingTimer == -1)) {
                if (cafeOk) {
                    myLeavingTimer = -1;
                }
                else {
                    myLeavingTimer = (long)RandomUtil.randomInRange(LEAVING_RANGE);
                }
            }
        }
    }

    @Override
    protected void doTick(float dt) {
        if (myDrinkUpTimer != -1) {
            myDrinkUpTimer -= dt;
            if (myDrinkUpTimer < 0) {
                myDrinkUpTimer = -1;
                drinkUp();
            }
        }
        if (myDrinkDownTimer != -1) {
            myDrinkDownTimer -= dt;
            if (myDrinkDownTimer < 0) {
                myDrinkDownTimer = -1;
                drinkDown();
            }
        }
        if (myToastTimer != -1) {
            myToastTimer -= dt;
            if (myToastTimer < 0) {
                myToastTimer = -1;
                toast();
                // The toast timer is rescheduled even when toast did nothing because no toast was
                // possible.
                scheduleToast();
            }
        }
        if (myExitTimer != -1) {
            myExitTimer -= dt;
            if (myExitTimer < 0) {
                myExitTimer = -1;
                myExitPending = true;
            }
        }
        if (myLeavingTimer != -1) {
            myLeavingTimer -= dt;
            if (myLeavingTimer < 0) {
                myLeavingTimer = -1;
                myExitPending = true;
            }
        }
        if (myExitPending && !myIsDrinking && myMan.getStreetLife() != null) {
            exitCafe();
        }
    }

    /**
     * The men controller picks a route finish for this man starting from the chair and then a
     * route between the two; running the new script replaces this one. Without a chair nothing
     * happens and myExitPending stays set.
     */
    private void exitCafe() {
        if (myLocation != null) {
            CafeChairLocation loc = myLocation;
            StreetLocation finish = myMan.getStreetLife().getMenController().randomiseRouteFinish(myMan, loc);
            ArrayList<StreetLocation> route = myMan.getStreetLife().getMenController().randomiseRoute(loc, finish);
            ManRouteScript script = new ManRouteScript(myMan, route);
            myMan.runScript(script);
        }
    }

    private void scheduleDrinkUp() {
        myDrinkUpTimer = (long)RandomUtil.randomInRange(DRINK_UP_RANGE);
    }

    private void scheduleToast() {
        myToastTimer = (long)RandomUtil.randomInRange(TOAST_RANGE);
    }

    /**
     * If a drink is already under way the raise is retried after a fresh drink-up delay; otherwise
     * the man is marked busy, the drinkUp frame is shown at normal time scale and drinkDown is
     * scheduled 2000 to 4000 later.
     */
    private void drinkUp() {
        // unless man is busy, make him drink
        if (myIsDrinking) {
            scheduleDrinkUp();
        }
        else {
            myIsDrinking = true;
            Animation animation = myMan.getManBody().getCurrentArmature().getAnimation();
            animation.setTimeScale(1);
            animation.gotoAndStop("drinkUp");
            scheduleDrinkDown();
        }
    }

    private void scheduleDrinkDown() {
        myDrinkDownTimer = (long)RandomUtil.randomInRange(DRINK_DOWN_RANGE);
    }

    /**
     * Shows drinkDown and schedules the next raise; myIsDrinking stays true until
     * onAnimationComplete sees drinkDown finish.
     */
    private void drinkDown() {

        Animation animation = myMan.getManBody().getCurrentArmature().getAnimation();
        animation.setTimeScale(1);
        animation.gotoAndStop("drinkDown");

        scheduleDrinkUp();
    }

    /**
     * Entry point for a toast started elsewhere: the man only raises his glass, and only when
     * canToast allows.
     */
    public void requestToast() {
        if (canToast()) {
            drinkUp();
        }
    }

    /**
     * Asks the table to start a toast with this man, then raises his own glass.
     */
    private void toast() {
        if (canToast()) {
            CafeTable table = myLocation.table;
            if (table != null) {
                table.requestToast(myMan);
                drinkUp();
            }
        }
    }

    /**
     * A toast needs a table with at least two men counted by findMenCount and a man who is not
     * mid-drink.
     */
    private boolean canToast() {
        CafeTable table = myLocation.table;
        return table != null && table.findMenCount() >= 2 && !myIsDrinking;
    }
}
