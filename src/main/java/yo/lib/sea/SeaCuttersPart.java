/*
 * Spawns boat crossings, as CutterPart children, on the sea at random intervals. Attach creates up
 * to two cutters already partway along their paths, then a timer fires after 5 to 30 seconds to
 * add another cutter and reschedule itself. Scheduling happens only while playing and the weather
 * temperature is above zero, and finished cutters are disposed through onCutterFinished.
 */
package yo.lib.sea;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;
import yo.lib.stage.landscape.LandscapePart;

public class SeaCuttersPart extends LandscapePart {
	
	private Timer timer = new Timer(1000, 1);
	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent (Event event) {
			if (!myIsAttached) {
				throw new RuntimeException("not attached");
			}
			CutterPart cutter =  createRandomCutter();
			if (cutter != null) {
				cutter.start();
			}
			scheduleNext();
		}
	};

	@Override
	protected void doAttach () {
		createInitialCutters();
		scheduleNext();
		timer.tickDispatcher.add(tickListener);
	}
	
	@Override
	protected void doDetach () {
		removeAll();
		timer.tickDispatcher.remove(tickListener);
		timer.stop();
	}
	
	@Override
	protected void doPlay (boolean value) {
		timer.setRunning(value);
		scheduleNext();
	}
	
	private void scheduleNext () {
		// Stopping first means a call made while cutters are disabled leaves no pending spawn.
		timer.stop();
		float temperature = stageModel.getWeather().temperature.getValue();
		boolean cuttersEnabled = isPlay() && temperature > 0;
		if (cuttersEnabled) {
			// E.g. a random value of 12.5 gives a 12500 ms delay.
			long delay = (long)(1000 * RandomUtil.randomInRange(5, 30));
			timer.setDelay(delay);
			timer.reset();
			if (isPlay()) {
				timer.start();
			}
		}
	}
	
	void onCutterFinished (CutterPart cutter) {
		cutter.dispose();
	}
	
	public SeaPart getSeaPart () {
		return (SeaPart)myParent;
	}
	
	private CutterPart createCutter (int index) {
		if (index == -1) {
			index = randomIndex();
		}
		
		CutterPart result = new CutterPart(index);
		add(result);
		
		// CutterPart sets its dob only when its sprite could be built.
		if (result.getDob() == null) {
			// cutter failed to be created, remove it
			remove(result);
			result = null;
		}
		
		return result;
	}	
	
	private CutterPart createRandomCutter () {
		return createCutter(-1);
	}
	
	private void createInitialCutters () {
		float temperature = stageModel.getWeather().temperature.getValue();
		// NaN or negative temperatures create no initial cutters.
		if (Float.isNaN(temperature) || temperature < 0) return;
		for (int i = 0; i < 2; i++) {
			CutterPart result = createCutter(-1);
			if (result != null) {
				result.startTween(true);
			}
		}
	}
	
	private int randomIndex () {
		// Channel odds: 20% for channel 2, 10% for channel 1, 70% for channel 0.
		float value = (float)Math.random();
		if (value < 0.2) {
			return 2;
		}
		else if (value < 0.3) {
			return 1;
		}
		return 0;
	}

	@Override
	protected boolean doSpecialEvent (String name) {
		boolean handled = false;
		// The "w" special event spawns and starts one cutter at once, and reports it handled even
		// when creation fails.
		if (CoreUtil.equalsNullSafe(name, "w")) {
			CutterPart cutter = createCutter(-1);
			if (cutter != null) {
				cutter.start();
			}
			handled = true;
		}
		return handled;
	};
	
}
