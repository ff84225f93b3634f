/*
 * Places shaped overlays inside the host field's cumulus clouds. spawnInRandomCloud prefers a free
 * cloud that passes pickMorphCloud's position rules and falls back to the first cloud.
 * spawnInCloud builds a sprite sheet from the atlas set, shows the chosen frame, scales it to the
 * cloud image, may flip it horizontally and registers it on the cloud. spawnSurprise schedules
 * spawns through the host's thread controller at 400 ms steps. The atlas field is read at spawn
 * time.
 */
package yo.lib.stage.sky.clouds.classicCloudField;

import java.util.ArrayList;

import rs.lib.IndexRandom;
import rs.lib.Log2;
import rs.lib.atlas.TextureAtlas;
import rs.lib.render.ImageSprite;
import rs.lib.render.SpriteSheet;
import rs.lib.render.TextureRegion;
import rs.lib.util.RandomUtil;

public class AmelieClouds {

	private static final String CLOUD_SET_NAME = "amelie";
	private static final String[] CLOUD_IDS = {
		"cat_00",
		"dog_small",
		"sheep_00",
		"teddy_drunk",
		"zyxel",
	};

	public TextureAtlas atlas;
	private ClassicCloudField myHost;

	public AmelieClouds(ClassicCloudField host) {
		myHost = host;
	}

	public void dispose () {
		// nothing to do
	}

	public void spawnInRandomCloud () {
		ClassicCumulusCloud c = pickMorphCloud();
		if (c == null) {
			ArrayList<ClassicCumulusCloud> clouds = myHost.getClouds();
			if (clouds.size() == 0) {
				return;
			}
			// Fallback uses the first cloud, but only while it carries no overlay.
			c = clouds.get(0);
			if (c.getAmelieCloud() != null) {
				return;
			}
		}
		spawnInCloud(c, -1);
	}

	public void spawnInCloud (ClassicCumulusCloud cloud, int index) {
		if (cloud.getAmelieCloud() != null) {
			return;
		}

		if (index == -1) {
			// Index -1 means a random frame among the listed ids.
			index = RandomUtil.randomInt(0, CLOUD_IDS.length - 1);
		}

		TextureRegion[] regions = atlas.getRegions(CLOUD_SET_NAME);
		SpriteSheet clipSet = new SpriteSheet(regions);

		clipSet.setVisible(false);
		clipSet.gotoAndStop(index);
		AmelieCloud amelieCloud = new AmelieCloud(cloud, clipSet);
		cloud.addChild(amelieCloud);
		ImageSprite image = cloud.image;

		// resize amelie clip to the cloud image
		TextureRegion currentTexture = amelieCloud.getClipSet().getTextures()[index];
		// Logs and stops before scaling and before the cloud records the overlay.
		if (currentTexture == null) {
			Log2.error("AmelieClouds.spawnInCloud(), currentTexture missing, skipped");
			return;
		}
		// e.g. an image 300 wide over a frame 150 wide gives scale 2.
		float scaleX = image.getWidth() / currentTexture.getBounds().width;
		float scaleY = image.getHeight() / currentTexture.getBounds().height;

		amelieCloud.setScaleX(scaleX);
		amelieCloud.setScaleY(scaleY);

		boolean flipX = Math.random() < .5;
		if (flipX) {
			amelieCloud.setFlipX(true);
		}

		cloud.setAmelieCloud(amelieCloud);
	}

	private ClassicCumulusCloud pickMorphCloud () {
		float w = myHost.getWidth();
		ArrayList<ClassicCumulusCloud> list = new ArrayList<ClassicCumulusCloud>();

		ArrayList<ClassicCumulusCloud> clouds = myHost.getClouds();
		int n = clouds.size();
		for (int i = 0; i < n; i++) {
			ClassicCumulusCloud cloud = clouds.get(i);
			float speed = cloud.getSpeed();
			ImageSprite image = cloud.image;

			float x = cloud.getX();
			float y = cloud.getY();
			float width = image.getWidth();
			float height = image.getHeight();
			float rightX = x + width;

			boolean pass;

			// Clouds slower than 15 must lie fully within the width, shifted by one width when
			// moving left. Faster rightward clouds must end before the midpoint, and faster
			// leftward ones must start after it.
			if (Math.abs(speed) < 15) {
				if (speed >= 0) {
					pass = x > 0 && rightX < w;
				}
				else {
					pass = x > width && rightX < w + width;
				}
			}
			else {
				if (speed >= 0) {
					pass = x > -width && rightX < w / 2;
				}
				else {
					pass = x > w / 2 && rightX < w + width;
				}
			}

			// don't put amelie in top clouds
			if (y < -height / 4) {
				pass = false;
			}

			if (pass && cloud.getAmelieCloud() == null) {
				list.add(cloud);
			}
		}
		if (list.size() == 0) {
			return null;
		}
		int index = (int)Math.floor(Math.random() * list.size());
		return list.get(index);
	}

	public void spawnSurprise () {
		ArrayList<ClassicCumulusCloud> clouds = myHost.getClouds();
		int j = clouds.size();
		IndexRandom r = new IndexRandom(CLOUD_IDS.length, 3);
		int n = clouds.size();
		for (int i = 0; i < n; i++) {
			ClassicCumulusCloud cloud = clouds.get(i);
			if (cloud.getAmelieCloud() != null) {
				j++;
				continue;
			}

			if (i == j) {
				break;
			}
			// Each free cloud is delayed by its index times 400 ms, e.g. index 3 after 1.2 s.
			spawnIn(cloud, i * 400, r.next());
		}
	}


	private void spawnIn (final ClassicCumulusCloud cloud, long delay, final int index) {
		// The spawn runs later through the host's thread controller; if the cloud has gained an
		// overlay by then, spawnInCloud returns without adding one.
		myHost.getThreadController().postDelayed(new Runnable() {
			@Override
			public void run () {
				spawnInCloud(cloud, index);
			}
		}, delay);
	}

}
