/*
 * Arithmetic on packed 0xRRGGBB integers: each method unpacks channels with shifts and masks,
 * works on them one by one, and repacks red, green and blue into one int. Most results carry no
 * alpha byte; withAlpha adds one, and alphaBlend reads one from its second argument.
 */
package rs.lib.color;

import rs.lib.Log2;
import rs.lib.util.StringUtil;

public class ColorUtil {
	/**
	 * Interpolates each channel linearly with v clamped to [0,1], truncating toward zero; blending
	 * 0x000000 to 0xFF0000 at 0.5 gives red 127.
	 */
	static public int blend(int color0, int color1, float v) {
		if (v < 0) v = 0;
		if (v > 1) v = 1;
		float r0 = ((color0 >> 16)& 0xff);
		float g0 = ((color0>>8)&0xff);
		float b0 = ((color0)&0xff);
		int r = (int)(r0 + ((((color1 >> 16)&0xff) - r0) * v));
		int g = (int)(g0 + ((((color1 >> 8)&0xff) - g0) * v));
		int b = (int)(b0 + ((((color1)&0xff) - b0) * v));
		return b + (g << 8) + (r << 16);
	}
	
	/**
	 * Gives the same mix as blend, written as d0*(1-alpha) + d1*alpha, but warns through Log2
	 * before clamping an out-of-range alpha.
	 */
	static public int applyAlphaCover(int d0, float alpha, int d1) {
		if (alpha < 0) {
			Log2.warning("ColorUtil.applyAlphaCover() alpha out of range, alpha=" + alpha);
			alpha = 0;
		}
		
		if (alpha > 1) {
			Log2.warning("ColorUtil.applyAlphaCover() alpha out of range, alpha=" + alpha);
			alpha = 1;
		}
		
		float r0 = ((d0 >> 16)& 0xff) * (1 - alpha);
		float g0 = ((d0 >> 8)&0xff)  * (1 - alpha);
		float b0 = ((d0)&0xff)  * (1 - alpha);
		int r = (int)(r0 +  ((d1 >> 16)&0xff )* alpha);
		int g = (int)(g0 +  ((d1 >> 8)&0xff ) * alpha);
		int b = (int)(b0 +  ((d1)&0xff ) * alpha);
		return b + (g << 8) + (r << 16);
	}
	
	/**
	 * Integer product divided by 255, so 255 acts as identity and 128 × 128 gives 64 after
	 * truncation.
	 */
	static public int multiply(int d0, int d1) {
		int r;
		int g;
		int b;
		r = (((d0 >> 16) & 0xff) * ((d1 >> 16) & 0xff) / 255) << 16;
		g = (((d0 >> 8) & 0xff) * ((d1 >> 8) & 0xff) / 255) << 8;
		b = (d0 & 0xff) * (d1 & 0xff) / 255;
		return r + g + b;
	}
	
	/**
	 * The top byte of d1 is its opacity over d0: 255 returns d1's RGB, 0 returns d0's.
	 */
	static public int alphaBlend(int d0, int d1) {
		int a1 = (d1 >> 24) & 0xff;
		int r, g, b;
		r = (((d0 & 0xff) * (255 - a1) + (d1 & 0xff) * a1) / 255 );
		g = (((d0 >> 8 & 0xff) * (255 - a1) + (d1 >> 8 & 0xff) * a1) / 255) << 8;
		b = (((d0 >> 16 & 0xff) * (255 - a1) + (d1 >> 16 & 0xff) * a1) / 255) << 16;
		return r + g + b;
	}
	
	/**
	 * Rounds each scaled channel and caps it at 255.
	 */
	static public int scale(int d0, float v) {
		int r = Math.min(255, Math.round(((d0 >> 16) & 0xff) * v)) << 16;
		int g = Math.min(255, Math.round(((d0 >> 8) & 0xff) * v)) << 8;
		int b = Math.min(255, Math.round((d0 & 0xff) * v));
		return r + g + b;
	}
	
	static public int applyBrightness2(int d0, float br) {
		return applyBrightness(d0, br);
	}

	static public int applyBrightness(int d0, float br) {
		int r0 = (d0 >> 16) & 0xff;
		int g0 = (d0 >> 8) & 0xff;
		int b0 = d0 & 0xff;
		int r, g, b;
		// A br in [-1,0] scales the channels toward black, so -0.5 turns 200 into 100; values
		// below -1 are only logged, not clamped.
		if (br <= 0) {
			// darken by scaling the channels
			float factor = 1 + br;
			if (br < -1) {
				Log2.warning("applyBrightness(), unexpected br value, br < -1, br=" + br);
			}
			r = Math.min(255, Math.round(r0 * factor));
			g = Math.min(255, Math.round(g0 * factor));
			b = Math.min(255, Math.round(b0 * factor));
		} else {
			// brighten by adding to the channels
			r = (int)Math.min(255, r0 + br * 255);
			g = (int)Math.min(255, g0 + br * 255);
			b = (int)Math.min(255, b0 + br * 255);
		}
		return b + (g << 8) + (r << 16);
	}
	
	static public float luminance(int rgb) {
		// The weights sum to 1, so white gives 1 and black gives 0.
		return (0.299f * (rgb >> 16 & 0xff) + 0.587f * (rgb >> 8 & 0xff) +  0.114f * (rgb & 0xff)) / 255;
	}
	
	static public int pickRandom(int[] colors) {
		// Math.random() stays below 1, so the index stays in range; an empty array throws.
		int color = colors[(int)(Math.random() * colors.length)];
		return color;
	}
	
	static public String toHexString(int color) {
		// -1 (all bits set) yields null instead of a hex string.
		String outp = (color == -1) ? null : "#" + StringUtil.toHex(color, 6);
		return  outp;
	}
	
	public static int withAlpha (int d0, float alpha) {
		// Alpha 0.5 gives byte 127 through truncation, which is added above bit 24.
		return (((int)(255 * alpha)) << 24) + d0;
	}
}
