/*
 * Holds two strings, plus an optional label for each that the constructor leaves null.
 */
package rs.lib.ui;

public class TextPair {
	public String first;
	public String second;
	public String firstLabel;
	public String secondLabel;
	
	public TextPair(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
