/*
 * Describes the sky: description, precipitation, mist, thunderstorm, and a current cloud mode
 * (clouds) blended toward a next one (cloudsNext) by a transition phase. The phase goes from 0,
 * meaning only clouds, toward 1, meaning cloudsNext. reflectJson fills only clouds, not cloudsNext
 * or the phase, and forces "overcast" when a thunderstorm is present. The getters then turn the
 * pair and the phase into weights or a nearest mode.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;
import rs.lib.util.StringUtil;

import yo.lib.model.yodata.YoDataEntity;

public final class WeatherSky extends YoDataEntity {
	public SkyDescription description = new SkyDescription();
	public Clouds clouds = new Clouds();
	public Clouds cloudsNext = new Clouds();
	/**
	 * Weight of cloudsNext against clouds; clear() returns it to 0.
	 */
	private float myCloudsTransitionPhase = 0;
	public Precipitation precipitation = new Precipitation();
	public Mist mist = new Mist();
	public Thunderstorm thunderstorm = new Thunderstorm();

	@Override
	public void clear() {
		super.clear();
		this.description.clear();
		this.clouds.clear();
		this.cloudsNext.clear();
		this.myCloudsTransitionPhase = 0.0F;
		this.precipitation.clear();
		this.mist.clear();
		this.thunderstorm.clear();
	}

	public final void setContent(WeatherSky sky) {
		this.error = null;
		this.description.setContent(sky.description);
		// Clouds are copied with setString.
		this.clouds.setString(sky.clouds);
		this.cloudsNext.setString(sky.cloudsNext);
		this.setCloudsTransitionPhase(sky.getCloudsTransitionPhase());
		this.precipitation.setContent(sky.precipitation);
		this.mist.setContent(sky.mist);
		this.thunderstorm.setContent(sky.thunderstorm);
	}

	@Override
	public final void reflectJson(JSONObject obj) {
		super.reflectJson(obj);
		this.description.reflectJson(JsonUtil.getObject(obj, "description", false));
		this.clouds.reflectJson(JsonUtil.getObject(obj, "clouds", false));
		// A clouds value of "2" is rejected with a RuntimeException before the rest of the sky is
		// read.
		if(CoreUtil.equalsNullSafe("2", this.clouds.getValue())) {
			throw new RuntimeException("unexpected clouds value, value=" + this.clouds.getValue());
		}

		this.precipitation.reflectJson(JsonUtil.getObject(obj, "precipitation", false));
		this.mist.reflectJson(JsonUtil.getObject(obj, "mist", false));
		this.thunderstorm.reflectJson(JsonUtil.getObject(obj, "thunderstorm", false));
		// a thunderstorm implies an overcast sky
		if(this.thunderstorm.have()) {
			// Runs after clouds was read, so it overrides whatever cloud value the JSON gave.
			this.clouds.setValue("overcast");
		}

	}

	public final boolean isOvercast() {
		return CoreUtil.equalsNullSafe(this.clouds.getValue(), "overcast");
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		java.lang.Object arg = this.description;
		if(this.description.isProvided()) {
			sb.append("description  ").append(arg).append("\n");
		}

		arg = this.clouds;
		if(this.clouds.isProvided()) {
			sb.append("clouds  ").append(arg).append("\n");
		}

		arg = this.precipitation;
		if(this.precipitation.isProvided()) {
			sb.append("precipitation \n").append(StringUtil.indent(arg.toString())).append("\n");
		}

		arg = this.mist;
		if(this.mist.isProvided()) {
			sb.append("mist  ").append(arg.toString()).append("\n");
		}

		arg = this.thunderstorm;
		if(this.thunderstorm.isProvided()) {
			sb.append("thunderstorm  ").append(arg.toString()).append("\n");
		}

		return sb.toString();
	}

	public void setCloudsTransitionPhase(float phase) {
		this.myCloudsTransitionPhase = phase;
	}

	public float getCloudsTransitionPhase() {
		return this.myCloudsTransitionPhase;
	}

	/**
	 * Returns how much of the sky is overcast at the current phase. For phase 0 the result is 1 or
	 * 0 by the current mode alone. For phase 0.3: overcast going to clear gives 0.7, clear going
	 * to overcast gives 0.3, overcast going to overcast gives 1, and neither gives 0.
	 */
	public float getOvercastTransitionPhase() {
		float ret = 1.0F;
		String cloudsMode = this.clouds.getValue();
		String cloudsModeNext = this.cloudsNext.getValue();
		boolean isOvercast = CoreUtil.equalsNullSafe(cloudsMode, "overcast");
		boolean isOvercastNext = CoreUtil.equalsNullSafe(cloudsModeNext, "overcast");
		if(this.myCloudsTransitionPhase == 0.0F) {
			ret = isOvercast?1.0F:0.0F;
		} else if(isOvercast || isOvercastNext) {
			ret = 1.0F - this.myCloudsTransitionPhase;
			if(isOvercastNext) {
				ret = isOvercast?1.0F:this.myCloudsTransitionPhase;
			}
		} else {
			ret = 0.0F;
		}

		return ret;
	}

	public String getClosestCloudsMode() {
		String cloudsMode = this.clouds.getValue();
		String cloudModeNext = this.cloudsNext.getValue();
		// Picks the mode the phase is nearer to; exactly 0.5 already returns cloudsNext.
		return this.getCloudsTransitionPhase() < 0.5D?cloudsMode:cloudModeNext;
	}

	/**
	 * Weight of the named mode in the current blend. For phase 0.25 going from "overcast" to
	 * "clear", "overcast" gets 0.75, "clear" gets 0.25 and any other mode gets 0. A matching
	 * current mode with no next mode gets 1, and when both modes match the result is still 1 minus
	 * the phase.
	 */
	public float getCloudModePhase(String cloudModeName) {
		float phase1 = 1.0F;
		String cloudMode = this.clouds.getValue();
		String cloudModeNext = this.cloudsNext.getValue();
		float transitionPhase = this.getCloudsTransitionPhase();
		if(CoreUtil.equalsNullSafe(cloudMode, cloudModeName)) {
			if(cloudModeNext != null) {
				phase1 = 1.0F - transitionPhase;
			}
		} else {
			phase1 = CoreUtil.equalsNullSafe(cloudModeNext, cloudModeName)?transitionPhase:0.0F;
		}

		return phase1;
	}
}
