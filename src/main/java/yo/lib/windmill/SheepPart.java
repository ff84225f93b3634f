/*
 * Fills a pasture polygon with a randomly sized sheep flock, except in winter, when no flock is
 * made. doStart builds a projector with a scaled frame, and doAttach hands it to the flock; the
 * inner factory also sets it on each sheep it creates. Detach disposes the flock and clears the
 * field, so a later attach can build a fresh one.
 */
package yo.lib.windmill;

import rs.lib.Log2;
import rs.lib.Projector;
import rs.lib.geom.Polygon;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.render.ImageSprite;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.effects.sheep.Sheep;
import yo.lib.effects.sheep.SheepArea;
import yo.lib.effects.sheep.SheepFlock;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;

public class SheepPart extends LandscapePart {
	
	/**
	 * Each outline is a flat list of x, y pairs in vector units: five points for the usual area
	 * and three for the alternative.
	 */
	private static final double[] areaOutline = new double[] { 619.2, 910.2, 570.5, 934.65, 438.7, 915.2, 552.7, 884.7, 609.7, 875.2 };
	private static final double[] altAreaOutline = new double[] { 632.0, 859.5, 436.9, 908.25, 313.75, 872.0 };
	private SheepFlock flock;
    private Projector projector;
	
	public SheepPart() {
		super("sheep");
	}
	
	protected void doStart() {
		float scale = getVectorScale();
        this.projector = new Projector();
        // Frame and height are given in vector units and multiplied by the vector scale, so at
        // scale 2 the height is 800.
        this.projector.setFrame(868 * scale, 600 * scale, 910 * scale, 400 * scale);
        this.projector.setHeight(400 * scale);
        this.projector.setInverted(false);
	}

	protected void doAttach() {
		// A second attach without a detach logs an error and keeps the existing flock.
		if (this.flock != null) {
			Log2.error("myFlock is not null");
			return;
		}

        if (CoreUtil.equalsNullSafe(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER)) {
        	return;
        }

        double[] outline;
        // About one attach in five uses the alternative area.
        if (Math.random() < 0.2) {
            outline = SheepPart.altAreaOutline;
        } else {
            outline = SheepPart.areaOutline;
        }

        Polygon poly = new Polygon(outline);
        SheepArea area = new SheepArea();
        area.outline = poly;
        DisplayObjectContainer c = getContentContainer();
        this.flock = new SheepFlock(this.myLandscape, c, area);
        this.flock.actorFactory = new SheepActorFactory();
        this.flock.projector = this.projector;
        this.flock.vectorScale = getVectorScale();
        
        // The flock is filled with a random count of sheep in the 15 to 25 range.
        int num = RandomUtil.randomInt(15, 25);
        this.flock.saturate(num);
    }

	protected void doDetach() {
		if (this.flock != null) {
			this.flock.dispose();
			this.flock = null;
		}
    }
	
    protected void doReflectParallax() {
    	super.doReflectParallax();
    }
    
    private class SheepActorFactory implements SheepFlock.ActorFactory {

    	public Sheep create() {
			// Each sheep is drawn from the SheepShape symbol, cast to ImageSprite so its filtering
			// can be set to 1.
			DisplayObject dob = SheepPart.this.buildDobForKey("SheepShape");
			((ImageSprite)dob).filtering = 1;
			Sheep sheep = new Sheep(flock, myLandscape, dob);
			sheep.setScale(1f);
			sheep.setProjector(SheepPart.this.projector);
			return sheep;
    	}
    	
    }
 
}
