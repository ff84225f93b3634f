/*
 * Builds a multi-line text dump of a display tree for logging. Each object gets one line with its
 * name or class and position, plus only those extras that differ from defaults: size, pivot,
 * rotation, z, alpha, frames and scale. Children follow, each level indented two more spaces.
 */
package rs.lib.ui3;

import java.math.BigDecimal;

import rs.lib.Log2;
import rs.lib.action.Actor;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.SpriteSheet;
import rs.lib.font.TextField;

public class DisplayDumper {

	public static String dump (DisplayObject o) {
		if (o == null) return null;
		return describe(o, "", 1);
	}

	/**
	 * Returns this object's text followed by all descendants, recursing depth first through
	 * DisplayObjectContainer children.
	 */
	private static String describe (DisplayObject o, String offs, float expandScale) {
		String r = offs + "";

		if (!o.isVisible()) r = r + "[INVISIBLE]";

		String name = o.name;
		if (o instanceof SpriteSheet) r = r + "[MovieClip] ";
		if (o instanceof TextField) {
			if (name == null) name = "[txt] \"" + ((TextField)o).getText() + "\"";
		}
		
		// Name fallback order: the object's own name, then quoted text for a TextField, then the
		// class name.
		if (name == null) name = o.getClass().getName();
		
		try{
			// BigDecimal prints the exact decimal of the float without exponent notation; a NaN or
			// infinite coordinate throws NumberFormatException, which is logged, and the line then
			// lacks its name and position.
			r =r + name + ", x=" + new BigDecimal(o.getX()).toString() + ", y=" + new BigDecimal(o.getY()).toString();
		} catch (RuntimeException e) {
			Log2.error(e.toString() + "\n o.x=" + o.getX() + ", o.y=" + o.getY() + ", name=" + name);
		}

		if (o instanceof ImageSprite) {
			ImageSprite l = (ImageSprite)o;
			r = r + ", width=" + l.getWidth() + ", height=" + l.getHeight();
		}

		if (o.getPivotX() != 0 || o.getPivotY() != 0) {
			r = r + ", pivotX=" + o.getPivotX() + ", pivotY=" + o.getPivotY();
		}
		if (!Float.isNaN(o.getRotation()) && o.getRotation() != 0) {
			// Rotation is stored in radians and shown in degrees, for example π/2 becomes 90.0.
			r = r + ", angle="
					+ ((double) (o.getRotation()) * 180 / Math.PI);
		}
		if (o instanceof Actor) {
			r = r + ", actor.z=" + ((Actor)o).getZ();
		}
		if (!Float.isNaN(o.pseudoZ)) {
			r = r + ", pseudoZ=" + o.pseudoZ;
		}

		if (o instanceof ImageSprite) {
		}

		if (o instanceof ValidatedContainer) {
			ValidatedContainer c = (ValidatedContainer)o;
			r = r + ", size: " + c.getWidth() + ", " + c.getHeight();
		}

		if (o instanceof SpriteSheet) {
			SpriteSheet c = (SpriteSheet)o;
			r = r + ", currentFrame=" + c.getCurrentFrame() + ", numFrames=" + c.getFrameCount();
		}

		if (o.getAlpha() != 1) {
			r = r + ", alpha=" + o.getAlpha();
		}

		float scaleX = o.getScaleX();
		float scaleY = o.getScaleY();
		if (scaleX != 1 || scaleY != 1) {
			// Scale goes on its own line with the same indent as the object.
			r = r + "\n" + offs + "scaleX=" + scaleX + ", scaleY=" + scaleY;
		}

		r = r + "\n";

		if (o instanceof DisplayObjectContainer) {
			DisplayObjectContainer c = (DisplayObjectContainer)o;
			for (DisplayObject e : c.children) {
				r = r + describe(e, offs + "  ", expandScale + 1);
			}
		}

		return r;
	}

}
