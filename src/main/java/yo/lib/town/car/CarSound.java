/*
 * Names of small horn sounds, in the same form as the honk sound names Bus sets.
 */
package yo.lib.town.car;

public class CarSound {
    public static final String CUTE[] = new String[] {"honk-small-01", "honk-small-02",
         "honk-small-03", "honk-small-04" };
}
