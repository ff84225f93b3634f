/*
 * A rectangle with float coordinates, growing right and down from x, y. It offers inclusive
 * containment tests, a near-equality check and an intersection that can write into a reusable
 * result object.
 */
package rs.lib.render;

public class IntRect {

	public float x   = 0;
	public float y   = 0;

	public float width  = 0;
	public float height = 0;

	public float reserved1 = 0;
	public float reserved2 = 0;

	public IntRect(){
		
		this.x = 0;
		this.y = 0;
		this.width = 0;
		this.height = 0;
		
	}
	
	public IntRect(float x, float y, float width, float height){
		
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		
	}

	/**
	 * Each of x, y, width and height must lie within 0.001 of the other rectangle's value; the
	 * method returns false at the first field that differs by more.
	 */
	public boolean almostEquals(IntRect b) {

		double eps = 0.001;

		if(Math.abs(this.x - b.x) > eps){
			return false;
		}
		
		if(Math.abs(this.y - b.y) > eps){
			return false;
		}
		
		if(Math.abs(this.width - b.width) > eps){
			return false;
		}
		
		return Math.abs(this.height - b.height) < eps;
	}

	public IntRect intersection(IntRect b) {
		// Allocates a fresh result on each call; intersectInto can reuse one instead.
		return intersectInto(b, new IntRect(0, 0, 0, 0));
	}

	/**
	 * Works in two steps. First it picks the top-left corner: one rectangle inside the other, one
	 * corner inside the other, or an edge crossing. Then it takes the size from whichever
	 * bottom-right corner or edge lies inside. Example: this (0,0,10,10) and b (5,5,10,10) give
	 * corner (5,5) and then size (5,5). When no overlap exists it returns null, even if result was
	 * passed in with its x, y already changed.
	 */
	public IntRect intersectInto(IntRect b, IntRect result) {
		if(result == null){
			result = new IntRect(0, 0, 0, 0);
		}

		if (this.containsRect(b)) {
			result.copyFrom(b);
			return result;
		} else if (b.containsRect(this)) {
			result.copyFrom(this);
			return result;
		} else if (b.containsPoint(this.x, this.y)) {
			result.x = this.x;
			result.y = this.y;
		} else if (this.containsPoint(b.x, b.y)) {
			result.x = b.x;
			result.y = b.y;
		} else if (this.x <= b.x && b.x <= this.x + this.width && b.y <= this.y && this.y <= b.y + b.height) {
			result.x = b.x;
			result.y = this.y;
		} else if (this.y <= b.y && b.y <= this.y + this.height && b.x <= this.x && this.x <= b.x + b.width) {
			result.x = this.x;
			result.y = b.y;
		} else {
			return null;
		}

		if (b.containsPoint(this.x + this.width, this.y + this.height)) {
			result.width = this.x + this.width - result.x;
			result.height = this.y + this.height - result.y;

			// A zero or negative size is raised to 1. Rectangles that only touch, such as
			// (0,0,10,10) and (10,0,10,10), give a strip 1 wide at x = 10.
			result.width = result.width > 0 ? result.width : 1;
			result.height = result.height > 0 ? result.height : 1;
		} else if (this.containsPoint(b.x + b.width, b.y + b.height)) {
			result.width = b.x + b.width - result.x;
			result.height = b.y + b.height - result.y;

			result.width = result.width > 0 ? result.width : 1;
			result.height = result.height > 0 ? result.height : 1;
		} else if (this.x <= b.x + b.width && b.x + b.width <= this.x + this.width && b.y <= this.y + this.height && this.y + this.height <= b.y + b.height) {
			result.width = b.x + b.width - result.x;
			result.height = this.y + this.height - result.y;

			result.width = result.width > 0 ? result.width : 1;
			result.height = result.height > 0 ? result.height : 1;
		} else if (this.y <= b.y + b.height && b.y + b.height <= this.y + this.height && b.x <= this.x + this.width && this.x + this.width <= b.x + b.width) {
			result.width = this.x + this.width - result.x;
			result.height = b.y + b.height - result.y;

			result.width = result.width > 0 ? result.width : 1;
			result.height = result.height > 0 ? result.height : 1;
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * Edges are inclusive, so a point on the right or bottom edge counts as inside.
	 */
	public boolean containsPoint(float x, float y) {
		return this.x <= x && this.y <= y && x <= this.x + this.width && y <= this.y + this.height;
	}

	public boolean containsRect(IntRect b) {
		return this.x <= b.x && this.y <= b.y && b.x + b.width <= this.x + this.width && b.y + b.height <= this.y + this.height;
	}

	public void copyFrom(IntRect src) {
		this.x = src.x;
		this.y = src.y;
		this.width = src.width;
		this.height = src.height;
	}

	public void set(float x, float y, float width, float height){

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

	}

	public float getArea(){
		
		return this.width * this.height;
		
	}
	
	public float getY(){
		
		return this.y;
		
	}
	
	public float getBottom(){
		
		return this.y + this.height;
		
	}
	
	public float getX(){
		
		return this.x;
		
	}
	
	public float getRight(){
		
		return this.x + this.width;
		
	}
	
	@Override
	public String toString(){
		
		return "x=" + this.x + ", y=" + this.y + ", width=" + this.width + ", height=" + this.height;
		
	}
	
}
