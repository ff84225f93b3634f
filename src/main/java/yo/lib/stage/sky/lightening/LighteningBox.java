/*
 * Shows lightning images in the sky in step with thunder bolt events from the stage model. While
 * content is visible it listens to the thunder model. The first bolt start loads a texture atlas
 * in the background. Once the atlas is loaded, each flash start adds a sprite keyed by the bolt's
 * uin and placed horizontally by the bolt's pan, and each flash end removes it. Layout scales
 * every live sprite to about the box height, and flashes that begin before the atlas is ready, or
 * after it failed, show nothing.
 */
package yo.lib.stage.sky.lightening;

import java.util.HashMap;
import java.util.Set;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.ImageSprite;
import rs.lib.render.TextureRegion;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.atlas.TextureAtlas;
import rs.lib.atlas.TextureAtlasLoadTask;
import rs.lib.util.StringUtil;

import yo.lib.stage.model.ThunderModel;
import yo.lib.stage.model.thunder.Thunderbolt;
import yo.lib.stage.model.thunder.ThunderboltEvent;
import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;

public class LighteningBox extends SkyPartBox {
	/**
	 * Atlas folder, relative to the stage model's clip directory.
	 */
	private static final String TEXTURE_PATH = "stage/sky/lightening";
	/**
	 * The frame counter wraps back when it reaches this value.
	 */
	private static final int N_SAMPLES = 7;
	private TextureAtlasLoadTask myPreloadTask;
	private EventListener onBoltStart = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Loading starts lazily on the first bolt, and later bolts reuse the same task.
			if(myPreloadTask == null) preload();
		}
	};
	
	private EventListener onBoltFlashStart = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if(myPreloadTask == null) return;
			Thunderbolt model = ((ThunderboltEvent)event).getBolt();
			// Nothing is drawn until the atlas task exists, has finished and reported no error.
			if(myPreloadTask.isRunning() || myPreloadTask.getError() != null) return;
			if(myAtlas == null) {
				Log2.error("LighteningBox, myAtlas is null");
			}
			// Starting from 1, successive flashes use regions lightening_02 through lightening_07,
			// then the counter wraps back to 1 and the cycle repeats.
			TextureRegion textureRegion = myAtlas.getRegion("lightening_" + StringUtil.twoDigits(myLightningFrameIndex + 1));
			ImageSprite image = new ImageSprite(textureRegion);
			myLightningFrameIndex++;
			if(myLightningFrameIndex == N_SAMPLES) {
				myLightningFrameIndex = 1;
			}
			Lightening lightening = new Lightening(image);
			if(myBoltToLightening.get(model.getUin()) != null) {
				Log2.error("LighteningBox.onBoltFlathStart(), myBoltToLightening map item is already reserved");
			}
			// Keyed by bolt uin so the matching flash end can find and remove this sprite; a
			// second flash with the same uin replaces the map entry.
			myBoltToLightening.put(model.getUin(), lightening);
			addChild(lightening);
			float width = myWidth;
			// pan is in -1..1, mapped to 0..1 across the box width
			float pan = model.pan;
			// Example: width 400 and pan 0.5 give panXNorm 0.75 and panX 300, and the sprite is
			// then shifted left by half its width to centre it there.
			float panXNorm = (pan + 1)/2;
			float panX = width*panXNorm;
			lightening.setX(panX - image.getWidth()/2);
			// Scale and vertical offset are applied later in doLayout.
			invalidate();
		}
	};
	
	private EventListener onBoltFlashEnd = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if(myPreloadTask == null) return;
			Thunderbolt model = ((ThunderboltEvent)event).getBolt();
			Lightening lightening = myBoltToLightening.get(model.getUin());
			if(lightening != null) {
				if(lightening.parent != null) {
					removeChild(lightening);
				}
				else {
					Log2.error("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + model.getUin());
				}
				// The entry is dropped even when the sprite had no parent, so ended bolts do not
				// stay in the map.
				myBoltToLightening.remove(model.getUin());
			}
		}
	};
	
	private EventListener onBoltFinish = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if(myPreloadTask == null) return;
			
		}
	};

	private TextureAtlas myAtlas;
	private Task2.FinishCallback onPreloadFinish = new Task2.FinishCallback() {
		
		@Override
		public void onFinish(TaskEvent event) {
			// On error the atlas stays null, so isPreloaded stays false and flashes stay hidden.
			if(myPreloadTask.getError() == null) {
				myAtlas = myPreloadTask.getAtlas();
			}
			else {
				Log2.error("LighteningBox texture load error...\n" + myPreloadTask.getError());
			}
		}
	};
	/**
	 * One-based counter of the next atlas frame, advanced only by the flash-start handler.
	 */
	private int myLightningFrameIndex = 1;
	private HashMap<String, Lightening> myBoltToLightening = new HashMap<String, Lightening>();
	
	public LighteningBox(Sky sky) {
		super(sky);
	}
	
	@Override
	protected void doContentVisible(boolean value) {
		ThunderModel thunderModel = getSkyModel().stageModel.thunder;
		if(value) {
			thunderModel.onStart.add(onBoltStart);
			thunderModel.onFlashStart.add(onBoltFlashStart);
			thunderModel.onFlashEnd.add(onBoltFlashEnd);
			thunderModel.onFinish.add(onBoltFinish);
		}
		else {
			thunderModel.onStart.remove(onBoltStart);
			thunderModel.onFlashStart.remove(onBoltFlashStart);
			thunderModel.onFlashEnd.remove(onBoltFlashEnd);
			thunderModel.onFinish.remove(onBoltFinish);
		}
	}
	
	@Override
	protected void doLayout() {
		Set<String> keys = myBoltToLightening.keySet();
		for(String key : keys) {
			Lightening lightening = myBoltToLightening.get(key);
			// Fits the unscaled body height to 105% of the box height; for example, box height 200
			// and body height 400 give 0.525. In about 40% of layouts a random amount below 0.5 is
			// subtracted, so bolt sizes vary.
			float scale = (myHeight + myHeight*0.05f)/lightening.getBody().getHeight();
			if(Math.random() < 0.4f) {
				scale -= Math.random()/2;
			}
			lightening.setScaleX(scale);
			lightening.setScaleY(scale);
			// Raises the sprite by a tenth of the body's unscaled height.
			lightening.setY(-lightening.getBody().getHeight()*0.1f);
		}
	}
	
	public TextureAtlasLoadTask preload() {
		// Repeated calls return the same task, whether it is running or finished.
		if(myPreloadTask != null) return myPreloadTask;
		
		String texturesFolder = getSkyModel().stageModel.clipDir + "/" + TEXTURE_PATH;
		
		myPreloadTask = new TextureAtlasLoadTask(stage.renderer, texturesFolder);

		myPreloadTask.onFinishCallback = onPreloadFinish;
		myPreloadTask.start();
		return myPreloadTask;
	}

	public boolean isPreloaded() {
		return myAtlas != null;
	}

	/**
	 * Needs a loaded atlas; number is formatted to two digits to build the region name.
	 */
	public Lightening createLightening(int number) {

		TextureRegion textureRegion = myAtlas.getRegion("lightening_" + StringUtil.twoDigits(number));
		ImageSprite image = new ImageSprite(textureRegion);
		Lightening lightening = new Lightening(image);
		return lightening;
	}
}
