/*
 * A landscape part that owns one SimpleHouse and keeps its room lights and colours in step with
 * the stage model. doInit builds the house and lets subclasses add rooms, so it must run before
 * doAttach, which binds the house to the content container and runs a full refresh. Stage model
 * deltas go either to that full refresh or to reflectDay, reflectTime and updateLight separately.
 * reflectDay re-randomises each room's darkness threshold and wake and sleep hours at most once
 * per day, while updateLight tints the awning, neon, house and snow and then calls a subclass
 * hook.
 */
package yo.lib.town.house;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Log2;
import rs.lib.Range;
import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.riseset.RiseSetCalculator;
import rs.lib.time.DateUtils;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.LocationDelta;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class SimpleHousePart extends LandscapePart {
    /**
     * Created in doInit and set to null in doDispose, so attach, detach, play and light calls are
     * only valid between those two.
     */
    protected House myHouse;
    protected static final float LIVING_ROOM_NO_SLEEP_CHANCE = 0.05f;

    private Range LIVING_WAKE_RANGE = new Range(6, 10);
    private static final Range LIVING_SLEEP_RANGE = new Range(20, 25);
    /**
     * The day whose room lighting was last randomised; reflectDay does no work while the stage day
     * matches it.
     */
    private Date myLastRandomisedDay;
    private RiseSetCalculator myCurrentHumanDark;
    /**
     * Scratch colour transforms, refilled by every updateLight call rather than allocated each
     * time.
     */
    private float[] myTempCt = ColorTransform.createIdentity();
    private float[] myTempAirCt = ColorTransform.createIdentity();

    public SimpleHousePart(String name, float distance) {
        super(name);

        setDistance(distance);
    }

    @Override
    protected void doInit() {
        setDistance(myDistance);

        myHouse = new SimpleHouse(getLandscape());
        addRooms();
    }

    @Override
    protected void doDispose() {
        myHouse.dispose();
        myHouse = null;
    }

    @Override
    protected void doAttach() {
        DisplayObjectContainer c = getContentContainer();

        // The house takes the container's name and this part's distance before it is attached.
        myHouse.name = c.name;
        myHouse.distance = myDistance;
        myHouse.attach(c);
        // The play state is set again on attach so the house matches this part even if play
        // changed while it was detached.
        myHouse.setPlay(isPlay());

        // Cleared in the same way as on a location switch, so each attach randomises the rooms
        // again.
        myLastRandomisedDay = null;
        totalUpdate();
    }

    @Override
    protected void doDetach() {
        myHouse.detach();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all) {
            if (delta.momentModelDelta != null) {
                LocationDelta locationDelta = delta.momentModelDelta.location;
                // a location switch forces the rooms to be randomised again
                if (locationDelta != null && locationDelta.switched) {
                    myLastRandomisedDay = null;
                }
            }
            totalUpdate();
        } else {
            // Without a full delta, only the aspects flagged as changed are refreshed, and each
            // one is independent of the others.
            if (delta.day) {
                reflectDay();
            }
            if (delta.momentModelDelta != null) {
                if (delta.momentModelDelta.moment) {
                    reflectTime();
                }
            }
            if (delta.light) {
                updateLight();
            }
        }
    }

    @Override
    protected void doPlay(boolean value) {
        myHouse.setPlay(value);
    }

    private void addRooms() {
        doAddRooms();
    }

    /**
     * Empty by default; subclasses add their rooms to myHouse here, which runs after the house
     * exists.
     */
    protected void doAddRooms() {
    }

    private void totalUpdate() {
        reflectDay();
        reflectTime();
        updateLight();
    }

    private void reflectDay() {
        Date day = stageModel.getDay().getDate();
        if (DateUtils.differenceInDays(myLastRandomisedDay, day) == 0) {
            return;
        }
        myLastRandomisedDay = day;
        myCurrentHumanDark = stageModel.getDay().getSunHumanDarkTime();
        ArrayList<Room> rooms = myHouse.getRooms();
        int count = rooms.size();
        for (int i = 0; i < count; i++) {
            Room room = rooms.get(i);
            // Living rooms get random living hours, shop rooms use the room's own fixed hours;
            // anything else is logged and skipped.
            if (room.type == Room.TYPE_LIVING) {
                updateLivingRoomDarkAndSleep(room);
            } else if (room.type == Room.TYPE_SHOP) {
                updateShopRoomDarkAndSleep(room);
            } else {
                Log2.error("Unexpected room type: " + room.type);
            }
        }
    }

    private void updateLivingRoomDarkAndSleep(Room room) {
        randomiseRoomDark(room);
        doRandomiseWakeSleep(room);
    }

    protected void doRandomiseWakeSleep(Room room) {
        RoomLight light = room.light;
        // The modulo keeps the hours inside the 0 to 24 range that RoomLight checks; for example,
        // a sleep draw of 24.5 becomes 0.5, which is just after midnight.
        light.timeWake = RandomUtil.randomInRange(LIVING_WAKE_RANGE) % 24;
        light.timeSleep = RandomUtil.randomInRange(LIVING_SLEEP_RANGE) % 24;
        // About one living room in twenty ignores its sleep hours for the day.
        light.noSleep = Math.random() < LIVING_ROOM_NO_SLEEP_CHANCE;
    }

    private void updateShopRoomDarkAndSleep(Room room) {
        RoomLight light = room.light;
        randomiseRoomDark(room);
        light.timeWake = room.wakeTime;
        light.timeSleep = room.sleepTime;
    }

    private void randomiseRoomDark(Room room) {
        // Math.random is in [0, 1), so the threshold falls in (0.4, 0.7]; a draw of 0.5 gives
        // 0.55.
        room.light.luminanceDark = (float) (RoomLight.MAX_DARK_LUMINANCE - Math.random() * 0.3);
    }

    private void reflectTime() {
        float hour = stageModel.moment.getLocalRealHour();
        myHouse.setRealHour(hour);
    }

    private void updateLight() {
        // Two transforms are found for this distance: a base one, and a "light" variant used for
        // lit, night-time surfaces.
        stageModel.findColorTransform(myTempCt, myDistance);
        stageModel.findColorTransform(myTempAirCt, myDistance, "light");

        boolean dark = stageModel.light.isDarkForHuman();
        float ambientLightLuminance = stageModel.light.findAmbientLightLuminance();
        DisplayObject awning = getContentContainer().getChildByName("awning");
        // The awning is made non-interactive and always uses the base tint.
        if (awning != null) {
            ((DisplayObjectContainer) awning).setInteractive(false);
            awning.setColorTransform(myTempCt);
        }
        DisplayObject neon = getContentContainer().getChildByName("neon");
        if (neon != null) {
            updateNeonLight(neon, myTempCt, myTempAirCt, dark);
        }
        myHouse.updateLight(myTempCt, myTempAirCt, ambientLightLuminance);

        // The snow transform is filled in place between the request and the apply calls, so the
        // apply sees the new values.
        DisplayObject snowMc = myHouse.getSnowMc();
        if (snowMc != null) {
            float[] ct = snowMc.requestColorTransform();
            stageModel.findColorTransform(ct, myDistance, "snow");
            snowMc.applyColorTransform();
        }

        // The hook runs last, after the house has received the same transforms.
        doUpdateLight(myTempCt, myTempAirCt, dark);
    }

    protected void updateNeonLight(DisplayObject mc, float[] ct, float[] lightAirCt, boolean dark) {
        // A plain object, or a container with no children, gets one transform: the lit variant
        // when dark and the base one otherwise.
        if (!(mc instanceof DisplayObjectContainer) || ((DisplayObjectContainer) mc).children.size() == 0) {
            float[] resultCt = (dark) ? lightAirCt : ct;
            ColorTransform.copy(resultCt, mc.requestColorTransform());
            mc.applyColorTransform();
        } else {
            // A neon with children shows only its "day" child by daylight and only its "night"
            // child in the dark, each with its own tint.
            DisplayObjectContainer neon = (DisplayObjectContainer) mc;

            DisplayObject day = neon.getChildByName("day");
            if (day == null) {
                Log2.error("day is null");
            }
            day.setVisible(!dark);
            if (day.isVisible()) {
                day.setColorTransform(ct);
            }
            DisplayObject night = neon.getChildByName("night");
            night.setVisible(dark);
            if (night.isVisible()) {
                night.setColorTransform(lightAirCt);
            }
        }
    }

    /**
     * Empty hook for subclasses to tint their own extras after the shared lighting is done.
     */
    protected void doUpdateLight(float[] ct, float[] airCt, boolean dark) {

    }
}
