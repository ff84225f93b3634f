/*
 * Assembles the valley scene: a sky, a land part and a season book that holds every scenery part,
 * each with a parallax distance. Foreground pieces sit at 1000, most of the middle ground at 1200,
 * and the sheep, village, hill and balloons at 1500. The mountains sit at 2000. The landscape owns
 * a dynamic wind model, which FirsPart reads through getWindModel, and an optional sound
 * controller fed by the same model; both follow the content play state and are disposed with the
 * landscape.
 */
package yo.lib.windmill;

import rs.lib.Range;

import yo.lib.effects.halloween.HalloweenPumpkinPart;
import yo.lib.sound.ValleySoundController;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.SnowmanPart;
import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.util.DynamicWindModel;
import rs.lib.util.RandomUtil;

public class ValleyLandscape extends Landscape {
	
	/**
	 * It is created in doInit and set to null in doDispose, so getWindModel returns null before
	 * init and after dispose.
	 */
	private DynamicWindModel windModel;
	/**
	 * This stays null when the stage model has no sound manager, which is why dispose and play
	 * check it.
	 */
	private ValleySoundController soundController;

    public ValleyLandscape() {
		setParallaxDistanceToLand(1200f);
    }

    protected void doInit() {
		
		// sky
		mySkyPart = new SkyPart("sky");
		myRootPart.add(mySkyPart);
		
		// land

		myLandPart = new LandPart("land");
		myRootPart.add(myLandPart);


        // The book is added to the land part and also stored as its seasonBook; every scenery part
        // below goes into it.
        SpriteTreeSeasonBook book = new SpriteTreeSeasonBook("seasonBook");
        myLandPart.add(book);
        myLandPart.seasonBook = book;

        windModel = new DynamicWindModel();
        windModel.setStageModel(getStageModel());
        // The wind model starts with the landscape's current play state, and later changes arrive
        // through doContentPlay.
        windModel.setPlay(isPlay());
        
		// Each StaticObjectPart takes a symbol name and a value, and snowInWinter is set on most
		// of them.
		StaticObjectPart sp = new StaticObjectPart("front", 50f);
        sp.snowInWinter = true;
		sp.setParallaxDistance(1000f);
		book.add(sp);
        
		LandscapePart firs = new FirsPart();
		firs.setParallaxDistance(1000f);
		book.add(firs);
		
		sp = new StaticObjectPart("stump", 50f);
        sp.snowInWinter = true;
		sp.setParallaxDistance(1000f);
		book.add(sp);

		sp = new StaticObjectPart("hillLeft", 500f);
        sp.snowInWinter = true;
		sp.setParallaxDistance(1200f);
		book.add(sp);
		
		LandscapePart hs = new StaticObjectPart("haystack1", 400f);
		book.add(hs);
		hs.setParallaxDistance(1200f);
		
		hs = new StaticObjectPart("haystack2", 400f);
		book.add(hs);
		hs.setParallaxDistance(1200f);
		
		LandscapePart fence = new StaticObjectPart("fence", 350f);
		book.add(fence);
		fence.setParallaxDistance(1200f);
		
		LandscapePart sheep = new SheepPart();
		book.add(sheep);
		sheep.setParallaxDistance(1500);
		
		hs = new StaticObjectPart("barn", 450f);
		book.add(hs);
		hs.setParallaxDistance(1200f);
		
		LandscapePart windMill = new WindmillPart("windMill", 450);
		book.add(windMill);
		windMill.setParallaxDistance(1200f);

		sp = new StaticObjectPart("bridge", 1500f);
        sp.snowInWinter = true;
		book.add(sp);
		sp.setParallaxDistance(1200f);
		
		sp = new StaticObjectPart("bridgeShadow", 1500f);
        sp.snowInWinter = true;
		book.add(sp);
		sp.setParallaxDistance(1200f);
		
		LandscapePart water = new RiverWaterPart();
		book.add(water);
		water.setParallaxDistance(1200f);

		sp = new StaticObjectPart("riverBushRight", 400f);
        sp.snowInWinter = true;
		sp.setParallaxDistance(1200f);
		book.add(sp);
		
		LandscapePart bl = new StaticObjectPart("riverBushLeft", 1000f);
		((StaticObjectPart)bl).snowInWinter = true;
		bl.setParallaxDistance(1200f);
		book.add(bl);
		
		// Birds are tied to the hillLeft symbol and placed at vector height 500.
		BirdsPart birds = new BirdsPart(600f, "birds", "hillLeft");
		book.add(birds);
		bl.setParallaxDistance(1500f);
		birds.setVectorHeight(500f);
		
		sp = new StaticObjectPart("villageHill", 1500f);
        sp.snowInWinter = true;
		sp.setParallaxDistance(1500f);
		book.add(sp);
		
		LandscapePart buildingsPart = new VillageBuildingsPart("village");
		buildingsPart.setParallaxDistance(1500f);
		book.add(buildingsPart);
		
		sp = new StaticObjectPart("woodland", 2000f);
        sp.snowInWinter = true;
		sp.setParallaxDistance(1500f);
		book.add(sp);
		
		sp = new StaticObjectPart("hillRight", 1000f);
        sp.snowInWinter = true;
		sp.setParallaxDistance(1200f);
		book.add(sp);

		sp = new StaticObjectPart("hillRightFrontForest", 1000f);
        sp.snowInWinter = true;
		sp.setParallaxDistance(1200f);
		book.add(sp);
		
		sp = new StaticObjectPart("hillRightBackForest", 1800f);
        sp.snowInWinter = true;
		sp.setParallaxDistance(1200f);
		book.add(sp);
		
		LandscapePart firRow = new FirRowPart();
		firRow.setParallaxDistance(1200f);
		book.add(firRow);
		
		SnowmanPart snowman = new SnowmanPart("snowman");
		snowman.vectorX = 250f;
		snowman.vectorY = 950f;
		snowman.setParallaxDistance(1000f);
		book.add(snowman);
		
		AirplanesPart airplanes = new AirplanesPart();
		// Airplanes get a y band of 400 to 820 and a distance band of 350 to 1100, with scale 0.1
		// at distance 1000.
		airplanes.identityDistance = 1000;
		airplanes.identityScale = 0.1f;
		airplanes.yRange = new Range(400f, 820f);
		airplanes.distanceRange = new Range(350f, 1100f);
		book.add(airplanes);
		
		BalloonsPart balloons = new BalloonsPart("balloons", "hillRight");
		// There is a 40% chance of spawning in the left band, 0 to 350; otherwise a balloon spawns
		// in the right band, 650 to 1280. Both bands are multiplied by the vector scale, so at
		// scale 2 they become 0 to 700 and 1300 to 2560.
		balloons.fiestaSpawnScreenXRandomizer =  new BalloonsPart.FiestaSpawnScreenXRandomizer(balloons) {
			
			@Override
			public float randomize() {
				boolean goLeft = (Math.random() < 0.4);
				if (goLeft) {
					return RandomUtil.randomInRange(0.0F, 350.0F) * ValleyLandscape.this.getVectorScale(); 
				}
				else {
					return RandomUtil.randomInRange(650.0F, 1280.0F) * ValleyLandscape.this.getVectorScale(); 
				}
			}
		};
		// The ground level of 890 is in vector units and is scaled the same way.
		balloons.setGroundLevel(890 * getVectorScale());
		balloons.setParallaxDistance(1500f);
		book.add(balloons);
		
		LandscapePart mountainsPart = new MountainsPart();
		book.add(mountainsPart);
		mountainsPart.setParallaxDistance(2000f);
		
		HalloweenPumpkinPart jackOLanternPart = new HalloweenPumpkinPart(50f);
		jackOLanternPart.setParallaxDistance(1000f);
		jackOLanternPart.x = 240;
		jackOLanternPart.y = 954;
		jackOLanternPart.scaleRadiusPercent = 0.1f;
		jackOLanternPart.identityScale = 1f;
		book.add(jackOLanternPart);
		
		// The egg hunt part exists only if the hunt is enabled when doInit runs.
		if(getStageModel().eggHuntModel.isEnabled()) {
			EggHuntPart eh = new EggHuntPart();
			book.add(eh);
		}
		
		
		// The controller is built with the shared wind model and starts at once in the current
		// play state.
		if(getStageModel().soundManager != null) {
			soundController = new ValleySoundController(getStageModel(), windModel);
			soundController.setPlay(isPlay());
			soundController.start();
		}
		
        
   	}

    protected void doDispose() {
    	// windModel is used without a null check here, so this relies on doInit having run.
    	windModel.dispose();
    	windModel =  null;
    	if(soundController != null) {
    		soundController.dispose();
    		soundController = null;
    	}
    }

    /**
     * The base content play runs first, then the wind model and, if present, the sound controller
     * follow the same value.
     */
    protected void doContentPlay(boolean value) {
    	super.doContentPlay(value);
    	windModel.setPlay(value);
    	if(soundController != null) soundController.setPlay(value);
    }
    
    public DynamicWindModel getWindModel() {
    	return windModel;
    }


}
