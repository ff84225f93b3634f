package rs.lib.device;

/**
 * The model quirks of DeviceQuirks as the wallpaper layout reads them: the HTC One M8 draws its status bar over the
 * wallpaper, which then needs a cover at the top.
 */
public class DeviceFlags {
	private static DeviceFlags instance;

	public boolean needsTopCover;

	private DeviceFlags() {
		// Read once, on first use; the value stays fixed afterwards.
		needsTopCover = DeviceQuirks.getInstance().htcOneM8;
	}

	/**
	 * Synchronized, and the constructor is private, so only one instance is ever made.
	 */
	public static synchronized DeviceFlags getInstance() {
		if (instance == null) instance = new DeviceFlags();
		return instance;
	}
}
