/*
 * Turns a flatbuffer atlas tree plus its texture into display objects: images, sprite sheets and
 * containers whose regions all point into the one atlas texture. The constructor indexes named
 * nodes once. buildDisplayObject looks up a name and builds that subtree, while getRoot builds the
 * whole tree from the root node and caches it. Node fields carry fixed meanings here: checksum is
 * the node type, version the name, format and imagePath the x and y position, label and source the
 * pivot, and author the rotation. The description field decides whether a node is indexed by name
 * and whether it is left out of its parent's container.
 */
package rs.lib.atlas;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.Log2;
import rs.lib.texture.flatbuffers.AtlasMeta;
import rs.lib.texture.flatbuffers.TextureAtlasInfo;
import rs.lib.render.BaseTexture;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.IntRect;
import rs.lib.render.SpriteSheet;
import rs.lib.render.TextureRegion;
import rs.lib.util.CoreUtil;

public class SpriteTreeBuilder {
	public float scale = 1;
	private DisplayObjectContainer root;
	private TextureAtlasInfo rootNode;
	private boolean disposed;
	private HashMap<String, TextureAtlasInfo> nodesByName;

	private BaseTexture atlas;

	/**
	 * Only the root's descendants are indexed, and the root node itself is never registered by
	 * name. The builder takes over the texture and disposes it in dispose().
	 */
	public SpriteTreeBuilder (BaseTexture texture, TextureAtlasInfo tree) {
		rootNode = tree;
		atlas = texture;
		nodesByName = new HashMap<String, TextureAtlasInfo>();
		int n = tree.getChildCount();
		for (int i = 0; i < n; i++) {
			TextureAtlasInfo node = tree.getChild(i);
			registerNodes(node);
		}
	}
	
	/**
	 * After this, buildDisplayObject logs and returns null because nodesByName is null, and
	 * getAtlas() returns null.
	 */
	public void dispose () {
		disposed = true;
		if (nodesByName != null) {
			nodesByName.clear();
			nodesByName = null;
		}
		root = null;
		
		atlas.dispose();
		atlas = null;
	}
	
	/**
	 * Visits children before the node itself, so with duplicate names the last one visited wins: a
	 * parent overwrites a child of the same name, and a later sibling overwrites an earlier one. A
	 * node is indexed only if its description parses as "true", ignoring case; null or any other
	 * text leaves it out.
	 */
	private void registerNodes (TextureAtlasInfo node) {
		int n = node.getChildCount();
		for (int i = 0; i < n; i++) {
			TextureAtlasInfo childNode = node.getChild(i);
			registerNodes(childNode);
		}

		String visible = node.getDescription();
		boolean ok = Boolean.parseBoolean(visible);
		if (ok) {
			nodesByName.put(node.getVersion(), node);
		}
	}

	/**
	 * Each call builds a fresh object tree from the indexed node and nothing is cached, so two
	 * calls with the same name give two independent objects.
	 */
	public DisplayObject buildDisplayObject (String symbolName) {
		if (nodesByName == null) {
			Log2.error("mySymbolNameToNode is null");
			return null;
		}
		DisplayObject out;
		TextureAtlasInfo node = nodesByName.get(symbolName);
		if (node == null) {
			Log2.error("SpriteTree.buildDobForKey(), node not found, key=" + symbolName);
			return null;
		}
		out = buildNode(node);
		return out;
	}
	
	public TextureRegion[] buildTextures (String key) {
		if (nodesByName == null) {
			Log2.error("buildTexturesForKey(), mySymbolNameToNode is null");
		}
		TextureAtlasInfo node = nodesByName.get(key);
		if (node == null) {
			Log2.error("SpriteTree.buildTexturesForKey(), node not found, key=" + key);
			return null;
		}
		ArrayList<TextureRegion> list = buildTexturesForNode(node);
		return list.toArray(new TextureRegion[list.size()]);
	}

	/**
	 * Built on the first call and cached, so later calls return the same container.
	 */
	public DisplayObjectContainer getRoot () {
		if (root == null) {
			root = (DisplayObjectContainer)buildNode(rootNode);
		}
		return root;
	}

	/**
	 * The AtlasMeta's key, value, type and unit strings hold the x, y, width and height of the
	 * cell in the atlas texture.
	 */
	private TextureRegion buildRegion(AtlasMeta node) {
		float x = CoreUtil.parseFloatOrNaN(node.getKey());
		float y = CoreUtil.parseFloatOrNaN(node.getValue());
		float w = CoreUtil.parseFloatOrNaN(node.getType());
		float h = CoreUtil.parseFloatOrNaN(node.getUnit());
		IntRect bounds = new IntRect(x, y, w, h);
		TextureRegion region = new TextureRegion(atlas, bounds);
		return region;
	}

	/**
	 * Returns null, after logging, when the node or its region meta is missing. Pivot values that
	 * parse to NaN are ignored, but x and y are set even when they parse to NaN.
	 */
	private ImageSprite buildImage (TextureAtlasInfo node) {
		ImageSprite o = null;
		if (node == null) {
			Log2.error("SpriteTree.buildImage(), node missing");
		} else if (node.getMeta() == null) {
			Log2.error("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped");
		} else {
			TextureRegion region = buildRegion(node.getMeta());
			o = new ImageSprite(region);
			o.name = null;
			if (node.getVersion() != null) o.name = node.getVersion();
			o.setX(CoreUtil.parseFloatOrNaN(node.getFormat()));
			o.setY(CoreUtil.parseFloatOrNaN(node.getImagePath()));
			if (node.getLabel() != null) {
				float px = CoreUtil.parseFloatOrNaN(node.getLabel());
				if (!Float.isNaN(px)) {
					o.setPivotX(px);
				}
			}
			if (node.getSource() != null) {
				float py = CoreUtil.parseFloatOrNaN(node.getSource());
				if (!Float.isNaN(py)) {
					o.setPivotY(py);
				}
			}
		}
		return o;
	}

	/**
	 * Any type other than "image" or "movieClip", including none, becomes a container. Its
	 * position is set only when format is present, and pivot and rotation only when they parse to
	 * a number.
	 */
	private DisplayObject buildNode (TextureAtlasInfo node) {
		if (node.getChecksum() != null) {
			String nodeType = node.getChecksum();
			if ("image".equals(nodeType)) {
				return buildImage(node);
			} else if ("movieClip".equals(nodeType)) {
				return buildMovieClip(node);
			}
		}
		DisplayObjectContainer o = new DisplayObjectContainer();
		o.name = null;
		if (node.getVersion() != null) {
			o.name = node.getVersion();
		}
		if (node.getFormat() != null) {
			o.setX(CoreUtil.parseFloatOrNaN(node.getFormat()));
			o.setY(CoreUtil.parseFloatOrNaN(node.getImagePath()));
		}
		if (node.getLabel() != null) {
			float px = CoreUtil.parseFloatOrNaN(node.getLabel());
			if (!Float.isNaN(px)) {
				o.setPivotX(px);
			}
		}
		if (node.getSource() != null) {
			float py = CoreUtil.parseFloatOrNaN(node.getSource());
			if (!Float.isNaN(py)) {
				o.setPivotY(py);
			}
		}
		if (node.getAuthor() != null) {
			float r = CoreUtil.parseFloatOrNaN(node.getAuthor());
			if (!Float.isNaN(r)) {
				o.setRotation(r);
			}
		}
		int n = node.getChildCount();
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				TextureAtlasInfo childNode = node.getChild(i);
				// Children with any description, including "false", are left out of the container,
				// and children that build to null are skipped rather than added.
				if (childNode.getDescription() != null) continue;
				DisplayObject child = buildNode(childNode);
				if (child == null) continue;
				o.addChild(child);
			}
		}
		return o;
	}

	/**
	 * The frames are the node's region metas, kept in their stored order.
	 */
	private SpriteSheet buildMovieClip (TextureAtlasInfo node) {
		SpriteSheet o;
		if (node == null) {
			Log2.error("SpriteTree.buildMovieClip(), node missing");
			o = null;
		} else {
			ArrayList<TextureRegion> list = buildTexturesForNode(node);
			o = new SpriteSheet(list.toArray(new TextureRegion[list.size()]));
			o.name = node.getVersion();
			o.setX(CoreUtil.parseFloatOrNaN(node.getFormat()));
			o.setY(CoreUtil.parseFloatOrNaN(node.getImagePath()));
			if (node.getLabel() != null) {
				float px = CoreUtil.parseFloatOrNaN(node.getLabel());
				if (!Float.isNaN(px)) {
					o.setPivotX(px);
				}
			}
			if (node.getSource() != null) {
				float py = CoreUtil.parseFloatOrNaN(node.getSource());
				if (!Float.isNaN(py)) {
					o.setPivotY(py);
				}
			}
		}

		return o;
	}

	/**
	 * With no meta entries, the single getMeta() region becomes the only frame; otherwise each
	 * indexed meta becomes one frame. Returns null only when node is null, and for a non-null node
	 * the list is never empty, since the single-region branch always adds one frame.
	 */
	private ArrayList<TextureRegion> buildTexturesForNode(TextureAtlasInfo node) {
		ArrayList<TextureRegion> out = null;
		if (node == null) {
			Log2.error("SpriteTree.buildTexturesForNode(), node missing");
		} else {
			out = new ArrayList<TextureRegion> ();
			int n = node.getMetaCount();
			if (n == 0) {
				AtlasMeta nodeRegion = node.getMeta();
				float x = CoreUtil.parseFloatOrNaN(nodeRegion.getKey());
				float y = CoreUtil.parseFloatOrNaN(nodeRegion.getValue());
				float w = CoreUtil.parseFloatOrNaN(nodeRegion.getType());
				float h = CoreUtil.parseFloatOrNaN(nodeRegion.getUnit());
				IntRect bounds = new IntRect(x, y, w, h);
				TextureRegion region = new TextureRegion(atlas, bounds);
				out.add(region);
			} else {
				for (int i = 0; i < n; i++) {
					AtlasMeta atlasMeta = node.getMeta(i);
					float x = CoreUtil.parseFloatOrNaN(atlasMeta.getKey());
					float y = CoreUtil.parseFloatOrNaN(atlasMeta.getValue());
					float w = CoreUtil.parseFloatOrNaN(atlasMeta.getType());
					float h = CoreUtil.parseFloatOrNaN(atlasMeta.getUnit());
					IntRect bounds = new IntRect(x, y, w, h);
					TextureRegion region = new TextureRegion(atlas, bounds);
					out.add(region);
				}
			}
		}
		return out;
	}

	public BaseTexture getAtlas () {
		return atlas;
	}

	/**
	 * Alias of buildDisplayObject, as is createSymbol below.
	 */
	public DisplayObject buildDob(String symbolName) {
		return buildDisplayObject(symbolName);
	}

	public DisplayObject createSymbol(String symbolName) {
		return buildDisplayObject(symbolName);
	}

	/**
	 * Returns the same texture as getAtlas().
	 */
	public BaseTexture getTexture() {
		return atlas;
	}
}
