/*
 * Animates a target's x, y, width and height together. Four FloatProperty children each resolve
 * their own accessors and receive the same time value in that order, so the target's four setters
 * are called one after another on each apply.
 */
package rs.lib.animation;

public class RectProperty extends Animation2 {

	private FloatProperty xProp, yProp, widthProp, heightProp;

	public RectProperty(Object target) {
		this.xProp = new FloatProperty(target, "x");
		this.yProp = new FloatProperty(target, "y");
		this.widthProp = new FloatProperty(target, "width");
		this.heightProp = new FloatProperty(target, "height");
	}

	@Override
	protected void apply(float fraction) {
		xProp.animate(fraction);
		yProp.animate(fraction);
		widthProp.animate(fraction);
		heightProp.animate(fraction);
	}

	public void setStart(float x, float y, float width, float height) {
		xProp.setStart(x);
		yProp.setStart(y);
		widthProp.setStart(width);
		heightProp.setStart(height);
	}

	public void setEnd(float x, float y, float width, float height) {
		xProp.setEnd(x);
		yProp.setEnd(y);
		widthProp.setEnd(width);
		heightProp.setEnd(height);
	}

}
