/*
 * Loads a sprite atlas from two files that share one base path: a PNG texture and a .bin
 * flatbuffer describing the sprite tree. doInit adds one child task for each file to this
 * composite task. When the composite finishes, doFinish pairs the loaded texture with the parsed
 * tree in a SpriteTreeBuilder, which getSpriteTree then returns. From then on the builder owns the
 * texture.
 */
package rs.lib.atlas;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

import rs.lib.Log2;
import rs.lib.texture.flatbuffers.FlatBufferLoader;
import rs.lib.texture.flatbuffers.TextureAtlasInfo;
import rs.lib.render.BaseTexture;
import rs.lib.render.BaseTextureLoadTask;
import rs.lib.render.RenderContext;
import rs.lib.render.TextureWrapper;
import rs.lib.task.TaskEvent;

public class SpriteTreeLoadTask extends SpriteTreeTask {
	private boolean fromAssets;

	private TextureWrapper textureLoader;
	private FlatBufferLoader<TextureAtlasInfo> treeLoader;
	private TextureAtlasInfo dobTree;
	private String path;

	public SpriteTreeLoadTask (RenderContext renderer, String path) {
		this(renderer, path, true);
	}

	/**
	 * fromAssets goes only to the texture loader; the tree loader gets just the path. The renderer
	 * is checked only after super() has already stored it.
	 */
	public SpriteTreeLoadTask (RenderContext renderer, String path, boolean fromAssets) {
		super(renderer);
		if (renderer == null) throw new RuntimeException("renderer missing");
		this.path = path;
		this.fromAssets = fromAssets;
	}
	
	@Override
	protected void doInit () {
		// A disposed renderer cancels the task before any child is created, which leaves
		// treeLoader null, and doFinish checks for that.
		if (renderer.isDisposed()) {
			cancel();
			return;
		}
		String texturePath = path + ".png";
		String treePath = path + ".bin";
		textureLoader = new BaseTextureLoadTask(renderer, texturePath, fromAssets);
		add(textureLoader);
		treeLoader = new FlatBufferLoader<TextureAtlasInfo>(
				treePath,
				new FlatBufferLoader.Parser() {
					@Override
					public Table parse(ByteBuffer wrap) {
						return readAtlasInfo(wrap);
					}

					public TextureAtlasInfo readAtlasInfo(ByteBuffer wrap) {
						return TextureAtlasInfo.fromBuffer(wrap);
					}
				});
		add(treeLoader);
	}
	
	@Override
	public void doFinish (TaskEvent e) {
		super.doFinish(e);
		if (isCancelled() || treeLoader == null) return;
		dobTree = treeLoader.getTable();
		if (dobTree == null) {
			Log2.error("dob tree missing");
		}
		if (myError != null)
			super.doFinish(e);
		else {
			BaseTexture texture = textureLoader.getTexture();
			// Set before the builder takes over the texture.
			texture.minFilter = 2;
			spriteTree = new SpriteTreeBuilder(texture, dobTree);
			// Drops the loader reference, so the texture is now reachable only through the
			// builder.
			textureLoader = null;
		}
	}

	@Override
	public SpriteTreeBuilder getSpriteTree() {
		return spriteTree;
	}

	@Override
	public String toString () {
		return super.toString() + ", path=" + path;
	}
}
