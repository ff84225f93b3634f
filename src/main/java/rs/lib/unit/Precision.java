/*
 * Holds a decimal count, where the default of -1 means unset.
 */
package rs.lib.unit;

public class Precision {
    public int decimals = -1;

    public Precision() {}

    public Precision(final int decimals) {
        this.decimals = decimals;
    }
}
