package rs.lib.color;

public class HslConverter {
	
	/**
	* Converts an RGB color to HSL. Assumes r, g, and b are contained in the set [0, 255] and returns h, s, and l in the set [0, 1].
	*
	*  @param   rgb     The color as 0xRRGGBB
	*  @param   hsla    The object to fill, or null to create a new one
	*  @return  The HSL representation
	*/
	static public HslColor rgbToHsl(int rgb, HslColor hsla) {
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;
		
		if (hsla == null)
			hsla = new HslColor();
		
	    int max = (((r > g) ? r : g) > b) ? ((r > g) ? r : g) : b;
	    int min = (((r < g) ? r : g) < b) ? ((r < g) ? r : g) : b;
	    int l = max;

	    int delta = max - min;
	    hsla.setLightness((float)l / 255);

	    if (max == 0) {
	        hsla.setSaturation(0);
	    } else {
	    	hsla.setSaturation((float)delta / (float)max);
	    }
	    
	    // Hue slope: one channel step is 60/delta degrees, e.g. delta 120 gives 0.5 degrees per
	    // step; zero for greys so hue comes out 0.
	    float degToRad = (delta == 0) ? 0 : (60 / (float)delta);

		if (max == r) {
	        // When red is max and g < b the raw hue is negative, so 360 degrees are added to keep
	        // it in [0,1].
	        if (g < b) {
	        	hsla.setHue(( 360 + degToRad * (g - b)) / 360);
	        } else {
	        	hsla.setHue(degToRad * (g - b) / 360);
	        }
	    } else if (max == g) {
	    	hsla.setHue((120 + degToRad * (b - r)) / 360);
	        
	    } else if (max == b) {
	    	hsla.setHue((240 + degToRad * (r - g)) / 360);
	    } else {
	    	hsla.setHue(0);
	    }
	    return hsla;
	}
	
	/**
	* Converts an HSL color value to RGB. Assumes h, s, and l are contained in the set [0, 1] and
	* returns r, g, and b in the set [0, 255].
	*
	* @param   hsl     The HSL color
	* @return  The RGB representation as 0xRRGGBB
	*/
	static public int hslToRgb(HslColor hsl) {
		float linearDelta;
		float r, g, b;
		int ir, ig, ib;
		float lightness = Math.min(1, hsl.getLightness());
		// Lightness here is the max channel over 255, matching rgbToHsl, so max is the brightest
		// channel and min is (1 - s) of it.
		float max = Math.round(255 * lightness);
		float min = Math.round((1.0 - hsl.getSaturation()) * lightness * 255.0);
		linearDelta = (max - min) / 255;//div 255 to get diff of 1 color
		
		if ( hsl.getHue() >= 0 && hsl.getHue() <=  1f / 6) {
			r =  (max);
			// Each sixth of hue spans linearDelta*255; 1530 is 6*255, so e.g. hue 1/12 with
			// linearDelta 1 puts g halfway from min to max.
			g =  Math.round(min + hsl.getHue() * linearDelta * 1530);
			b =  (min);
		} else if ( hsl.getHue() <= 2f / 6) {
			r =  Math.round(max - (hsl.getHue() - 1f / 6) * linearDelta * 1530);
			g =  (max);
			b =  (min);
		} else if ( hsl.getHue() <= 3f / 6) {
			r =  (min);
			g =  (max);
			b =  Math.round(min + (hsl.getHue() - 2f / 6) * linearDelta * 1530);
		} else if (hsl.getHue() <= 4f / 6) {
			r =  (min);
			g =  Math.round(max - (hsl.getHue() - 3f / 6) * linearDelta * 1530);
			b =  (max);
		} else if (hsl.getHue() <= 5f / 6) {
			r =  Math.round(min + (hsl.getHue() - 4f / 6) * linearDelta * 1530);
			g =  (min);
			b =  (max);
		} else if (hsl.getHue() <= 1) {
			r =  (max);
			g =  (min);
			b =  Math.round(max - (hsl.getHue() - 5f / 6) * linearDelta * 1530);
		} else {
			// A hue outside [0,1] yields black.
			r = g = b = 0;
		}
	
		ir = Math.round(r);
		ig = Math.round(g);
		ib = Math.round(b);
		
		// Channels are packed as 0xRRGGBB with no alpha byte.
		return ib + (ig << 8) + (ir << 16);
	}
}
