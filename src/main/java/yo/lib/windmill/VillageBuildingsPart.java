/*
 * Lights the village's distant windows. On attach it creates a BuildingLights actor sized to the
 * window count and adds one window per WindowData record after the first 21. It then completes the
 * sheet and syncs play, moment and light. A full stage change resets the moment, location and
 * light, and a light-only change just recolors.
 */
package yo.lib.windmill;

import rs.lib.color.ColorTransform;
import yo.lib.effects.building.lights.BlFactory;
import yo.lib.effects.building.lights.BuildingLights;
import yo.lib.effects.building.lights.BuildingWindowSheet;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class VillageBuildingsPart extends LandscapePart {
	
	private float scale;
	private BuildingLights lights;
	private BuildingWindowSheet windowSheet;
    private float[] airColorTransform = ColorTransform.createIdentity();

	public VillageBuildingsPart(String name) {
		super(name);
	}

	@Override
	protected void doAttach() {
		// The capacity matches what addWindows adds: the number of four-value records minus the 21
		// skipped ones, so 400 values give 100 records and 79 windows.
		lights = new BuildingLights(WindowData.windowData.length / 4 - 21);
		windowSheet = lights.windowSheet;
		getContentContainer().addChild(lights);

		addWindows();
		// The sheet is completed only after every window has been added.
		windowSheet.complete();
		lights.setPlay(isPlay());
		updateMoment();
	}

	protected void doDetach() {
		getContentContainer().removeChild(lights);
		lights.dispose();
		lights = null;
	}
	
	@Override
	protected void doPlay(boolean value) {
		lights.setPlay(value);
	}
	
    protected void doStageModelChange(YoStageModelDelta delta) {
    	if(delta.all)updateMoment();
    	else if(delta.light)updateLight();
    }
	
	private void updateMoment() {
		// The moment and location info are handed to the lights, then the colors are refreshed.
		lights.setMoment(stageModel.moment);
		lights.setLocationInfo(stageModel.getLocation().getInfo());
		updateLight();
	}
	
	private void updateLight() {
    	boolean isWinter = stageModel.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER);
    	// The content is tinted as seen from distance 1500, using the snow transform in winter and
    	// the ground transform otherwise.
    	setDistanceColorTransform(getContentContainer(), 1500f, isWinter ? "snow" : "ground");
    	
    	float[] t = airColorTransform;
    	// The air transform array is reused on each update and refilled from the light transform
    	// at the same distance.
    	stageModel.findColorTransform(t, 1500f, "light");
    	lights.updateAirColorTransform(t);
	}

	private void addWindows() {
		scale = getVectorScale();
		double[] data = WindowData.windowData;
		// Each record holds x, y, width and height in vector units. The values are multiplied by
		// the scale, and width and height are rounded up, so a width of 2.3 at scale 1 becomes 3.
		int n = WindowData.windowData.length / 4;
		int k = 21;
		int i = k;
		while (i < n) {
			int index = i * 4;
			float windowX = (float)(data[index] * scale);
			float windowY = (float)(data[index + 1] * scale);
			float windowW = (float)(data[index + 2] * scale);
			float windowH = (float)(data[index + 3] * scale);
			// Each window gets its own random distant-window color.
			int color = BlFactory.randomiseDistantWindowColor();
			windowSheet.addWindow(color, windowX, windowY, (float)Math.ceil(windowW), (float)Math.ceil(windowH));
			windowSheet.currentRoomCount++;
			++i;
		}
	}

}
