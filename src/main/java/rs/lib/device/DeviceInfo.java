/*
 * Works out one integer size for the running device, once, when the lazily created singleton is
 * first requested. Models matched against a fixed table of Build.MODEL strings get a preset value,
 * and a few entries also check Build.MANUFACTURER. Any other model gets an estimate from the
 * display density and navigation bar height. Only some matches also mark the device as known.
 */
package rs.lib.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import rs.lib.AppContext;
import rs.lib.util.DeviceUtil;

public class DeviceInfo extends rs.lib.Constants2 {		
	
	public int getPrimarySize() {
		return primarySize;
	}

	/**
	 * Holds -1 until detectSize runs, then the detected size; secondarySize receives the same
	 * value.
	 */
	private int primarySize;
	private int secondarySize;
	private boolean knownDevice;
	
	private DeviceInfo() {
		primarySize = secondarySize = -1;
		knownDevice = false;
		detectSize();
	}
	
	private int detectSize() {
		int size = -1;
		
		// This local flag shadows the field and is copied into it only after every check has run.
		boolean knownDevice = false;
		
		String model = Build.MODEL;
        String brand = Build.MANUFACTURER;
        // Each check is a separate if rather than an else-if chain, so when several match, the
        // last one wins.
        if ("HTC Incredible S".equals(model)) {
			size = 78;
			knownDevice = true;
		}
        if ("HTC One X".equals(model)) {
			size = 110;
			knownDevice = true;
        }
        if ("HTC One_M8".equals(model)) {
			size = 310;
			knownDevice = true;
        }
        if ("ME173X".equals(model)) {
            size = 130;
        }
        
        if ("SPH-M820-BST".equals(model)) {
        	size = 80;
        	knownDevice = true;
        }
        if ("SPH-L720".equals(model)) {
        	size = 170;
        	knownDevice = true;
        }
        if ("SM-A510".equals(model)) {
        	size = 270;
        }
        if ("SM-G930F".equals(model)) {
        	size = 460;
        }
        if ("SM-P601".equals(model)) {
        	size = 60;
        }
        if ("SM-N900".equals(model)) {
        	size = 400;
        }
        if ("SM-N910F".equals(model)) {
        	size = 520;
        }
        if ("SM-N900A".equals(model)) {
        	size = 400;
        }
        if ("SM-N9005".equals(model)) {
        	size = 320;
        }
        if ("SM-S890L".equals(model)) {
        	size = 130;
        }
        if ("SM-T705".equals(model)) {
        	size = 175;
        }
        if ("C5170".equals(model)) size = 66;
        if ("C5155".equals(model)) size = 66;
        
        if ("\u04216603".equals(model)) size = 340;
        
        // Some comparisons here ignore case, while most others are exact.
        if ("GT-I9190".equalsIgnoreCase(model)) size = 150;
        if ("GT-I930".indexOf(model) != -1) size = 210;
        if ("GT-I9505".equalsIgnoreCase(model)) size = 290;
        if ("GT-N7000".equalsIgnoreCase(model)) size = 200;
        if ("GT-N7100".equalsIgnoreCase(model)) size = 170;
        
        if ("IQ238".equals(model)) {
			size = 90;
			knownDevice = true;
        }
        // These entries require the manufacturer string to match as well as the model.
        if ("M1".equals(model) && "HT".equals(brand)) {
        	size = 90;
        }
        if ("ALCATEL ONE TOUCH 7047D".equals(model) && "TCT".equals(brand)) {
        	size = 100;
        }
        if ("Philips W3500".equals(model) && "Philips".equals(brand)) {
        	size = 100;
        }
        if ("K01A".equals(model) && "asus".equals(brand)) {
        	size = 120;
        }
        if ("MT13".equals(model)) {
        	size = 190;
        }
        if ("Lenovo K900_ROW".equalsIgnoreCase(model)) {
        	size = 260;
        }
        if ("Lenovo A7000-a".equalsIgnoreCase(model)) {
        	size = 200;
        }
        
        if ("A1-840FHD".equals(model)) {
        	size = 285;
        }
        if ("D6653".equals(model)) {
        	size = 105;
        }
        if ("D6503".equals(model)) {
        	size = 420;
        }
        
        if ("ZTE V807".equals(model)) {
        	size = 70;
        }
        
        if ("LG-D802".equals(model)) {
        	size = 400;
        }
        
        if ("7043K".equals(model)) {
        	size = 100;
        }
        if ("M353".equals(model)) {
        	size = 200;        	
        }

		// Unlike the other checks, these two form an else-if pair, and each sets the known-device
		// flag.
		if (model.equals("Pixel XL")) {
			knownDevice = true;
			size = 470;
		} else if (model.equals("Pixel")) {
			knownDevice = true;
			size = 400;
        }
        
		if ("Android SDK built for x86".equals(model)) {
			knownDevice = true;
			size = 400;
        }

		if ("Nexus 5".equals(model)) {
			size = 460;
        }

		// No table entry matched. The estimate is half the density in dpi, plus the navigation bar
		// height when a bar is present: 480 dpi with a bar height of 144 gives 240 + 144 = 384.
		if (size == -1) {
			// Unknown device: estimate from the screen density
			Context ctx = AppContext.getInstance().getContext();

			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			size = (int) (0.5f * dm.densityDpi);

			if (DeviceUtil.hasNavigationBar(ctx)) {
				float navh = DeviceUtil.getNavigationBarHeight(ctx);
				// The compound assignment casts the float sum back to int, dropping any fractional
				// part.
				size += navh;
			}
		}
						
		primarySize = size;
		secondarySize = size;
		
		this.knownDevice = knownDevice;
		
		return size;
	}
	private static DeviceInfo instance = null;
	
	
	public boolean isKnownDevice() {
		return knownDevice;
	}

	/**
	 * Synchronized so that concurrent first calls still create a single instance. Detection runs
	 * inside the constructor, so the density fallback needs AppContext to be ready.
	 */
	public static synchronized DeviceInfo getInstance() {
		if (instance == null) {
			instance = new DeviceInfo();
		}
		return instance;
	}
}
