/*
 * Pairs an hour of the local day with the temperature to label there.
 */
package yo.lib.ui.timeBar;

public class TemperatureItem {
	 public float realHour;
	 public float temperature;
	public TemperatureItem(float realHour, float temperature) {
		 this.realHour = realHour;
		this.temperature = temperature;
	}
}
