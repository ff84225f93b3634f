/*
 * Flags describing what changed in a YoStageModel since the last change event; they are gathered
 * through requestDelta() and dispatched by validate(). Each instance takes the next value of a
 * static counter as its uin.
 */
package yo.lib.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

public final class YoStageModelDelta {
	private static float ourUin = 0;
	public YoStageModel model;
	public MomentModelDelta momentModelDelta;

	/**
	 * Set when listeners should treat everything as changed.
	 */
	public boolean all = false;

	public boolean light = false;
	public boolean weather = false;
	public boolean air = false;
	public boolean day = false;
	public boolean landscape = false;
	public boolean animatePhotoLandscapes = false;
	public float uin = 0;

	public YoStageModelDelta()
	{
		ourUin++;
		uin = ourUin;
	}

	@Override
	public String toString()
	{
		String txt = "";
		if (all) txt += "\nall";
		if (momentModelDelta != null) txt += "\nmomentModelDelta...\n" + momentModelDelta;
		if (weather) txt += "\nweather";
		if (air) txt += "\nair";
		if (day) txt += "\nday";
		if (light) txt += "\nlight";
		return txt;
	}
}
