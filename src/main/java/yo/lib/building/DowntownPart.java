/*
 * Builds lit window grids for four downtown buildings and keeps their lights and tints in step
 * with the stage model. On attach, each build method finds its clip by name and collects optional
 * lights and snow child clips. It then fills a BuildingWindowSheet with windows grouped into rooms
 * and registers the building through addBuilding. updateLights then applies moment, location, play
 * state and colors. Later stage model changes either refresh all of this or only the colors. On
 * detach the neon click is released, each building is disposed and the four lists are replaced, so
 * every attach starts from empty lists.
 */
package yo.lib.building;

import java.util.ArrayList;

import rs.lib.color.ColorTransform;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.render.MotionEventWrapper;
import rs.lib.render.Stage;
import rs.lib.ui3.ClickHelper;
import rs.lib.util.DeviceUtil;

import yo.lib.effects.building.Building;
import yo.lib.effects.building.lights.BlFactory;
import yo.lib.effects.building.lights.BuildingLights;
import yo.lib.effects.building.lights.BuildingWindowSheet;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class DowntownPart extends LandscapePart {
	/**
	 * Filled on attach; every lights update, play change and color pass iterates this list.
	 */
	private ArrayList<Building> buildings;
	/**
	 * Lights overlay clips, shown only while the stage is dark for a human.
	 */
	private ArrayList<DisplayObject> lightClips;
	/**
	 * Neon clips, which always receive the light transform whatever the darkness.
	 */
	private ArrayList<DisplayObject> neonClips;
	/**
	 * Snow overlay clips, tinted with the separate snow transform.
	 */
	private ArrayList<DisplayObject> snowClips;
	/**
	 * Click handler for the neon sign; it opens a fixed web address through DeviceUtil.
	 */
	private ClickHelper.ClickListener neonClickListener = new ClickHelper.ClickListener() {
		
		@Override
		public void handle(MotionEventWrapper event) {
			DeviceUtil.openUrl("http://weather-app.example?ref=airport_neon");
		}
		
	};
	/**
	 * Shared by enableNeon, which attaches the neon clip, and disableNeon, which detaches it.
	 */
	private ClickHelper clickHelper = new ClickHelper();
	
	public DowntownPart () {
		super("downtown_mc");
		// The same distance, 1000, is passed to findColorTransform for the body and snow tints in
		// updateColors.
		setParallaxDistance(1000);
		this.buildings = new ArrayList<Building>();
		this.lightClips = new ArrayList<DisplayObject>();
		this.neonClips = new ArrayList<DisplayObject>();
		this.snowClips = new ArrayList<DisplayObject>();
	}

	@Override
	protected void doAttach() {
		// Build order fixes list order: 5, 4, 6, 7. updateLights runs last, so colors are applied
		// once every clip has been collected.
		buildBuilding5();
		buildBuilding4();
		buildBuilding6();
		buildBuilding7();
		updateLights();
	}

	@Override
	protected void doDetach() {
		
		// Runs before disposal, while the b4_mc clip is still reachable, so the neon click is
		// released.
		disableNeonOnDetach();	
		
		int count = this.buildings.size();
		for (int i = 0; i < count; i++) {
			this.buildings.get(i).dispose();
		}
			
		// Fresh lists let the next doAttach rebuild from empty; otherwise clips and disposed
		// buildings would pile up and keep being updated.
		this.buildings = new ArrayList<Building>();
		this.lightClips = new ArrayList<DisplayObject>();
		this.neonClips = new ArrayList<DisplayObject>();
		this.snowClips = new ArrayList<DisplayObject>();
		
	}

	@Override
	protected void doPlay(boolean isPlay) {
		for(int i = 0; i < buildings.size(); i++) {
			Building building = buildings.get(i);
			building.lights.setPlay(isPlay);
		}
		
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta stageModelDelta) {
		// A full change resets moment, location and play on every building and then the colors; a
		// light-only change just recomputes the color transforms.
		if(stageModelDelta.all) updateLights();
		else if(stageModelDelta.light) updateColors();
		
	}

	/**
	 * Pushes the stage moment, location info and current play state into each building's lights,
	 * then retints.
	 */
	private void updateLights() {
		for(int i = 0; i < buildings.size(); i++) {
			BuildingLights lights = buildings.get(i).lights;
			lights.setMoment(stageModel.moment);
			lights.setLocationInfo(stageModel.getLocation().getInfo());
			lights.setPlay(isPlay());
		}
		updateColors();
	}

	private void updateColors() {
		boolean isDark = stageModel.light.isDarkForHuman();
		// The current Stage's viewMatrix and worldMatrix arrays are filled in place by
		// findColorTransform and used as buffers: the first gets the general transform at 1000,
		// the second the light transform at 200.
		float[] colorTransform = Stage.getCurrent().viewMatrix;
		stageModel.findColorTransform(colorTransform, 1000);
		
		float[] lightTransform =  Stage.getCurrent().worldMatrix;
		stageModel.findColorTransform(lightTransform, 200, "light");
		
		for(int i = 0; i < buildings.size(); i++) {
			Building building = buildings.get(i);
			ColorTransform.applyColorTransform(building.dob, colorTransform);
			building.lights.updateAirColorTransform(lightTransform);
		}
		
		for(int i = 0; i < lightClips.size(); i++) {
			DisplayObject lightClip = lightClips.get(i);
			lightClip.setVisible(isDark);
			// Tinted only when visible; in daylight the clip is hidden and left as is.
			if(isDark) ColorTransform.applyColorTransform(lightClip, lightTransform);
		}
		
		for(int i = 0; i < neonClips.size(); i++) {
			DisplayObject neonClip = neonClips.get(i);
			ColorTransform.applyColorTransform(neonClip, lightTransform);
		}
		
		// The same array is refilled with the snow transform only after every building body has
		// been tinted, so the order of these passes matters.
		stageModel.findColorTransform(colorTransform, 1000, "snow");
		
		for(int i = 0; i < snowClips.size(); i++) {
			DisplayObject clip = snowClips.get(i);
			ColorTransform.applyColorTransform(clip, colorTransform);
		}
	}

	/**
	 * Body is b5_mc itself when it is not a container, else its body_mc child, which may be null;
	 * lights and snow are collected only when body_mc exists. Each of 26 rows has a room of five
	 * wide windows plus one long, then a room of two long windows; rows with i below 24 add a
	 * two-window room and a one-window room. That is 100 rooms and 280 windows, rows stepping 7*S
	 * from 43.7*S.
	 */
	private void buildBuilding5() {
		DisplayObject bodyclip = getContentContainer().getChildByName("b5_mc");
		if(bodyclip instanceof DisplayObjectContainer) {
			DisplayObjectContainer container = (DisplayObjectContainer)bodyclip;
			bodyclip = container.getChildByName("body_mc");
			if(bodyclip != null) {
				DisplayObject lightsClip = container.getChildByName("lights_mc");
				if(lightsClip != null) this.lightClips.add(lightsClip);
				DisplayObject snowClip = container.getChildByName("snow_mc");
				if(snowClip != null) this.snowClips.add(snowClip);
			}
		}
		float S = getVectorScale();
		BuildingLights lights = new BuildingLights(283);
		BuildingWindowSheet sheet = lights.windowSheet;
		lights.name = "Downtown 5";
		sheet.name = lights.name;
		lights.type = BuildingLights.TYPE_BUSINESS;
		Building building = new Building(bodyclip, lights);
		float longWindowWidth = 11.45f * S;
		float wideWindowWidth = 7.25f * S;
		float wideWindowHeight = 4.65f * S;
		float y = 43.7f * S;
		int h = 26;
		for(int i = 0; i < h; i++) {
			int color = BlFactory.randomiseBusinessWindowColor();
			float x = 1.9f * S;
			// The counter rises once per room; windows added before the next rise share its color.
			sheet.currentRoomCount++;
			for(int j = 0; j < 5; j++) {
				sheet.addWindow(color, x, y, wideWindowWidth, wideWindowHeight);
				x += 8.95f * S;
			}
			// Sixth window of the first room, same color but long width.
			sheet.addWindow(color, 46.649998f * S, y + 0, longWindowWidth, wideWindowHeight);
			color = BlFactory.randomiseBusinessWindowColor();
			sheet.currentRoomCount++;
			sheet.addWindow(color, 61.65f * S, y + 0, longWindowWidth, wideWindowHeight);
			sheet.addWindow(color, 74.70f * S, y + 0, longWindowWidth, wideWindowHeight);
			if(i < h - 2) {
				color = BlFactory.randomiseBusinessWindowColor();
				sheet.currentRoomCount++;
				sheet.addWindow(color, 87.75f * S, y + 0, longWindowWidth, wideWindowHeight);
				sheet.addWindow(color, 100.8f * S, y + 0, longWindowWidth, wideWindowHeight);
				color = BlFactory.randomiseBusinessWindowColor();
				sheet.currentRoomCount++;
				sheet.addWindow(color, 113.85f * S, y + 0, longWindowWidth, wideWindowHeight);
			}
			// 7.0 is a double; the compound assignment narrows the sum back to float.
			y += 7.0 * S;
		}
		addBuilding(building);
	}

	/**
	 * lights_mc is collected even without body_mc, and neon_mc must exist and be a container
	 * because enableNeon uses it directly. Each of 23 rows holds nine two-window rooms and a final
	 * one-window room: 19 windows a row, 230 rooms and 437 windows.
	 */
	private void buildBuilding4() {
		DisplayObject bodyclip = getContentContainer().getChildByName("b4_mc");
		if(bodyclip instanceof DisplayObjectContainer) {
			DisplayObjectContainer container = (DisplayObjectContainer)bodyclip;
			enableNeon((DisplayObjectContainer)container.getChildByName("neon_mc"));
			DisplayObject lightsClip = container.getChildByName("lights_mc");
			if(lightsClip != null) this.lightClips.add(lightsClip);
			bodyclip = container.getChildByName("body_mc");
			if(bodyclip != null) {
				DisplayObject snowClip = container.getChildByName("snow_mc");
				if(snowClip != null) this.snowClips.add(snowClip);
			}
		}
		float S = getVectorScale();
		BuildingLights lights = new BuildingLights(438);
		BuildingWindowSheet sheet = lights.windowSheet;
		lights.name = "Downtown 4";
		sheet.name = lights.name;
		lights.type = BuildingLights.TYPE_BUSINESS;
		Building building = new Building(bodyclip, lights);
		float shortWindowWidth = 4.45f * S;
		float shortWindowHeight = 4.65f * S;
		float y = 20.45f * S;
		int h = 23;
		for(int i = 0; i < h; i++) {
			float x = 2.70f * S;
			sheet.currentRoomCount++;
			int color = BlFactory.randomiseBusinessWindowColor();
			// Pairs in the first five rooms sit 5.85*S apart; rooms six to nine use 5.15*S.
			sheet.addWindow(color, x, y, shortWindowWidth, shortWindowHeight);
			sheet.addWindow(color, x + 5.85f * S, y, shortWindowWidth, shortWindowHeight);
			x = 14.4f * S;
			
			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			sheet.addWindow(color, x, y, shortWindowWidth, shortWindowHeight);
			sheet.addWindow(color, x + 5.85f * S, y, shortWindowWidth, shortWindowHeight);
			x = 26.05f * S;
			
			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			sheet.addWindow(color, x, y, shortWindowWidth, shortWindowHeight);
			sheet.addWindow(color, x + 5.85f * S, y, shortWindowWidth, shortWindowHeight);
			x = 37.7f * S;
			
			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			sheet.addWindow(color, x, y, shortWindowWidth, shortWindowHeight);
			sheet.addWindow(color, x + 5.85f * S, y, shortWindowWidth, shortWindowHeight);
			x = 49.35f * S;
			
			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			sheet.addWindow(color, x, y, shortWindowWidth, shortWindowHeight);
			// This room's second window is narrower, 2.65*S.
			sheet.addWindow(color, x + 5.85f * S, y, 2.65f * S, shortWindowHeight);
			x = 59.45f * S;
			
			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			sheet.addWindow(color, x, y, shortWindowWidth, shortWindowHeight);
			sheet.addWindow(color, x + 5.15f * S, y, shortWindowWidth, shortWindowHeight);
			x = 70.1f * S;
			
			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			sheet.addWindow(color, x, y, shortWindowWidth, shortWindowHeight);
			sheet.addWindow(color, x + 5.15f * S, y, shortWindowWidth, shortWindowHeight);
			x = 80.8f * S;
			
			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			sheet.addWindow(color, x, y, shortWindowWidth, shortWindowHeight);
			sheet.addWindow(color, x + 5.15f * S, y, shortWindowWidth, shortWindowHeight);
			x = 91.5f * S;
			
			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			sheet.addWindow(color, x, y, shortWindowWidth, shortWindowHeight);
			sheet.addWindow(color, x + 5.15f * S, y, shortWindowWidth, shortWindowHeight);
			x = 102.15f * S;
			
			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			sheet.addWindow(color, x, y, shortWindowWidth, shortWindowHeight);
			// After rows 19 and 21 the step shrinks to 8.55 - 1.5 = 7.05*S, so row 20 sits at
			// 20.45 + 20*8.55 - 1.5 = 189.95*S.
			if(i == 19 || i == 21) y -= 1.5f * S;
			y += 8.55f * S;
		}
		addBuilding(building);
	}

	/**
	 * Expects b4_mc and its neon_mc to be containers; the casts throw otherwise.
	 */
	private void disableNeonOnDetach() {
		DisplayObjectContainer downtownClip = (DisplayObjectContainer)getContentContainer().getChildByName("b4_mc");
		disableNeon((DisplayObjectContainer)downtownClip.getChildByName("neon_mc"));
	}

	private void enableNeon(DisplayObjectContainer neon) {
		this.neonClips.add(neon);
		neon.setInteractive(true);
		// Click wiring is skipped when appRole is 4; the clip is still tinted through neonClips
		// and made interactive.
		if (stageModel.appRole != 4) this.clickHelper.attach(neon, this.neonClickListener);
	}
	
	private void disableNeon(DisplayObjectContainer clip) {
		// Uses the same appRole check as enableNeon, so detach only follows an attach.
		if (stageModel.appRole != 4) this.clickHelper.detach();
	}
	
	/**
	 * bodyclip switches to body_mc only when it exists, else stays b6_mc. Windows use living and
	 * duty color generators. Row 0 has six rooms and seven windows, each 9.4*S tall; rows 1 to 10
	 * add a right wing of three rooms and four windows, giving 96 rooms and 117 windows.
	 */
	private void buildBuilding6() {
		DisplayObject bodyclip = getContentContainer().getChildByName("b6_mc");
		if(bodyclip instanceof DisplayObjectContainer) {
			DisplayObjectContainer container = (DisplayObjectContainer)bodyclip;
			DisplayObject body = container.getChildByName("body_mc");
			if(body != null) {
				DisplayObject snowClip = container.getChildByName("snow_mc");
				if(snowClip != null) this.snowClips.add(snowClip);
				bodyclip = body;
			}
		}
		float S = getVectorScale();
		BuildingLights lights = new BuildingLights(129);
		BuildingWindowSheet sheet = lights.windowSheet;
		lights.name = "Downtown 6";
		sheet.name = lights.name;
		lights.type = BuildingLights.TYPE_BUSINESS;
		Building building = new Building(bodyclip, lights);
		float shortWindowWidth = 2.9f * S;
		float mediumWindowWidth = 4.05f * S;
		float standardWindowHeight = 4.65f * S;
		float wideWindowHeight = 9.4f * S;
		float y = 7.05f * S;
		int h = 11;
		for(int i = 0; i < h; i++) {
			float windowHeight;
			if(i == 0) windowHeight = wideWindowHeight;
			else windowHeight = standardWindowHeight;
			int color = BlFactory.randomiseLivingWindowColor();
			float x = 4.45f * S;
			sheet.currentRoomCount++;
			sheet.addWindow(color, x, y, shortWindowWidth, windowHeight);
			sheet.addWindow(color, 11.1f * S, y, shortWindowWidth, windowHeight);
			x = 18.45f * S;
			
			color = BlFactory.randomiseLivingWindowColor();
			sheet.currentRoomCount++;
			sheet.addWindow(color, x, y, shortWindowWidth, windowHeight);
			x = 31.05f * S;
			
			color = BlFactory.randomiseDutyWindowColor();
			sheet.currentRoomCount++;
			sheet.addWindow(color, x, y, shortWindowWidth, windowHeight);
			x = 76.35f * S;
			
			color = BlFactory.randomiseDutyWindowColor();
			sheet.currentRoomCount++;
			sheet.addWindow(color, x, y, mediumWindowWidth, windowHeight);
			x = 93.95f * S;
			
			color = BlFactory.randomiseLivingWindowColor();
			sheet.currentRoomCount++;
			sheet.addWindow(color, x, y, mediumWindowWidth, windowHeight);
			x = 104.25f * S;
			
			color = BlFactory.randomiseLivingWindowColor();
			sheet.currentRoomCount++;
			sheet.addWindow(color, x, y, mediumWindowWidth, windowHeight);
			x = 113.55f * S;
			
			// No new color or room count, so this window joins the one at 104.25*S as one room.
			sheet.addWindow(color, x, y, mediumWindowWidth, windowHeight);
			
			// the first floor has no windows in the right wing
			if(i != 0) {
				x = 141.9f * S;
				color = BlFactory.randomiseLivingWindowColor();
				sheet.currentRoomCount++;
				sheet.addWindow(color, x, y, mediumWindowWidth, windowHeight);
				x = 151.0f * S;
				
				color = BlFactory.randomiseLivingWindowColor();
				sheet.currentRoomCount++;
				sheet.addWindow(color, x, y, mediumWindowWidth, windowHeight);
				x = 159.25f * S;
				
				// Shares the room and color of the window at 151.0*S.
				sheet.addWindow(color, x, y, mediumWindowWidth, windowHeight);
				x = 170.75f * S;
				
				color = BlFactory.randomiseDutyWindowColor();
				sheet.currentRoomCount++;
				sheet.addWindow(color, x, y, mediumWindowWidth, windowHeight);
			}
			y += 9.95f * S;
			// Overrides the step after the taller first row: row 1 starts at 21.65*S and later
			// rows follow every 9.95*S, so row 10 is at 21.65 + 9*9.95 = 111.2*S.
			if(i == 0) y = 21.65f * S;
		}
		addBuilding(building);
	}

	/**
	 * body_mc must be an ImageSprite or null, since the cast throws otherwise; bodyclip is
	 * replaced only when it exists. Each of 23 rows has four short windows 10.2*S apart from
	 * 3.45*S and seven wide ones about 10.85*S apart from 49.75*S, each window its own room: 253
	 * rooms and windows.
	 */
	private void buildBuilding7() {
		DisplayObject bodyclip = getContentContainer().getChildByName("b7_mc");
		if(bodyclip instanceof DisplayObjectContainer) {
			DisplayObjectContainer container = (DisplayObjectContainer)bodyclip;
			DisplayObject body = (ImageSprite)container.getChildByName("body_mc");
			if(body != null) {
				DisplayObject lightsClip = container.getChildByName("lights_mc");
				if(lightsClip != null) this.lightClips.add(lightsClip);
				DisplayObject snowClip = container.getChildByName("snow_mc");
				if(snowClip != null) this.snowClips.add(snowClip);
				bodyclip = body;
			}
		}
		float S = getVectorScale();
		BuildingLights lights = new BuildingLights(254);
		BuildingWindowSheet sheet = lights.windowSheet;
		lights.name = "Downtown 7";
		sheet.name = lights.name;
		lights.type = BuildingLights.TYPE_BUSINESS;
		Building building = new Building(bodyclip, lights);
		float wideWindowWidth = 6.05f * S;
		float shortWindowWidth = 5.70f * S;
		float windowHeight = 4.0f * S;
		float y = 14.3f * S;
		int h = 23;
		for(int i = 0; i < h; i++) {
			int color;
			float x = 3.45f * S;
			for(int j = 0; j < 4; j++) {
				color = BlFactory.randomiseBusinessWindowColor();
				sheet.currentRoomCount++;
				sheet.addWindow(color, x, y, shortWindowWidth, windowHeight);
				x += 10.2f * S;
			}
			x = 49.75f * S;
			for(int j = 0; j < 7; j++) {
				color = BlFactory.randomiseBusinessWindowColor();
				sheet.currentRoomCount++;
				sheet.addWindow(color, x, y, wideWindowWidth, windowHeight);
				x += 10.849998f * S;
			}
			y += 7 * S;
		}
		addBuilding(building);
	}

	/**
	 * complete is called once all windows are added; then play state, moment and location are
	 * pushed so the new lights start in step with the stage model.
	 */
	private void addBuilding(Building building) {
		this.buildings.add(building);
		BuildingLights lights = building.lights;
		lights.windowSheet.complete();
		lights.setPlay(isPlay());
		lights.setMoment(stageModel.moment);
		lights.setLocationInfo(stageModel.getLocation().getInfo());
	}
}
