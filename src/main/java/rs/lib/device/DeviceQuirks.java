/*
 * Lazily created singleton that reads Build.MODEL in its constructor and sets htcOneM8 when the
 * model equals either of two fixed strings; detect runs only there.
 */
package rs.lib.device;

import android.os.Build;

public class DeviceQuirks {		
	
	public boolean htcOneM8;
	
	private DeviceQuirks() {
		htcOneM8 = false;
		detect();
	}
	
	private void detect() {
		String model = Build.MODEL;
        String brand = Build.MANUFACTURER;
        
        if ("HTC One_M8".equals(model) || "HTC One M8s".equals(model)) {
			htcOneM8 = true;
        }
	}
	
	private static DeviceQuirks instance = null;
	
	public static synchronized DeviceQuirks getInstance() {
		if (instance == null) {
			instance = new DeviceQuirks();
		}
		return instance;
	}
}
