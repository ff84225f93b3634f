/*
 * Four public boolean flags, each false until a caller sets it, mark parts of a change; toString
 * prints them one per line as name=value.
 */
package yo.lib.model.location;

public class LocationManagerDelta {
	public boolean all = false;
	public boolean selection = false;
	public boolean lastGeoLocation = false;
	public boolean home = false;

	@Override
	public String toString() {
		return "all=" + all + "\n" +
         "selection=" + selection + "\n" +
         "lastGeoLocation=" + lastGeoLocation + "\n" +
         "home=" + home;
	}
}
