/*
 * Lays out a row of horizon cloud sprites along the bottom of the box when the current or next
 * cloud state is fair or partly cloudy. Weather changes, and the content becoming visible,
 * re-evaluate visibility and, when no seed is held yet, draw one from the moment's date.
 * Light-only changes just invalidate. Validation then rebuilds the row from the stored seed and
 * recolours each placed sprite with the clouds light colour and the distance mist cover. The
 * sprites are created once from the atlas and reused on every rebuild, and the seed is kept while
 * the clouds stay visible.
 */
package yo.lib.stage.sky.clouds;

import java.util.Date;

import rs.lib.IndexRandom;
import rs.lib.Log2;
import rs.lib.SeededRandom;
import rs.lib.atlas.TextureAtlas;
import rs.lib.color.ColorTransform;
import rs.lib.event.ValueEvent;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.Stage;
import rs.lib.render.TextureRegion;
import rs.lib.time.DateUtils;
import rs.lib.util.RandomUtil;

import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherSky;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.model.SkyModelDelta;

public class HorizonCloudsBox extends SkyPartBox {
	private static String[] CLOUD_NAMES = {"a1", "b", "c", "c2", "j"};
	public TextureAtlas atlas;
	private ImageSprite[] myClouds;
	/**
	 * NaN means no seed has been chosen; it is reset whenever the clouds hide, so a fresh seed is
	 * drawn the next time they appear.
	 */
	private float mySeed = Float.NaN;
	private int myLightColor = 0xffffff;
	private int myCover = 0xffffff;
	private DisplayObjectContainer myContent = new DisplayObjectContainer();

	public HorizonCloudsBox (Sky sky) {
		super(sky);
		addChild(myContent);
	}

	@Override
	protected void doSkyChange (ValueEvent e) {
		SkyModelDelta d = (SkyModelDelta)e.value;
		YoStageModelDelta sd = d.stageDelta;
		if (sd == null) {
			return;
		}
		// A weather change can alter visibility and layout, while a light change only needs the
		// colour pass that validation runs.
		if (sd.all || sd.weather) {
			updateClouds();
		}
		else if (sd.light) {
			invalidate();
		}
	}

	@Override
	protected void doContentVisible (boolean value) {
		if (value) {
			updateClouds();
		}
	}

	@Override
	protected void doValidate () {
		randomise(mySeed);
		updateLight();
	}

	private void updateClouds () {
		Weather w = getStageModel().momentModel.weather;
		WeatherSky sky = w.sky;
		String clouds = sky.clouds.getValue();
		String cloudsNext = sky.cloudsNext.getValue();

		boolean visible = false;
		if ("fair".equals(clouds) || "partlyCloudy".equals(clouds)) {
			visible = true;
		}
		if (w.sky.getOvercastTransitionPhase() != 1 && "fair".equals(cloudsNext) || "partlyCloudy".equals(cloudsNext)) {
			visible = true;
		}

		myContent.setVisible(visible);
		if (!visible) {
			mySeed = Float.NaN;
		}
		else {
			if (Float.isNaN(mySeed)) {
				Date time = getStageModel().momentModel.moment.getDate();
				// The seed averages a 15-minute interval seed with days since epoch modulo 1000
				// scaled to a fraction, e.g. day 19500 gives 500, then 0.5.
				float seed1 = RandomUtil.getMinuteIntervalSeed2(time, 15);
				long longSeed = DateUtils.floorDaysSinceEpoch(time) % 1000;
				float seed2 = (float)longSeed / 1000f;
				mySeed = (seed1 + seed2) / 2;
				invalidate();
			}
			else {
				invalidate();
			}
		}
	}

	private void updateLight () {
		myLightColor = getStageModel().light.getCloudsLightColor();
		// Mist cover is taken at distance 4500 for every horizon cloud.
		myCover = getStageModel().air.distanceMistCover(4500);

		int n = myContent.children.size();
		for (int i = 0; i < n; i++) {
			ImageSprite cloud = (ImageSprite)myContent.getChildAt(i);
			updateCloudColorTransform(cloud);
		}
	}

	public void randomise (float seed) {
		// Sprites come from the reused pool, so those placed by the previous layout are detached
		// first.
		myContent.removeChildren();

		SeededRandom random = new SeededRandom(seed);

		ImageSprite[] clouds = getClouds();
		int n = clouds.length;

		IndexRandom indexRandom = new IndexRandom(n, n, n, seed);

		float x = 0;
		for (int i = 0; i < n; i++) {
			ImageSprite cloud = clouds[indexRandom.next()];

			// Uniform scale between 1 and 1.4 before any flip.
			float s = 1 + random.nextFloat() * .4f;
			cloud.setScaleX(s);
			cloud.setScaleY(s);

			boolean flipX = random.nextFloat() > .5;
			boolean flipY = random.nextFloat() > .5;
			if (flipX) {
				cloud.setScaleX(-cloud.getScaleX());
			}
			if (flipY) {
				cloud.setScaleY(-cloud.getScaleY());
			}

			// Tilt between -10 and +10 degrees, converted to radians.
			cloud.setRotation((20f * random.nextFloat() - 10) * (float)Math.PI / 180);
			// Gap before the cloud runs from -0.2 to 0.8 of its width; negative values let
			// neighbours overlap.
			x += (random.nextFloat() - .2f) * cloud.getWidth();
			if (x > myWidth) {
				break;
			}
			// Pivot is at the sprite centre, so half the width is added to put the left edge at x.
			cloud.setX(x + cloud.getWidth() / 2);
			// The bottom edge sits 20 to 60 pixels above the bottom of the box.
			cloud.setY(myHeight - cloud.getHeight() / 2 - 20 - 40 * random.nextFloat());
			myContent.addChild(cloud);
			x += cloud.getWidth();
			// Stop once the row has reached the box width, so the row can hold fewer sprites than
			// the pool.
			if (x > myWidth) {
				break;
			}
		}
	}

	private void updateCloudColorTransform (ImageSprite cloud) {
		// Unflipped, cover alpha 1 goes to vertices 0 and 1 and alpha 0 to vertices 2 and 3; a
		// vertically flipped sprite swaps the pairs so the gradient keeps its screen orientation.
		boolean flipY = cloud.getScaleY() < 0;
		int verA = flipY ? 2 : 0;
		int verB = flipY ? 3 : 1;
		int verC = flipY ? 0 : 2;
		int verD = flipY ? 1 : 3;

		float[] colorTransform = Stage.getCurrent().viewMatrix;

		ColorTransform.setBlendAlpha(colorTransform, myLightColor, myCover, 1f);
		cloud.setVertexColorTransform(verA, colorTransform);
		cloud.setVertexColorTransform(verB, colorTransform);
		ColorTransform.setBlendAlpha(colorTransform, myLightColor, myCover, 0f);
		cloud.setVertexColorTransform(verC, colorTransform);
		cloud.setVertexColorTransform(verD, colorTransform);
	}

	private ImageSprite[] getClouds () {
		if (myClouds == null) {
			myClouds = createClouds();
		}
		return myClouds;
	}

	private ImageSprite[] createClouds () {
		if (atlas == null) {
			Log2.error("HorizonCloudsBox, atlas missing");
			return null;
		}

		int n = CLOUD_NAMES.length;
		ImageSprite[] clouds = new ImageSprite[n];

		for (int i = 0; i < n; i++) {
			String name = CLOUD_NAMES[i];
			TextureRegion region = atlas.getRegion(name);
			ImageSprite clip = new ImageSprite(region);
			// Centre pivot lets randomise flip and rotate each sprite in place.
			clip.setPivotX(clip.getWidth() / 2);
			clip.setPivotY(clip.getHeight() / 2);
			clouds[i] = clip;
		}
		return clouds;
	}

}
