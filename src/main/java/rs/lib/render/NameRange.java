/*
 * Plain holder pairing a label with start and end offsets.
 */
package rs.lib.render;

public class NameRange {

    public String label;
    public int startOffset;
    public int endOffset;

    public NameRange() {
    }
}
