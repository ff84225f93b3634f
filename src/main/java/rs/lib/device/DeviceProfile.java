package rs.lib.device;

import rs.lib.Constants2;

/**
 * The wallpaper's view of the device: the default shift comes from DeviceInfo's size table.
 */
public class DeviceProfile {
	private static DeviceProfile instance;

	public static synchronized DeviceProfile getInstance() {
		if (instance == null) instance = new DeviceProfile();
		return instance;
	}

	/**
	 * The shift in pixels is the primary size that DeviceInfo reports, with no scaling here.
	 */
	public int getDefaultShiftPx() {
		return DeviceInfo.getInstance().getPrimarySize();
	}

	/**
	 * Shift starts enabled only on devices that DeviceInfo knows.
	 */
	public boolean isShiftEnabledByDefault() {
		return DeviceInfo.getInstance().isKnownDevice();
	}

	public int getLevel() {
		return Constants2.dpiLevel;
	}
}
