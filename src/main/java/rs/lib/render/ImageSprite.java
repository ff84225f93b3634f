package rs.lib.render;

import rs.lib.color.ColorTransform;

/**
 * Image sprite
 * 
 */
public class ImageSprite extends DisplayObjectContainer {

	public static final int BLEND_NORMAL = 0;
	public static final int BLEND_SCREEN = 1;

	/**
	 * Four vertices times four channels; every vertex starts with a full color scale and no cover
	 * color.
	 */
	protected float[] myLights = new float[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	protected float[] myCovers = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	public int blendMode;
	
	/**
	 * Filtering. See FILTER_X constants for values possible.
	 */
	public int filtering = FILTER_DEFAULT;

	public static final int FILTER_DEFAULT = -1;
	public static final int FILTER_NEAREST = 0;
	public static final int FILTER_BILINEAR = 1;
	public static final int FILTER_TRILINEAR = 2;


	/**
	 * If true sprite keep its aspect ratio when width setter
	 * used.
	 */
	public boolean keepAspectRatio = false;
	
	protected float[] myVertices = null;
	
	protected TextureRegion myTexture;

	/**
	 * Create image sprite from texture region
	 * 
	 * @param texture the `rs.lib.render.TextureRegion` for this sprite
	 */
	public ImageSprite(TextureRegion texture) {
		this(texture, false);
	}
	
	/**
	 * Create image sprite from texture region.
	 * 
	 * @param texture the `rs.lib.render.TextureRegion` for this sprite
	 * @param freeze if true the texture scale is not applied to the sprite
	 */
	public ImageSprite(TextureRegion texture, boolean freeze) {
		super();
		
		// ColorRect subclasses may be built without a texture; every other sprite needs one, since
		// getWidth and getHeight read its bounds.
		if (!(this instanceof ColorRect) && texture == null) {
			throw new RuntimeException("texture is null, name=" + name + ", parent=" + (parent != null ? parent + "/"
					+ parent.name : parent));
		}

		
		myTexture = texture;
		this.blendMode = BLEND_NORMAL;
		myRenderable = true;
		
		// With freeze false the texture scale becomes the sprite scale, so a texture with scale 2
		// shows twice as large; with freeze true the scale stays as the parent constructor set it.
		if (texture != null && !freeze) {
			float scale = texture.getTexture().scale;
			setScaleX(scale);
			setScaleY(scale);
		}
	}
	
	public void setTexture(TextureRegion texture) {
		myTexture = texture;
	}
	
	/**
	 * Sets vertex color transformation
	 * 
	 * @param index 
	 *            vertex index, clockwise direction starting from 0 (top left) to
	 *            3 (bottom/left).
	 * @param v
	 *            Vector of 8 values, v[0], v[1], v[2], v[3] are a color scale
	 *            and v[4], v[5], v[6], v[7] - cover color.
	 */
	public void setVertexColorTransform(int index, float[] v) {
		// Each vertex owns four consecutive slots, so vertex 2 writes indices 8 to 11 of both
		// arrays.
		int i = index * 4;
		myLights[i + 0] = v[0];
		myLights[i + 1] = v[1];
		myLights[i + 2] = v[2];
		myLights[i + 3] = v[3];
		myCovers[i + 0] = v[4];
		myCovers[i + 1] = v[5];
		myCovers[i + 2] = v[6];
		myCovers[i + 3] = v[7];
	}
	
	/**
	 * Sets vertex position.
	 * 
	 * @param index 
	 *            vertex index, clockwise direction starting from 0 (top left) to
	 *            3 (bottom/left).
	 * @param x
	 *            X coordinate of the vertex.
	 * @param y
	 *            Y coordinate of the vertex.
	 */
	public void setVertexPosition(int index, float x, float y) {
		// The vertex array is created on first use; until then it stays null.
		if (this.myVertices == null) {
			this.myVertices = new float[8];
		}
		// Two floats per vertex, so vertex 3 writes indices 6 and 7.
		myVertices[index * 2 + 0] = x;
		myVertices[index * 2 + 1] = y;
	}
	
	/**
	 * Define all 4 vertex coordinates.
	 * 
	 * @param width the width of the sprite
	 * @param height the height of the sprite
	 */
	public void setSize (float width, float height) {
		setVertexPosition(0, 0, 0);
		setVertexPosition(1, width, 0);
		setVertexPosition(2, width, height);
		setVertexPosition(3, 0, height);
	}
	
	public void setWidth(float width) {
		float scale = 1;
		// A zero width would divide by zero, so the height is then kept unscaled.
		if (keepAspectRatio && getWidth() != 0) {
			scale = width / getWidth();
		}
		// Example: current size 100x50 with keepAspectRatio, new width 200 gives scale 2 and
		// height 100.
		float height = getHeight() * scale;
		// Vertex 0 is not set here; if the array was just created it stays at the origin because
		// new float arrays are zero.
		setVertexPosition(1, width, 0);
		setVertexPosition(2, width, height);
		setVertexPosition(3, 0, height);

	}
	
	public float getWidth() {
		IntRect bounds = myTexture.getBounds();
		if (bounds == null) return 0;
		float scaleX = getScaleX();
		// The absolute value keeps the width positive when the sprite is mirrored with a negative
		// scale.
		return Math.abs(bounds.width * scaleX);
	}

	public void setHeight(float height) {
		float width = getWidth();
		setVertexPosition(0, 0, 0);
		setVertexPosition(1, width, 0);
		setVertexPosition(2, width, height);
		setVertexPosition(3, 0, height);
	}
	
	public float getHeight() {
		IntRect bounds = myTexture.getBounds();
		if (bounds == null) return 0;
		float scaleY = getScaleY();
		return Math.abs(bounds.height * scaleY);
	}
	
	/**
	 * Returns `rs.lib.render.TextureRegion` associated with this sprite.
	 * 
	 * @return the texture
	 */
	public TextureRegion getTexture () {
		return myTexture;
	}

	/**
	 * Sprites always take part in hit testing.
	 */
	@Override
	public boolean wantHitTest() {
		return true;
	}

	@Override
	public boolean hitTest(float x, float y) {
		boolean hit = super.hitTest(x, y);
		if (!hit) {
			float w = getWidth();
			float h = getHeight();
			
			// Unscaled texture bounds replace the scaled size, because the point is already in
			// local coordinates.
			if (myTexture != null) {
				IntRect bounds = myTexture.getBounds();
				if (bounds != null) {
					w = bounds.width;
					h = bounds.height;
				}
			}
			// Edges are excluded: a point exactly on x == 0 or x == w is not a hit.
			hit = x > 0 && x < w + 0 && y > 0 && y < h + 0;
		}
		return hit;
	}

	public float[] debugGetLights () {
		return myLights;
	}

	public float[] debugGetCovers () {
		return myCovers;
	}
	

	/**
	 * Sets vertex color.
	 * 
	 * @param index vertex index, clockwise direction starting from 0 (top left) to 3 (bottom/left).
	 * @param rgb color in 0xrrggbb form, the cover color is reset.
	 */
	public void setVertexColor (int index, int rgb) {
		int i = index * 4;
		// Each channel is mapped to 0..1; for example 0x80 gives about 0.502. Alpha is always
		// reset to 1.
		myLights[i + 0] = ((rgb >>> 16) & 0xff) / 255f;
		myLights[i + 1] = ((rgb >> 8) & 0xff) / 255f;
		myLights[i + 2] = (rgb & 0xff) / 255f;
		myLights[i + 3] = 1;

		myCovers[i + 0] = 0;
		myCovers[i + 1] = 0;
		myCovers[i + 2] = 0;
		myCovers[i + 3] = 0;
	}
	
	
	public int getFiltering () {
		// Nearest is the fallback when the texture also has no filter or the sprite has no
		// texture.
		int filter = FILTER_NEAREST;
		if (this.filtering == FILTER_DEFAULT) {
			if (myTexture != null) {
				BaseTexture t = myTexture.getTexture();
				if (t.minFilter != FILTER_DEFAULT) {
					filter = t.minFilter;
				}
			}
		}
		else {
			filter = this.filtering;
		}
		return filter;
	}

	
	@Override
	public void updateColorTransform () {
		float[] ct = null;
		
		// Three cases: no parent transform uses the own transform, no own transform uses the
		// parent's, and when both exist they are combined into a reused array.
		float[] ccct = parent != null ? parent.getCompositeColorTransform() : null;
		if (ccct == null) {
			ct = myColorTransform;
			myCompositeColorTransform = null;
		}
		else if (myColorTransform == null) {
			ct = ccct;
			myCompositeColorTransform = null;
		}
		else {
			if (myCompositeColorTransform == null) {
				myCompositeColorTransform = ColorTransform.createIdentity();
			}
			ct = ColorTransform.concatInto(myColorTransform, ccct, myCompositeColorTransform);
		}
		
		myColorTransformInvalid = false;
		
		// When no transform applies, the vertex colors keep their previous values.
		if (ct != null) {
			setVertexColorTransform(0, ct);
			setVertexColorTransform(1, ct);
			setVertexColorTransform(2, ct);
			setVertexColorTransform(3, ct);
		}
	}
	
	public long readPixel (int x, int y) {
		// The coordinates are relative to the texture region.
		return myTexture.readPixel(x, y);
	}
}
