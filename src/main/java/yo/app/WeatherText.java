/*
 * Builds localized text from the active unit system and looks up Android framework strings by
 * name.
 */
package yo.app;

import android.content.res.Resources;

import rs.lib.locale.RsLocale;
import rs.lib.unit.AspectNames;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitSystems;
import rs.lib.unit.UnitText;
import rs.lib.util.CoreUtil;

public class WeatherText {

    public WeatherText() {
    }

    /**
     * Returns translated description of the units used for weather details.
     */
    public static String getWeatherDescription() {
        // Joins the translated unit key of each aspect except "pressureLevel" with commas. Unless
        // the system id is "custom", it wraps that list as "<display name> (<units>)".
        UnitSystem u = UnitSystems.getInstance().getSystem();
        String result = "";
        int n = AspectNames.keys.length;
        for (int i = 0; i < n; i++) {
            String key = AspectNames.keys[i];
            if (CoreUtil.equalsNullSafe(key, "pressureLevel")) {
                continue;
            }
            String name = u.getUnit(key);
            if (i != 0) result += ", ";
            result += RsLocale.translate(UnitText.getUnitKey(name));
        }
        if (!CoreUtil.equalsNullSafe(u.getId(), "custom")) {
            result = RsLocale.translate(u.getDisplayName()) + " (" + result + ")";
        }
        return result;
    }

    public static String getStringResource(String id, String default_) {
        // getIdentifier returns 0 when the framework has no string with that name, and default_ is
        // returned in that case.
        int identifier = Resources.getSystem().getIdentifier(id, "string", "android");
        return identifier != 0 ? Resources.getSystem().getString(identifier) : default_;
    }
}
