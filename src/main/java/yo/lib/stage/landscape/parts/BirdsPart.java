/*
 * Shows a flock of birds above the sky horizon in daylight, with a random count that the weather
 * can cut down or set to zero. On attach and on any light-related stage change, update recomputes
 * the count. A nonzero count creates a BirdHost in the content container through addHost; zero or
 * darkness disposes it. The distance drives parallax, bird scale and the color transform written
 * into the host's ctv vector. Play state is forwarded to the host whenever one exists.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.Log2;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.TextureRegion;

import yo.lib.effects.birds.BirdHost;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class BirdsPart extends LandscapePart {
	
	public String birdType = "crow";
	
	private int myBirdsMaxCount = 0;

	private BirdHost myHost;

	private float myDistance;

	private float myVectorHeight = 0;
	
	public BirdsPart () {
		this(2000, "birds", null);
	}

	public BirdsPart (float distance, String name, String buildParamsJson) {
		super(name, buildParamsJson);
		myDistance = distance;
		setParallaxDistance(distance);
	}

	protected void doAttach () {
		update();
	}

	protected void doDetach () {
		updateHostLife(false);
	}

	protected void doPlay (boolean play) {
		BirdHost h = myHost;
		if (h != null) h.setPlay(isPlay());
	}

	protected void doStageModelChange (YoStageModelDelta delta) {
		if (!delta.all && !delta.light) return;
		update();
	}

	private void update () {
		boolean isDay = !stageModel.light.isDarkForHuman();
		myBirdsMaxCount = 0;
		// In the dark the count stays 0, which leads to removing the host.
		if (isDay) myBirdsMaxCount = computeBirdsMaxCount();

		if (Log2.debug) {
		}
		boolean v = myBirdsMaxCount != 0 && isDay;
		updateHostLife(v);
		if (v) {
			BirdHost h = myHost;
			if (h != null) {
				// Refreshes the existing host's tint and count; a newly created host already got
				// both in addHost.
				updateCt();
				h.setBirdsMaxNumber(myBirdsMaxCount);
			}
		}
	}

	private void updateCt () {
		stageModel.findColorTransform(myHost.ctv, myDistance);
		myHost.ctvUpdated();
	}

	private void updateHostLife (boolean value) {
		// Acts only when the host's existence differs from the requested value, so repeated calls
		// keep the same host instead of recreating it.
		if ((myHost != null) != value) {
			if (!value) {
				if (myHost != null) {
					myHost.dispose();
					myHost = null;
				}
			} else addHost();
		}
	}

	private void addHost () {
		float s = getVectorScale();
		
		DisplayObjectContainer parent = getContentContainer();
		if (parent == null) Log2.error("BirdsPart.updateClipLife(), parent instanceof missing");

		LandPart land = getLandscape().getLand();
		float y = land.getSkyHorizonLevel();
		float width = land.getWidth();
		// The flight band height is the value given to setVectorHeight times the vector scale; it
		// also serves as bird size, so the host is offset by one band height from the sky horizon
		// level.
		float height = myVectorHeight * s;

		TextureRegion[] textures = myLandscape.getYoStage().getTextures().landscapeShareTask.getSpriteTree().buildTextures("SimpleBird");
		BirdHost h = myHost = new BirdHost(textures, getSoundManager());
		h.setBirdType(birdType);
		float birdSize = height;
		h.birdsMinSpeed = s * 20;
		h.birdsMaxSpeed = s * 20;
		h.setBirdsMaxNumber(myBirdsMaxCount);

		// Scale shrinks with distance: at s = 1 and the default distance 2000, 0.2 * 1000 / 2000 =
		// 0.1.
		h.birdsScale = s * 0.2f * 1000 / myDistance; 
		h.setX(0);
		h.setY(y - birdSize);
		h.init(width, height, 10);
		
		parent.addChild(h);
		h.setPlay(isPlay());
		
		updateCt();
	}

	/**
	 * Computes number of birds on landscape from current weather.
	 */
	private int computeBirdsMaxCount () {
		// Base count is 2 to 5, since floor(2 + 4 * r) with r in [0, 1) gives 2, 3, 4 or 5.
		int max = (int) Math.floor(2 + 4 * Math.random()); 
		if (Math.random() < 0.02) {
			// Rare large flock
			max = 12;
		}
		
		Weather weather = stageModel.momentModel.weather;

		if (weather.have) {
			float temp = weather.temperature.getValue();
			// A NaN temperature skips this test and falls through to the wind and precipitation
			// checks.
			if (!Float.isNaN(temp) && (temp < -10 || temp > 30)) {
				// Too hot or freezing
				max = 0;
			}
			else {
				float windSpeed = weather.wind.speed.getValue();
				// Wind above 10 caps the flock at 5; above 15 the method returns 0 at once.
				if (windSpeed > 10) {
					if (windSpeed > 15) {
						// storm, birds can't fly
						return 0;
					}
					max = 5;
				}
				// With precipitation present the count ends at 0 whatever the intensity.
				if (weather.sky.precipitation.have()) {
					if (weather.sky.precipitation.intensity == "light") {
						Math.min(max, 5);
					}
					max = 0;
				}
			}
		}
		return max;
	}

	public boolean processKey () {
		return false;
	}

	public void setVectorHeight (float vectorHeight) {
		myVectorHeight = vectorHeight;
	}
}
