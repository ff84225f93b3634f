/*
 * Keeps at most one man on a balcony: a DelayScript waits a random delay, spawnMan places a man
 * from the street life at a scaled spot and runs a ManBalconyScript on him, and that script's
 * finish disposes him and rearms the timer. balconyMan is the busy flag shared by these steps, and
 * doStart must run before attach or any spawn because it creates the timer they all use.
 */
package yo.lib.decor.model;

import rs.lib.FloatRange;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.DelayScript;
import rs.lib.script.Script;
import rs.lib.script.Script.ScriptFinishEvent;
import rs.lib.script.Script.ScriptListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.decor.HolidayLandscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManBalconyScript;
import yo.lib.town.street.StreetLife;

public class BalconyManSpawner extends LandscapePart {
	
	/**
	 * Each delay is drawn from these bounds and truncated to a long, so a draw of 1234.7 becomes
	 * 1234.
	 */
	private static FloatRange spawnDelayRange = new FloatRange(1000.0F, 600000.0F);
	private DelayScript spawnTimer;
	private Man balconyMan;
	
	private ScriptListener finishListener = new ScriptListener() {
		 @Override
		public void onEvent( Script script) {
			// A cancel from updateSpawning or doDetach also ends the timer; this check keeps such
			// an end from spawning a man.
			if (script.isCancelled()) {
				return;
			}
			BalconyManSpawner.this.spawnMan();
			// balconyMan is now set, so this does not rearm the timer; rearming waits for the
			// balcony script's finish.
			BalconyManSpawner.this.updateSpawning();
		}
	};
		
	 private EventListener scriptFinishListener = new EventListener() {
		 @Override
		public void onEvent( Event event) {
			ScriptFinishEvent e = (ScriptFinishEvent)event;
			Script script = e.script;
			script.onFinishSignal.remove(BalconyManSpawner.this.scriptFinishListener);
			if (!BalconyManSpawner.this.balconyMan.isDisposed()) {
				BalconyManSpawner.this.balconyMan.dispose();
			}
			BalconyManSpawner.this.balconyMan = null;
			BalconyManSpawner.this.updateSpawning();
		}
	};
	
	@Override
	protected void doStart() {
		this.spawnTimer = new DelayScript();
		this.spawnTimer.setTicker(this.stageModel.ticker);
		this.spawnTimer.onFinishCallback = this.finishListener;
	}
	
	@Override
	protected void doDispose() {
		if (this.myIsStarted) {
			this.spawnTimer.onFinishCallback = null;
			this.spawnTimer = null;
		}
	}
	
	@Override
	protected void doAttach() {
		updateSpawning();
	}
	
	@Override
	protected void doDetach() {
		if (this.spawnTimer.isRunning()) {
			this.spawnTimer.cancel();
		}
		if (this.balconyMan != null) {
			this.balconyMan.dispose();
			this.balconyMan = null;
		}
	}
	
	private void updateSpawning() {
		// The timer is armed only when the men flag is on, the balcony is empty and isPlay holds;
		// otherwise a pending spawn is cancelled.
		boolean spawn = StreetLife.SPAWN_MEN && (this.balconyMan == null) && isPlay();
		if (spawn) {
			if (this.spawnTimer.isRunning()) {
				this.spawnTimer.cancel();
			}
			long delay = (long)RandomUtil.randomInRange(spawnDelayRange);
			
			this.spawnTimer.setDelay(delay);
			this.spawnTimer.setPlay(true);
			this.spawnTimer.start();
		}
		else if (this.spawnTimer.isRunning()) {
			this.spawnTimer.cancel();
		}
	}
	
	@Override
	protected boolean doSpecialEvent( String name) {
		boolean result = false;
		// "r" spawns a man on the balcony right away
		if (CoreUtil.equalsNullSafe(name, "r")) {
			result = true;
			requestSpawn();
		}
		return result;
	}
	
	private void requestSpawn() {
		// This bypasses the timer; when the balcony is busy, spawnMan only logs and returns.
		spawnMan();
	}
	
	private void spawnMan() {
		if (this.balconyMan != null) {
			Log2.log("Balcony.spawn(), Balcony is busy");
			return;
		}
		float vectorScale = getVectorScale();
		Man man = createRandomMan();
		// Positions follow the vector scale: at scale 2 the man starts at x 80, y 418 with endX
		// 20, and his own scale is cut to 90%.
		int startX = (int)(40.0F * vectorScale);
		man.setProjector(null);
		man.setScreenX(startX);
		man.setScreenY(209.0F * vectorScale);
		man.setScale((float)(man.getScale() * 0.9));
		man.setZOrderUpdateEnabled(false);
		getContentContainer().addChildAt(man, 0);
		this.balconyMan = man;
		ManBalconyScript script = new ManBalconyScript(man);
		script.startX = startX;
		script.endX = (int)(10.0F * vectorScale);
		// Subscribing before runScript means even a script that ends at once still frees the
		// balcony.
		script.onFinishSignal.add(this.scriptFinishListener);
		man.runScript(script);
	}
	
	private Man createRandomMan() {
		// The cast throws unless the landscape is a HolidayLandscape.
		HolidayLandscape landscape = (HolidayLandscape)getLandscape();
		StreetLife streetLife = landscape.getStreetLife();
		Man man = streetLife.getMenController().randomise(1);
		return man;
	}
}
