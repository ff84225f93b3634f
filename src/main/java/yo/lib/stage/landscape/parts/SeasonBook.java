/*
 * Base for landscape parts whose content depends on the season. Day or full stage-model changes
 * are forwarded to the doPossibleSeasonChange hook, which subclasses override, and season ids can
 * be mapped from the default climate to the landscape's own climate.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.Log2;
import rs.lib.event.Signal;

import yo.lib.model.location.climate.ClimateUtil;
import yo.lib.stage.IHitPointChecker;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public abstract class SeasonBook extends LandscapePart implements IHitPointChecker {
	protected String mySeasonId = null;
	public String dir = null;
	public Signal onChange = new Signal();

	public SeasonBook(String name) {
		this(name, null);
	}

	public SeasonBook(String name, String dir) {
		super(name, dir);
		myIsAutoContentContainer = false;
	}

	protected void doPossibleSeasonChange() {
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Changes that arrive while detached are logged and dropped, so subclasses never react to
		// a season change unattached.
		if (!myIsAttached) {
			Log2.d("SeasonBook, model change event when not attached");
			return;
		}
		if (delta.all || delta.day) {
			onPossibleSeasonChange();
		}
	}
	
	/**
	 * These parts never report a hit.
	 */
	@Override
	public boolean hitTestPoint(float x, float y) {
		return false;
	}

	private void onPossibleSeasonChange() {
		doPossibleSeasonChange();
	}

	/**
	 * Falls back to the given id when the landscape has no climate id or the mapping returns null.
	 */
	protected String getLandscapeSeasonId(String seasonId) {
		String landscapeId = getLandscape().getClimateId();
		if (landscapeId != null) {
			String reflectedSeasonId = ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, landscapeId, seasonId);
			if (reflectedSeasonId != null) {
				return reflectedSeasonId;
			}
		}
		return seasonId;
	}

	public String debugSeasonId;

}
