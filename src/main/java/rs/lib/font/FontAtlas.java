/*
 * Packs glyph bitmaps left to right into the atlas rectangle named "reserved", wrapping to a new
 * row when the next bitmap would reach the region's right edge, and keeps one GlyphCache per
 * TextStyle. init must run before packBitmap or getGlyphMap is used, since it sets the region, the
 * writer, the texture and the cursor. When the atlas texture fires its changed signal, the cursor
 * returns to the region's top-left, every cache drops its glyph texture regions, and reloadEvent
 * tells listeners such as TextField to lay out again.
 */
package rs.lib.font;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.HashMap;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.atlas.TextureAtlas;
import rs.lib.render.BaseTexture;
import rs.lib.render.IntRect;
import rs.lib.render.TextureManager;

/** ********************************************************************
 *                                                                   *
 * class FontAtlas                                                   *
 *                                                                   *
 * packs rendered glyphs into the reserved region of an atlas texture *
 *                                                                   *
 *********************************************************************/
public class FontAtlas {
	
	private TextureManager writer;
	private int cursorX, cursorY;
	private BaseTexture texture;
	private int regionWidth, regionLeft;
	private int regionTop;
	/**
	 * Rewinding the cursor before invalidating the caches means glyphs requested again afterwards
	 * are packed from the region start instead of after the old, discarded placements.
	 */
	private EventListener reloadListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			Log2.debug("FontAtlas.onTextureReload()");
			cursorX = regionLeft;
			cursorY = regionTop;
			rowHeight = 0;  
			
			for (GlyphCache glyphMap: glyphMaps.values()) {
				glyphMap.invalidate();
			}
			reloadEvent.dispatch(null);
		}
		
	};
	public final Signal reloadEvent = new Signal();
	/**
	 * TextStyle declares no equals or hashCode, so lookups go by instance: two styles with the
	 * same font and size still get separate caches.
	 */
	private HashMap<TextStyle, GlyphCache> glyphMaps = new HashMap<TextStyle, GlyphCache>();
	private int rowHeight = 0; 

	
	public void init (TextureManager writer, TextureAtlas atlas) {
		
		IntRect reservedFrame = atlas.getRect("reserved");
		
		this.regionLeft = (int) reservedFrame.x;
		this.regionTop = (int) reservedFrame.y;
		this.regionWidth = (int) reservedFrame.width;
		
		this.writer = writer;
		this.texture = atlas.getTexture();
		cursorX = regionLeft;
		cursorY = regionTop;
		// Reset together with the cursor so the first row's height comes only from bitmaps packed
		// after init.
		rowHeight = 0;  // height of row of glyphs that use the same row of atlas texture
		texture.changed.add(reloadListener);
	}

	
	public GlyphCache getGlyphMap (TextStyle textStyle) {
		GlyphCache glyphMap = glyphMaps.get(textStyle);
		if (glyphMap == null) {
			glyphMap = new GlyphCache(this, textStyle);
			glyphMaps.put(textStyle, glyphMap);
		}
		return glyphMap;
	}


	public BaseTexture getTexture () {
		return texture;
	}

	public Pair<Integer, Integer> packBitmap (Bitmap bitmap) {
		
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		
		// The +1 leaves a one-pixel gap after each bitmap; e.g. with regionLeft 0, regionWidth 256
		// and cursorX 250, a 5-pixel bitmap gives 250+5+1 = 256 >= 256, so it moves to the next
		// row.
		if ((cursorX + w + 1) >= (regionLeft + regionWidth)) { 
			
			cursorX = regionLeft;
			// The next row starts one pixel below the tallest bitmap of the finished row.
			cursorY += rowHeight + 1; 
			rowHeight = 0;
		} 

		writer.uploadSubImage(texture, cursorX, cursorY, bitmap);
		
		// The top-left where the bitmap was written, which GlyphCache.createTexture uses as the
		// texture region origin.
		Pair<Integer,Integer> location = new Pair<Integer, Integer>(cursorX, cursorY);
		
		cursorX += w + 1;
		rowHeight = Math.max(h, rowHeight);
		
		return location;
	}
}
