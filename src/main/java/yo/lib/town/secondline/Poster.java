/*
 * Pairs a film title, shown uppercased on the marquee, with the key of its graphic.
 */
package yo.lib.town.secondline;

public class Poster {
	public String title;
	public String symbol;
	public Poster(String title, String symbol) {
		this.title = title;
		this.symbol = symbol;
	}
}
