/*
 * Lights the windows of a distant building. On attach it creates a BuildingLights effect in the
 * content container and fills its window sheet with grids of randomly coloured windows, placed at
 * fixed coordinates multiplied by the vector scale, then completes the sheet. Each add method
 * walks a grid, incrementing the sheet's room count and adding one window per cell. Stage-model
 * changes then set the lights' moment and location, and the colour transforms of the body, the
 * snow and the lights, all at distance 1200. doAttach must run before doPlay or any colour update,
 * since those use the lights it creates.
 */
package yo.lib.landscapeparts;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import yo.lib.effects.building.lights.BlFactory;
import yo.lib.effects.building.lights.BuildingLights;
import yo.lib.effects.building.lights.BuildingWindowSheet;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class OzerkiBuildingPart extends LandscapePart {

    private BuildingLights lights;
	private BuildingWindowSheet windowSheet;
	private float scale;
	/**
	 * Reused buffer that receives the "light" transform handed to the lights on each colour
	 * update.
	 */
	private float[] airColorTransform = ColorTransform.createIdentity();

	public OzerkiBuildingPart() {
		super("ozerki");
		setDistance(1200f);
	}

	@Override
	protected void doAttach() {
        // 205 equals the number of windows the add methods create: 15 + 50 + 24 + 8 + 36 + 8 + 16
        // + 48.
        lights = new BuildingLights(205);
        windowSheet = lights.windowSheet;
		lights.name = "ozerki_lights";
		getContentContainer().addChild(lights);

		// Read once so every add method scales its coordinates by the same factor.
		scale = getVectorScale();
		addCornerWindows();
		addLongRowWindows();
		addSmallRowWindows();
		addSingleWindowRows();
		addTallWindows();
		addRightWindows();
		addUpperWindows();
		addLastWindows();

		// Called once, after every window has been added; the update that follows needs both the
		// lights and the completed sheet.
		windowSheet.complete();
		updateFromStageModel();
	}

	@Override
	protected void doDetach() {
        getContentContainer().removeChild(lights);
		lights = null;

        myDob.dispose();
        myDob = null;
	}

	@Override
	protected void doPlay(boolean play) {
        lights.setPlay(play);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A full change resets the moment and location as well as the colours; a light-only change
		// just recolours.
		if(delta.all) {
			updateFromStageModel();
			return;
		}
		if(delta.light) {
			updateColorTransforms();
		}

	}

	private void updateFromStageModel() {
        lights.setMoment(stageModel.moment);
        lights.setLocationInfo(stageModel.getLocation().getInfo());
		updateColorTransforms();
	}

	private void updateColorTransforms() {
		// myDob is used only when there is no content container; otherwise the child named body is
		// tinted.
		DisplayObject dob = myDob;
		DisplayObjectContainer container = getContentContainer();
		if(container != null) {
			dob = container.getChildByName("body");
			DisplayObject snow = container.getChildByName("snow");
			if(snow != null) {
				setDistanceColorTransform(snow, 1200, "snow");
			}
		}
		setDistanceColorTransform(dob, 1200);
		float[] t = airColorTransform;
		// Fills t from the "light" layer at distance 1200 and passes it to the lights.
		stageModel.findColorTransform(t, 1200, "light");
        lights.updateAirColorTransform(t);
	}

	private void addCornerWindows() {
		// top left corner
		float x = 8.3f * scale;
		float y = 41.1f * scale;
		float widthF = 14.45f * scale;
		// Drawn sizes are rounded up with ceil, but stepping uses the unrounded widthF and heightF
		// so that later windows do not drift.
		float w = (float)Math.ceil(widthF);
		float heightF = 6.9f * scale;
		float h = (float)Math.ceil(heightF);
		// hMar is the gap that puts the next window's left edge at 24 * scale. With scale 1, 24 -
		// (8.3 + 14.45) = 1.25, so the second window starts at 24. vMar likewise starts the next
		// row at 56.1.
		float hMar = 24f * scale - (x + widthF);
		float vMar = 56.1f * scale - (y + heightF);
		// Three rows of two windows, six in all.
		for(int i = 0; i < 3; i++) {
			float xx = x;
			for(int j = 0; j < 2; j++) {
                windowSheet.currentRoomCount++;
				int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, xx, y, w, h);
				xx += widthF + hMar;
			}
			y += heightF + vMar;
		}
		// top right corner
		x = 44.7f * scale;
		y = 45.75f * scale;
		widthF = 14.3f * scale;
		w = (float)Math.ceil(widthF);
		heightF = 7.8f * scale;
		h = (float)Math.ceil(heightF);
		hMar = 60.25f * scale - (x + widthF);
		vMar = 61.75f * scale - (y + heightF);
		// Three rows of three windows, nine in all.
		for(int i = 0; i < 3; i++) {
			float xx = x;
			for(int j = 0; j < 3; j++) {
                windowSheet.currentRoomCount++;
				int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, xx, y, w, h);
				xx += widthF + hMar;
			}
			y += heightF + vMar;
		}
	}
	
	private void addLongRowWindows() {
		float x1 = 199.65f * scale;
		float y1 = 40.05f * scale;
		int len = 10;
		// Ten equal cells span 95.95 * scale, and dx is 0, so the windows abut. At scale 1 each
		// cell is 9.595 wide and is drawn 10 wide.
		float dx1 = 95.95f * scale/len;
		float h = 6.95f * scale;
		float dy1 = 55.05f * scale - (y1 + h);
		float dx = 0;
		for(int i = 0; i < 5; i++) {
			float x = x1;
			for(int j = 0; j < len; j++) {
                windowSheet.currentRoomCount++;
				int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x, y1, (float)Math.ceil(dx1), (float)Math.ceil(h));
				x += dx1 + dx;
			}
			y1 += h + dy1;
			// One unscaled unit is added after the second row and again after the third, so rows
			// 3, 4 and 5 sit 1, 2 and 2 units below the even spacing.
			if(i == 1)
				y1 += 1;
			if(i == 2)
				y1 += 1;
		}
	}
	
	private void addSmallRowWindows() {
		float x1 = 323f * scale;
		float y1 = 25.05f * scale;
		int len = 8;
		// Eight cells span 67.65 * scale across three rows, giving 24 windows.
		float dx1 = 67.65f * scale/len;
		float h = 6.65f * scale;
		float dy1 = 40.05f * scale - (y1 + h);
		float dx = 0;
		for(int i = 0; i < 3; i++) {
			float x = x1;
			for(int j = 0; j < len; j++) {
                windowSheet.currentRoomCount++;
				int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x, y1, (float)Math.ceil(dx1), (float)Math.ceil(h));
				x += dx1 + dx;
			}
			y1 += h + dy1;
		}
	}

	private void addSingleWindowRows() {
		float x1 = 506.45f * scale;
		float y1 = 20.5f * scale;
		float dx1 = 9.65f * scale/1;
		float h = 6f * scale;
		float dy1 = 34.5f * scale - (y1 + h);
		int len = 1;
		float dx = 0;
		// Each of the two rows gets one window at 506.45 * scale, then three adjacent windows from
		// 525.65 * scale, all of the same width.
		for(int i = 0; i < 2; i++) {
			float x = x1;
            windowSheet.currentRoomCount++;
			int color = BlFactory.randomiseDistantWindowColor();
            windowSheet.addWindow(color, x, y1, (float)Math.ceil(dx1), (float)Math.ceil(h));
			x = 525.65f * scale;
			len = 3;
			for(int j = 0; j < len; j++) {
                windowSheet.currentRoomCount++;
				color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x, y1, (float)Math.ceil(dx1), (float)Math.ceil(h));
				x += dx1 + dx;
			}
			y1 += h + dy1;
		}
	}

	private void addTallWindows() {
		float x1 = 568.75f * scale;
		float y1 = 6f * scale;
		int len = 12;
		// Twelve cells span 91.5 * scale across three rows, giving 36 windows; at scale 1 each
		// cell is 7.625 wide.
		float dx1 = 91.5f * scale/len;
		float h = 7.65f * scale;
		float dy1 = 21f * scale - (y1 + h);
		float dx = 0;
		for(int i = 0; i < 3; i++) {
			float x = x1;
			for(int j = 0; j < len; j++) {
                windowSheet.currentRoomCount++;
				int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x, y1, (float)Math.ceil(dx1), (float)Math.ceil(h));
				x += dx1 + dx;
			}
			y1 += h + dy1;
		}
	}
	
	private void addRightWindows(){
		float x1 = 725.1f * scale;
		float y1 = 46.7f * scale;
		int len = 2;
		float dx1 = 22.3f * scale;
		float h = 6.5f * scale;
		float dy1 = 61.7f * scale - (y1 + h);
		// dx places the second column's left edge at 756.5 * scale; four rows of two give eight
		// windows.
		float dx = 756.5f * scale - (x1 + dx1);
		for(int i = 0; i < 4; i++) {
			float x = x1;
			for(int j = 0; j < len; j++) {
                windowSheet.currentRoomCount++;
				int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x, y1, (float)Math.ceil(dx1), (float)Math.ceil(h));
				x += dx1 + dx;
			}
			y1 += h + dy1;
		}
	}
	
	private void addUpperWindows(){
		float x1 = 1009.35f * scale;
		float y1 = 54.45f * scale;
		int len = 3;
		float dx1 = 14.2f * scale;
		float h = 6.1f * scale;
		float dy1 = 66.45f * scale - (y1 + h);
		// The same spacing rule starts each next column at 1024.8 * scale, in four rows of three.
		float dx = 1024.8f * scale - (x1 + dx1);
		for(int i = 0; i < 4; i++) {
			float x = x1;
			for(int j = 0; j < len; j++) {
                windowSheet.currentRoomCount++;
				int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x, y1, (float)Math.ceil(dx1), (float)Math.ceil(h));
				x += dx1 + dx;
			}
			y1 += h + dy1;
		}
		// A second block of two rows by two columns, with the second column at 1078 * scale.
		x1 = 1063.95f * scale;
		y1 = 49.7f * scale;
		len = 2;
		dx1 = 12.9f * scale;
		h = 6f * scale;
		dy1 = 61.7f * scale - (y1 + h);
		dx = 1078f * scale - (x1 + dx1);
		for(int i = 0; i < 2; i++) {
			float x = x1;
			for(int j = 0; j < len; j++) {
                windowSheet.currentRoomCount++;
				int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x, y1, (float)Math.ceil(dx1), (float)Math.ceil(h));
				x += dx1 + dx;
			}
			y1 += h + dy1;
		}
	}
	
	private void addLastWindows(){
		float x1 = 1142.9f * scale;
		float y1 = 40.3f * scale;
		int len = 8;
		// Six rows of eight cells spanning 55.7 * scale give 48 windows.
		float dx1 = 55.7f * scale/len;
		float h = 7.05f * scale;
		float dy1 = 54.3f * scale - (y1 + h);
		float dx = 0;
		for(int i = 0; i < 6; i++) {
			float x = x1;
			for(int j = 0; j < len; j++) {
                windowSheet.currentRoomCount++;
				int color = BlFactory.randomiseDistantWindowColor();
                windowSheet.addWindow(color, x, y1, (float)Math.ceil(dx1), (float)Math.ceil(h));
				x += dx1 + dx;
			}
			y1 += h + dy1;
		}
	}
}
