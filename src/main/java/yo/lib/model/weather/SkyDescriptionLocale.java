/*
 * Translates comma-separated sky condition descriptions into the current locale and caches each
 * full input string until the locale changes. Each token is split into parts: an optional
 * intensity word, an optional modifier, the core phenomenon, an optional trailing showers or
 * drizzle word and an optional trailing vicinity descriptor. Each part found is translated through
 * RsLocale, and the parts are joined again in that order. The lookup tables are static, built on
 * first use, and map English phrases to translation keys.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

public class SkyDescriptionLocale {

    private static Map<String, String> ourPhenom;
    private static Map<String, String> ourPrefix;
    private static Map<String, String> ourPrefix0;
    private static Map<String, String> ourPostfix;
    /**
     * Trailing phrase matched at the end of a token, and the translation key used for it. Both
     * fields are public and can be changed.
     */
    public static String ourLastDescriptor = "In Vicinity";
    public static String ourLastDescriptorKey = "In Vicinity";

    private static EventListener onLocaleChange;

    /**
     * The locale listener is registered on the first call. It clears the cache on any locale
     * event, so translations are computed again afterwards. A null input yields null.
     */
    public static String get(String value) {
        if (onLocaleChange == null) {
            onLocaleChange = new EventListener() {
                @Override
                public void onEvent(Event event) {
                    ourTextToLocalMap.clear();
                }
            };
            RsLocale.dispatcher.add(onLocaleChange);
        }

        String localValue = ourTextToLocalMap.get(value);
        if (localValue == null) {
            localValue = getImpl(value);
            ourTextToLocalMap.put(value, localValue);
        }

        return localValue;
    }

    private static String getImpl(String text) {
        if (text == null) return null;

        // Each token is translated on its own and the results are joined with a comma and a space.
        // For example, "Light Rain, Mist" gives two translated tokens separated by ", ".
        String[] tokens = text.split(",");

        String r = "";
        for (int i = 0; i < tokens.length; i++) {
            String local = getLocalToken(tokens[i]);

            if (!"".equals(r)) r += ", ";
            r += local;
        }

        return r;
    }

    private static String getLocalToken(String value) {
        value = value.trim();

        // Only a match at position 0 counts, and at most one key per table is removed. If several
        // keys match, HashMap iteration order decides which one wins. A null translation keeps the
        // English key.
        String prefix0 = null;
        Map<String, String> map3 = getPrefix0Map();
        Iterator<String> iterator3 = map3.keySet().iterator();
        while (iterator3.hasNext()) {
            String key = iterator3.next();
            int index = value.indexOf(key);
            if (index != 0) continue;
            prefix0 = RsLocale.translate(map3.get(key));
            if (prefix0 == null) prefix0 = key;
            value = value.substring(key.length()).trim();
            break;
        }

        // Applied to what is left after the intensity word. "Light Freezing Rain" first loses
        // Light, then Freezing, which leaves Rain.
        String prefix = null;
        Map<String, String> map2 = getPrefixMap();
        Iterator<String> iterator2 = map2.keySet().iterator();
        while (iterator2.hasNext()) {
            String key = iterator2.next();
            int index = value.indexOf(key);
            if (index != 0) continue;
            prefix = RsLocale.translate(map2.get(key));
            if (prefix == null) prefix = key;
            value = value.substring(key.length()).trim();
            break;
        }

        String descriptor = null;
        // The descriptor must end the token: the index must equal the token length minus the
        // descriptor length. The -1 check rules out a false match on a 10-character token, where
        // 10 minus 11 is also -1.
        int index = value.lastIndexOf(ourLastDescriptor);
        if (index == value.length() - ourLastDescriptor.length() && index != -1) {
            descriptor = RsLocale.translate(ourLastDescriptorKey);
            value = value.substring(0, index).trim();
        }

        String postfix = null;
        // Snow Showers is kept whole so it maps to its own phenomenon entry. Index 0 is excluded
        // so that a bare Showers or Drizzle stays as the phenomenon. "Rain Showers" matches at 5,
        // giving postfix Shower and the phenomenon Rain.
        if (!"Snow Showers".equals(value)) {
            Map<String, String> map = getPostfixMap();
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                index = value.lastIndexOf(key);
                if (index == value.length() - key.length() && index != -1 && index != 0) {
                    postfix = RsLocale.translate(map.get(key));
                    value = value.substring(0, index).trim();
                    break;
                }
            }
        }

        // An unknown phenomenon is logged and passed through untranslated. A known one whose
        // translation is null also keeps its English text.
        String localVal = getPhenomMap().get(value);
        if (localVal != null) {

            String lv = RsLocale.translate(localVal);
            if (lv != null) {
                value = lv;
            }
        }
        else {
            Log2.warn("LocalSkyDescription. Unexpected phenom: \"\", token: \"" + value + "\", key=" + localVal);
        }

        // Parts are joined with spaces in a fixed order. "Light Rain Showers In Vicinity" becomes
        // the translations of Light, Rain, Shower and In Vicinity, in that order.
        String r = "";
        if (prefix0 != null) {
            r += prefix0 + " ";
        }
        if (prefix != null) {
            r += prefix + " ";
        }
        r += value;
        if (postfix != null) {
            r += (" " + postfix);
        }
        if (descriptor != null) {
            r += (" " + descriptor);
        }
        return r;
    }


    /**
     * Intensity words, checked first.
     */
    public static Map<String, String> getPrefix0Map() {
        if (ourPrefix0 == null) {
            HashMap<String, String > map = new HashMap<String, String>();
            map.put("Light", "Light");
            map.put("Heavy", "Heavy");
            ourPrefix0 = map;
        }
        return ourPrefix0;
    }


    /**
     * Modifier words, checked after the intensity word has been removed.
     */
    public static Map<String, String> getPrefixMap() {
        if (ourPrefix == null) {
            HashMap<String, String > map = new HashMap<String, String>();
            map.put("Shallow", "Shallow");
            map.put("Partial", "Partial");
            map.put("Patches", "Patches");
            map.put("Freezing", "Freezing");
            map.put("Blowing", "Blowing");
            map.put("Low Drifting", "Low Drifting");
            ourPrefix = map;
        }
        return ourPrefix;
    }


    /**
     * Trailing words removed from the end of a token. Keys and values differ here: Showers is
     * translated through the key Shower.
     */
    public static Map<String, String> getPostfixMap() {
        if (ourPostfix == null) {
            HashMap<String, String > map = new HashMap<String, String>();
            map.put("Showers", "Shower");
            map.put("Drizzle", "Drizzle");
            ourPostfix = map;
        }
        return  ourPostfix;
    }


    /**
     * Several phrases share one translation key. Overcast uses Cloudy, and both thunderstorm-rain
     * spellings use Rain And Thunder.
     */
    public static Map<String, String> getPhenomMap() {
        if (ourPhenom == null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("Clear", "Clear");
            map.put("Fair", "Fair");
            map.put("Cloudy", "Cloudy");
            map.put("Overcast", "Cloudy");
            map.put("Rain", "Rain");
            map.put("Sleet", "Sleet");
            map.put("Snow", "Snow");
            map.put("Showers", "Shower");
            map.put("Hail", "Hail");
            map.put("Thunderstorm", "Thunderstorm");
            map.put("Fog", "Fog");
            map.put("Mist", "Mist");
            map.put("Smoke", "Smoke");
            map.put("Sand", "Sand");
            map.put("Haze", "Haze");
            map.put("Spray", "Spray");
            map.put("Drizzle", "Drizzle");
            map.put("Snow And Thunder", "Snow And Thunder");
            map.put("Thunderstorm Rain", "Rain And Thunder");
            map.put("Thunderstorms and Rain", "Rain And Thunder");
            map.put("Sleet Showers", "Sleet Showers");
            map.put("Snow Showers", "Snow Showers");
            map.put("Partly Cloudy", "Partly Cloudy");
            map.put("Mostly Cloudy", "Mostly Cloudy");
            map.put("Showers With Thunder", "Shower With Thunder");
            map.put("Rain And Thunder", "Rain And Thunder");
            map.put("Snow Grains", "Snow Grains");

            map.put("Ice Crystals", "Ice Crystals");
            map.put("Ice Pellets", "Ice Pellets");
            map.put("Small Hail", "Small Hail");

            map.put("Unknown Precipitation", "Unknown Precipitation");
            map.put("Volkanic Ash", "Volkanic Ash");

            map.put("Widespread Dust Haze", "Widespread Dust Haze");
            map.put("Well Developed Dust / Sand Whirls", "Sand Whirls");
            map.put("Scattered Clouds", "Scattered Clouds");

            ourPhenom = map;
        }

        return ourPhenom;
    }

    /**
     * Cache from the full input text to its translated text, cleared by the locale listener.
     */
    private static HashMap<String, String> ourTextToLocalMap = new HashMap<String, String>();
}
