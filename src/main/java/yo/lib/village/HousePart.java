/*
 * Shows one village house: shades its "body_mc" at distance 200 and shows "light_mc" only when it
 * is dark for humans and the house's LocalTimeMonitor is in its "wake" state. The monitor is built
 * on attach from the HouseInfo hours and calls updateLight on each state change; detach unhooks
 * and stops it. A "garland_mc" GarlandPart child is added at construction when the info has a
 * garland.
 */
package yo.lib.village;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.CoreUtil;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.stage.model.YoStageModelDelta;

public class HousePart extends LandscapePart {
	private HouseInfo info;
	private GarlandPart garland;
	private LocalTimeMonitor timer;
	private EventListener timeListener = new EventListener() {
		public void onEvent (Event e) {
			updateLight();
		}
	};

	public HousePart (String landscapePartId, HouseInfo houseInfo) {
		super(landscapePartId);
		info = houseInfo;
		if (info.hasGarland) {
			garland = new GarlandPart("garland_mc");
			add(garland);
		}
	}
	
	protected void doAttach () {
		// The monitor follows the stage moment; sleepHour starts the "sleep" state and wakeHour the
		// "wake" state, e.g. wake 7, sleep 22.
		timer = new LocalTimeMonitor(stageModel.moment);
		timer.changeSignal.add(timeListener);

		ArrayList<LocalTimeMonitorEvent> events = new ArrayList<LocalTimeMonitorEvent>();
		events.add(new LocalTimeMonitorEvent(info.sleepHour, "sleep"));
		events.add(new LocalTimeMonitorEvent(info.wakeHour, "wake"));
		timer.setStates(events);
		
		updateColors();
	}

	protected void doDetach () {
		timer.changeSignal.remove(timeListener);
		timer.stop();
	}
	
	protected void doStageModelChange (YoStageModelDelta delta) {
		// Astronomical changes of the moment model repaint too, since they can change darkness.
		if (delta.all || delta.light || (delta.momentModelDelta != null && delta.momentModelDelta.astro)) {
			updateColors();
		}
		
	}

	protected void doPlay (boolean play) {
		// nothing to do here
	}
	
	private void updateColors() {
		setDistanceColorTransform(getContentContainer().getChildByName("body_mc"), 200);
		updateLight();
	}

	private void updateLight () {
		DisplayObject light = getContentContainer().getChildByName("light_mc");
		// Houses without a "light_mc" child get only their body shaded.
		if (light == null) return;
		boolean isDark = stageModel.light.isDarkForHuman();
		// A null state name counts as not awake.
		boolean isWake = CoreUtil.equalsNullSafe(timer.getCurrentStateName(), "wake");
		boolean visible = isDark && isWake;
		// A "tower" house lights only when the local day number is 6 or 0, on top of the dark and
		// wake conditions.
		if ("tower".equals(info.kind)) {
			int dayOfWeek = stageModel.moment.getLocalTime().getDay();
			visible = visible && (dayOfWeek == 6 || dayOfWeek == 0);
		}
		light.setVisible(visible);
		if (visible) {
			setDistanceColorTransform(light, 200, "light");
		}
	}
}
