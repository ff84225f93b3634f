/*
 * Holds a lazily built list of localized location presets and applies one of them to the app.
 * Applying a preset loads the locale's script, switches the active locale and unit system, and
 * sets the time format. The list is built on the first getPresets call and reused after that. Each
 * entry carries location names in slots indexed like the screenshot scene presets, with built-in
 * fallback names for empty slots.
 */
package yo.app;

import java.util.ArrayList;

import rs.lib.AppContext;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeFormat;
import rs.lib.unit.UnitSystems;
import rs.lib.util.CoreUtil;

public class LocalePresets {
	private static ArrayList<LocalizedLocation> presets;
	
	public LocalePresets () {

	}
	
	public static ArrayList<LocalizedLocation> getPresets() {
		if(presets == null) {
			presets = createRussianPresets();
		}
		
		return presets;
	}
	
	/**
	 * Builds a single entry with locale "ru" and unit system "russia". Slots 1 and 8 stay null, so
	 * getLocalizedName returns defaultNames for them.
	 */
	private static ArrayList<LocalizedLocation> createRussianPresets() {
		ArrayList<LocalizedLocation> list = new ArrayList<LocalizedLocation>();
		
		LocalizedLocation lptl = new LocalizedLocation();
        lptl.locale = "ru";
        lptl.localizedNames[0] = "\u0420\u044f\u0437\u0430\u043d\u044c";
        lptl.localizedNames[2] = "\u041d\u044c\u044e-\u0419\u043e\u0440\u043a";
        lptl.localizedNames[3] = "\u0411\u0430\u043b\u0438";
        lptl.localizedNames[4] = "\u0422\u043e\u043a\u0438\u043e";
        lptl.localizedNames[5] = "\u041f\u0440\u0430\u0433\u0430";
        lptl.localizedNames[6] = "\u041c\u0430\u043d\u0441\u0444\u0438\u043b\u0434";
        lptl.localizedNames[7] = "\u0418\u043d\u0441\u0431\u0440\u0443\u043a";
        lptl.units = "russia";
        list.add(lptl);

        return list;
    }

    public static void applyLocale (LocalePresets.LocalizedLocation lptl) {
        // The override, when set, picks both the script file and the active locale. For example,
        // locale "ru" with no override loads "lang/ru.js".
        String scriptedLocale = lptl.languageOverride;
        if(scriptedLocale == null) scriptedLocale = lptl.locale;
        String path = "lang/" + scriptedLocale + ".js";
        RsLocale.loadLocale(path, scriptedLocale);
        RsLocale.setLocale(scriptedLocale);
        DateNames.clearCache();
        String system = lptl.units == null ? "metric" : lptl.units;
        UnitSystems.getInstance().setSystem(system);
        TimeFormat aF = TimeFormat.parse("H:mm:ss");
        // The check uses locale, not the override, and only "en_us" gets the "h:mm:ss" pattern.
        if(CoreUtil.equalsNullSafe(lptl.locale, "en_us")) {
        	aF = TimeFormat.parse("h:mm:ss");
        }
        AppContext.getInstance().setTimeFormat(aF);
    }

    public static class LocalizedLocation {
		public String locale;
		public String languageOverride;
		public String[] localizedNames = new String[9];
		public String units;

		/**
		 * These are backup names to use when localized ones are missing
		 */
		private static String[] defaultNames = {"Oxford", "Oxford", "New York", "Bali", "Tokyo", "Prague", "Mansfield", "Innsbruck", "Mansfield"};

		public String getLocalizedName(int index) {
			String n = localizedNames[index];
			return n == null ? defaultNames[index] : n;
		}
	}
}
