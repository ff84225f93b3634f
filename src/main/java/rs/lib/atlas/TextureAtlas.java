/*
 * Maps names to rectangles inside one texture and hands out regions or image sprites for them, by
 * exact name or by name prefix. Each lookup wraps the stored rectangle in a new TextureRegion on
 * the shared texture. The atlas owns the texture and disposes it in dispose().
 */
package rs.lib.atlas;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import rs.lib.Log2;
import rs.lib.render.BaseTexture;
import rs.lib.render.ImageSprite;
import rs.lib.render.IntRect;
import rs.lib.render.TextureRegion;

public class TextureAtlas {
	private BaseTexture texture;
	private Map<String, IntRect> regions;

	/**
	 * The map is kept by reference, so later changes to it are seen by every lookup.
	 */
	public TextureAtlas (@NonNull BaseTexture baseTextureTexture, @NonNull Map<String, IntRect> regions) {
		this.texture = baseTextureTexture;
		this.regions = regions;
	}

	public void dispose () {
		texture.dispose();
		texture = null;
		regions = null;
	}

	/**
	 * Returns null when the name has no region, and names the sprite after the lookup key.
	 */
	public ImageSprite createImage (String name) {
		TextureRegion region = getRegion(name);
		ImageSprite image = null;
		if (region == null) return null;
		image = new ImageSprite(region);
		image.name = name;
		return image;
	}

	/**
	 * A missing name throws when Log2.isBeta is set and returns null otherwise.
	 */
	public TextureRegion getRegion (String name) {
		IntRect rect = regions.get(name);
		TextureRegion region = null;
		if (rect == null) {
			if (Log2.isBeta) throw new RuntimeException("BETA, region not found, name=" + name);
		}
		else
			region = new TextureRegion(texture, rect);
		return region;
	}

	public TextureRegion[] getRegions (String namePrefix) {
		return collectRegions(namePrefix, null);
	}

	/**
	 * New regions are appended after whatever out already holds, and the returned array contains
	 * all of out, with the old entries first.
	 */
	public TextureRegion[] collectRegions (String namePrefix, ArrayList<TextureRegion> out) {
		if (out == null) out = new ArrayList<TextureRegion>();
		ArrayList<String> names = findNamesWithPrefix(namePrefix);
		for (String name: names) {
			TextureRegion region = getRegion(name);
			out.add(region);
		}
		return out.toArray(new TextureRegion[]{});
	}

	/**
	 * Matches names that start with the prefix, and an empty prefix matches every name. The sort
	 * compares character by character, ignoring case and not numerically: "frame10", "Frame2" and
	 * "frame1" come out as "frame1", "frame10", "Frame2".
	 */
	public ArrayList<String> findNamesWithPrefix(String namePrefix) {
		ArrayList<String> out = new ArrayList<String>();
		Set<String> keys = regions.keySet();
		for (String name: keys) {
			if (name.indexOf(namePrefix) == 0) {
				out.add(name);
			}
		}
		Collections.sort(out, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				String first = (String)o1;
				String second = (String)o2;
				return compareNames(first, second);
			}

			public int compareNames (String first, String second) {
				int out = 0;
				if (first == null && second == null) {
					out = 0;
				} else if (first == null) {
					out = -1;
				} else if (second == null) {
					out = 1;
				} else {
					out = first.compareToIgnoreCase(second);;
				}
				return out;
			}
		});
		return out;
	}
	
	public BaseTexture getTexture () {
		return texture;
	}

	public IntRect getRect (String name) {
		return regions.get(name);
	}
}
