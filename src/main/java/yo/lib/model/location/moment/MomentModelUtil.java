/*
 * Builds localized one-line labels for sunrise, sunset and day length from the model's day sun
 * times. Times are formatted with the app's time format. When a time is missing, the value falls
 * back to a lowercased translated "Absent".
 */
package yo.lib.model.location.moment;

import java.util.Date;
import java.util.Locale;

import rs.lib.AppContext;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;

public class MomentModelUtil {
	public static String formatSunrise(MomentModel momentModel) {
		String valueStr;
		Date sunriseMoment = momentModel.day.getSunRiseSetTime().getSunrise();
		if(sunriseMoment != null)
		{
			Date sunriseDate = sunriseMoment;
			valueStr = AppContext.getInstance().getTimeFormat().format(sunriseDate, false, true);			
		}
		else valueStr = RsLocale.translate("Absent").toLowerCase(Locale.getDefault());
		return RsLocale.translate("Sunrise") + " " + valueStr;
	}
	
	public static String formatSunset(MomentModel momentModel) {
		String valueStr;
		Date sunsetMoment = momentModel.day.getSunRiseSetTime().getSunset();
		if(sunsetMoment != null)
		{
			Date sunsetDate = sunsetMoment;
			valueStr = AppContext.getInstance().getTimeFormat().format(sunsetDate, false, true);			
		}
		else valueStr = RsLocale.translate("Absent").toLowerCase(Locale.getDefault());
		return RsLocale.translate("Sunset") + " " + valueStr;
	}
	
	public static String formatDayLength(MomentModel momentModel) {
		String label = RsLocale.translate("Day Length");
		String valueStr;
		Date sunrise = momentModel.day.getSunRiseSetTime().getSunrise();
		Date sunset = momentModel.day.getSunRiseSetTime().getSunset();
		if(sunrise != null && sunset != null)
		{
			// Each time is turned into minutes from its Date hours and minutes. Adding a full day
			// before the modulo keeps the length positive when sunset falls after midnight: rise
			// 22:00 (1320) and set 02:00 (120) give (120+1440-1320)%1440 = 240 minutes, or 4
			// hours. Rise 06:30 and set 20:15 give 825 minutes, or 13.75 hours. Equal times give
			// 0.
			int minutesInDay = 24*60;
			float riseTime = sunrise.getHours()*60 + sunrise.getMinutes();
			float setTime = sunset.getHours()*60 + sunset.getMinutes();
			float delta = (setTime + minutesInDay - riseTime) % minutesInDay;
			float fHours = delta / 60;
			
			valueStr = DateUtils.formatDurationLocalized(fHours);			
		}
		else valueStr = RsLocale.translate("Absent").toLowerCase(Locale.getDefault());
		return label + " " + valueStr;
	}
}
