/*
 * Holds translation maps keyed by locale name and resolves string keys against the current locale.
 * Lookups fall back to the "en" map and finally to the key itself. Locales are added from JSON
 * assets or objects, keeping only string values. setLocale switches the current locale, updates
 * the right-to-left flags and notifies listeners through dispatcher. The default locale is stored
 * separately and drives the language checks such as isCyrillic.
 */
package rs.lib.locale;

import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

/**
 * Localization helper (String bundle, format string)
 */
public class RsLocale {

	private static boolean localeSet;
	public static Signal dispatcher = new Signal();

	/**
	 * Outer key is the locale name as passed to addLocale; inner map goes from string key to
	 * translated text.
	 */
	private static HashMap<String, Map<String, String>> translations = new HashMap();
	private static String defaultLocale = "en_US";
	private static String currentLocale = "en";
	public static boolean rightToLeft = false;
	public static boolean rightToLeftLocale = false;

	/**
	 * An empty or missing translation returns the key itself, so the result is never null for a
	 * non-null key.
	 */
	public static String translate(String name) {
		String value = findString(name);
		if (!TextUtils.isEmpty(value)) {
			return value;
		}
		return name;
	}

	public static String get(String name) {
		return translate(name);
	}

	/**
	 * Returns null when neither the current locale nor "en" has a non-empty value for the key.
	 */
	public static String findString(String name) {
		String value = null;
		Map<String, String> v = translations.get(currentLocale);
		if (v != null) {
			value = v.get(name);
		}

		if (TextUtils.isEmpty(value)) {
			Map<String, String> ve = translations.get("en");
			if (ve != null) {
				value = ve.get(name);
			}
		}

		return value;
	}

	/**
	 * Substitutes {n} placeholders into the translated template. For example "{0} of {1}" with
	 * "3", "5" gives "3 of 5": '{' opens an argument, digits build intString, and '}' appends
	 * arguments[0] or arguments[1].
	 */
	public static String format(String key, String... arguments) {
		String template = translate(key);
		String intString = "";
		boolean insideArgs = false;
		int M = template.length();
		String builded = "";

		for (int i = 0; i < M; ++i) {
			// Each character is tested as a one-character string, so parseInt succeeds only for a
			// single digit 0-9.
			String letter = template.substring(i, i + 1);
			int number = -1;

			try {
				number = Integer.parseInt(letter);
			} catch (NumberFormatException e) {
				;
			}

			if (insideArgs && number != -1) {
				intString = intString + number;
			} else if (insideArgs && "}".equals(letter)) {
				int intValue = -1;

				try {
					intValue = Integer.parseInt(intString);
				} catch (NumberFormatException e) {
					;
				}

				if (intValue >= 0 && intValue + 1 <= arguments.length) {
					builded = builded + arguments[intValue];
					intString = "";
					insideArgs = false;
				} else {
					Log2.error("Unexpected index value, index=" + intValue + ", arguments.length=" + arguments.length + ", key=" + key);
					insideArgs = false;
				}
			} else {
				// A '{' not followed by digits is dropped while the rest is copied, so "{a}"
				// becomes "a}".
				if ("{".equals(letter)) {
					insideArgs = true;
					continue;
				}

				builded = builded + letter;
				insideArgs = false;
			}
		}

		return builded;
	}

	public static void setLocale(String locale) {
		Log2.logTagged("RSLocale", "setLocale: %s", locale);
		currentLocale = locale;
		localeSet = true;
		String n = normalizeLocale(locale);
		// Only a hyphen at index 2 is stripped, so "fa-IR" counts as right-to-left but "fa_IR"
		// does not.
		rightToLeftLocale = CoreUtil.equalsNullSafe(n, "ar") || CoreUtil.equalsNullSafe(n, "fa");
		rightToLeft = rightToLeftLocale;
		dispatcher.dispatch(null);
	}

	/**
	 * Reads a JSON asset and registers it under key. Read or parse failures are printed and leave
	 * the translations unchanged.
	 */
	@WorkerThread
	public static void loadLocale(String path, String key) {
		JSONObject json = null;

		try {
			json = JsonUtil.readAsset(path);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json == null) {
			Log2.error("locale was not found, path=" + path);
		} else {
			try {
				RsLocale.addLocale(key, json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public static String getCurrentLocale() {
		return currentLocale;
	}

	public static void setDefaultLocale(String l) {
		defaultLocale = l;
	}

	public static String getDefaultLocale() {
		return defaultLocale;
	}

	/**
	 * "pt-BR" becomes "pt". Null, empty, or forms without a hyphen at index 2 (such as "pt_BR")
	 * are returned unchanged.
	 */
	public static String normalizeLocale(String locale) {
		if (locale != null && !locale.equals("") && locale.indexOf("-") == 2) {
			locale = locale.substring(0, 2);
		}

		return locale;
	}

	public static void addLocale(String localeName, JSONObject object) throws JSONException {
		Map<String, String> v = parseStrings(object);
		// Replaces any map already registered under the same locale name.
		translations.put(localeName, v);
	}

	private static Map<String, String> parseStrings(JSONObject json) throws JSONException {
		HashMap strings = new HashMap();
		Iterator it = json.keys();

		while (it.hasNext()) {
			String key = (String) it.next();
			Object object = json.get(key);
			if (object instanceof String) {
				strings.put(key, (String) object);
			}
		}

		return strings;
	}

	/**
	 * Compares the default locale, not currentLocale, exactly against "en-US".
	 */
	public static boolean isEnUS() {
		return "en-US".equals(getDefaultLocale());
	}

	public static boolean isEnGB() {
		String n = getDefaultLocale();
		return "en-UK".equals(n) || "en-GB".equals(n);
	}

	public static boolean isCyrillic() {
		boolean yes = false;
		String n = normalizeLocale(getDefaultLocale());
		if (n != null) {
			// Lower-casing happens after normalization, so "RU-ru" becomes "RU" and then "ru".
			n = n.toLowerCase(Locale.getDefault());
			yes = "ru".equals(n) || "uk".equals(n);
		}

		return yes;
	}

	public static boolean isFinnish() {
		String n = normalizeLocale(getDefaultLocale());
		return n == null ? false : "fi".equals(n.toLowerCase(Locale.getDefault()));
	}

	public static boolean isLocaleSet() {
		return localeSet;
	}

	/**
	 * Outside English, "Done" is translated. When no translation exists, translate returns "Done"
	 * unchanged, so the translation of "Finish" is tried instead.
	 */
	public static String getDoneLabel() {
		String locale = normalizeLocale(currentLocale);
		String label = "Done";
		if (!"en".equals(locale)) {
			label = translate("Done");
			if (CoreUtil.equalsNullSafe(label, "Done")) {
				label = translate("Finish");
			}
		}

		return label;
	}
}
