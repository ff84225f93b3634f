package rs.lib.render;

/**
 * Region of a base texture. When no bounds are given, the whole texture is used.
 * 
 */
public class TextureRegion {
	
	protected BaseTexture texture;
	private IntRect bounds;
	
	/**
	 * Create instance of this class. 
	 * 
	 * @param texture the base texture
	 * @param bounds region of the texture, or null for the whole texture
	 */
	public TextureRegion(BaseTexture texture, IntRect bounds) {
		this.texture = texture;
		this.bounds = bounds;
	}
	
	public IntRect getBounds () {
		// Resolved lazily; the bounds stay null while the texture still reports a size of -1, and
		// the result is cached after that.
		if (bounds == null) {
			int w = texture.getWidth();
			int h = texture.getHeight();
			if (w != -1 && h != -1) {
				bounds = new IntRect(0, 0, w, h);
			}
		}
		
		return bounds;
	}
	
	public long readPixel (int x, int y) {
		// Bounds are resolved through getBounds; the local point is shifted by the region's
		// origin.
		IntRect b = getBounds();
		x += b.x;
		y += b.y;
		return texture.readPixel(x, y);
	}

	public BaseTexture getTexture() {
		return texture;
	}

}
