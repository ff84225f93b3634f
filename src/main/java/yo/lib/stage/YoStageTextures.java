/*
 * Holds the shared stage textures and sprite trees, plus the single composite task that loads
 * them. requestLoadTask builds that task on its first call, adding loaders for the sky atlas, the
 * shared landscape sprites, the aircraft sprites and five single textures, and keeps each loader
 * in a public field; later calls return the same task. These fields stay null until then, so
 * callers must run the task before reading textures from them. dispose frees the loaded atlas and
 * textures, then the loaders and the composite, and does nothing if the task was never requested.
 */
package yo.lib.stage;

import rs.lib.atlas.SpriteTreeLoadTask;
import rs.lib.atlas.SpriteTreeTask;
import rs.lib.atlas.TextureAtlas;
import rs.lib.atlas.TextureAtlasLoadTask;
import rs.lib.render.BaseTextureLoadTask;
import rs.lib.render.RenderContext;
import rs.lib.render.TextureWrapper;
import rs.lib.task.CompositeTask;

public class YoStageTextures {
	private RenderContext myRenderer;
	public TextureAtlasLoadTask skyAtlasTask;
	public SpriteTreeTask landscapeShareTask;
	public CompositeTask myLoadTask;
	public TextureWrapper overcastTextureTask;
	public TextureWrapper starTextureTask;
	public TextureWrapper waveTextureTask;
	public TextureWrapper rainTextureTask;
	public TextureWrapper snowTextureTask;
	public SpriteTreeTask aircraftsTask;

	public YoStageTextures(RenderContext renderer) {
		myRenderer = renderer;
	}
	
	public void dispose() {
		if (myLoadTask != null) {
			// Only the atlas is checked for null here, while each texture loader's getTexture
			// result is disposed directly.
			TextureAtlas atlas = skyAtlasTask.getAtlas();
			if (atlas != null) atlas.dispose();
			skyAtlasTask.dispose();
			skyAtlasTask = null;
			overcastTextureTask.getTexture().dispose();
			overcastTextureTask.dispose();
			overcastTextureTask = null;
			starTextureTask.getTexture().dispose();
			starTextureTask.dispose();
			starTextureTask = null;
			waveTextureTask.getTexture().dispose();
			waveTextureTask.dispose();
			waveTextureTask = null;
			rainTextureTask.getTexture().dispose();
			rainTextureTask.dispose();
			rainTextureTask = null;
			snowTextureTask.getTexture().dispose();
			snowTextureTask.dispose();
			snowTextureTask = null;
			landscapeShareTask.dispose();
			landscapeShareTask = null;
			aircraftsTask.dispose();
			aircraftsTask = null;

			myLoadTask.dispose();
			myLoadTask = null;
		}
	}

	public CompositeTask requestLoadTask() {
		if (myLoadTask == null) {
			CompositeTask t = new CompositeTask();
			t.setName("YoStageTextures");
			TextureAtlasLoadTask atlas = new TextureAtlasLoadTask(myRenderer, "sky");
			atlas.filterMode = 2;
			t.add(atlas);
			skyAtlasTask = atlas;
			landscapeShareTask = new SpriteTreeLoadTask(myRenderer, "landscape_share");
			t.add(landscapeShareTask);
			aircraftsTask = new SpriteTreeLoadTask(myRenderer, "clip/stage/sky/aircrafts");
			t.add(aircraftsTask);
			BaseTextureLoadTask ocTask = new BaseTextureLoadTask(myRenderer, "oc1.png");
			t.add(ocTask);
			overcastTextureTask = ocTask;
			BaseTextureLoadTask starTask = new BaseTextureLoadTask(myRenderer, "star.png");
			t.add(starTask);
			starTextureTask = starTask;
			BaseTextureLoadTask waveTask = new BaseTextureLoadTask(myRenderer, "wave.png");
			t.add(waveTask);
			waveTextureTask = waveTask;
			BaseTextureLoadTask rainTask = new BaseTextureLoadTask(myRenderer, "rain.png");
			t.add(rainTask);
			rainTextureTask = rainTask;
			BaseTextureLoadTask snowTask = new BaseTextureLoadTask(myRenderer, "snow.png");
			t.add(snowTask);
			snowTextureTask = snowTask;
			// Stored only after every subtask is added, and its being non-null is what dispose
			// checks.
			myLoadTask = t;
		}
		return myLoadTask;
	}
}
