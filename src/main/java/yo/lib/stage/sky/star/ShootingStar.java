/*
 * Moves one shooting star, drawn as a vertical gradient quad, along a random straight route that
 * starts on the top edge of its ShootingStarBox. The constructor picks the route, rotates the quad
 * to match it, adds the quad to the box and reports it through starAdded. start() then moves it on
 * every 33 ms timer tick. Once the star passes the route end, finish() stops the timer, detaches
 * the listener, removes the quad and reports it through starRemoved.
 */
package yo.lib.stage.sky.star;

import rs.lib.Range;
import rs.lib.geom.Line;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.color.ColorUtil;
import rs.lib.render.ColorRect;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

public class ShootingStar extends ColorRect {
	private ShootingStarBox myBox;
	private Timer myTimer;
	private Line myRouteSegment;
	private float myLength = 150f;
	private float mySpeed = 2000; //px/sec
	private float myPhase = 0;
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Elapsed seconds come from tick count times delay in ms. For example, 3 ticks × 33 ms
			// is 0.099 s, which gives dx = 198 px at 2000 px/s. The position is recomputed from
			// the count each tick rather than accumulated.
			float dt = myTimer.getTickCount()*myTimer.getDelay()/1000f;
			float dx = dt*mySpeed;
			// Phase is the fraction of the route covered. A 500 px route ends after 0.25 s, about
			// 8 ticks.
			myPhase = dx/myRouteSegment.getLength();
			ShootingStar.this.setX(myRouteSegment.start.x + myRouteSegment.getDeltaX()*myPhase);
			ShootingStar.this.setY(myRouteSegment.start.y + myRouteSegment.getDeltaY()*myPhase);
			if (myPhase > 1) {
				finish();
			}
		}
	};
	
	public ShootingStar(ShootingStarBox box) {
		// The top two vertices are 0.8 wide at y = -75 and half-opaque white. The bottom two are 1
		// wide at y = +75 and fully transparent, so the 150 px quad fades along its length.
		setVertexPosition(0, -0.8f/2, -myLength/2);
		setVertexPosition(1, 0.8f/2, -myLength/2);
		setVertexPosition(2, -1f/2, myLength/2);
		setVertexPosition(3, 1f/2, myLength/2);
		
		int color = ColorUtil.withAlpha(0xffffff, 0.5f);
		int transparentColor = ColorUtil.withAlpha(0xffffff, 0f); 
		setVertexColor24(0, color);
		setVertexColor24(1, color);
		setVertexColor24(2, transparentColor);
		setVertexColor24(3, transparentColor);
		
		myBox = box;
		
		myTimer = new Timer(33);
		
		myRouteSegment = randomiseRouteSegment();
		
		// The quad's length lies along its local y axis, so 90 degrees is added to the route angle
		// before converting it to radians.
		setRotation((float)((myRouteSegment.getAngle() + 90)/180*Math.PI));
		
		myBox.addChild(this);
		myBox.starAdded(this);
	}
	
	public void start() {
		// Places the star once for the current tick count before the first timer tick arrives.
		tick.onEvent(null);
		myTimer.tickDispatcher.add(tick);
		myTimer.start();
	}
	
	private void finish() {
		myTimer.stop();
		myTimer.tickDispatcher.remove(tick);
		myBox.removeChild(this);
		myBox.starRemoved(this);
	}

	private Line randomiseRouteSegment() {
		// The base angle of 20–70 degrees aims at the right edge. A start in the right half
		// mirrors it to 180 - angle and aims at the left edge instead, e.g. 30 becomes 150.
		float angle = RandomUtil.randomInRange(new Range(20, 70));
		float x = (float)(Math.random() * myBox.getWidth());
		float x1 = myBox.getWidth();
		if (x > myBox.getWidth()/2) {
			angle = (90 - angle)*2 + angle;
			x1 = 0;
		}
		float dCoeff = (float)Math.tan(angle*Math.PI/180);
		float y1 = myBox.getHeight();
		// This is the drop at which the line reaches the side edge. If it is smaller than the box
		// height, the route ends on that side edge. Otherwise it ends on the bottom edge at x = x
		// + height / tan. Example: width 400, height 300, x = 300, angle 150 gives tan ≈ -0.577
		// and a drop of (0 - 300) × -0.577 ≈ 173, so the route ends at (0, 173).
		float dx = Math.abs((x1-x)*dCoeff);
		if (dCoeff == 0 || dx < myBox.getHeight()) {
			y1 = (x1-x)*dCoeff;
		}
		else {
			x1 = x + (y1-0)*(1/dCoeff);
		}
		
		return new Line(x, 0, x1, y1);
	}
}
