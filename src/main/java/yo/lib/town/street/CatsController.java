/*
 * Spawns cats that roam random man streets, 5 seconds to 4 minutes apart. isSpawnTime is not
 * overridden, so they spawn at any hour. Each cat is scaled from the landscape, sized from its
 * measured profile display, and given a browse script bounded by the street ends widened by one
 * cat width. When the script finishes without cancellation, the cat is removed from the host and
 * disposed.
 */
package yo.lib.town.street;

import rs.lib.DirectionUtil;
import rs.lib.FloatRange;
import rs.lib.render.Point2;
import rs.lib.script.Script;
import rs.lib.ui3.DisplayUtil;

import yo.lib.town.cat.Cat;
import yo.lib.town.cat.CatBody;
import yo.lib.town.cat.CatBrowseScript;
import yo.lib.town.man.ClassicCreatureFactory;

public class CatsController extends AbstractStreetSpawnController {

	private static final FloatRange DELAY_RANGE = new FloatRange(5 * 1000, 4 * 60 * 1000);
	private static final FloatRange DELAY_DEMO_RANGE = new FloatRange(5 * 1000, 5 * 1000);

	private Point2 myTempPoint = new Point2();

	public CatsController(StreetLife host) {
		super(host);
		
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected void saturate() {
		// One draw feeds all thresholds: below 0.0001 gives 3 cats, below 0.05 gives 2, below 0.3
		// gives 1.
		float rand = (float)Math.random();
		int count = 0;
		if(rand < 0.3) {
			count++;
		}
		
		if(rand < 0.05) {
			count++;
		}
		
		if(rand < 0.0001) {
			count++;
		}
		
		// Reference comparison: count becomes 6 only when DELAY_RANGE is the same object as
		// DELAY_DEMO_RANGE.
		if(DELAY_RANGE == DELAY_DEMO_RANGE) {
			count = 6;
		}
		
		
		for(int i = 0; i < count; i++) {
			spawn(false);
		}
	}

	@Override
	public void spawn(boolean animate) {
		StreetLife cm = myHost;
		Cat cat = (Cat)ClassicCreatureFactory.create(cm.getCreatureContext(), "cat");
		// Speed and acceleration grow with scale, while animationXSpeed shrinks with it. Example:
		// vectorScale 1 gives scale 0.5, speed 0.02 and animationXSpeed 40.
		float scale = cm.getLandscape().getVectorScale() * 0.5f;
		cat.vectorScale = scale;
		cat.animationXSpeed = 20 / scale;
		float speed = 0.04f * scale;
		cat.setPreferredSpeed(speed);
		cat.setSpeed(speed);
		cat.acceleration = 0.0002f * scale;
		
		cat.randomise();
		
		int streetIndex = cm.manStreetIndices.get((int)(Math.random() * cm.manStreetIndices.size()));
		
		final Street street = cm.streets.get(streetIndex);
		
		cat.setDirection(2);
		CatBody body = cat.getCatBody();
		body.selectArmature("Profile");
		// z is uniform between the street's two depth bounds.
		float z = (float)(street.z2 + (street.z1 - street.z2) * Math.random());
		cat.setZ(z);
		// Width and height come from the profile armature's measured size times the cat's scale;
		// script.left and script.right use that width.
		DisplayUtil.measureMaxSize(body.display, myTempPoint);
		cat.setWidth(myTempPoint.x * cat.getScale());
		cat.setHeight(myTempPoint.y * cat.getScale());
		
		final CatBrowseScript script = new CatBrowseScript(cat);
		
		script.left = street.x1 - cat.getWidth();
		script.right = street.x2 + cat.getWidth();
		
		// Animated cats start off-street at the left facing direction 2, or half the time at the
		// right with direction reversed. Saturation cats take a random x and face direction 1 half
		// the time.
		if(animate) {
			cat.setX(script.left);
			if(Math.random() < 0.5f) {
				cat.setX(script.right);
				cat.setDirection(DirectionUtil.reverseDirection(cat.getDirection()));
			}
		} else {
			float targetX = (float)(street.x1 + (street.x2 - street.x1) * Math.random());
			cat.setX(targetX);
			if(Math.random() < 0.5f) {
				cat.setDirection(1);
			}
		}
		script.onFinishCallback = new Script.ScriptListener() {

			@Override
			public void onEvent(Script script) {
				// Cancelled scripts skip cleanup; removal happens only if the cat is still a child
				// of the host.
				if(!script.isCancelled()) {
					if(myHost.isChild(cat)) {
						myHost.removeActor(cat);
					}
					cat.dispose();
				}
			}
		};

		cm.addActor(cat);
		cat.runScript(script);
	}
}
