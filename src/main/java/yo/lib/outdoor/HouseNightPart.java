/*
 * Shows a house whose window lights are visible only while it is dark for a human and the
 * household is outside its sleep period. A random subset of windows is lit and reshuffled by a
 * timer. A local time monitor on the stage moment holds the sleep schedule, and a moment watcher
 * rebuilds that schedule on each change. doStart must run before doAttach, since it creates the
 * timers that attach subscribes to and reads. A smoke child part is added in doStart.
 */
package yo.lib.outdoor;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.time.Moment;
import rs.lib.time.MomentWatcher;
import rs.lib.ui3.DisplayUtil;
import rs.lib.util.CoreUtil;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class HouseNightPart extends LandscapePart {


    public static float lightDistance = 700;
	/**
	 * randomizeWindows visits every id here but gives each window its own 50% chance, so the
	 * grouping does not change the outcome.
	 */
	private static final int[][] windowGroups = new int[][]{{1},{2},{6},{3, 4, 5}};
	private SmokePart smoke;
	private Timer blinkTimer;
	private MomentWatcher momentTimer;
	private LocalTimeMonitor dayTimer;
	/**
	 * Each tick reshuffles the lit windows and arms the timer again with a new random delay, which
	 * keeps the reshuffling going.
	 */
	private EventListener blinkListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			randomizeWindows();
			scheduleBlink();
		}
	};
	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateSleepSchedule();
		}
	};
	private EventListener windowListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateLightsVisibility();
		}
	};
	public HouseNightPart(String name) {
		super(name);
	}

	@Override
	protected void doStart() {
		Moment moment = stageModel.momentModel.moment;
		dayTimer = new LocalTimeMonitor(moment);
		momentTimer = new MomentWatcher(moment);
		blinkTimer = new Timer(1000, 1);
		blinkTimer.tickDispatcher.add(blinkListener);

		smoke = new SmokePart();
        add(smoke);
	}

	@Override
	protected void doDispose() {
        // dayTimer is set only in doStart, together with the other two timers, so this check
        // covers disposal of a part that never started.
        if (dayTimer != null) {
           dayTimer.stop();
           momentTimer.stop();
           blinkTimer.tickDispatcher.remove(blinkListener);
           blinkTimer = null;
        }
        
	}

	@Override
	protected void doAttach() {
		// The sleep states must be in place before refresh, which reads the current state name to
		// decide whether the lights show.
		updateSleepSchedule();
		dayTimer.changeSignal.add(windowListener);
		momentTimer.changeSignal.add(momentListener);
        refresh();
		randomizeWindows();
		scheduleBlink();
	}

	@Override
	protected void doDetach() {
		dayTimer.changeSignal.remove(windowListener);
		blinkTimer.stop();
        momentTimer.changeSignal.remove(momentListener);
    }

	@Override
	protected void doPlay(boolean play) {
		updateBlinkPlaying();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all) {
			randomizeWindows();
			refresh();
		} else if (delta.light) {
			applyColorTransform();
		}
	}

	private void refresh() {
		applyColorTransform();
	}

    private void applyColorTransform() {
       String groundType = GroundTypes.getGroundType(stageModel);
	   DisplayObject tintee = DisplayUtil.getTypedChildByPath(getContentContainer(), "body_mc");
	   setDistanceColorTransform(tintee, lightDistance, groundType);
	   updateLightsVisibility();
    }

	private void updateLightsVisibility() {
		boolean visible = stageModel.light.isDarkForHuman();
		DisplayObjectContainer lights = (DisplayObjectContainer) ((DisplayObjectContainer) getDob()).getChildByName("lights_mc");
		// A null state name counts as awake.
		boolean sleep = CoreUtil.equalsNullSafe(dayTimer.getCurrentStateName(), "sleep");
		visible = visible && !sleep;
		if(visible != lights.isVisible()) {
			lights.setVisible(visible);
		}
		// Hidden lights stop the reshuffle timer. Otherwise the timer follows the play state, and
		// each light child gets the tint for lightDistance on the light surface.
		if (!visible) {
			blinkTimer.stop();
            return;
		}
		updateBlinkPlaying();
		int n = lights.children.size();
		for (int i = 0; i < n; i++) {
			DisplayObject light = lights.getChildAt(i);
			setDistanceColorTransform(light, lightDistance, "light");
		}
	}

	private void randomizeWindows() {
		DisplayObjectContainer lightContainer = (DisplayObjectContainer) ((DisplayObjectContainer) getDob())
			.getChildByName("lights_mc");
		int groupCount = windowGroups.length;
		for (int i = 0; i < groupCount; i++) {
			int[] windows = windowGroups[i];
			int n = windows.length;
			for (int j = 0; j < n; j++) {
				int windowId = windows[j];
				boolean visible = Math.random() < 0.5;
				DisplayObject window = lightContainer.getChildByName("window" + windowId + "_mc");
				window.setVisible(visible);
			}
		}
	}

	private void scheduleBlink() {
		// random delay of one to three minutes, truncated to whole seconds
		long delaySec = (long) (Math.random() * 2 * 60 + 60);
		// Example: a random value of 0.5 gives 0.5 * 120 + 60 = 120 seconds, so the delay is
		// 120000.
		blinkTimer.setDelay(delaySec * 1000);
		blinkTimer.reset();
		updateBlinkPlaying();
	}

    private void updateBlinkPlaying() {
       DisplayObjectContainer dob = (DisplayObjectContainer) getDob();
       boolean play = isPlay();
       DisplayObjectContainer lights = (DisplayObjectContainer) dob.getChildByName("lights_mc");
       // Without a lights_mc child the play flag decides alone; with it, the timer runs only while
       // playing and the lights are visible.
       boolean blinkPlay = (lights != null) ? (play && lights.isVisible()) : play;
       if (blinkPlay) {
          blinkTimer.start();

       } else {
          blinkTimer.stop();

       }
	}

	/**
	 * Weekdays sleep from hour 23.5 to 7, weekends from 2 to 10. The empty state name marks the
	 * awake period, which updateLightsVisibility treats as not sleeping.
	 */
	private void updateSleepSchedule() {
		boolean isWeekend = stageModel.momentModel.day.isWeekend();
		float sleepStart = 23.5f;
		float sleepEnd = 7;
		if (isWeekend) {
			sleepStart = 2;
			sleepEnd = 10;
		}
		ArrayList<LocalTimeMonitorEvent> timeMonitorEvents = new ArrayList<LocalTimeMonitorEvent>();
		timeMonitorEvents.add(new LocalTimeMonitorEvent(sleepStart, "sleep"));
		timeMonitorEvents.add(new LocalTimeMonitorEvent(sleepEnd, ""));
		dayTimer.setStates(timeMonitorEvents);
	}
}
