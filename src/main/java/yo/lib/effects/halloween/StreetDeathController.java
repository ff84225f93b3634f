/*
 * Runs a single Death figure on a street. The constructor builds it from the land's "DeathSymbol"
 * content and gives it the street's projector and a reference depth for its sound volume. start()
 * adds it to the parent and places it at a random entry of vectorPoints. Every onFinish
 * immediately places it at another random point, so the cycle repeats until dispose().
 */
package yo.lib.effects.halloween;

import rs.lib.Projector;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.DisplayObject;
import rs.lib.render.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePoint;
import yo.lib.town.street.StreetLife;

public class StreetDeathController {
	private DisplayObjectContainer myParent;
	private StreetLife myStreetLife;
	private Death myDeath;
	/**
	 * Must hold at least one point before start(), because each restart picks an element from it.
	 */
	public LandscapePoint[] vectorPoints = null;

	public StreetDeathController (StreetLife streetLife, DisplayObjectContainer parent) {
		myParent = parent;
		myStreetLife = streetLife;

		Projector projector = myStreetLife.projector;
		Landscape activeLandscape = myStreetLife.getLandscape();
		DisplayObject content = activeLandscape.getLand().buildDobForKey("DeathSymbol");
		myDeath = new Death(myStreetLife.getLandscape(), content);
		myDeath.setZOrderUpdateEnabled(true);
		// At this depth the tap sound plays at its base volume, and sounds from deeper positions
		// are quieter.
		myDeath.identityVolumeZ = 805 * streetLife.getVectorScale();
		myDeath.setProjector(projector);
		myDeath.onFinish.add(onFinish);
	}

	public void dispose () {
		// The figure is removed only if start() added it.
		if (myDeath.parent != null) {
			myParent.removeChild(myDeath);
		}
		myDeath.onFinish.remove(onFinish);
		myDeath.dispose();
		myDeath = null;
	}

	public void start () {
		myParent.addChild(myDeath);
		randomLocationStart();
	}

	private void randomLocationStart () {
		Projector projector = myStreetLife.projector;
		float vs = myStreetLife.getVectorScale();

		LandscapePoint pt = (LandscapePoint) RandomUtil.randomElement(vectorPoints);
		myDeath.setX(pt.x * vs);
		// A point without a y sits at 0.
		myDeath.setY(Float.isNaN(pt.y) ? 0 : pt.y * vs);
		// Depth is scaled, then passed through the street projector before z-ordering is
		// refreshed.
		myDeath.setZ(projector.project(pt.z * vs));
		myDeath.updateZOrder();
		myDeath.setDirection(Math.random() < 0.5 ? 1 : 2);
		// The figure floats 10 to 25 seconds before fading out, not counting time added by taps.
		myDeath.floatDelayMs = (float) (1000 * (10 + 15 * Math.random()));
		myDeath.start();
	}

	private final EventListener onFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			randomLocationStart();
		}
	};
}
