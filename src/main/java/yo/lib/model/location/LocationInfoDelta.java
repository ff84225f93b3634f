/*
 * Flags telling onChange listeners which parts of a LocationInfo changed since apply().
 */
package yo.lib.model.location;

public class LocationInfoDelta {
	public boolean all = false;
	public boolean server = false;
	public boolean landscape = false;
	public boolean stationInfo = false;


	@Override
	public String toString() {
		return "all=" + all + "\n" +
			"landscape=" + landscape;
	}
}
