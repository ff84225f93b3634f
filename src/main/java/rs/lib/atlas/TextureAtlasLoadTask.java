/*
 * Loads a texture atlas as a composite task. doInit builds an inner CompositeTask that holds a
 * texture load for the .png image, created only when fileFormat is "png", and a FlatBufferLoader
 * for the .bin region table, and adds that inner task as a child. When both loads end without
 * cancellation or error, finishListener adds a placeholder CallbackTask and posts work to the load
 * context's host. That work builds the TextureAtlas from the texture and the parsed regions, drops
 * the data loader and marks the placeholder done. requestAtlas hands back the built atlas, or
 * builds it on the spot if the texture loaded but no atlas exists yet.
 */
package rs.lib.atlas;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import rs.lib.Constants2;
import rs.lib.Log2;
import rs.lib.texture.flatbuffers.AtlasFile;
import rs.lib.texture.flatbuffers.AtlasRegion;
import rs.lib.texture.flatbuffers.FlatBufferLoader;
import rs.lib.render.BaseTexture;
import rs.lib.render.BaseTextureLoadTask;
import rs.lib.render.IntRect;
import rs.lib.render.RenderContext;
import rs.lib.render.TextureWrapper;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;

public class TextureAtlasLoadTask extends CompositeTask {
	/**
	 * Copied into the base texture's minFilter when the atlas is built.
	 */
	public int filterMode = 0;
	/**
	 * -1 means no prefix directory; any other value indexes Constants2.pathPrefixes in doInit and
	 * is also copied into the texture's pendingId.
	 */
	public int pathPrefixIndex = -1;
	/**
	 * Copied into the base texture's scale when the atlas is built.
	 */
	public float scale = 1;
	public String fileFormat = "png";
	public boolean premultiplied = false;
	private String texturePath;
	private CompositeTask atlasTasks;
	private TextureWrapper textureTask;
	private FlatBufferLoader<AtlasFile> dataTask;
	/**
	 * Null until buildAtlas runs, either on the host in finishListener or inside notifyReady.
	 */
	private TextureAtlas atlas;
	private boolean fromAssets;
	/**
	 * Reset on each doInit; it stays null when fileFormat is not "png", and then no texture task
	 * is created.
	 */
	private String pngPath;
	private RenderContext loadContext;

	/**
	 * Loads from assets by default.
	 */
	public TextureAtlasLoadTask(RenderContext loadContext, String path) {
		this(loadContext, path, true);
	}

	public TextureAtlasLoadTask(RenderContext loadContext, String path, boolean fromAssets) {
		setPath(path);
		this.fromAssets = fromAssets;
		this.loadContext = loadContext;
	}

	public void setPath(String path) {
		this.texturePath = path;
		this.setName("TextureAtlasLoadTask, path=" + (texturePath));
	}

	/**
	 * With a null path nothing is added, so the task gets no children; a disposed load context
	 * cancels the task instead of loading.
	 */
	@Override
	protected void doInit() {
		pngPath = null;
		if (texturePath == null) {
			return;
		}

		if (loadContext.isDisposed()) {
			this.cancel();
			return;
		}

		String path = this.texturePath;

		atlasTasks = new CompositeTask();

		String atlasPath = null;
		String imageDir = null;
		// Example with pathPrefixIndex 0 and path "a/b/atlas": imageDir is "a/b" and atlasPath
		// becomes "a/b/" + pathPrefixes[0] + "/atlas". A path with no slash only gets the prefix
		// directory put in front.
		if (pathPrefixIndex != -1) {
			int i = path.lastIndexOf("/");
			if (i != -1) {
				imageDir = path.substring(0, i);
				atlasPath = path.substring(i + 1);
			} else {
				atlasPath = path;
			}
			atlasPath = Constants2.pathPrefixes[pathPrefixIndex] + "/" + atlasPath;
			if (imageDir != null) {
				atlasPath = imageDir + "/" + atlasPath;
			}
		}

		// This compares contents, so any string equal to "png" selects the png image; any other
		// value loads no texture.
		if ("png".equals(fileFormat)) {
			pngPath = (atlasPath != null ? atlasPath : path) + ".png";
		}

		if (pngPath != null) {
			textureTask = new BaseTextureLoadTask(loadContext, pngPath, fromAssets);
			atlasTasks.add(textureTask);
		}

		// The .bin name is built from the same base as the image name. The result is never null,
		// so the data loader is added whenever this line is reached.
		atlasPath = (atlasPath != null ? atlasPath : path) + ".bin";
		if (atlasPath != null) {
			dataTask = new FlatBufferLoader<AtlasFile>(atlasPath, new FlatBufferLoader.Parser<AtlasFile>() {
				@Override
				public AtlasFile parse(ByteBuffer buffer) {
					return toAtlasFile(buffer);
				}

                public AtlasFile toAtlasFile(ByteBuffer buffer) {
                    AtlasFile af = AtlasFile.fromBuffer(buffer);
                    return af;
                }
            });
			atlasTasks.add(dataTask);
		}

		// The callback fires when the inner composite ends, which happens after both child loads.
		atlasTasks.onFinishCallback = finishListener;

		add(atlasTasks);
	}

	private Task2.FinishCallback finishListener = new Task2.FinishCallback() {

		@Override
		public void onFinish(TaskEvent event) {
			// On cancel or error nothing is built and no placeholder is added.
			if (atlasTasks.isCancelled() || atlasTasks.getError() != null) return;
			
			// Added as a child here and marked done only after the atlas has been built on the
			// host.
			final CallbackTask t = new CallbackTask();
			t.setName("glTask");
			add(t);

			loadContext.getHost().post(new Runnable() {
				@Override
				public void run() {
					// Skips the build when this task is disposed by the time the posted runnable
					// runs.
					if (myIsDisposed) return;

					AtlasFile data = dataTask.getTable();
					atlas = buildAtlas(pngPath, data);
					atlasTasks.remove(dataTask);
					dataTask = null;
					t.done();
					// The context is dropped once the atlas exists; notifyReady and buildAtlas do
					// not read it.
					loadContext = null;
				}
			});
		}
	};

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		if (Log2.debug) Log2.log("TextureAtlasLoadTask.doFinish(), path=" + texturePath + ", name=" + myName);
	}

	/**
	 * Builds the atlas synchronously when no build has happened yet and reports null when the
	 * texture load did not succeed. The image path passed here is used only in buildAtlas's log
	 * message.
	 */
	private void notifyReady(OnReadyListener listener) {
		if (atlas != null) {
			listener.onReady(atlas);
			return;
		}

		if (!textureTask.isSuccess()) {
			listener.onReady(null);
		} else {
			AtlasFile data = dataTask.getTable();
			atlas = buildAtlas(texturePath + ".png", data);
			remove(dataTask);
			dataTask = null;
			listener.onReady(atlas);
		}
	}

	/**
	 * Sets the filter, pendingId and scale on the loaded texture, then pairs the texture with a
	 * name-to-rectangle map read from the region table.
	 */
	private TextureAtlas buildAtlas(String imagePath, AtlasFile data) {
		BaseTexture baseTexture = textureTask.getTexture();
		if (baseTexture == null) {
			Log2.error("baseTexture is null, path=" + imagePath);
		}

		baseTexture.minFilter = filterMode;
		baseTexture.pendingId = pathPrefixIndex;
		baseTexture.scale = scale;

		Map<String, IntRect> regions = new HashMap<String, IntRect>();
		fillRegions(data, regions);

		TextureAtlas atlas = new TextureAtlas(baseTexture, regions);

		return atlas;
	}

	/**
	 * Coordinates are stored as strings and go through CoreUtil.parseIntOrZero. Offsets are set
	 * only when both are non-empty: offsetX "3" with an empty offsetY leaves reserved1 and
	 * reserved2 untouched. A duplicate region name overwrites the earlier entry in the map.
	 */
	private void fillRegions(AtlasFile data, Map<String, IntRect> out) {
		int count = data.getRegionCount();
		for (int i = 0; i < count; i++) {
			AtlasRegion r = data.getRegion(i);
			String name = r.getName();
			IntRect rect = new IntRect(CoreUtil.parseIntOrZero(r.getU0()), CoreUtil.parseIntOrZero(r.getV0()),
					CoreUtil.parseIntOrZero(r.getU1()), CoreUtil.parseIntOrZero(r.getV1()));
			String offsetX = TextUtils.isEmpty(r.getOffsetX()) ? null : r.getOffsetX();
			String offsetY = TextUtils.isEmpty(r.getOffsetY()) ? null : r.getOffsetY();
			if (offsetX != null && offsetY != null) {
				rect.reserved1 = CoreUtil.parseIntOrZero(offsetX);
				rect.reserved2 = CoreUtil.parseIntOrZero(offsetY);
			}

			out.put(name, rect);
		}
	}

	/**
	 * The listener is called back synchronously on the calling thread.
	 */
	public void requestAtlas(OnReadyListener listener) {
		this.notifyReady(listener);
	}

	public TextureAtlas getAtlas() {
		return atlas;
	}


	public interface OnReadyListener {
		void onReady(TextureAtlas atlas);
	}
}
