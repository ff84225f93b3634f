package rs.lib;

/**
 * The device profile of Constants2 under the name that the location search reads.
 */
public class DeviceProfile extends Constants2 {
}
