/*
 * Launches shooting stars at random intervals while the content is visible, and tracks the ones
 * currently flying. A timer tick creates and starts a star, then schedules the next tick with a
 * fresh random delay. Becoming visible or hidden attaches or detaches that tick listener. Play
 * state toggles whether the timer runs. Each star registers itself via starAdded, which sets its
 * alpha from mist cover, and leaves via starRemoved.
 */
package yo.lib.stage.sky.star;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.Range;
import rs.lib.color.ColorAlpha;
import rs.lib.gradient.ColorPoint;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;

public class ShootingStarBox extends SkyPartBox {
	public ArrayList<ColorPoint> airCoverGradient;
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The star is shot before the next delay is chosen, so every tick produces exactly one
			// star.
			shootStar();
			scheduleNextShoot();
		}
	};
	private ColorAlpha myTempAlphaColor = new ColorAlpha();
	private ArrayList<ShootingStar> myStars = new ArrayList<ShootingStar>();
	private Timer myTimer = new Timer(1000);
	
	public ShootingStarBox(Sky sky) {
		super(sky);
	}
	
	@Override
	protected void doContentVisible(boolean visible) {
		if (visible) {
			myTimer.tickDispatcher.add(tick);
		} else {
			myTimer.tickDispatcher.remove(tick);
		}
	}
	
	void starAdded(ShootingStar star) {
		// Mist is sampled at the box bottom (y = height). Star alpha is 1 minus the mist alpha, so
		// a mist alpha of 0.4 yields 0.6.
		float y = myHeight;
		
		float maxViewDistance = 1f;
		float airCover = getSkyModel().getMistCover().getAlphaColorForY(y, myTempAlphaColor).alpha;
		star.setAlpha(maxViewDistance - airCover);
		myStars.add(star);
	}
	
	void starRemoved(ShootingStar star) {
		int index = myStars.indexOf(star);
		// Removing a star that is not in the list only logs a message; no exception is thrown.
		if (index == -1) {
			Log2.log("Star not found");
		} else {
			myStars.remove(index);
		}
	}

	private void scheduleNextShoot() {
		// The normal gap is 10–40 s, converted to ms. With a 1% chance the gap is instead 0–200
		// ms, giving a near-immediate second star.
		long delay = (long)(RandomUtil.randomInRange(new Range(10, 40))*1000);
		if (Math.random() < 0.01) {
			delay = (long)RandomUtil.randomInRange(new Range(0, 200));
		}
		myTimer.setDelay(delay);
		myTimer.start();
	}

	public void shootStar() {
		ShootingStar shoot = new ShootingStar(this);
		shoot.start();		
	}

	@Override
	protected void doContentPlay(boolean play) {
		// The running state is only touched when it differs from the requested play state.
		if (myTimer.isRunning() != play) {
			myTimer.setRunning(play);
		}
		
	}
}
