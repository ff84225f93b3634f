/*
 * Flags for what changed since the last validation of a MomentModel, plus the LocationDelta behind
 * a location-driven change. A fresh instance starts with every flag false and location null.
 */
package yo.lib.model.location.moment;

import yo.lib.model.location.LocationDelta;

public class MomentModelDelta {
	public LocationDelta location;
    public boolean all;
    public boolean moment;
    public boolean weather;
    public boolean astro;
    public boolean day;
    public MomentModelDelta() {
    	all = false;
        moment = false;
        weather = false;
        astro = false;
        day = false;
    }
    
    /**
     * The location delta is left out of the text.
     */
    public String toString()
    {
    	StringBuilder b = new StringBuilder();
    	b.append("all=").append(all).append('\n');
    	b.append("weather=").append(weather).append('\n');
    	b.append("moment=").append(moment).append('\n');
    	b.append("astro=").append(astro).append('\n');
    	b.append("day=").append(day);
    	return b.toString();
    }
}
