/*
 * Change flags that tell listeners which weather parts changed: all, current or forecast. Each
 * flag starts false.
 */
package yo.lib.model.location.weather;

public class LocationWeatherDelta {
	public boolean all = false;
	public boolean current = false;
	public boolean forecast = false;

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("all=").append(all);
		b.append("\ncurrent=").append(current);
		b.append("\nforecast=").append(forecast);
		return b.toString();
	}

}
