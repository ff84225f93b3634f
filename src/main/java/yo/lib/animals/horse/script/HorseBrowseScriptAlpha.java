/*
 * Keeps the animal browsing without end: it grazes, walks a random number of steps, then turns,
 * walks again or grazes once more, with each choice made by chance. Each stage runs as a
 * sub-script whose finish listener starts the next stage. Nothing in this class calls finish, so
 * the cycle lasts until the script is stopped from outside.
 */
package yo.lib.animals.horse.script;

import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.util.RandomUtil;

import yo.lib.animals.horse.Horse;

public class HorseBrowseScriptAlpha extends HorseScript {

	private Script.ScriptListener onGrazeFinish = new Script.ScriptListener() {
		@Override
		public void onEvent(Script dispatcher) {
			// 90% of the time the next walk lowers the head and takes 1 to 7 steps; otherwise it
			// raises the head and takes 2 to 20 steps.
			boolean forward = Math.random() < 0.1f ? false : true;
			go(forward);
		}
	};

	private Script.ScriptListener onGoFinish = new Script.ScriptListener() {
		@Override
		public void onEvent(Script dispatcher) {
			// A turn has a 2.5% chance. Otherwise there is a 5% chance of another head-up walk,
			// which is about 4.9% overall, and the rest of the time it grazes.
			if (Math.random() < 0.025f) turn();
			else if (Math.random() < 0.05f) go(false);
			else graze();
		}
	};

	private Script.ScriptListener onTurnFinish = new Script.ScriptListener() {
		@Override
		public void onEvent(Script dispatcher) {
			graze();
		}
	};

	public HorseBrowseScriptAlpha(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		graze();
	}

	private void graze() {
		HorseGrazeScript script = new HorseGrazeScript(getHorse());
		// A graze normally lasts 2 to 5 seconds; a 2.5% chance replaces that with 20 to 30
		// seconds.
		script.setLifeDelaySec((long)RandomUtil.randomInRange(2, 5));
		if (Math.random() < 0.025f) script.setLifeDelaySec((long)RandomUtil.randomInRange(20, 30));
		runSubScript(script, onGrazeFinish);
	}

	private void go(boolean forward) {
		int stepCount = forward ? RandomUtil.randomInt(1, 7) : RandomUtil.randomInt(2, 20);
		SequenceScript script = new SequenceScript();
		Horse horse = getHorse();
		HorseHeadScript headScript = new HorseHeadScript(horse);
		// 4 lowers the head, 3 raises it
		headScript.direction = forward ? 4 : 3;
		script.add(headScript);
		HorseWalkScript walkScript = new HorseWalkScript(horse);
		walkScript.setStepCount(stepCount);
		script.add(walkScript);
		runSubScript(script, onGoFinish);
	}

	private void turn() {
		runSubScript(new HorseTurnScript(getHorse()), onTurnFinish);
	}
}
