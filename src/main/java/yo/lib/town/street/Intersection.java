/*
 * Pairs a street and an avenue with their indices, which start at -1 until the constructor sets
 * them.
 */
package yo.lib.town.street;

public class Intersection {
	public Street street;

	public Avenue avenue;

	public int streetIndex = -1;

	public int avenueIndex = -1;

	public Intersection(int streetIndex, int avenueIndex) {
		this.streetIndex = streetIndex;
		this.avenueIndex = avenueIndex;
	}

}
