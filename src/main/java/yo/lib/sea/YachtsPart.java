/*
 * Keeps a weather-dependent number of yachts on the sea during waking hours. A LocalTimeMonitor
 * switches between wake and sleep states taken from the sunrise and sunset hours, temperature and
 * thunderstorms set the target count, and refresh rebuilds the fleet when either changes. While
 * awake and playing, a timer adds yachts one at a time until the target is met, waiting less in
 * stronger wind and for larger fleets; a yacht that finishes its run is replaced at once if the
 * fleet is short.
 */
package yo.lib.sea;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.riseset.RiseSetCalculator;
import rs.lib.time.DateUtils;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.NumberUtil;
import rs.lib.util.Timer;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class YachtsPart extends LandscapePart {

    /**
     * Created in doStart and used from doAttach on, so start must come before attach.
     */
    private LocalTimeMonitor dayTimer;

    private EventListener spawnListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            YachtPart yacht = spawnYacht();
            if (yacht != null) yacht.launch();
            scheduleNextSpawn();
        }
    };

    private EventListener dayListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            refresh();
        }
    };

    private boolean wakeActive = false;
    /**
     * Target number of yachts, not the number currently present.
     */
    private int yachtCount = 0;

    private Timer timer = new Timer(1000, 1);

    @Override
    protected void doStart() {
        dayTimer = new LocalTimeMonitor(stageModel.moment);
    }

    @Override
    protected void doDispose() {
        if (dayTimer != null) dayTimer.stop();
    }

    @Override
    protected void doAttach() {
        // Sun states and the count must be set before hasWakeLevel, which reads both.
        updateSunTimes();
        yachtCount = computeYachtCount();
        wakeActive = hasWakeLevel();
        // On waking, yachts are spread along their channels at once rather than all entering from
        // the edges.
        if (wakeActive) spawnAll();
        dayTimer.changeSignal.addListener(dayListener);
        timer.tickDispatcher.addListener(spawnListener);
        scheduleNextSpawn();
    }

    @Override
    protected void doDetach() {
        removeAll();
        dayTimer.changeSignal.removeListener(dayListener);
        timer.tickDispatcher.removeListener(spawnListener);
        timer.stop();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.day) {
            updateSunTimes();
            refresh();
        }
    }

    private void refresh() {
        boolean rebuild, wakeChanged;
        rebuild = wakeChanged = false;

        int count = computeYachtCount();
        if (yachtCount != count) {
            rebuild = true;
            yachtCount = count;
        }

        boolean wake = hasWakeLevel();
        if (wakeActive != wake) {
            wakeActive = wake;
            wakeChanged = true;
        }
        rebuild = rebuild || wakeChanged;

        // Any change clears the fleet and, when awake, refills it at random positions.
        if (rebuild) {
            removeAll();
            if (wakeActive) spawnAll();
            scheduleNextSpawn();
        }
    }

    private boolean hasWakeLevel() {
        // A zero target counts as not awake, so nothing is spawned.
        return CoreUtil.equalsNullSafe(dayTimer.getCurrentStateName(), "wake") && yachtCount != 0;
    }

    private void scheduleNextSpawn() {
        boolean enabled = true;

        if (!isPlay() || !wakeActive || yachtCount <= myChildren.size()) enabled = false;

        timer.stop();
        if (enabled) {
            float delaySeconds;
            float speed = getVectorScale()*getWindFactor();
            // e.g. scale 1, wind factor 0.8 and 5 yachts: 50 / 0.8 = 62.5 s, divided by 5 gives a
            // 12500 ms delay.
            delaySeconds = 1 / Math.abs(speed) * 50;

            long delay = (long)(delaySeconds*1000/yachtCount);
            timer.setDelay(delay);

            timer.reset();
            timer.start();
        }
    }

    private int computeYachtCount() {
        Weather weatherModel = stageModel.getWeather();
        float t = weatherModel.temperature.getValue();
        // Unknown temperature is treated as 10.
        if (Float.isNaN(t)) t = 10;
        int count;
        if (t <= 0) {
            count = 0;
        }
        else {
            // Temperatures from 1 to 30 map onto 1 to 12 yachts, rounded; a thunderstorm forces
            // zero.
            count = Math.round(NumberUtil.interpolate(t, 1, 30, 1, 12));
            if (weatherModel.sky.thunderstorm.have()) count = 0;
        }
        return count;
    }

    private void updateSunTimes() {
        RiseSetCalculator calc = stageModel.getDay().getSunRiseSetTime();
        Date riseDate = calc.getRiseDate();
        Date setDate = calc.getSetDate();
        ArrayList<LocalTimeMonitorEvent> states = new ArrayList<LocalTimeMonitorEvent>();
        if (riseDate != null && setDate != null) {
            // Sleep begins in the hour after sunset's hour and wake at sunrise's hour, e.g. sunset
            // at 19:40 gives sleep at 20; when either time is missing, the state list stays empty.
            states.add(new LocalTimeMonitorEvent(DateUtils.hourOfDay(setDate) + 1, "sleep"));
            states.add(new LocalTimeMonitorEvent(DateUtils.hourOfDay(riseDate), "wake"));
        }
        dayTimer.setStates(states);
    }

    @Override
    protected void doPlay(boolean value) {
        scheduleNextSpawn();
    }

    void disposeYacht(YachtPart value) {
        YachtPart yacht = value;
        yacht.dispose();
        // Replacing at once keeps the fleet at its target without waiting for the spawn timer.
        if (yachtCount > myChildren.size()) {
            yacht = spawnYacht();
            if (yacht != null) yacht.launch();
        }
    }

    private YachtPart spawnYacht() {
        return spawnYacht(-1);
    }

    private YachtPart spawnYacht(int index) {
        if (index == -1) index = randomYachtType();
        YachtPart yacht = new YachtPart(index);
        add(yacht);
        if (yacht.getDob() == null) {
            remove(yacht);
            yacht = null;
        }
        return yacht;
    }

    private void spawnAll() {
        for (int i = 0; i < yachtCount; i++) {
            YachtPart yacht = spawnYacht();
            if (yacht != null) yacht.launch(true);
        }
    }

    private int randomYachtType() {
        float k = (float)Math.random();
        int index;
        // Channel 2 gets about 20 percent of yachts, channels 1 and 0 about 40 percent each.
        if (k < 0.2f) {
            index = 2;
        }
        else if (k < 0.6f) {
            index = 1;
        }
        else {
            index = 0;
        }
        return index;
    }

    @Override
	protected boolean doSpecialEvent(String type)
	{
		if(CoreUtil.equalsNullSafe(type, "q"))
		{
			YachtPart yacht = spawnYacht(-1);
			if(yacht != null) yacht.launch();

			return true;
		}
		return false;
	}

    float getWindFactor() {
        float windSpeed = stageModel.getWindSpeed2d();
        // Wind under 4 in magnitude is raised to 4 with its sign, and exactly 0 becomes -4; the
        // factor is speed times its own magnitude times 0.05, keeping the sign: 2 gives 0.8, -6
        // gives -1.8.
        if (Math.abs(windSpeed) < 4) windSpeed = windSpeed > 0 ? 4 : -4;
        float factor = windSpeed * Math.abs(windSpeed) * 0.05f;
        return factor;
    }

    public SeaPart getSeaPart() {
        return (SeaPart)myParent;
    }

}
