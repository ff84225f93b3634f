/*
 * Writes the trial start time as an ISO date-time string under "trialStartGmt" in the "license"
 * node of the options JSON; creating the node through getLicenseJson(true) already invalidates the
 * options, and the setter invalidates again.
 */
package yo.host.model.options;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;

public class LicenseStore {


	public static void setTrialStartGmt(Date date) {
		JsonUtil.putString(getLicenseJson(true), "trialStartGmt", DateUtils.formatIsoDateTime(date));
		Options.getMainThreadInstance().invalidate();
	}
	
	private static JSONObject getLicenseJson(boolean doCreate) {
		Options options = Options.getInstanceFor(doCreate);
		JSONObject json = JsonUtil.getObject(options.getJson(), "license", doCreate);
		if (doCreate) Options.getMainThreadInstance().invalidate();
		return json;
	}
	
}
