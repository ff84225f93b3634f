/*
 * Palettes of 0xRRGGBB car colours. Some extend another palette through ArrayUtils.addAll, which
 * builds a new array, so the base palettes keep their length: BUG is CUTE's 11 colours plus 3, and
 * TAXI is BUG's 14 plus 2. Declaration order matters because each derived array reads a palette
 * initialized above it.
 */
package yo.lib.town.car;

import org.apache.commons.lang3.ArrayUtils;

public class CarColor {
    public static final int[] CUTE = new int[] { 0x95805d, 0xb61000, 0xa03f3e, 0x00b1dd,
            0x7acade, 0xffcc00, 0x4aab30, 0x68a657, 0x70b25e, 0x736a9f, 0xff8400 };
    public static final int[] BUG = (int[])ArrayUtils.addAll(CarColor.CUTE, 0x404040, 
            0xffffff, 0xbaad8a);
    public static final int[] CALM = new int[] { 0x763131, 0x786852, 0x896150, 0x577ba3, 
            0x3f5f84, 0x3f7984, 0x426d3b, 0x65a357, 0x434343 };
    public static final int[] POBEDA = (int[])ArrayUtils.addAll(CarColor.CALM, 0xbcbcbc, 0xbca88c);
    public static final int[] MUSTANG = (int[])ArrayUtils.addAll(CarColor.CALM, 0xa72929);
    public static final int[] TAXI = (int[])ArrayUtils.addAll(CarColor.BUG, 0xd1789b, 0x78d17c);
    
}
