/*
 * Builds localized month and weekday names by passing fixed English names through
 * RsLocale.translate, and caches the lists. Long lists are built first. Short lists are derived
 * from them by cutting to three characters, while very short weekday names are translated from
 * two-letter English keys. Every getter is synchronized on the class. clearCache drops all lists
 * so the next call rebuilds them against the current translations.
 */
package rs.lib.locale;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rs.lib.Log2;

public class DateNames {

	private static String[] englishWeekdays = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	private static String[] englishMonths = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
	private static String[] englishShortWeekdays = new String[]{"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};
	private static String sampleShortMonth = "May";
	private static String sampleLongMonth = "December";
	public static String sampleShortWeekday = "Wed";
	public static String sampleLongWeekday = "Wednesday";
	public static List<String> shortWeekdayNames;
	public static List<String> longWeekdayNames;
	public static List<String> veryShortWeekdayNames;
	private static List<String> shortMonthNames;
	private static List<String> longMonthNames;


	public static List<String> getMonthNames() {
		return getLongMonthNames();
	}

	public static List<String> getWeekdayNames() {
		return getLongWeekdayNames();
	}

	/**
	 * The list is built once and then returned from the cache until clearCache runs. It always
	 * holds 12 entries, because translate falls back to the English name.
	 */
	public static synchronized List<String> getLongMonthNames() {
		if (longMonthNames != null) {
			return longMonthNames;
		} else {
			longMonthNames = new ArrayList();
			String[] v = englishMonths;
			int L = v.length;

			for (int i = 0; i < L; ++i) {
				String m = v[i];
				String tm = RsLocale.translate(m);
				longMonthNames.add(tm);
			}

			return longMonthNames;
		}
	}

	public static synchronized List<String> getShortMonthNames() {
		// The long list is built first because the short names are derived from it.
		List<String> longNames = getLongMonthNames();
		if (shortMonthNames != null) {
			return shortMonthNames;
		} else {
			shortMonthNames = new ArrayList();
			Iterator v = longNames.iterator();

			while (v.hasNext()) {
				String m = (String) v.next();
				// Names of three characters or fewer are kept whole: "May" stays "May" and
				// "September" becomes "Sep".
				if (m.length() > 3) {
					m = m.substring(0, 3);
				}

				shortMonthNames.add(m);
			}

			if (shortMonthNames.size() == 0) {
				throw new RuntimeException("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + longNames.size() + ", locale=" + RsLocale.getCurrentLocale());
			} else {
				return shortMonthNames;
			}
		}
	}

	public static synchronized List<String> getLongWeekdayNames() {
		if (longWeekdayNames != null) {
			return longWeekdayNames;
		} else {
			longWeekdayNames = new ArrayList();
			String[] v = englishWeekdays;
			int L = v.length;

			for (int i = 0; i < L; ++i) {
				String m = v[i];
				String tw = RsLocale.translate(m);
				longWeekdayNames.add(tw);
			}

			return longWeekdayNames;
		}
	}

	public static synchronized List<String> getShortWeekdayNames() {
		// This call ensures longWeekdayNames is populated before it is iterated below.
		getLongWeekdayNames();
		if (shortWeekdayNames != null) {
			return shortWeekdayNames;
		} else {
			shortWeekdayNames = new ArrayList();
			Iterator v = longWeekdayNames.iterator();

			while (v.hasNext()) {
				String m = (String) v.next();
				// Every translated weekday must have at least three characters, or substring
				// throws.
				String sw = m.substring(0, 3);
				shortWeekdayNames.add(sw);
			}

			return shortWeekdayNames;
		}
	}

	public static synchronized List<String> getVeryShortWeekdayNames() {
		// In debug builds, asking before RsLocale.setLocale has run is an error. In other builds
		// the names come from whatever translations are loaded.
		if (Log2.debug && !RsLocale.isLocaleSet()) {
			throw new RuntimeException("RsLocale is not set");
		} else {
			getShortWeekdayNames();
			if (veryShortWeekdayNames != null) {
				return veryShortWeekdayNames;
			} else {
				veryShortWeekdayNames = new ArrayList();
				// These are translated from their own English keys rather than cut from the short
				// names.
				String[] v = englishShortWeekdays;
				int L = v.length;

				int i;
				for (i = 0; i < L; ++i) {
					String m = v[i];
					String m1 = RsLocale.translate(m);
					veryShortWeekdayNames.add(m1);
				}

				for (i = 0; i < shortWeekdayNames.size(); ++i) {
					String shortName = shortWeekdayNames.get(i);
					if (veryShortWeekdayNames.get(i) == null) {
						String ms = shortName.substring(0, 2);
						veryShortWeekdayNames.set(i, ms);
					}
				}

				return veryShortWeekdayNames;
			}
		}
	}

	/**
	 * Must be called after translations or the locale change, or the getters keep returning lists
	 * built from the old strings.
	 */
	public static synchronized void clearCache() {
		shortWeekdayNames = null;
		shortMonthNames = null;
		longWeekdayNames = null;
		longMonthNames = null;
		veryShortWeekdayNames = null;
	}
}
