/*
 * Builds and combines 8-float color transforms held in plain arrays: slots 0–3 are multipliers for
 * red, green, blue and alpha, and slots 4–7 are the matching offsets on a 0..1 scale. The setters
 * overwrite a caller-owned array in place. concatInto and scale write into a given array or, when
 * that is null, into their first argument, so their results alias their inputs.
 * applyColorTransform pushes one array down a display tree to the ImageSprites it reaches, and
 * transformColor applies the RGB part to a packed color.
 */
package rs.lib.color;

import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;

public class ColorTransform {
	static public void setOffset(float[] d, int offset) {
		setOffsetAlpha(d, offset, 1);
	}
	
	/**
	 * Zero RGB multipliers discard the source RGB entirely, and the offsets take the color's
	 * channels divided by 255; for example, 0xFF8000 gives offsets 1, about 0.502 and 0.
	 */
	static public void setOffsetAlpha(float[] d, int offset, float alpha) {
		d[0] = 0;
		d[1] = 0;
		d[2] = 0;
		d[3] = alpha;
		d[4] = ((offset >> 16) & 0xff) / 255f;
		d[5] = ((offset >> 8) & 0xff) / 255f;
		d[6] = ((offset) & 0xff) / 255f;
		d[7] = 0f;
	}
	
	static public void setAlpha(float[] d, float alpha) {
		d[0] = 1;
		d[1] = 1;
		d[2] = 1;
		d[3] = alpha;
		d[4] = 0;
		d[5] = 0;
		d[6] = 0;
		d[7] = 0;
	}
	
	/**
	 * Mixes each channel toward the offset color as c*(1-alpha) + target*alpha, with alpha clamped
	 * to [0,1]; alpha 0.25 with 0xFF0000 gives a red multiplier of 0.75 and a red offset of 0.25,
	 * while the alpha multiplier stays 1.
	 */
	static public void setOverlay(float[] d, int offset, float alpha) {
		alpha = Math.max(0, Math.min(1, alpha));
		float r = ((offset >> 16) & 0xff) / 255f;
		float g = ((offset >> 8) & 0xff) / 255f;
		float b = ((offset) & 0xff) / 255f;
		d[0] = 1- alpha;
		d[1] = 1- alpha;
		d[2] = 1- alpha;
		d[3] = 1f;
		d[4] = r* alpha;
		d[5] = g* alpha;
		d[6] = b* alpha;
		d[7] = 0f;
		
	}
	
	static public void setMultiplier(float[] d, int color) {
		setMultiplierAlpha(d, color, 1);
	}
	
	static public void setMultiplierAlpha(float[] d, int color, float alpha) {
		d[0] = ((color >> 16) & 0xff) / 255f;
		d[1] = ((color >> 8) & 0xff) / 255f;
		d[2] = ((color) & 0xff) / 255f;
		d[3] = alpha;
		d[4] = 0;
		d[5] = 0;
		d[6] = 0;
		d[7] = 0;
	}
	
	/**
	 * When both arrays are non-null, the result overwrites d0.
	 */
	static public float[] concat(float[] d0, float[] d1) {
		return  concatInto(d0, d1, null);
	}
	
	/**
	 * Composes d0 followed by d1, as (c*m0 + o0)*m1 + o1 per channel. A null side returns the
	 * other array itself, not a copy, and two nulls return null. Slot i reads d0[i] before writing
	 * into[i], and the offsets read only multipliers from d1, so into may be d0.
	 */
	static public float[] concatInto(float[] d0, float[] d1, float[] into) {
		if (d1 == null)
			return d0;
		
		if (d0 == null)
			return d1;
		
		if (into == null)
			into = d0;
			
		into[0] = d0[0] * d1[0];
		into[1] = d0[1] * d1[1];
		into[2] = d0[2] * d1[2];
		into[3] = d0[3] * d1[3];
		into[4] = d0[4] * d1[0] + d1[4]; 
		into[5] = d0[5] * d1[1] + d1[5]; 
		into[6] = d0[6] * d1[2] + d1[6]; 
		into[7] = d0[7] * d1[3] + d1[7]; 
		
		return into;
	}
	
	static public float[] scaleAlpha(float[] d, float f) {
		return scale(d, f, false, null);
	}
		
		/**
		 * Alpha is replaced by f rather than multiplied, and the alpha offset is scaled by f. When
		 * rem is true, the RGB multipliers and offsets are scaled too; with rem false and f 0.5,
		 * only slots 3 and 7 change.
		 */
		static public float[] scale(float[] d, float f, boolean rem, float[] into) {
			if (into == null)
				into = d;
			
			into[0] = d[0] * (rem ? f : 1);
			into[1] = d[1] * (rem ? f : 1);
			into[2] = d[2] * (rem ? f : 1);
			into[3] = f;
			into[4] = d[4] * (rem ? f : 1);
			into[5] = d[5] * (rem ? f : 1);
			into[6] = d[6] * (rem ? f : 1);
			into[7] = d[7] * f;
			return into;
		}

		/**
		 * All eight slots are copied; a null dest gets a fresh array from createIdentity.
		 */
		static public float[] copy(float[] src, float[] dest) {
			if (dest == null)
				dest = createIdentity();
			
			dest[0] = src[0];
			dest[1] = src[1];
			dest[2] = src[2];
			dest[3] = src[3];
			dest[4] = src[4];
			dest[5] = src[5];
			dest[6] = src[6];
			dest[7] = src[7];
			
			return dest;
		}
	
		static public void setBlend(float[] d, int source, int dest) {
			setBlendAlpha(d, source, dest, 1);
		}
	
		static public void setBlendAlpha(float[] d, int source, int dest, float alpha) {
			float a0 = ((dest >> 24) & 0xff) / 255f;
	
			float sourceFactor = (1 - a0) / 255;
	
			d[0] = ((source >> 16) & 0xff) * sourceFactor;
			d[1] = ((source >> 8) & 0xff) * sourceFactor;
			d[2] = sourceFactor * ((source) & 0xff);
	
			d[3] = alpha;
	
			a0 = a0 / 255;
	
			d[4] = ((dest >> 16) & 0xff) * a0;
			d[5] = ((dest >> 8) & 0xff) * a0;
			d[6] = a0 * (dest & 0xff);
			d[7] = 0;
		}
	
		/**
		 * Writes only the RGB multipliers; alpha and the offsets keep their previous values.
		 */
		static public void setRgbMultiplier(float[] d, int rgb) {
			d[0] = ((rgb >> 16) & 0xff) / 255f;
			d[1] = ((rgb >> 8) & 0xff) / 255f;
			d[2] = ((rgb) & 0xff) / 255f;
		}
		
		static public void copyRgb(float[] d, int rgb) {
			setRgbMultiplier(d, rgb);
		}

		/**
		 * Like setRgbMultiplier, but also sets the alpha multiplier; the offsets are left
		 * untouched.
		 */
		static public void setRgbWithAlpha(float[] d, int v, float alpha) {
			d[0] = ((v >> 16) & 0xff) / 255f;
			d[1] = ((v >> 8) & 0xff) / 255f;
			d[2] = ((v) & 0xff) / 255f;
			d[3] = alpha;
		}
		
		static public void apply(DisplayObject displayObject, float[] colorTransform) {
			applyColorTransform(displayObject, colorTransform);
		}

		/**
		 * A null transform leaves the tree unchanged. The same array is handed to every
		 * ImageSprite reached, and containers recurse only into visible children, so sprites under
		 * hidden children keep whatever transform they had.
		 */
		static public void applyColorTransform(DisplayObject displayObject, float[] colorTransform) {
			if (colorTransform == null)
				return;
			
			if (displayObject instanceof ImageSprite) {
				ImageSprite imageSprite = (ImageSprite)displayObject;
				imageSprite.setColorTransform(colorTransform);
			}
			else if (displayObject instanceof DisplayObjectContainer) {
				DisplayObjectContainer cont = (DisplayObjectContainer)displayObject;
				for (int i = 0; i < cont.children.size(); i++) {
					DisplayObject clip = cont.getChildAt(i);
					if (clip.isVisible())
						applyColorTransform(clip, colorTransform);
				}
			}
		}

		/**
		 * Transforms a color by colorTransform.
		 * 
		 * @param color - rgb
		 * @param colorTransform - multipliers in [0..2], offsets in [4..6], only for rgb components.
		 * 
		 * @return the transformed rgb color
		 */
		static public int transformColor (int color, float[] colorTransform) {
			// Computes channel × multiplier + offset × 255, rounded and capped at 255; red 200
			// with multiplier 0.5 and offset 0.2 gives 100 + 51 = 151.
			int r = Math.min(255, Math.round(((color >> 16) & 255) * colorTransform[0] + colorTransform[4] * 255)) << 16;
			int g = Math.min(255, Math.round(((color >> 8) & 255) * colorTransform[1] + colorTransform[5] * 255)) << 8;
			int b = Math.min(255, Math.round(((color) & 255) * colorTransform[2] + colorTransform[6] * 255));
			
			color = r + g + b;
			return color;
		}
		
		/**
		 * Multipliers of 1 and offsets of 0 leave every channel unchanged.
		 */
		static public float[] createIdentity() {
			float[] d = new float[8];
			
			d[0] = 1;
			d[1] = 1;
			d[2] = 1;
			d[3] = 1;
			d[4] = 0;
			d[5] = 0;
			d[6] = 0;
			d[7] = 0;
	
	
			return d;
		}
}
