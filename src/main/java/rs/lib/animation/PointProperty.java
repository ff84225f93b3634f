/*
 * Animates a target's x and y together by driving two FloatProperty children from the same time
 * value; the children reach the target through setX/getX and setY/getY.
 */
package rs.lib.animation;

public class PointProperty extends Animation2 {

	private FloatProperty xProp, yProp;

	public PointProperty(Object target) {
		this.xProp = new FloatProperty(target, "x");
		this.yProp = new FloatProperty(target, "y");
	}

	@Override
	protected void apply ( float time ) {
		xProp.animate(time);
		yProp.animate(time);
	}

	public void setStart( float x, float y ) {
		xProp.setStart(x);
		yProp.setStart(y);
	}

	public void setEnd( float x, float y ) {
		xProp.setEnd(x);
		yProp.setEnd(y);
	}
}
