/*
 * Holds hue, saturation and lightness as floats meant for [0,1]. The constructors clamp each value
 * into that range, and the no-argument form gives black. The setters store values as given, so
 * later writes can leave the range. invertLuminance mirrors lightness, and toString formats all
 * three to three decimals.
 */
package rs.lib.color;

import rs.lib.util.NumberUtil;

/**
 * Color represented as Hue, Saturation, Lightness.
 * 
 */
public class HslColor {
	private float hue = 0;//[0,1]
	private float saturation = 0;//[0,1]
	private float lightness = 0;//[0,1]
	
	public HslColor() {
		this(0, 0, 0);
	}
	
	public HslColor(float hue, float saturation, float lightness) {
		this.hue = Math.max(0, Math.min(1, hue));
		this.saturation = Math.max(0, Math.min(1, saturation));
		this.lightness = Math.max(0, Math.min(1, lightness));
	}

	/**
	 * Turns dark into light and back: lightness l becomes 1 - l.
	 */
	public void invertLuminance() {
		lightness = 1 - lightness;
	}

	/**
	 * No clamping here, unlike the constructor; HslConverter.rgbToHsl fills a color through these
	 * setters.
	 */
	public void setHue(float hue) {
		this.hue = hue;
	}
	
	public float getHue() {
		return hue;
	}

	public void setSaturation(float saturation) {
		this.saturation = saturation;
	}

	public float getSaturation() {
		return saturation;
	}

	public void setLightness(float lightness) {
		this.lightness = lightness;
	}

	public float getLightness() {
		return lightness;
	}
	
	@Override
	public String toString() {
		String s = "h=" + NumberUtil.formatDecimal(hue, 3) + ", s=" + NumberUtil.formatDecimal(saturation,3) + ", l=" + NumberUtil.formatDecimal(lightness,3);
		return s;
	}
	
}
