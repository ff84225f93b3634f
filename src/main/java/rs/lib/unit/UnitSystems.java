/*
 * Keeps the seven built-in unit systems, tracks the current one and formats values for display.
 * formatValue treats input values as being in the cwf system's units and converts them to the
 * current system's unit or to a given one. It then looks up decimals in PrecisionTable and adds a
 * sign and a postfix. systemListener forwards the current system's changed signal to this object's
 * changed, and setSystem moves the listener when the current system switches.
 */
package rs.lib.unit;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;
import rs.lib.util.NumberUtil;

public class UnitSystems {

	private ArrayList<UnitSystem> systems;
	private HashMap<String, UnitSystem> systemsById;
	private String systemId = "us";
	private UnitSystem current;
	public Signal changed;
	private PrecisionTable precisions;
	private EventListener systemListener = new EventListener() {
		@Override
		public void onEvent (Event e) {
			changed.dispatch(null);
		}
	};

	public UnitSystems() {

		// initSystems must run first, because current is looked up in systemsById.
		initSystems();
		precisions = new PrecisionTable();
		// The listener is attached to current here, so its changes reach `changed`.
		current = systemsById.get(this.systemId);
		changed = new Signal();
		current.changed.add(systemListener);
	}

	public String formatValue( String aspect, float value ) {
		return formatValue(aspect, value, true);
	}

	public String formatValue( String aspect, float value, boolean postfix ) {
		return formatValue(aspect, value, postfix, null);
	}

	public String formatValue( String aspect, float value, boolean withPostfix, String unit ) {
		// Unit lookups use pressure for pressure_trend, since no system stores a pressure_trend
		// unit, while the precision lookup keeps the original aspect.
		String key = CoreUtil.equalsNullSafe(aspect, "pressure_trend")
			? "pressure"
			: aspect;
		UnitSystem cwf = systemsById.get("cwf");

		if (unit == null) {
			unit = current.getUnit(key);
		}
		// An aspect that cwf lacks gives a null source unit, which makes convert throw.
		String from = cwf.getUnit(key);
		float converted = UnitConverter.getInstance().convert(from, unit, value);
		int precision = this.precisions.getPrecision(aspect, unit);
		// At 0 decimals the sign comes from the rounded value. For example, 0.4 rounds to 0, which
		// the zero case below turns into "0" with no sign.
		float sign = Math.round(converted) > 0
			? 1
			: -1;

		if (precision > 0) {
			// With decimals the value is scaled first, e.g. -0.04 at 1 decimal gives
			// round(-0.4)=0, so the sign is 0 and the text shows "0.0".
			sign = Math.signum((float) Math.round(converted * Math.pow(10, precision)));
		}

		// The text is formatted from the absolute value, and only the temperature branch prepends
		// a sign.
		final String magnitude = NumberUtil.formatDecimal(Math.abs(converted), precision);
		String text;

		if (precision == 0 && Math.round(converted) == 0) {
			sign = 0;
			text = "0";
		} else {
			text = magnitude;
		}

		if (aspect == "temperature") {
			String pfx;

			// Positive temperatures get + only when the current system showsPlusSign; negative
			// ones always get -.
			if (sign > 0) {
				pfx = this.current.showsPlusSign()
					? "+"
					: "";
				text = (pfx + text);
			} else if (sign < 0) {
				text = ("-" + text);
			}

			// Any unit other than f is labelled °C.
			if (withPostfix) {
				text += (CoreUtil.equalsNullSafe(unit, "f")
					? "°F"
					: "°C");
			}
		} else if (withPostfix) {
			// "in" is attached with no space and every other unit after a space. For example,
			// 1013.25 mbar shown in the us system converts to about 29.92, with 2 decimals and the
			// inches postfix.
			text += ((CoreUtil.equalsNullSafe(unit, "in")
				? ""
				: " ") + UnitText.getPostfix(unit));
		}

		return text;

	}

	public UnitSystem setSystem( String value ) {
		UnitSystem result;

		// The same id returns the current system without dispatching.
		if (this.systemId == value) {
			result = this.current;
		} else {
			// An unknown id is logged and leaves the current system in place.
			UnitSystem next = this.systemsById.get(value);

			if (next == null) {
				Log2.warning("UnitSystem not found");
				result = this.current;
			} else {
				// The listener moves before changed is dispatched, so only the new system's
				// changes are forwarded afterwards.
				current.changed.remove(systemListener);
				this.systemId = value;
				this.current = next;
				next.changed.add(systemListener);
				this.changed.dispatch(null);

				result = this.current;
			}
		}

		return result;
	}

	public UnitSystem getSystem() {
		final UnitSystem sys = this.systemsById.get(this.systemId);

		return sys;
	}

	public UnitSystem getUnitSystem() {
		return getSystem();
	}

	public UnitSystem getSystemById( String id ) {
		final UnitSystem sys = this.systemsById.get(id);

		return sys;
	}

	public String getDefaultSystemId() {
		// The locales are checked in order: en-US, en-GB, Cyrillic, Finnish, and then metric for
		// everything else.
		String systemId = RsLocale.isEnUS()
			? "us"
			: RsLocale.isEnGB()
				? "uk"
				: RsLocale.isCyrillic()
					? "russia"
					: RsLocale.isFinnish()
						? "finland"
						: "metric";

		return systemId;
	}

	private void initSystems() {
		HashMap<String, String> cwfUnits;
		UnitSystem cwf;

		this.systems = new ArrayList<UnitSystem>();
		cwfUnits = new HashMap<String, String>();
		cwfUnits.put("temperature", "c");
		cwfUnits.put("wind_speed", "mps");
		cwfUnits.put("pressure", "mbar");
		cwfUnits.put("distance", "m");
		cwfUnits.put("rain_rate", "mm");
		// cwf supplies the source units that formatValue converts from.
		cwf = new UnitSystem("cwf", "CWF", cwfUnits);
		this.systems.add(cwf);
		HashMap<String, String> usUnits;
		UnitSystem us;

		usUnits = new HashMap<String, String>();
		usUnits.put("temperature", "f");
		usUnits.put("wind_speed", "mph");
		usUnits.put("pressure", "in");
		usUnits.put("distance", "mile");
		usUnits.put("rain_rate", "in");
		us = new UnitSystem("us", "USA", usUnits);
		this.systems.add(us);
		HashMap<String, String> metricUnits;
		UnitSystem metric;

		metricUnits = new HashMap<String, String>();
		metricUnits.put("temperature", "c");
		metricUnits.put("wind_speed", "kph");
		metricUnits.put("pressure", "hpa");
		metricUnits.put("distance", "km");
		metricUnits.put("rain_rate", "mm");
		metric = new UnitSystem("metric", "Metric", metricUnits);
		this.systems.add(metric);
		HashMap<String, String> ukUnits;
		UnitSystem uk;

		ukUnits = new HashMap<String, String>();
		ukUnits.put("temperature", "c");
		ukUnits.put("wind_speed", "mph");
		ukUnits.put("pressure", "mbar");
		ukUnits.put("distance", "mile");
		ukUnits.put("rain_rate", "mm");
		uk = new UnitSystem("uk", "UK", ukUnits);
		this.systems.add(uk);
		HashMap<String, String> finlandUnits;
		UnitSystem finland;

		finlandUnits = new HashMap<String, String>();
		finlandUnits.put("temperature", "c");
		finlandUnits.put("wind_speed", "mps");
		finlandUnits.put("pressure", "hpa");
		finlandUnits.put("distance", "km");
		finlandUnits.put("rain_rate", "mm");
		finland = new UnitSystem("finland", "Finland", finlandUnits);
		this.systems.add(finland);

		HashMap<String, String> russiaUnits;
		UnitSystem russia;

		russiaUnits = new HashMap<String, String>();
		russiaUnits.put("temperature", "c");
		russiaUnits.put("wind_speed", "mps");
		russiaUnits.put("pressure", "mm");
		russiaUnits.put("distance", "km");
		russiaUnits.put("rain_rate", "mm");
		russia = new UnitSystem("russia", "Russia", russiaUnits);
		// russia measures pressure at location instead of at the sea default.
		russia.setPressureLevel("location");
		this.systems.add(russia);

		HashMap<String, String> customUnits;
		UnitSystem custom;

		customUnits = new HashMap<String, String>();
		customUnits.put("temperature", "c");
		customUnits.put("wind_speed", "mps");
		customUnits.put("pressure", "mbar");
		customUnits.put("distance", "m");
		customUnits.put("rain_rate", "mm");
		custom = new UnitSystem("custom", "Custom", customUnits);
		this.systems.add(custom);

		// Built after the list, so every system is indexed by its id.
		systemsById = new HashMap<String, UnitSystem>();
		for (UnitSystem system : systems) {
			systemsById.put(system.getId(), system);
		}
	}

	private static UnitSystems instance;

	public static UnitSystems geti() {
		return getInstance();
	}

	/**
	 * Created on the first call; geti is an alias for this method.
	 */
	public static UnitSystems getInstance() {
		if (instance == null) {
			instance = new UnitSystems();
		}

		return instance;
	}

}
