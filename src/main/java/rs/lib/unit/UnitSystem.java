/*
 * Describes one named unit system as a map from aspect to unit id plus a pressure level, saved to
 * and restored from JSON. setUnit, setPressureLevel and fromJson schedule a DeferredAction whose
 * runnable dispatches the changed signal, and validate flushes that action. Locale checks relabel
 * the USA display name and decide whether positive Celsius temperatures get a plus sign.
 */
package rs.lib.unit;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.thread.DeferredAction;
import rs.lib.util.CoreUtil;

public class UnitSystem {
	
	private String id;
	private String displayName;
	private HashMap<String, String> units;
	private String pressureLevel;
	private DeferredAction validation;
	public Signal changed;

	/**
	 * The runnable reads changed when it runs, so the signal created later in the constructor is
	 * the one it dispatches.
	 */
	private Runnable validator = new Runnable() {
		@Override
		public void run () {
			changed.dispatch(null);
		}
	};

	public UnitSystem( String name, String displayName, HashMap<String, String> aUnits ) {
		pressureLevel = "sea";
		id = name;
		this.displayName = displayName;
		units = aUnits;
		validation = new DeferredAction(validator, "UnitSystem.validate()");
		changed = new Signal();
	}

	public void setUnit( String aspect, String unit ) {
		units.put(aspect, unit);
		validation.schedule();
	}

	public String getUnit( String aspect ) {
		String u = units.get(aspect);

		// A missing aspect is logged and returned as null.
		if (u == null) {
			Log2.warning("UnitSystem.getUnit(), aspect not found, id=" + aspect);
		}

		return u;
	}

	/**
	 * The unit id of the aspect, which UnitText.getPostfix turns into its text.
	 */
	public String getPostfix(String aspect) {
		return getUnit(aspect);
	}

	/**
	 * This is decided by temperature alone, so the uk system, with c and miles, counts as metric.
	 */
	public boolean isMetric() {
		return "c".equals(units.get("temperature"));
	}

	public boolean isImperial() {
		return "f".equals(units.get("temperature"));
	}

	/**
	 * Whether temperatures formatted without postfix carry a degree sign; UnitSystems.formatValue gives none.
	 */
	public boolean hasDegreeSign() {
		return false;
	}

	public boolean hasTemperatureSymbol() {
		return hasDegreeSign();
	}

	public boolean includesDegreeSign() {
		return hasDegreeSign();
	}

	public boolean fromJson(JSONObject obj) throws JSONException {
		boolean packed = true;

		if (obj != null) {
			// Replaces the whole unit map, so aspects missing from the JSON are dropped.
			this.units = new HashMap<String, String>();
			JSONArray aspects = JsonUtil.wrapArray(obj.get("aspect"));

			for (int i = 0, n = aspects.length(); i < n; i++) {
				JSONObject a = aspects.getJSONObject(i);
				String aspect = JsonUtil.getString(a, "id"), unit = JsonUtil.getString(a, "unit");

				this.units.put(aspect, unit);
				validation.schedule();
			}

			JSONObject pl = JsonUtil.getObject(obj, "pressureLevel");

			pressureLevel = JsonUtil.getString(pl, "value");

			// An absent value falls back to sea, or to location for the russia system, which
			// matches the level initSystems gives that system.
			if (pressureLevel == null) {
				pressureLevel = "sea";

				if ("russia".equals(id)) {
					pressureLevel = "location";
				}
			}
		} else {

			// The result is false only when obj is null; otherwise the object was read.
			packed = false;
		}

		return packed;
	}

	/**
	 * Writes the same shape that fromJson reads: an aspect array of id/unit objects and a
	 * pressureLevel object holding a value. A null obj writes nothing.
	 */
	public void toJson(JSONObject obj) throws JSONException {
		if (obj != null) {
			JSONArray aspects = new JSONArray();

			obj.put("aspect", aspects);

			for (String aspect : units.keySet()) {
				String unit = units.get(aspect);
				JSONObject a = new JSONObject();

				JsonUtil.putString(a, "id", aspect);
				JsonUtil.putString(a, "unit", unit);
				aspects.put(a);
			}
			JSONObject pressureLevel = new JSONObject();

			JsonUtil.putString(pressureLevel, "value", this.pressureLevel);
			obj.put("pressureLevel", pressureLevel);
		}
	}

	public void validate() {
		validation.flush();
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		String tag = displayName;

		// Only the USA system gets the longer label, and only when the normalized default locale
		// is en.
		if ("USA".equals(displayName) && "en".equals(RsLocale.normalizeLocale(RsLocale.getDefaultLocale()))) {
			tag = "Imperial (USA)";
		}

		return tag;
	}

	public boolean showsPlusSign() {
		return (RsLocale.isCyrillic() && "c".equals(getUnit("temperature")));
	}

	public void setPressureLevel(String value) {
		// Schedules only on an actual change, compared null-safely.
		if (!CoreUtil.equalsNullSafe(pressureLevel, value)) {
			validation.schedule();
			pressureLevel = value;
		}
	}

	public String getPressureLevel() {
		return pressureLevel;
	}

	@Override
	public String toString() {
		String res = "";

		// Writes one aspect=unit line per entry in map order, then the pressure level and the
		// plus-sign flag.
		for (String aspect : this.units.keySet()) {
			res += aspect + "=" + this.units.get(aspect) + "\n";
		}
		res += "pressureLevel=" + this.pressureLevel + "\n";
		res += "showPlusSign=" + this.showsPlusSign();

		return res;
	}
}
