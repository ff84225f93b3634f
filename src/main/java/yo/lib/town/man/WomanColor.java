/*
 * Holds the color palettes that WomanBody picks from for clothes, skirts, boots and umbrellas, as
 * 0xRRGGBB ints.
 */
package yo.lib.town.man;

public class WomanColor {
    public static final int[] DRESS = new int[]{
            0x555555,
            0xffffff,
            0x222222,
            0xb64545,
            0xbb3d20,
            0x5f925d,
            0x425042,
            0x525c99,
            0x2f3e70,
            0x7aa4be,
            0x2c5e7c,
            0xf1a328,
            0xbfa6ad,
            0xada18e,
            0xeee785,
    };
    /**
     * Four of seven entries are the same dark gray, so an even pick lands on it four times in
     * seven.
     */
    public static final int[] SKIRT = new int[]{
            0x303030, 0x303030, 0x303030, 0x303030, 0xb64545, 0x2f3e70, 0xada18e};
    /**
     * The dark gray fills seven of the thirteen slots, which makes it the most common boot color.
     */
    public static final int[] BOOT = new int[]{0x222222,
            0x222222, 0x222222, 0x222222, 0x222222, 0x222222, 0x222222, 0x4c2f07,
            0x4c2f07, 0x7a0b0b, 0x630909, 0xdddddd, 0xdddddd};
    /**
     * Its lightened form becomes the umbrella foreground in WomanBody.
     */
    public static final int[] UMBRELLA = new int[]{0xffffff, 0xea4f4f, 0x5ba059, 0x6b9e7a,
            0xcf611f, 0x795628, 0x906b93, 0xf1d019};
}
