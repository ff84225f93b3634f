package rs.lib;

/**
 * The device profile of Constants2 under the name that the skins read.
 */
public class DisplayTweaks extends Constants2 {
}
